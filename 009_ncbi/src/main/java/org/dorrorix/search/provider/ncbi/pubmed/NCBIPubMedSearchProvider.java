package org.dorrorix.search.provider.ncbi.pubmed;

import java.io.IOException;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.ncbi.ESummary;
import org.dorrorix.search.provider.ncbi.NCBIEUtilsClient;
import org.dorrorix.search.provider.ncbi.NCBISearchProvider;
import org.dorrorix.services.InstitutionRegistry;

/**
 * Searches NCBI's PubMed for publications: title as label, journal and date as highlight.
 */
public final class NCBIPubMedSearchProvider extends NCBISearchProvider {

    /** The page of a result, less its id; also the URI of the results' location. */
    public static final String PAGE_URL = "http://www.ncbi.nlm.nih.gov/pubmed/";

    private final EIEntity type;
    private final EIEntity locationEntity;

    /** The registry is not read: the results belong to no institution. */
    public NCBIPubMedSearchProvider(EIOntModel dorrorixOntModel, InstitutionRegistry registry) {
        super(new NCBIEUtilsClient("pubmed"), dorrorixOntModel);
        type = dorrorixOntModel.getClass(EIOntConstants.DOCUMENT_URI).getEntity();
        locationEntity = EIEntity.create(EIURI.create(PAGE_URL), "NCBI PubMed");
    }

    @Override
    public EIEntity getType() {
        return type;
    }

    @Override
    protected SearchResult createSearchResultForDocSummary(ESummary.ESummaryResult sum) throws IOException {
        String url = PAGE_URL + sum.id;
        SearchResult searchResult = new SearchResult(EIEntity.create(url, sum.getValue("Title")), type, null, locationEntity);
        searchResult.setURL(url);
        searchResult.setHighlight(sum.getValue("Source") + ", " + sum.getValue("PubDate"));
        return searchResult;
    }
}
