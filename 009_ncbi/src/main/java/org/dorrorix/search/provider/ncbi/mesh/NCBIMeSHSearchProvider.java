package org.dorrorix.search.provider.ncbi.mesh;

import java.io.IOException;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.ncbi.ESummary;
import org.dorrorix.search.provider.ncbi.NCBIEUtilsClient;
import org.dorrorix.search.provider.ncbi.NCBISearchProvider;
import org.dorrorix.services.InstitutionRegistry;

/**
 * Searches NCBI's medical subject headings: heading as label, scope note as highlight.
 */
public final class NCBIMeSHSearchProvider extends NCBISearchProvider {

    /** The page of a result, less its id; also the URI of the results' location. */
    public static final String PAGE_URL = "http://www.ncbi.nlm.nih.gov/mesh/";

    private final EIEntity type;
    private final EIEntity locationEntity;

    /** The registry is not read: the results belong to no institution. */
    public NCBIMeSHSearchProvider(EIOntModel dorrorixOntModel, InstitutionRegistry registry) {
        super(new NCBIEUtilsClient("mesh"), dorrorixOntModel);
        type = dorrorixOntModel.getClass(EIURI.create(ERO.subjectHeading.getURI())).getEntity();
        locationEntity = EIEntity.create(EIURI.create(PAGE_URL), "NCBI MeSH");
    }

    @Override
    public EIEntity getType() {
        return type;
    }

    @Override
    protected SearchResult createSearchResultForDocSummary(ESummary.ESummaryResult sum) throws IOException {
        String url = PAGE_URL + sum.id;
        SearchResult searchResult = new SearchResult(EIEntity.create(url, sum.getValue("DS_MeshTerms")), type, null, locationEntity);
        searchResult.setURL(url);
        searchResult.setHighlight(sum.getValue("DS_ScopeNote"));
        return searchResult;
    }
}
