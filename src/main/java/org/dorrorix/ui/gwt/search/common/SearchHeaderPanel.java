/*
 * Builds the page header from navigation HTML selected by institution mode, then fills element
 * slots found by id in that HTML. Institutions get their logo and name, and other deployments get
 * the search bar. When login is required, a LogoutPanel goes into the password slot. A missing
 * slot is logged as SEVERE and only that part is skipped. The session and value-change listener
 * methods do nothing.
 */
package org.dorrorix.ui.gwt.search.common;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.ui.gwt.HeaderPanel;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;
import org.dorrorix.ui.gwt.search.SessionContext;
import org.dorrorix.utilities.EIAppsPropertyKeys;

public class SearchHeaderPanel extends HeaderPanel implements SessionContext.SessionListener, ValueChangeHandler<String>{

	private static Logger log = Logger.getLogger("SearchHeaderPanel");

	final SearchApplicationContext appState;

	private static final String SEARCHBAR_CONTAINER = "searchPanel";
	private static final String LOGO_CONTAINER = "logo_container";
	private static final String INSTITUTION_NAME_CONTAINER = "institutionName_container";
	private static final String PASSWORD_CONTAINTER = "password_container";

	protected LogoutPanel logoutPanel;

	/**
	 * Constructor
	 */
	public SearchHeaderPanel() {

		appState = SearchApplicationContext.getInstance();

		// Chooses between the institution and central navigation bar settings.
		String navigationString = appState.isInstitution() ? appState.getExternalData(EIAppsPropertyKeys.UI_INSTITUTION_NAVBAR_URL) :
			appState.getExternalData(EIAppsPropertyKeys.UI_CENTRAL_NAVBAR_URL);

			// Runs before every slot lookup below, each of which searches headerPanelField by
			// element id.
			initHeaderHTML(navigationString);

			if (appState.isInstitution()) {
				InstitutionConfig institutionConfig = appState.getInstitutionConfig();
				String logoSrc = institutionConfig.getLogoSource();
				String institutionName = institutionConfig.getLabel();
				initInstitutionPanel(logoSrc, institutionName);
			}
			else {
				initSearchBar();
			}
			// Checked separately from the institution branch, so either kind of header can carry
			// the logout panel.
			if (appState.requiresLogin()) {
				initPasswordPanel();
			}

	}

	private void initInstitutionPanel(String institutionLogoUrlString, String institutionLabelString) {

		Element institutionLogoSlot = headerPanelField.getElementById(LOGO_CONTAINER);
		Element institutionLabelSlot = headerPanelField.getElementById(INSTITUTION_NAME_CONTAINER);

		// The logo and the name are filled only when both slots exist. If either one is missing,
		// neither is changed.
		if (institutionLogoSlot == null && institutionLabelSlot == null) {
			log.log(Level.SEVERE, "Unable to initialize header for search application, " +
					"missing "+LOGO_CONTAINER+" & "+INSTITUTION_NAME_CONTAINER+" from header HTML. Ask your system adminstrator to " +
			"check the file or url being referenced in the properties file.");
		} else if (institutionLogoSlot == null) {
			log.log(Level.SEVERE, "Unable to initialize header for search application, " +
					"missing "+LOGO_CONTAINER+" from header HTML. Ask your system adminstrator to " +
			"check the file or url being referenced in the properties file.");
		} else if (institutionLabelSlot == null) {
			log.log(Level.SEVERE, "Unable to initialize header for search application, " +
					"missing "+INSTITUTION_NAME_CONTAINER+" from header HTML. Ask your system adminstrator to " +
			"check the file or url being referenced in the properties file.");
		} else {
			SafeUri safeLogoUri = UriUtils.fromString(institutionLogoUrlString);
			// Image.wrap and Label.wrap take over the header's existing elements instead of
			// creating new ones.
			Image institutionLogo = Image.wrap(institutionLogoSlot);
			institutionLogo.setUrl(safeLogoUri);
			Label institutionLabel = Label.wrap(institutionLabelSlot);
			institutionLabel.setText(institutionLabelString);
		}
	}


	private void initPasswordPanel() {
		Element passwordSlot = headerPanelField.getElementById(PASSWORD_CONTAINTER);
		if (passwordSlot == null) {
			log.log(Level.SEVERE, "Unable to initialize header for search application, missing "+PASSWORD_CONTAINTER+" from header HTML. " +
					"Ask your system adminstrator to " +
			"check the file or url being referenced in the properties file.");
		} else {
			logoutPanel = new LogoutPanel();
			// PasswordPanel.wrap attaches the slot as a panel and arranges for it to be detached
			// when the window closes, so the LogoutPanel added to it is live.
			PasswordPanel.wrap(passwordSlot).add(logoutPanel);
		}
	}

	private void initSearchBar() {

		Element searchBarSlot = headerPanelField.getElementById(SEARCHBAR_CONTAINER);
		if (searchBarSlot == null) {
			log.log(Level.SEVERE, "Unable to initialize header for search application, missing "+SEARCHBAR_CONTAINER+" from header HTML. " +
					"Ask your system adminstrator to " +
			"check the file or url being referenced in the properties file.");
		} else {
			// Reuses PasswordPanel to adopt the search slot in the same way.
			PasswordPanel searchBarPanel = PasswordPanel.wrap(searchBarSlot);
			searchBarPanel.add(new SearchBarWidget());			
			searchBarPanel.setVisible(true);			
		}
	}	

	@Override
	public void onValueChange(ValueChangeEvent<String> event) {				
	}


	@Override
	public void onLogIn() {
	}


	@Override
	public void onLogOut() {
	}
}
