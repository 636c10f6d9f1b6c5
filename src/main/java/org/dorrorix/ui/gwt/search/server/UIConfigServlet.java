package org.dorrorix.ui.gwt.search.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import org.dorrorix.services.uiconfig.SearchUIConfig;
import org.dorrorix.ui.gwt.search.rpc.UIConfigServiceRemote;

/**
 * Sends the search pages the search UI settings that the mode's Spring configuration filled.
 */
public class UIConfigServlet extends RemoteServiceServlet implements UIConfigServiceRemote {

    private static final long serialVersionUID = 1L;

    public SearchUIConfig getSearchUIConfig() {
        return SearchUIConfig.getInstance();
    }
}
