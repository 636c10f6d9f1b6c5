package org.dorrorix.ui.gwt.search.stemcell.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchResult;

/**
 * The stem cell search service (GWT RPC at "stemcellsearch" below the page's module; a GET there
 * with a request's query string downloads its results as CSV).
 */
@RemoteServiceRelativePath("stemcellsearch")
public interface StemCellSearchServiceRemote extends RemoteService {

    /** The genetic alterations of the searched cell lines' subjects, by label. */
    List<EIInstanceMinimal> listGeneticAlterations(StemCellSearchRequest request);

    /** The collections holding searched cell lines, by label. */
    List<EIInstanceMinimal> listCollections(StemCellSearchRequest request);

    StemCellSearchResult search(StemCellSearchRequest request);

    /**
     * Mails the message to the comma-separated addresses.
     *
     * @throws ExternalServiceException for an ill-formed address
     */
    void sendEmail(String toName, String toAddr, String subject, String message) throws ExternalServiceException;

    /** The name of the institution whose node or namespace the URL is in, or null. */
    String getInstitutionNameFromUrl(String url);

    /** True in central mode (results of several institutions). */
    boolean isCentral();
}
