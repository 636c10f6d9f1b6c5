/*
 * Runs the stem cell search in central mode, where every query is a federated SPARQL query over
 * the registry's in-service nodes, sent to the local node's repository. The base servlet calls the
 * build methods to get query text. The plain variants cover all listed nodes, the node variants
 * cover one given URL, and the provider variants add a provider to the all-node query. The node
 * list is read from the registry again for each query, and institution names are looked up among
 * all the registry's node configs.
 */
package org.dorrorix.ui.gwt.search.stemcell.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.nodeinfo.LocalNodeService;
import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;

/**
 * The stem cell search of central mode: federated queries over the registry's nodes in service
 * (or the one node a request names), run by the local node's repository.
 */
public final class CentralStemCellSearchServlet extends StemCellSearchServlet {

    private static final long serialVersionUID = 1L;

    private NodeRegistryService nodeRegistry;
    private RepositoryHttpConfig repositoryConfig;

    @Override
    public void init() {
        // Must come first, since the next lines read context, which the base servlet sets up
        // there.
        super.init();
        nodeRegistry = context.getBean(NodeRegistryService.class);
        // Repository requests go to the local node's URL even in central mode; the federated query
        // itself lists the other nodes.
        repositoryConfig = new RepositoryHttpConfig(
                context.getBean(LocalNodeService.class).getLocalNodeConfig().getNodeUrlString());
    }

    @Override
    protected RepositoryHttpConfig getRepositoryHttpConfig() {
        return repositoryConfig;
    }

    /** The URLs of the registry's nodes in service. */
    private List<String> nodeUrls() {
        // Rebuilt on each call, so a node the registry adds or drops counts from the next query
        // on.
        List<String> urls = new ArrayList<String>();
        for (NodeConfig node : nodeRegistry.getNodesToHarvest(false)) {
            urls.add(node.getNodeUrlString());
        }
        return urls;
    }

    @Override
    protected String buildGAQuery() {
        return StemCellSparqlQueryHelper.buildFederatedGAQuery(nodeUrls());
    }

    @Override
    protected String buildGANodeQuery(String nodeUrlString) {
        // Reuses the federated builder with a one-element list, so the query has the same shape
        // with only that node.
        return StemCellSparqlQueryHelper.buildFederatedGAQuery(Collections.singletonList(nodeUrlString));
    }

    @Override
    protected String buildGAProviderQuery(EIURI resourceProvider) {
        // Keeps every in-service node and passes the provider to the builder as an extra
        // restriction.
        return StemCellSparqlQueryHelper.buildFederatedGAQuery(nodeUrls(), resourceProvider);
    }

    @Override
    protected String buildCollectionQuery() {
        return StemCellSparqlQueryHelper.buildFederatedCollectionQuery(nodeUrls());
    }

    @Override
    protected String buildCollectionNodeQuery(String nodeUrlString) {
        return StemCellSparqlQueryHelper.buildFederatedCollectionQuery(Collections.singletonList(nodeUrlString));
    }

    @Override
    protected String buildCollectionProviderQuery(EIURI resourceProvider) {
        return StemCellSparqlQueryHelper.buildFederatedCollectionQuery(nodeUrls(), resourceProvider);
    }

    @Override
    protected String buildSearchQuery(StemCellSearchRequest searchRequest) {
        return StemCellSparqlQueryHelper.buildFederatedSearchQuery(searchRequest, nodeUrls());
    }

    @Override
    protected String buildSearchNodeQuery(StemCellSearchRequest searchRequest, String nodeUrlString) {
        return StemCellSparqlQueryHelper.buildFederatedSearchQuery(searchRequest, Collections.singletonList(nodeUrlString));
    }

    /** The provider restriction is part of the query body. */
    @Override
    protected String buildSearchProviderQuery(StemCellSearchRequest searchRequest, EIURI resourceProvider) {
        // resourceProvider is not passed on, so this gives the same query as buildSearchQuery.
        return StemCellSparqlQueryHelper.buildFederatedSearchQuery(searchRequest, nodeUrls());
    }

    @Override
    public boolean isCentral() {
        return true;
    }

    @Override
    public String getInstitutionNameFromUrl(String url) {
        // Searches every node config of the registry, not only the in-service ones from nodeUrls,
        // so URLs of nodes out of service still give a name.
        return getInstitutionNameFromUrl(nodeRegistry.getNodeConfigs(), url);
    }
}
