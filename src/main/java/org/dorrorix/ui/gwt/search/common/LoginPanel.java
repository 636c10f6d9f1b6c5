/*
 * Login form with an optional institution list, a username box and a password box that each show
 * placeholder text, and a login button. The constructor binds the UI, starts loading institutions
 * from the security service in the background, and shows the list and one of the two register
 * boxes depending on whether the application runs as an institution. Enter in the password box and
 * the button both go through performLogin, which validates the input and passes it to
 * SessionContext.logIn. As a session listener, the panel restores the placeholders on logout.
 */
package org.dorrorix.ui.gwt.search.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;
import org.dorrorix.ui.gwt.search.SessionContext;
import org.dorrorix.ui.gwt.security.rpc.SecurityServiceRemote;
import org.dorrorix.ui.gwt.security.rpc.SecurityServiceRemoteAsync;

public class LoginPanel extends Composite implements SessionContext.SessionListener {

	interface Binder extends UiBinder<Widget, LoginPanel> {
	};

	private static final Binder binder = GWT.create(Binder.class);

	@UiField
	public HTMLPanel loginBox = null;

	@UiField
	public HTMLPanel loginGrayOut = null;

	@UiField
	protected ListBox loginInstitutionList;

	@UiField
	protected TextBox loginUserText;

	@UiField
	protected PasswordTextBox loginPasswordText;

	/**
	 * A plain text box shown in place of loginPasswordText while the form is reset, so the
	 * placeholder is readable instead of masked. The focus handler swaps the two boxes.
	 */
	@UiField
	protected TextBox loginPasswordTempText;

	@UiField
	protected Button loginButton;

	@UiField
	protected HTMLPanel noIdentityRegisterBox;

	@UiField
	protected HTMLPanel identityRegisterBox;

	/**
	 * Stays null until getInstitutions succeeds, and remains null if that call fails.
	 */
	private List<EIEntity> listInstitutionEntities = null;

	public LoginPanel() {
		
		initWidget(binder.createAndBindUi(this));

		boolean shouldDisplayInstitutionList = loginRequiresInstitution();

		// The institution list is loaded in both modes. Only the list's visibility and the
		// register box that is hidden differ.
		if (shouldDisplayInstitutionList) {
			initInstitutionList();
			identityRegisterBox.setVisible(false);
		}else {
			initInstitutionList();

			noIdentityRegisterBox.setVisible(false);
		}	
		loginInstitutionList.setVisible(shouldDisplayInstitutionList);

		loginUserText.addFocusHandler(new FocusHandler() {			
			public void onFocus(FocusEvent event) {
				// Clears only the exact placeholder "Username", so text the user has typed
				// survives a refocus.
				if (getDefaultUsernameText().equals(loginUserText.getText())) {
					loginUserText.setText("");
				}
			}
		});

		// On the first focus after a reset, this hides the placeholder box, clears the real
		// password box, shows it and moves focus there, so typing goes into the masked field.
		loginPasswordTempText.addFocusHandler(new FocusHandler() {
			public void onFocus(FocusEvent event) {
				if (loginPasswordTempText.isVisible()) {
					loginPasswordTempText.setVisible(false);
					loginPasswordText.setText("");
				}
				loginPasswordText.setVisible(true);
				loginPasswordText.setFocus(true);
			}
		});

		loginPasswordText.addKeyUpHandler(new KeyUpHandler() {			
			public void onKeyUp(KeyUpEvent event) {
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					performLogin();
				}
			}
		});

		loginButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				performLogin();
			}
		});

		// Registers before the initial state is applied. The initial state comes from
		// SearchApplicationContext.hasValidSessionId, not from the session cookie.
		SessionContext.INSTANCE.addListener(this);

		if (SearchApplicationContext.getInstance().hasValidSessionId()) {
			onLogIn();
		} else {
			onLogOut();
		}
	}


	static boolean loginRequiresInstitution() {
		if (SearchApplicationContext.getInstance().isInstitution()) {
			return true;
		}

		return false;
	}	

	private void initInstitutionList() {
		SecurityServiceRemoteAsync securityService = GWT.create(SecurityServiceRemote.class);
		securityService.getInstitutions(new AsyncCallback<List<EIEntity>>() {

			@Override
			public void onSuccess(List<EIEntity> result) {
				// The prompt entry is added only when there is more than one institution. With
				// exactly one, index 0 of the list box is that institution.
				if (result.size() > 1) {
					loginInstitutionList.addItem("Select your institution");
				}
				listInstitutionEntities = result;
				for (EIEntity institution : result) {
					loginInstitutionList.addItem(institution.getLabel());
				}				
			}

			public void onFailure(Throwable caught) { /* Do nothing */	}
		});
	}


	private void performLogin()
	{
		String institutionId = null;

		// Maps the list-box index to the entity index. With three institutions the box holds the
		// prompt plus three labels, so selected index 2 gives entity 1. With one institution the
		// offset is 0.
		int listOffset = listInstitutionEntities != null && listInstitutionEntities.size() > 1 ? 1 : 0;
		// A null list means the institutions have not arrived, so the login stops with an alert.
		// With more than one institution, index 0 is the prompt and is rejected the same way.
		if (loginRequiresInstitution()) {
			// Until the institution list has arrived there is no institution to choose.
			if (listInstitutionEntities == null || listInstitutionEntities.size() > 1 && loginInstitutionList.getSelectedIndex() == 0) {
				Window.alert("An institution is required");
				return;
			}
			EIURI institutionURI = listInstitutionEntities.get(loginInstitutionList.getSelectedIndex() - listOffset).getURI();
			institutionId = institutionURI.toString();
		}

		String user = loginUserText.getText();
		if (user == null || user.trim().length() == 0)
		{
			Window.alert("A username is required");
			return;
		}
		String pass = loginPasswordText.getText();
		if (pass == null || pass.trim().length() == 0)
		{
			Window.alert("A password is required");
			return;
		}

		// The password is trimmed as well, so leading and trailing spaces are not sent.
		SessionContext.INSTANCE.logIn(institutionId, user.trim(), pass.trim());
	}


	/**
	 * The real password box is only hidden here. Its text is cleared when the placeholder box next
	 * gets focus.
	 */
	public void onLogOut() {
		loginUserText.setText(getDefaultUsernameText());
		loginPasswordTempText.setVisible(true);
		loginPasswordText.setVisible(false);		
	}

	private String getDefaultUsernameText() {
		return "Username";
	}
	public void onLogIn() {
	}
}
