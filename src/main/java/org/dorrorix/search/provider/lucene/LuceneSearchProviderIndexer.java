/*
 * Builds a searchable in-memory index from harvested results. Each call to index rebuilds the
 * index from scratch, and document turns each resource into fields through addEntity and addText.
 * Readers must search getDirectory with getAnalyzer, so that query terms are tokenized the same
 * way as the text field.
 */
package org.dorrorix.search.provider.lucene;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.lexical.lucene.LuceneUtils;

/**
 * Writes the in-memory Lucene index that {@link CompositeLuceneProvider} searches: one document
 * per resource, with its URI, label, class (and the class's label from the ontology),
 * institution, resource provider and link stored, and its label, class label, provider label and
 * literal values as the searched text.
 */
public class LuceneSearchProviderIndexer {

    /**
     * Stored and not analyzed, so the whole URI string is one exact term.
     */
    public static final String URI_FIELD = "uri";
    public static final String LABEL_FIELD = "label";
    /**
     * Holds the lower-cased label as one unstored term, so sorting ignores case: "apple" sorts
     * before "Zebra".
     */
    public static final String LABEL_SORT_FIELD = "label_sort";
    public static final String TYPE_FIELD = "type";
    /**
     * addEntity names its label fields as the base field plus "_label", so this and the other
     * label constants must keep that form.
     */
    public static final String TYPE_LABEL_FIELD = "type_label";
    public static final String INSTITUTION_FIELD = "institution";
    public static final String INSTITUTION_LABEL_FIELD = "institution_label";
    public static final String PROVIDER_FIELD = "provider";
    public static final String PROVIDER_LABEL_FIELD = "provider_label";
    public static final String URL_FIELD = "url";
    /**
     * Several Field values share this name (label, type label, provider label and literals), and
     * they are searched together as one analyzed, unstored field.
     */
    public static final String TEXT_FIELD = "text";

    private final EIOntModel model;
    /**
     * Lives only in memory, so the index exists only while this object does and is rebuilt by each
     * index call.
     */
    private final Directory directory = new RAMDirectory();
    /**
     * The writer tokenizes with this analyzer, and queries must use the same one through
     * getAnalyzer.
     */
    private final Analyzer analyzer = new StandardAnalyzer(LuceneUtils.VERSION);

    public LuceneSearchProviderIndexer(EIOntModel model) {
        this.model = model;
    }

    public Directory getDirectory() {
        return directory;
    }

    /** The analyzer of the searched text, for queries and highlights. */
    public Analyzer getAnalyzer() {
        return analyzer;
    }

    /** Replaces the whole index with documents of these resources. */
    public synchronized void index(List<SearchResult> resources) throws IOException {
        // CREATE mode discards the existing content, so each call replaces the index rather than
        // appending to it; an empty list leaves an empty index.
        IndexWriterConfig config = new IndexWriterConfig(LuceneUtils.VERSION, analyzer)
                .setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        // Synchronizing the method keeps two rebuilds in this object from opening writers on the
        // directory at the same time.
        IndexWriter writer = new IndexWriter(directory, config);
        try {
            for (SearchResult resource : resources) {
                writer.addDocument(document(resource));
            }
        } finally {
            // Closing in finally releases the writer's lock on the directory even when building a
            // document throws, so a later call can open it again.
            writer.close();
        }
    }

    private Document document(SearchResult resource) {
        Document doc = new Document();
        EIEntity entity = resource.getEntity();
        doc.add(new Field(URI_FIELD, entity.getURI().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field(LABEL_FIELD, entity.getLabel(), Field.Store.YES, Field.Index.NO));
        // Using the root locale keeps the sort key independent of the server's default locale.
        doc.add(new Field(LABEL_SORT_FIELD, entity.getLabel().toLowerCase(Locale.ROOT), Field.Store.NO,
                Field.Index.NOT_ANALYZED));
        addText(doc, entity.getLabel());
        EIEntity type = resource.getType();
        // A type whose URI is the null URI counts as no type, so it adds no type fields and no
        // type text.
        if (type != null && !type.getURI().isNullEIURI()) {
            EIClass typeClass = model.getClass(type.getURI());
            // The ontology's entity is preferred so that the stored label is the ontology's own;
            // the result's type is the fallback when the class is unknown.
            addEntity(doc, TYPE_FIELD, typeClass != null ? typeClass.getEntity() : type);
            // Reads back the type label that addEntity just stored, so the searched text matches
            // the stored label.
            addText(doc, doc.get(TYPE_LABEL_FIELD));
        }
        // Institution fields are stored but not added to the text, so a term found only in the
        // institution label does not match the resource.
        addEntity(doc, INSTITUTION_FIELD, resource.getInstitution());
        // addEntity's result decides whether the provider label is added, so a missing provider
        // adds no text.
        if (addEntity(doc, PROVIDER_FIELD, resource.getProvider())) {
            addText(doc, resource.getProvider().getLabel());
        }
        if (resource.getURL() != null) {
            // Stored but not indexed: the link comes back with a hit but cannot be searched.
            doc.add(new Field(URL_FIELD, resource.getURL(), Field.Store.YES, Field.Index.NO));
        }
        // Every value of each datatype property becomes its own text value; the property URIs are
        // not indexed.
        for (Map.Entry<EIURI, List<String>> property : resource.getDataTypeProperties().entrySet()) {
            for (String value : property.getValue()) {
                addText(doc, value);
            }
        }
        return doc;
    }

    /** Adds the entity's URI and label; false when there is no entity. */
    private static boolean addEntity(Document doc, String field, EIEntity entity) {
        if (entity == null || entity.getURI().isNullEIURI()) {
            return false;
        }
        doc.add(new Field(field, entity.getURI().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        // Not analyzed, so the whole label is a single exact term rather than separate words.
        doc.add(new Field(field + "_label", entity.getLabel(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        return true;
    }

    private static void addText(Document doc, String text) {
        doc.add(new Field(TEXT_FIELD, text, Field.Store.NO, Field.Index.ANALYZED));
    }
}
