package org.dorrorix.services.harvest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.nodeinfo.LocalNodeInterface;
import org.dorrorix.services.repository.RepositoryHttpConfig;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Harvests one node's published resources from its repository's harvest call (the given view,
 * with the system user's basic authentication when there is one). Each resource of the answer (a
 * subject with a type) becomes a result of the node's institution: its label, its class, its
 * lab (the object of ero:location), its literal values and the resources it names.
 */
public class SingleNodeStreamHarvester extends PollingDataHarvester {

    /** The property linking a resource to the lab that provides it. */
    public static final String RESOURCE_PROVIDER = ERO.NS + "location";

    private final RepositoryHttpConfig repository;
    private final boolean hasSystemUser;
    private final String systemUser;
    private final String systemPassword;
    private final String harvestView;
    private final boolean wantMetadata;

    /**
     * @param institution the institution whose resources the node holds
     * @param localNode this node's configuration (null when harvested for central search)
     */
    public SingleNodeStreamHarvester(EIEntity institution, RepositoryHttpConfig repository,
            LocalNodeInterface localNode, boolean hasSystemUser, String systemUser, String systemPassword,
            String harvestView, boolean wantMetadata) {
        super(institution);
        this.repository = repository;
        this.hasSystemUser = hasSystemUser;
        this.systemUser = systemUser;
        this.systemPassword = systemPassword;
        this.harvestView = harvestView;
        this.wantMetadata = wantMetadata;
    }

    @Override
    protected void harvestSources() {
        try {
            harvested(entity, harvestResources());
        } catch (IOException e) {
            failed(entity, e);
        }
    }

    /** The node's resources as its repository gives them now. */
    public List<SearchResult> harvestResources() throws IOException {
        return toResults(harvestModel());
    }

    /** The statements of the node's harvest call as its repository gives them now. */
    public Model harvestModel() throws IOException {
        String url = repository.getFullRepositoryUrl(RepositoryHttpConfig.RepositoryLocale.HARVEST_URL)
                + "?view=" + URLEncoder.encode(harvestView, StandardCharsets.UTF_8)
                + (wantMetadata ? "&metadata=true" : "");
        HttpGet get = new HttpGet(url);
        get.setHeader("Accept", "application/n-triples");
        if (hasSystemUser) {
            String pair = systemUser + ":" + systemPassword;
            get.setHeader("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        Model model = ModelFactory.createDefaultModel();
        try (CloseableHttpResponse response = ConnectionManager.getInstance().getHttpClient().execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Harvest " + url + " answered " + status);
            }
            try (InputStream in = response.getEntity().getContent()) {
                model.read(in, null, "N-TRIPLE");
            }
        } catch (RuntimeException e) {
            throw new IOException("Harvest " + url + " failed: " + e.getMessage(), e);
        }
        return model;
    }

    /** The resources of a harvest call's statements. */
    public List<SearchResult> toResults(Model model) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        ResIterator subjects = model.listSubjectsWithProperty(RDF.type);
        while (subjects.hasNext()) {
            Resource r = subjects.next();
            if (!r.isURIResource()) {
                continue;
            }
            Resource type = r.getPropertyResourceValue(RDF.type);
            RDFNode provider = value(r, model.createProperty(RESOURCE_PROVIDER));
            SearchResult result = new SearchResult(EIEntity.create(r.getURI(), label(r)),
                    EIEntity.create(type.getURI(), label(type)), entity,
                    provider != null && provider.isURIResource()
                            ? EIEntity.create(provider.asResource().getURI(), label(provider.asResource())) : null);
            StmtIterator it = r.listProperties();
            while (it.hasNext()) {
                Statement s = it.next();
                if (s.getObject().isLiteral() && !s.getPredicate().equals(RDFS.label)) {
                    result.addDataTypeProperty(EIURI.create(s.getPredicate().getURI()),
                            s.getObject().asLiteral().getLexicalForm());
                } else if (s.getObject().isURIResource() && !s.getPredicate().equals(RDF.type)) {
                    result.addObjectProperty(EIURI.create(s.getPredicate().getURI()),
                            EIURI.create(s.getObject().asResource().getURI()));
                }
            }
            results.add(result);
        }
        return results;
    }

    private static RDFNode value(Resource r, com.hp.hpl.jena.rdf.model.Property p) {
        Statement s = r.getProperty(p);
        return s == null ? null : s.getObject();
    }

    private static String label(Resource r) {
        Statement s = r.getProperty(RDFS.label);
        return s != null ? s.getString() : r.getLocalName();
    }
}
