/*
 * Replaces a source's documents in the Solr core with its latest harvest: delete the old ones, add
 * one document per harvested resource, then commit. A document carries the resource's URI and
 * label, its type with every superclass the ontology model lists, its institution and provider
 * with their labels, its URL, and a catch-all multivalued "text" field that gathers the label, the
 * type and provider labels and every datatype property value. The harvest method is synchronized,
 * so two harvests are never interleaved through one indexer, and every failure is logged rather
 * than thrown to the harvester.
 */
package org.dorrorix.solr.harvest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.services.harvest.HarvestListener;

/**
 * Indexes the resources harvested from any number of sources into the Solr core: a source's
 * documents are replaced by each harvest of it. A document holds the resource's class with all
 * its superclasses (from the ontology), so a search bound to a class finds its subclasses too.
 */
public class SolrSearchMultiIndexer implements HarvestListener {

    private static final Log logger = LogFactory.getLog(SolrSearchMultiIndexer.class);

    private final SolrServer solr;
    private final EIOntModel model;

    public SolrSearchMultiIndexer(SolrServer solr, EIOntModel model) {
        this.solr = solr;
        this.model = model;
    }

    /**
     * Old documents are found by their "institution" field equalling the source's URI, so a
     * resource is replaced here only if its institution is that source. URIs are escaped because
     * ':' and '/' are query syntax. An empty harvest still deletes and commits, which empties the
     * source. Any exception skips the rest, including the commit, and the caller is not told.
     */
    public synchronized void onHarvest(EIEntity source, List<SearchResult> resources) {
        try {
            solr.deleteByQuery("institution:" + ClientUtils.escapeQueryChars(source.getURI().toString()));
            List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>(resources.size());
            for (SearchResult resource : resources) {
                docs.add(toDocument(resource));
            }
            // Add is skipped for an empty list; the commit below still runs so the delete takes
            // effect.
            if (!docs.isEmpty()) {
                solr.add(docs);
            }
            solr.commit();
        } catch (Exception e) {
            logger.error("Indexing the harvest of " + source + " failed", e);
        }
    }

    /**
     * Builds a document whose "text" field has several values: the label now, then the type label,
     * the provider label and each property value as they are reached.
     */
    private SolrInputDocument toDocument(SearchResult resource) {
        SolrInputDocument doc = new SolrInputDocument();
        EIEntity entity = resource.getEntity();
        doc.addField("id", entity.getURI().toString());
        doc.addField("label", entity.getLabel());
        doc.addField("text", entity.getLabel());
        EIEntity type = resource.getType();
        // A missing type or one with the null URI leaves every type field out. Otherwise "types"
        // gets the type's URI plus each superclass URI, so a filter on a class also finds
        // documents of its subclasses.
        if (type != null && !type.getURI().isNullEIURI()) {
            EIClass typeClass = model.getClass(type.getURI());
            // The label known to the model wins; the resource's own type label is used only for a
            // class the model lacks.
            String typeLabel = typeClass != null ? typeClass.getEntity().getLabel() : type.getLabel();
            doc.addField("type", type.getURI().toString());
            doc.addField("type_label", typeLabel);
            doc.addField("types", type.getURI().toString());
            for (EIClass superClass : model.getSuperClasses(type.getURI())) {
                doc.addField("types", superClass.getEntity().getURI().toString());
            }
            doc.addField("text", typeLabel);
        }
        addEntity(doc, "institution", resource.getInstitution());
        // The provider label joins "text" only when addEntity actually wrote the provider fields.
        if (addEntity(doc, "provider", resource.getProvider())) {
            doc.addField("text", resource.getProvider().getLabel());
        }
        if (resource.getURL() != null) {
            doc.addField("url", resource.getURL());
        }
        for (Map.Entry<EIURI, List<String>> property : resource.getDataTypeProperties().entrySet()) {
            for (String value : property.getValue()) {
                doc.addField("text", value);
            }
        }
        return doc;
    }

    /**
     * Writes field and field + "_label", e.g. "provider" and "provider_label". Returns false,
     * writing nothing, for a null entity or one with the null URI.
     */
    private static boolean addEntity(SolrInputDocument doc, String field, EIEntity entity) {
        if (entity == null || entity.getURI().isNullEIURI()) {
            return false;
        }
        doc.addField(field, entity.getURI().toString());
        doc.addField(field + "_label", entity.getLabel());
        return true;
    }
}
