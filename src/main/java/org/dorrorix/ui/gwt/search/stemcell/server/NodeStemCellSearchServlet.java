/*
 * Runs the stem cell search in institution mode: every query is a plain node query sent to the
 * local node's own repository. The node variants ignore the given node URL and build the same
 * query as the plain variants. The GA and collection provider variants pass the provider on, while
 * all three search variants build the same query from the request alone. Institution names come
 * only from the local node's config.
 */
package org.dorrorix.ui.gwt.search.stemcell.server;

import java.util.Collections;

import org.dorrorix.model.EIURI;
import org.dorrorix.services.nodeinfo.LocalNodeInterface;
import org.dorrorix.services.nodeinfo.LocalNodeService;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;

/**
 * The stem cell search of a node (institution mode): its queries go to the local node's
 * repository, whatever node a request names.
 */
public final class NodeStemCellSearchServlet extends StemCellSearchServlet {

    private static final long serialVersionUID = 1L;

    private LocalNodeInterface localNode;
    private RepositoryHttpConfig repositoryConfig;

    @Override
    public void init() {
        // Must run first, since the next lines use context, which the base servlet sets up there.
        super.init();
        localNode = context.getBean(LocalNodeService.class);
        // Built once here from the local node's URL and returned for every query afterwards.
        repositoryConfig = new RepositoryHttpConfig(localNode.getLocalNodeConfig().getNodeUrlString());
    }

    @Override
    protected RepositoryHttpConfig getRepositoryHttpConfig() {
        return repositoryConfig;
    }

    @Override
    protected String buildGAQuery() {
        return StemCellSparqlQueryHelper.buildNodeGAQuery();
    }

    @Override
    protected String buildGANodeQuery(String nodeUrlString) {
        // nodeUrlString is ignored, so asking for any node gives this node's own data.
        return StemCellSparqlQueryHelper.buildNodeGAQuery();
    }

    @Override
    protected String buildGAProviderQuery(EIURI resourceProvider) {
        // The only GA variant that adds a restriction, here the provider.
        return StemCellSparqlQueryHelper.buildNodeGAQuery(resourceProvider);
    }

    @Override
    protected String buildCollectionQuery() {
        return StemCellSparqlQueryHelper.buildNodeCollectionQuery();
    }

    @Override
    protected String buildCollectionNodeQuery(String nodeUrlString) {
        return StemCellSparqlQueryHelper.buildNodeCollectionQuery();
    }

    @Override
    protected String buildCollectionProviderQuery(EIURI resourceProvider) {
        return StemCellSparqlQueryHelper.buildNodeCollectionQuery(resourceProvider);
    }

    /** The provider restriction, when the request has one, is part of the query body. */
    @Override
    protected String buildSearchQuery(StemCellSearchRequest searchRequest) {
        return StemCellSparqlQueryHelper.buildNodeSearchQuery(searchRequest);
    }

    @Override
    protected String buildSearchNodeQuery(StemCellSearchRequest searchRequest, String nodeUrlString) {
        // Both the node URL and any provider are dropped; the request alone shapes the query.
        return StemCellSparqlQueryHelper.buildNodeSearchQuery(searchRequest);
    }

    @Override
    protected String buildSearchProviderQuery(StemCellSearchRequest searchRequest, EIURI resourceProvider) {
        // Gives the same query as buildSearchQuery for the same request.
        return StemCellSparqlQueryHelper.buildNodeSearchQuery(searchRequest);
    }

    @Override
    public boolean isCentral() {
        return false;
    }

    @Override
    public String getInstitutionNameFromUrl(String url) {
        // Only the local node's config is checked, so only URLs of this node or its namespace give
        // a name, and any other URL gives null.
        return getInstitutionNameFromUrl(Collections.singletonList(localNode.getLocalNodeConfig()), url);
    }
}
