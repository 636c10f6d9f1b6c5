package org.dorrorix.ui.gwt.search.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import org.dorrorix.services.uiconfig.SearchUIConfig;

/**
 * Gives the search pages the settings of the running mode.
 */
@RemoteServiceRelativePath("uiconfig")
public interface UIConfigServiceRemote extends RemoteService {

    SearchUIConfig getSearchUIConfig();
}
