/*
 * Client-side singleton that passes each stem cell search call straight to the GWT-generated RPC
 * stub with the caller's callback unchanged, so results and failures arrive there asynchronously.
 */
package org.dorrorix.ui.gwt.search.stemcell;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.ui.gwt.search.stemcell.rpc.StemCellSearchServiceRemote;
import org.dorrorix.ui.gwt.search.stemcell.rpc.StemCellSearchServiceRemoteAsync;

/**
 * The page's access to the stem cell search service.
 */
public class ClientStemCellSearchProxy {

    /**
     * Created on the first getInstance call and shared afterwards by every caller on the page.
     */
    private static ClientStemCellSearchProxy instance;

    /**
     * GWT.create builds the async stub from the remote interface; this one stub serves all calls.
     */
    private final StemCellSearchServiceRemoteAsync service = GWT.create(StemCellSearchServiceRemote.class);

    public static ClientStemCellSearchProxy getInstance() {
        if (instance == null) {
            instance = new ClientStemCellSearchProxy();
        }
        return instance;
    }

    public void listGeneticAlterations(StemCellSearchRequest request, AsyncCallback<List<EIInstanceMinimal>> callback) {
        service.listGeneticAlterations(request, callback);
    }

    public void listCollections(StemCellSearchRequest request, AsyncCallback<List<EIInstanceMinimal>> callback) {
        service.listCollections(request, callback);
    }

    public void search(StemCellSearchRequest request, AsyncCallback<StemCellSearchResult> callback) {
        service.search(request, callback);
    }

    /**
     * toName may be null, as the search page passes it; the values go to the service as given.
     */
    public void sendEmail(String toName, String toAddr, String subject, String message, AsyncCallback<Void> callback) {
        service.sendEmail(toName, toAddr, subject, message, callback);
    }

    public void getInstitutionNameFromUrl(String url, AsyncCallback<String> callback) {
        service.getInstitutionNameFromUrl(url, callback);
    }

    /**
     * Tells whether the service runs in central mode; the page waits for this before building its
     * form.
     */
    public void isCentral(AsyncCallback<Boolean> callback) {
        service.isCentral(callback);
    }
}
