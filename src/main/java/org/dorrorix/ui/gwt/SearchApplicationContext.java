package org.dorrorix.ui.gwt;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;

import org.dorrorix.services.uiconfig.SearchUIConfig;
import org.dorrorix.ui.gwt.search.SearchApplicationController;
import org.dorrorix.ui.gwt.search.SessionContext;
import org.dorrorix.ui.gwt.search.common.LoginPanel;
import org.dorrorix.ui.gwt.search.common.SearchHeaderPanel;
import org.dorrorix.ui.gwt.search.rpc.UIConfigServiceRemote;
import org.dorrorix.ui.gwt.search.rpc.UIConfigServiceRemoteAsync;

/**
 * The start of the search pages: gets the search UI settings of the running mode from the server,
 * sets up the search context with them and puts the header, the login panel (when login is
 * required) and, once there is a session, the page controller into the host page's containers
 * header_container, login_container and main_container, with a first search from the history
 * token or the refresh cookie.
 */
public final class SearchApplicationContext {

    private static SearchApplicationController controller;

    private SearchApplicationContext() {
    }

    /**
     * @param showHeader whether the page gets the search header
     */
    public static void createApplicationContext(final boolean showHeader) {
        UIConfigServiceRemoteAsync configService = GWT.create(UIConfigServiceRemote.class);
        configService.getSearchUIConfig(new AsyncCallback<SearchUIConfig>() {
            public void onFailure(Throwable caught) {
                Window.alert("The settings of the search could not be loaded.");
            }

            public void onSuccess(SearchUIConfig uiConfig) {
                start(uiConfig, showHeader);
            }
        });
    }

    private static void start(SearchUIConfig uiConfig, boolean showHeader) {
        org.dorrorix.ui.gwt.search.SearchApplicationContext.initializeSearchApplicationContext(uiConfig);
        final org.dorrorix.ui.gwt.search.SearchApplicationContext context =
                org.dorrorix.ui.gwt.search.SearchApplicationContext.getInstance();
        if (showHeader) {
            RootPanel.get("header_container").add(new SearchHeaderPanel());
        }
        final LoginPanel loginPanel = context.requiresLogin() ? new LoginPanel() : null;
        if (loginPanel != null) {
            RootPanel.get("login_container").add(loginPanel);
            loginPanel.loginGrayOut.setVisible(SessionContext.getSessionId() == null);
        }
        SessionContext.INSTANCE.addListener(new SessionContext.SessionListener() {
            public void onLogIn() {
                if (loginPanel != null) {
                    loginPanel.loginGrayOut.setVisible(false);
                }
                showPages(context);
            }

            public void onLogOut() {
                if (loginPanel != null) {
                    loginPanel.loginGrayOut.setVisible(true);
                }
            }
        });
        if (SessionContext.getSessionId() != null) {
            showPages(context);
        } else if (!context.requiresLogin()) {
            SessionContext.INSTANCE.noAuthLogin();
        }
    }

    /** Once there is a session: the page controller and the first search. */
    private static void showPages(org.dorrorix.ui.gwt.search.SearchApplicationContext context) {
        if (controller != null) {
            return;
        }
        controller = new SearchApplicationController();
        RootPanel.get("main_container").add(controller);
        String refreshParams = context.getRefreshToken();
        if (History.getToken().isEmpty() && refreshParams != null) {
            History.newItem(org.dorrorix.ui.gwt.search.SearchApplicationContext.PageMode.results.getToken() + refreshParams);
        } else {
            History.fireCurrentHistoryState();
        }
    }
}
