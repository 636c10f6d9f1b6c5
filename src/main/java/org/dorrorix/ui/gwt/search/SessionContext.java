/*
 * Keeps the user's login session in two browser cookies, one for the session id and one for the
 * username, and tells registered SessionListener objects when a login succeeds or a logout begins.
 * The shared INSTANCE checks on creation, through the remote security service, that a session id
 * already stored in the cookie is still accepted, and logs out if it is not. logIn and noAuthLogin
 * request a session id asynchronously and write both cookies only when a non-null id comes back,
 * then call onLogIn on a copy of the listener list. logOut notifies listeners, asks the server to
 * end the session, deletes both cookies and redirects when a logout URL is configured.
 */
package org.dorrorix.ui.gwt.search;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.dorrorix.ui.gwt.security.rpc.SecurityServiceRemote;
import org.dorrorix.ui.gwt.security.rpc.SecurityServiceRemoteAsync;

/**
 * Class driving the session state for the user.
 *
 */
public class SessionContext {

	private static final Logger log = Logger.getLogger("SessionContext");	

	private static final SecurityServiceRemoteAsync securityService = GWT.create(SecurityServiceRemote.class);

	/**
	 * Static fields initialize in declaration order, so securityService must stay above INSTANCE;
	 * otherwise the constructor's hasSession call would run while securityService is still null.
	 */
	public static final SessionContext INSTANCE = new SessionContext();

	public static final String DORRORIX_SESSION_ID = "dorrorix_session";

	public static final String DORRORIX_USER_COOKIE_ID = "dorrorix_username";

	public static final String EIINSTANCE_REQUEST_PARAM_NAME = "eiInstance";

	/**
	 * Blocks overlapping noAuthLogin requests. Every callback path sets it back to false: the
	 * failure path and the null-id path through displayAlert, and the success path after the
	 * listeners run.
	 */
	private volatile boolean pendingLogin = false;

	/**
	 * Compared only in logIn's failure message, against the lower-cased username, and only when no
	 * institution was given.
	 */
	public static final List<String> OBSOLETE_USERS = Arrays.asList(new String[] {
			"alaska-guest",
			"dartmouth-guest",
			"haravard-guest",
			"hawaii-guest",
			"jsu-guest",
			"montana-guest",
			"msm-guest",
			"ohsu-guest",
			"upr-guest" });

	/**
	 * Set as soon as logIn is called, before the server answers, so it stays set after a failed
	 * login. It is cleared only by logOut.
	 */
	private String pendingUser = null;

	/** Store all SessionListeners */
	private ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();

	/**
	 * Runs once, when INSTANCE is created. With no session cookie, nothing is checked.
	 */
	private SessionContext() {
		String sessionId = getSessionId();
		if (sessionId != null) {
			// Verify the session is still valid.
			securityService.hasSession(sessionId, new AsyncCallback<Boolean>() {
				@Override
				public void onFailure(Throwable caught) {
					// A failed check is handled the same as a session the server reports as
					// invalid.
					logOut();
				}

				@Override
				public void onSuccess(Boolean result) {
					if (!result) {						
						logOut();
					}
				}
			});

		}
	}

	public static boolean hasSession() {
		// Tests only for the cookie's name, so a session cookie with an empty value still counts
		// as a session.
		return Cookies.getCookieNames().contains(DORRORIX_SESSION_ID);
	}

	public static boolean hasUserName() {
		return Cookies.getCookieNames().contains(DORRORIX_USER_COOKIE_ID);
	}

	public static String getSessionId() {
		return hasSession() ? Cookies.getCookie(DORRORIX_SESSION_ID) : null;
	}

	public static String getUserName() {
		return hasUserName() ? Cookies.getCookie(DORRORIX_USER_COOKIE_ID) : null;
	}

	private static void removeCookies() {
		Cookies.removeCookie(DORRORIX_SESSION_ID);
		Cookies.removeCookie(DORRORIX_USER_COOKIE_ID);
	}

	/**
	 * Method used to add new listeners.
	 * @param listener <code>SessionListener </code>listener class
	 */
	public void addListener(SessionListener listener) {
		// Synchronizes on the list itself. getListeners copies the list under the same lock, so a
		// listener that registers another listener during a notification does not change the list
		// being iterated.
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	// create copy of listeners for reading
	private List<SessionListener> getListeners() {
		synchronized (listeners) {
			return new ArrayList<SessionListener>(listeners);
		}
	}

	/**
	 * getter for the pending username
	 * @return <code>String</code> username. 
	 */
	public String getPendingUser() {
		return pendingUser;
	}

	/**
	 * Performs a login without user credentials.
	 */
	public void noAuthLogin() {
		if (!pendingLogin) {
			pendingLogin = true;
			// Uses fixed placeholder credentials. On success the username cookie holds
			// "noLoginUser", and getUserName returns that value.
			securityService.logIn("noLoginInstitution", "noLoginUser", "noLoginPw", new AsyncCallback<String>() {
				public void onFailure(Throwable caught) {
					displayAlert();
				}

				public void onSuccess(String sessionId) {
					if (sessionId == null) {
						displayAlert();
					} else {
						Cookies.setCookie(DORRORIX_SESSION_ID, sessionId);
						Cookies.setCookie(DORRORIX_USER_COOKIE_ID, "noLoginUser");
						for (SessionListener listener : getListeners()) {
							listener.onLogIn();
						}
						// Reset only after the listeners run, so a noAuthLogin call made from
						// inside onLogIn is ignored.
						pendingLogin = false;
					}
				}

				private void displayAlert() {
					pendingLogin = false;
					Window.alert("An unexpected error occurred trying to generate a session id.");
				}
			});
		}
	}

	/**
	 * Performs the login for the user.
	 *
	 * @param institutionId
	 * @param user
	 * @param password
	 */
	public void logIn(final String institutionId, final String user, final String password)
	{
		pendingUser = user;
		securityService.logIn(institutionId, user, password, new AsyncCallback<String>() {
			@Override
			public void onFailure(Throwable caught) {
				displayAlert();
			}

			@Override
			public void onSuccess(String sessionId) {
				if (sessionId == null) {
					displayAlert();
				} else {
					Cookies.setCookie(DORRORIX_SESSION_ID, sessionId);
					// Stores the username as passed. LoginPanel trims it before calling.
					Cookies.setCookie(DORRORIX_USER_COOKIE_ID, user);

					for (SessionListener listener : getListeners()) {
						listener.onLogIn();
					}
				}
			}
			// Chooses the message by case. With no institution, a username such as "UPR-Guest"
			// lower-cases to "upr-guest", matches OBSOLETE_USERS and gets the "no longer valid"
			// text. Any other username gets the credentials hint. With an institution, the message
			// also names the institution.
			private void displayAlert() {
				String msg;
				if (institutionId == null) {
					if (OBSOLETE_USERS.contains(user.toLowerCase())) {
						msg = "Institutional usernames are no longer valid.\nPlease register for an individual account";
					} else {
						msg = "Please check username and password";
					}
				} else {
					msg = "Please check username, password and institution";
				}
				Window.alert(msg);
			}
		});
	}

	/**
	 * Perform the logout for the user. 
	 */
	public void logOut()
	{
		pendingUser = null;
		
		String sessionId = getSessionId();
		// Without a session cookie, no listener is notified and no cookie is removed, so a
		// username cookie on its own is left in place.
		if (sessionId == null)
			return;

		// Listeners are notified before the cookies are removed, so they can still read
		// getSessionId and getUserName during onLogOut.
		for(SessionListener listener : getListeners()) {
			listener.onLogOut();
		}

		// Both callbacks ignore the outcome. The cookies are removed right away, without waiting
		// for the server's reply.
		securityService.logOut(sessionId, new AsyncCallback<Void>() {
			@Override
			public void onFailure(Throwable caught) {
			}

			@Override
			public void onSuccess(Void result) {
			}			
		});
		removeCookies();
		String logoutUrl = SearchApplicationContext.getInstance().getLogoutURL();
		if (logoutUrl != null) {
			Window.Location.replace(logoutUrl);
		}
	}

	/**
	 * Listener to keep track of a session state.
	 *
	 */
	public interface SessionListener {	
		public void onLogIn();

		public void onLogOut();
	}
}
