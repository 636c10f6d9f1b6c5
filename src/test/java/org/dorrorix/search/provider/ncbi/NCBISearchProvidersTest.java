/*
 * Runs the NCBI taxonomy, PubMed, gene, MeSH and probe search providers, plus the NIF provider,
 * against a local HTTP server started by NCBINIFStandIn. Each provider is built over the
 * EIOntModel and InstitutionRegistry beans of one Spring context, which start() creates. Before
 * that, start() loads the institution properties, repoints the eutils and NIF search URLs at the
 * server, writes the result to a temp file and names that file in the configuration system
 * property, so the context sees the changed URLs. stop() releases the same resources in turn. The
 * tests check type gating through shouldAddResults, how results are mapped, merging by
 * NCBISearchProviderSet, and eSummary XML parsing.
 */
package org.dorrorix.search.provider.ncbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.ModelConfig;
import org.dorrorix.search.provider.SearchCountRequest;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.search.provider.ncbi.gene.NCBIGeneSearchProvider;
import org.dorrorix.search.provider.ncbi.mesh.NCBIMeSHSearchProvider;
import org.dorrorix.search.provider.ncbi.probe.NCBIProbeSearchProvider;
import org.dorrorix.search.provider.ncbi.pubmed.NCBIPubMedSearchProvider;
import org.dorrorix.search.provider.ncbi.taxonomy.NCBITaxonomyProvider;
import org.dorrorix.search.provider.ncbi.taxonomy.NCBITaxonomySearchProvider;
import org.dorrorix.search.provider.nif.NIFSearchProvider;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.services.nodeinfo.NodeInfoConfig;
import org.dorrorix.stubs.NCBINIFStandIn;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The NCBI and NIF providers over the institution mode's model and registry beans, against the
 * stand-in (the configuration's URLs pointed at it).
 */
public class NCBISearchProvidersTest {

    /**
     * Namespace prefix for the ontology classes; request types are formed by appending a class
     * name such as Organism or CellLine.
     */
    private static final String ERO = "http://dorrorix.org/ontology/ero#";

    /**
     * Static state shared by every test in the class, set once in start() and released in stop().
     */
    private static NCBINIFStandIn standIn;
    private static File config;
    private static AnnotationConfigApplicationContext spring;
    private static EIOntModel model;
    private static InstitutionRegistry registry;

    @BeforeClass
    public static void start() throws Exception {
        // The server is started with port argument 0, and its address is read back only through
        // getBaseUrl, so the URLs below follow whatever port it reports.
        standIn = NCBINIFStandIn.start(0);
        Properties properties = new Properties();
        try (InputStream in = NCBISearchProvidersTest.class.getClassLoader().getResourceAsStream("dorrorix-institution.properties")) {
            properties.load(in);
        }
        // Overrides the values loaded from the resource, so every eutils and NIF request made by
        // the providers reaches the local server instead of the configured hosts.
        properties.setProperty(EIAppsPropertyKeys.NCBI_EUTILS_URL.name(), standIn.getBaseUrl() + "entrez/eutils/");
        properties.setProperty(EIAppsPropertyKeys.NIF_SEARCH_URL.name(), standIn.getBaseUrl() + "nif/search");
        config = File.createTempFile("ncbi", ".properties");
        try (OutputStream out = new FileOutputStream(config)) {
            properties.store(out, null);
        }
        // The system property must name the temp file before cached configurations are cleared;
        // the next configuration lookup then reads that file.
        System.setProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY, config.getPath());
        EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
        // The context is built only after the configuration switch, so anything its beans read
        // from configuration comes from the temp file.
        spring = new AnnotationConfigApplicationContext(ModelConfig.class, NodeInfoConfig.class);
        model = spring.getBean(EIOntModel.class);
        registry = spring.getBean(InstitutionRegistry.class);
    }

    @AfterClass
    public static void stop() {
        // Closes the context before stopping the server it was configured against, then removes
        // the temp file and the system property and clears cached configurations again, so later
        // test classes do not read a deleted file.
        spring.close();
        standIn.stop();
        config.delete();
        System.clearProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY);
        EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
    }

    /**
     * With a null type no binding is set, which is how the tests make an untyped request.
     */
    private static SearchRequest request(String term, String type) {
        SearchRequest request = new SearchRequest(new SearchRequest.Term(term));
        if (type != null) {
            request.setBinding(new SearchRequest.TypeBinding(EIURI.create(type)));
        }
        return request;
    }

    /**
     * Keeps result order, so toString gives a list like "[a, b]" that can be compared against a
     * single expected string.
     */
    private static List<String> labels(SearchResultSet results) {
        List<String> labels = new ArrayList<String>();
        for (SearchResult result : results.getResults()) {
            labels.add(result.getEntity().getLabel());
        }
        return labels;
    }

    @Test
    public void taxonomyFindsOrganismsForOrganismRequestsOnly() throws Exception {
        NCBITaxonomySearchProvider taxonomy = new NCBITaxonomySearchProvider(model, registry);
        SearchRequest request = request("mouse", ERO + "Organism");
        // Accepted because the request is bound to the Organism class.
        assertTrue(taxonomy.shouldAddResults(request));
        SearchResultSet results = taxonomy.query(request);
        assertEquals(1, results.getTotalCount());
        SearchResult mouse = results.getResults().get(0);
        // The result URL is BROWSER_URL followed by the taxonomy id 10090, and the entity URI is
        // that same string.
        assertEquals(NCBITaxonomyProvider.BROWSER_URL + "10090", mouse.getURL());
        assertEquals(mouse.getURL(), mouse.getEntity().getURI().toString());
        assertEquals("house mouse", mouse.getEntity().getLabel());
        // The label holds the common name and the highlight holds the scientific name.
        assertEquals("Mus musculus", mouse.getHighlight());
        assertEquals(EIOntConstants.ORGANISM_ENTITY.getURI(), mouse.getType().getURI());
        // The same term without a type binding is refused.
        assertFalse(taxonomy.shouldAddResults(request("mouse", null)));
    }

    @Test
    public void setQueriesTheProvidersThatApply() throws Exception {
        NCBISearchProviderSet set = new NCBISearchProviderSet(model, registry);
        SearchRequest untyped = request("zebrafish", null);
        SearchResultSet results = set.query(untyped);
        // probe, pubmed and mesh in the set's order; taxonomy skips untyped requests
        assertEquals("[shha morpholino, Fin regrowth in zebrafish after partial removal, Zebrafish]", labels(results).toString());
        assertEquals(3, results.getTotalCount());
        // An Organism-typed request yields only the taxonomy hit, so the other providers in the
        // set refuse that type, as PubMed does in typeRulesFollowTheModel.
        assertEquals("[zebrafish]", labels(set.query(request("zebrafish", ERO + "Organism"))).toString());
        // A term the server has no data for yields a total of 0, not an error.
        assertEquals(0, set.query(request("unicorn", null)).getTotalCount());
        // The count result carries back the very request object that was given, not a copy.
        assertSame(untyped, set.count(new SearchCountRequest(untyped)).getRequest());
    }

    @Test
    public void eachProviderFindsItsDataAndNothingElse() throws Exception {
        // Each row holds a provider, the term to search, the one label expected, and the highlight
        // expected on the first result.
        Object[][] cases = {
            {new NCBIPubMedSearchProvider(model, registry), "embryonic stem cells",
             "A survey of culture conditions for mouse embryonic stem cells", "Stem Cell Methods, 2011 Mar"},
            {new NCBIGeneSearchProvider(model, registry), "sox2", "Sox2", "SRY-box transcription factor 2 (Mus musculus)"},
            {new NCBIMeSHSearchProvider(model, registry), "fibroblasts", "Fibroblasts", "Cells of connective tissue that make its fibers."},
            {new NCBIProbeSearchProvider(model, registry), "primers", "TP53 qPCR primer pair", "Primers for quantitative PCR of human TP53"},
            {new NIFSearchProvider(model, registry), "neurons", "Neuron Image Library", "Collection of microscope images of neurons"},
        };
        for (Object[] c : cases) {
            SearchProvider provider = (SearchProvider) c[0];
            SearchResultSet results = provider.query(request((String) c[1], null));
            // The term is used as the assertion message, so a failure names its row.
            assertEquals(c[1].toString(), "[" + c[2] + "]", labels(results).toString());
            assertEquals(c[3], results.getResults().get(0).getHighlight());
            // Each provider is also checked with a term the server has no data for, which must
            // give an empty list.
            assertEquals(0, provider.query(request("unicorn", null)).getResults().size());
        }
    }

    @Test
    public void typeRulesFollowTheModel() throws Exception {
        NCBISearchProvider pubmed = new NCBIPubMedSearchProvider(model, registry);
        NCBISearchProvider taxonomy = new NCBITaxonomySearchProvider(model, registry);
        // isType(a, b) holds when a is the class or a subclass of b: iPS cell line is under
        // CellLine, and the reverse does not hold.
        assertTrue(pubmed.isType(EIURI.create(ERO + "InducedPluripotentStemCellLine"), EIURI.create(ERO + "CellLine")));
        assertFalse(pubmed.isType(EIURI.create(ERO + "CellLine"), EIURI.create(ERO + "InducedPluripotentStemCellLine")));
        // PubMed accepts an untyped request and a Document-typed one, and refuses an
        // Organism-typed one.
        assertTrue(pubmed.shouldAddResults(request("x", null)));
        assertTrue(pubmed.shouldAddResults(request("x", ERO + "Document")));
        assertFalse(pubmed.shouldAddResults(request("x", ERO + "Organism")));
        // the organisms category is above the organism class, so it is not typed as organism
        assertFalse(taxonomy.shouldAddResults(request("x", "http://purl.obolibrary.org/obo/ERO_0000005")));
    }

    @Test
    public void summariesAreReadByItemName() throws Exception {
        // Two DocSum elements: the first has Rank and ScientificName but no CommonName, and the
        // second has only a CommonName holding an escaped ampersand.
        String xml = "<?xml version=\"1.0\"?><eSummaryResult><DocSum><Id>562</Id>"
                + "<Item Name=\"Rank\" Type=\"String\">species</Item>"
                + "<Item Name=\"ScientificName\" Type=\"String\">Escherichia coli</Item></DocSum>"
                + "<DocSum><Id>7</Id><Item Name=\"CommonName\" Type=\"String\">a &amp; b</Item></DocSum></eSummaryResult>";
        ESummary summary = ESummary.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, summary.getResults().size());
        ESummary.ESummaryResult first = summary.getResults().get(0);
        assertEquals("562", first.id);
        assertEquals("String", first.getItem("Rank").type);
        // Asking for an item name that is absent gives null rather than throwing.
        assertEquals(null, first.getValue("CommonName"));
        // The entity &amp; is decoded to a plain ampersand.
        assertEquals("a & b", summary.getResults().get(1).getValue("CommonName"));
        NCBITaxonomyProvider.TaxonomySummary taxon = new NCBITaxonomyProvider.TaxonomySummary(first);
        // The first DocSum has no CommonName item, and the label comes out equal to the
        // ScientificName value.
        assertEquals("Escherichia coli", taxon.label);
        assertEquals("Escherichia coli", taxon.sciName.value);
        assertEquals(NCBITaxonomyProvider.BROWSER_URL + "562", taxon.url);
    }
}
