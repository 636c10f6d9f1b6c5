/*
 * Shows a welcome label with the cookie's username and a logout link only while a session exists.
 * Clicking the link hides both and calls SessionContext.logOut. The panel follows later logins and
 * logouts as a registered SessionListener and takes its first state from the session cookie.
 */
package org.dorrorix.ui.gwt.search.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.logging.Logger;

import org.dorrorix.ui.gwt.search.SessionContext;

/**
 * LogoutPanel is responsible for logging out of the session and removing any relative 
 * cookies that is of the user logged in.
 *
 */
public class LogoutPanel extends Composite implements SessionContext.SessionListener{

	private static Binder uiBinder = GWT.create(Binder.class);
	
	private static Logger log = Logger.getLogger("LogoutPanel"); 
	
	private static String welcomeMsg = "Welcome, ";
	
	@UiField protected Label welcomeLabel;
	
	@UiField protected Anchor logoutAnchor;	
	
	/**
	 * Mirrors whether the link is visible. The click handler checks it, so clicks made while
	 * signed out do nothing.
	 */
	private volatile boolean signedIn = false;

	interface Binder extends UiBinder<Widget, LogoutPanel> { }
	
	/**
	 * Constructor
	 */
	public LogoutPanel() {

		initWidget(uiBinder.createAndBindUi(this));
		
		if (signedIn)
			showLogout();
		else
			hideLogout();


		logoutAnchor.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {				
				if (signedIn ) {
					hideLogout();
					// Hides the panel first. logOut then calls onLogOut on this same panel through
					// the listener list when a session cookie exists.
					SessionContext.INSTANCE.logOut();
				}
			}
		});				

		SessionContext.INSTANCE.addListener(this);
		
		if (SessionContext.getSessionId() != null) {
			onLogIn();
		}
		else {
			onLogOut();
		}
	}	

	
	@Override
	public void onLogIn() {		
		// Reads the name from the cookie, so after noAuthLogin the label shows "noLoginUser".
		welcomeLabel.setText(welcomeMsg + SessionContext.getUserName());
		showLogout();
		signedIn = true;
	}

	@Override
	public void onLogOut() {
		hideLogout();
		signedIn = false;
	}
	
	private void showLogout() {
		logoutAnchor.setVisible(true);
		welcomeLabel.setVisible(true);
	}
	
	private void hideLogout() {
		logoutAnchor.setVisible(false);
		welcomeLabel.setVisible(false);
	}
}
