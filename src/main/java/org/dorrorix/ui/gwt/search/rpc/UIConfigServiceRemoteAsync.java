/*
 * Client-side asynchronous form of the UI settings call; GWT pairs it with the synchronous
 * interface by name and signature.
 */
package org.dorrorix.ui.gwt.search.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import org.dorrorix.services.uiconfig.SearchUIConfig;

/**
 * Async twin of UIConfigServiceRemote.
 */
public interface UIConfigServiceRemoteAsync {

    void getSearchUIConfig(AsyncCallback<SearchUIConfig> callback);
}
