package org.dorrorix.search.provider.ncbi;

import java.io.IOException;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;

/**
 * Base of the providers that search one NCBI database: the request's term goes to the database
 * through its E-utilities client, and each summary found becomes a result of the provider's type.
 * A request applies to the provider when it is untyped or typed as the provider's type or a
 * subclass of it.
 */
public abstract class NCBISearchProvider implements SearchProvider {

    private final NCBIEUtilsClient client;
    protected final EIOntModel dorrorixOntModel;
    private EIEntity type;
    private String pageUrl;
    private EIEntity locationEntity;

    protected NCBISearchProvider(NCBIEUtilsClient client, EIOntModel dorrorixOntModel) {
        this.client = client;
        this.dorrorixOntModel = dorrorixOntModel;
    }

    /**
     * A provider of database db whose results are of the given class, each at the page URL plus its
     * id, located at that site under the given label. The registry is not read: the results belong
     * to no institution.
     */
    protected NCBISearchProvider(String db, EIOntModel dorrorixOntModel, EIURI typeURI, String pageUrl, String siteLabel) {
        this(new NCBIEUtilsClient(db), dorrorixOntModel);
        this.type = dorrorixOntModel.getClass(typeURI).getEntity();
        this.pageUrl = pageUrl;
        this.locationEntity = EIEntity.create(EIURI.create(pageUrl), siteLabel);
    }

    /** The class of this provider's results. */
    public EIEntity getType() {
        return type;
    }

    /** A result of this provider's type at the summary's page, with the given label and highlight. */
    protected SearchResult createSearchResult(ESummary.ESummaryResult sum, String label, String highlight) {
        String url = pageUrl + sum.id;
        SearchResult searchResult = new SearchResult(EIEntity.create(url, label), type, null, locationEntity);
        searchResult.setURL(url);
        searchResult.setHighlight(highlight);
        return searchResult;
    }

    /** The result of one document summary of the database. */
    protected abstract SearchResult createSearchResultForDocSummary(ESummary.ESummaryResult sum) throws IOException;

    /** True when the request's results should hold this provider's results. */
    public boolean shouldAddResults(SearchRequest request) throws IOException {
        EIURI type = getType(request);
        return type == null || isType(type, getType().getURI());
    }

    /** The class the request is bound to; null for an untyped request. */
    protected EIURI getType(SearchRequest request) {
        return request.getBindingType();
    }

    /** True when the type is the class or one of its subclasses. */
    protected boolean isType(EIURI type, EIURI classURI) {
        if (type.equals(classURI)) {
            return true;
        }
        for (EIClass superClass : dorrorixOntModel.getSuperClasses(type)) {
            if (superClass.getEntity().getURI().equals(classURI)) {
                return true;
            }
        }
        return false;
    }

    public SearchResultSet query(SearchRequest request) throws IOException {
        SearchResultSet results = new SearchResultSet(request);
        results.setStartIndex(request.getStartIndex());
        if (!request.hasTerm()) {
            return results;
        }
        ESummary summary = client.query(request.getTerm().getQuery(), request.getStartIndex(), request.getMaxResults());
        for (ESummary.ESummaryResult sum : summary.getResults()) {
            results.getResults().add(createSearchResultForDocSummary(sum));
        }
        results.setTotalCount(summary.getCount());
        return results;
    }

    public ClassCountResult getResourceCount(SearchRequest request) throws IOException {
        return null;
    }

    public ClassCountResult getProviderTypeCount(SearchRequest request) throws IOException {
        return null;
    }
}
