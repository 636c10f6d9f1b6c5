/*
 * Tests ConfigurableQueryProvider's SPARQL select and construct calls against two local servers
 * started by RepositoryStandIn. A null session id gets only published resources, while a session
 * logged in as alice also gets a draft. Construct results come back grouped by rdf type. The
 * federated test sends node1 a query that unions SERVICE blocks aimed at both nodes' public SPARQL
 * endpoints.
 */
package org.dorrorix.services.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.stubs.RepositoryStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurableQueryProviderTest {

    private static final String ERO = "http://dorrorix.org/ontology/ero#";
    /**
     * Selects the r_subject, r_label and r_type bindings the provider reads, keeps only iPS cell
     * lines, and orders them by label so the expected lists are stable.
     */
    private static final String CELL_LINES = "SELECT ?r_subject ?r_label ?r_type WHERE { ?r_subject a ?r_type ; "
            + "<http://www.w3.org/2000/01/rdf-schema#label> ?r_label . FILTER (?r_type = <" + ERO + "InducedPluripotentStemCellLine>) } ORDER BY ?r_label";

    private static RepositoryStandIn node1;
    private static RepositoryStandIn node2;
    private final ConfigurableQueryProvider provider = new ConfigurableQueryProvider();

    @BeforeClass
    public static void startRepositories() throws Exception {
        node1 = RepositoryStandIn.start(0);
        node2 = RepositoryStandIn.start(0);
    }

    @AfterClass
    public static void stopRepositories() {
        node1.stop();
        node2.stop();
        // The login in the first test leaves a session in the shared AuthenticationManager, and
        // shutting it down here clears that session.
        AuthenticationManager.getInstance().shutdown();
    }

    private static List<String> labels(List<EIInstanceMinimal> instances) {
        List<String> labels = new ArrayList<String>();
        for (EIInstanceMinimal instance : instances) {
            labels.add(instance.getInstanceLabel());
        }
        return labels;
    }

    @Test
    public void withoutSessionOnlyPublishedResourcesAnswer() throws Exception {
        RepositoryHttpConfig config = new RepositoryHttpConfig(node1.getBaseUrl());
        // Without a session, the two published cell lines come back in label order.
        List<EIInstanceMinimal> published = provider.selectQuery(null, CELL_LINES, config);
        assertEquals(List.of("NU-iPS-PD1", "NU-iPS-PD2"), labels(published));
        assertEquals(EIURI.create(ERO + "InducedPluripotentStemCellLine"), published.get(0).getInstanceType().getURI());

        String sesID = AuthenticationManager.getInstance().logIn(
                config.getFullRepositoryUrl(RepositoryHttpConfig.RepositoryLocale.WHOAMI_URL), "Test", null, "alice", "alice-pw", true);
        // With alice's session the draft line appears too, sorted first by ORDER BY.
        assertEquals(List.of("NU-iPS-DRAFT", "NU-iPS-PD1", "NU-iPS-PD2"), labels(provider.selectQuery(sesID, CELL_LINES, config)));
    }

    @Test
    public void constructGivesInstancesByTypeWithLabelledValues() {
        String sparql = "CONSTRUCT { ?c a ?t ; <http://www.w3.org/2000/01/rdf-schema#label> ?l ; <" + ERO + "inCollection> ?k . "
                + "?k <http://www.w3.org/2000/01/rdf-schema#label> ?kl } WHERE { ?c a ?t ; <http://www.w3.org/2000/01/rdf-schema#label> ?l ; "
                + "<" + ERO + "inCollection> ?k . ?k <http://www.w3.org/2000/01/rdf-schema#label> ?kl }";
        // The map is keyed by type URI, and each type maps to the instances the construct produced
        // for it.
        Map<EIURI, List<EIInstance>> byType = provider.constructQuery(null, sparql, new RepositoryHttpConfig(node1.getBaseUrl()));
        List<EIInstance> primary = byType.get(EIURI.create(ERO + "PrimaryCellLine"));
        assertEquals(1, primary.size());
        assertEquals("NU-FIB-T1D", primary.get(0).getInstanceLabel());
        // The inCollection value carries the label supplied by the ?k label triple in the
        // construct template.
        EIEntity collection = primary.get(0).getObjectProperty(EIEntity.create(ERO + "inCollection", "")).iterator().next();
        assertEquals("Diabetes cell line collection", collection.getLabel());
        assertEquals(2, byType.get(EIURI.create(ERO + "InducedPluripotentStemCellLine")).size());
    }

    @Test
    public void federatedQueryReachesEveryNode() {
        StringBuilder sparql = new StringBuilder("SELECT ?r_subject ?r_label ?r_type WHERE { ");
        for (RepositoryStandIn node : List.of(node1, node2)) {
            String endpoint = new RepositoryHttpConfig(node.getBaseUrl()).getFullRepositoryUrl(
                    RepositoryHttpConfig.RepositoryLocale.PUBLIC_SPARQLER) + "?view=published";
            // The first block opens with "{ " and later ones with "UNION { ", so the WHERE clause
            // reads { node1 } UNION { node2 }; each endpoint is asked for its published view.
            sparql.append(node == node1 ? "{ " : "UNION { ").append("SERVICE <").append(endpoint).append("> { ")
                  .append("?r_subject a <" + ERO + "Collection> ; a ?r_type ; <http://www.w3.org/2000/01/rdf-schema#label> ?r_label } } ");
        }
        sparql.append("}");
        List<EIInstanceMinimal> collections = provider.selectQuery(null, sparql.toString(), new RepositoryHttpConfig(node1.getBaseUrl()));
        // Four collections come back across both nodes, and the last row comes from node2's block,
        // which follows node1's in the union.
        assertEquals(4, collections.size());
        assertTrue(collections.get(collections.size() - 1).getInstanceURI().toString().startsWith(node2.getBaseUrl()));
    }
}
