package org.dorrorix.search.provider.lucene.suggest;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.search.provider.lucene.ResourceChangeEvent;
import org.dorrorix.search.provider.lucene.ResourceChangeListener;

/**
 * Provides initialization to create an in-memory lucene IndexSearcher.
 * Declared as a singleton bean, it has a ResourceChangeListener callback which
 * uses the given EIOntModel to record changes to the in-memory IndexReader.
 */
public class LuceneAutoSuggestIndexer
        implements LuceneAutoSuggestIndexSchema, ResourceChangeListener
{
    private static final Log logger =
            LogFactory.getLog(LuceneAutoSuggestIndexer.class);
    private static final boolean DEBUG = logger.isDebugEnabled();

    private static final DateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private int count; // num change events handled

    private EIOntModel eiOntModel;
    private Analyzer analyzer;
    private Directory directory;

    /**
     * Stays true until a stream writes at least one document. Every callback returns at once when
     * it is false, so only the first non-empty stream builds the index.
     */
    private boolean indexEmpty; // True if the IndexReader is initially empty.

    // Non-null after onStreamStart and before onStreamEnd per stream, unless it failed to open.
    private IndexWriter iwriter;

    // Maps uri of a type or instance to its Documents created during the current stream
    private HashMap<EIURI, List<Document>> mapURIToDocuments;

    private Set<EIEntity> resourceRoots = new HashSet<EIEntity>();

    private static final EIURI RESOURCE_PROVIDER_PROPERTY = EIURI.create(
            EIOntConstants.PG_RESOURCE_PROVIDER);

    public LuceneAutoSuggestIndexer(EIOntModel eiOntModel,
                                    Analyzer analyzer,
                                    Directory directory)
    {
        this.eiOntModel = eiOntModel;
        this.analyzer = analyzer;
        this.directory = directory;

        for (EIClass c : eiOntModel.getClassesInGroup(
                EIOntConstants.CG_INSTANCE_CREATE))
        {
            resourceRoots.add(c.getEntity());
        }

        indexEmpty = true;
    }

    @Override
    public void onChangeStreamStart(EIEntity institution)
    {
        if (!indexEmpty)
            return; // TODO handle updates
        logger.debug("onChangeStreamStart");
        count = 0;
        try
        {
            // create=true wipes the directory, which is only done while the index is still empty.
            // LIMITED truncates very long fields.
            iwriter = new IndexWriter(directory,
                    analyzer,
                    true,
                    IndexWriter.MaxFieldLength.LIMITED);
            mapURIToDocuments = new HashMap<EIURI, List<Document>>();
        }
        catch (IOException e)
        {
            logger.error("Error creating lucene IndexWriter" + e);
        }
    }

    @Override
    public void onChangeEvent(ResourceChangeEvent event)
    {
        if (!indexEmpty || iwriter == null)
            return; // TODO handle updates
        if (event == null)
        {
            logger.error("Null change event notification");
            return;
        }
        ++count;
        // Progress indicator for long-running streams
        if ((count % 100) == 0)
            logger.debug("Received " + count + " change events...");

        if (event.getChangeId() != null &&
                event.getChangeId().equals(EIREPO.isDeleted.getURI()))
        {
            logger.warn("Unhandled Delete event for " + event.getEntity());
            return; // TODO handle deletes
        }
        createInstanceDocuments(event);
    }

    @Override
    public void onChangeStreamEnd(EIEntity institution, Date lastModifiedDate)
    {
        if (!indexEmpty || iwriter == null)
            return; // TODO handle updates
        logger.debug("onChangeStreamEnd: num change events " + count + " last modifed: "
                + dateFormat.format(lastModifiedDate));
        try
        {
            // Documents are held in memory for the whole stream and written only here. Later
            // events can therefore still add is_value_of fields or replace stubs before anything
            // is indexed.
            for (EIURI uri : mapURIToDocuments.keySet())
            {
                List<Document> docs = mapURIToDocuments.get(uri);
                for (Document doc : docs)
                {
                    iwriter.addDocument(doc);
                }
            }
            iwriter.optimize();
            iwriter.close();
            // An empty stream, or one whose index could not be written, leaves the flag set, so
            // the next stream rebuilds from scratch.
            if (indexEmpty && mapURIToDocuments.size() > 0)
                indexEmpty = false;
            logger.debug("wrote " + mapURIToDocuments.size() + " Documents to index.");
        }
        catch (CorruptIndexException e)
        {
            logger.error("Error writing change event Documents" + e);
            rollbackWriter();
        }
        catch (IOException e)
        {
            logger.error("Error writing change event Documents" + e);
            rollbackWriter();
        }
        // Cleared even after a write failure, so the next stream starts with fresh state.
        iwriter = null;
        mapURIToDocuments = null;
    }

    /**
     * Closes the writer of a stream that failed without committing it, which releases its write
     * lock and files.
     */
    private void rollbackWriter()
    {
        try
        {
            iwriter.rollback();
        }
        catch (IOException e)
        {
            logger.error("Error rolling back lucene IndexWriter" + e);
        }
    }

    /**
     * Lookup order is the documents of this stream, then the index, then, if createOnMiss, new
     * ones. An ontology class gets type documents; anything else gets a stub instance.
     */
    private List<Document> getDocuments(EIURI uri, boolean createOnMiss)
    {
        // First look in docs created during this change event stream
        List<Document> docs = mapURIToDocuments.get(uri);
        if (docs != null)
            return docs;

        // Then look in docs in the index
        docs = getDocumentsFromIndex(uri);
        if (docs != null)
            return docs;

        if (!createOnMiss)
            return null;

        EIClass typeClass = eiOntModel.getClass(uri);
        if (typeClass != null)
        {
            docs = new ArrayList<Document>();
            // Registered before createTypeDocuments because setTypeField calls getDocuments on
            // this same URI. Finding the entry there stops the recursion.
            mapURIToDocuments.put(uri, docs);
            createTypeDocuments(uri, docs);
        }
        else
        {
            docs = new ArrayList<Document>();
            createStubInstanceDocument(uri, docs);
            mapURIToDocuments.put(uri, docs);
        }
        return docs;
    }

    private List<Document> getDocumentsFromIndex(EIURI uri)
    {
        if (indexEmpty)
            return null;
        try
        {
            PhraseQuery uriQuery = new PhraseQuery();
            uriQuery.add(new Term(URI_FIELD, uri.toString()));
            IndexSearcher searcher = new IndexSearcher(directory, true);
            searcher.setDefaultFieldSortScoring(true, true);
            TopDocs docs = searcher.search(uriQuery, 1);
            if (docs.totalHits == 0)
                return null;
            List<Document> result = new ArrayList<Document>(docs.scoreDocs.length);
            for (ScoreDoc scoreDoc : docs.scoreDocs)
                result.add(searcher.doc(scoreDoc.doc));
            return result;
        }
        catch (IOException e)
        {
            logger.error(e);
        }
        return null;
    }

    /**
     * Instances for which we have not yet received change events,
     * but which are values of properties indexed by this index.
     * There is no separate lucene *instance* document for it,
     * this Document will be changed to the real instance Document
     * when we receive the change event for it.
     */
    private void createStubInstanceDocument(EIURI uri, List<Document> docs)
    {
        // A stub has no label fields, so a label query never returns it until the real instance
        // event replaces it.
        Document doc = new Document();
        doc.add(new Field(IS_INSTANCE_FIELD, Boolean.TRUE.toString(),
                Field.Store.YES, Field.Index.NO));
        doc.add(new Field(URI_FIELD, uri.toString(),
                Field.Store.YES, Field.Index.NO));
        docs.add(doc);
    }

    private List<Document> createInstanceDocuments(ResourceChangeEvent event)
    {
        // TODO instances of multiple resource change roots
        // TODO remove type documents?

        Field[] isValueOfFields = null;
        List<Document> docs = mapURIToDocuments.get(event.getEntity().getURI());
        if (docs != null)
        {
            // Property references recorded on the stub are copied over, since the stub is
            // discarded next.
            isValueOfFields = docs.get(0).getFields(IS_VALUE_OF_FIELD);
            mapURIToDocuments.remove(event.getEntity().getURI());
        }

        docs = new ArrayList<Document>(1);
        Document doc = new Document();
        doc.add(new Field(IS_INSTANCE_FIELD, Boolean.TRUE.toString(),
                Field.Store.YES, Field.Index.NO));
        String uri = event.getEntity().getURI().toString();
        doc.add(new Field(URI_FIELD, uri,
                Field.Store.YES, Field.Index.NO));

        String label = event.getEntity().getLabel();
        doc.add(new Field(PREF_LABEL_FIELD, label,
                Field.Store.YES, Field.Index.NO));
        doc.add(new Field(LABEL_FIELD, label,
                Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS));

        if (event.getInstitution() != null)
        {
            String institutionURI = event.getInstitution().getURI().toString();
            doc.add(new Field(INSTITUTION_FIELD, institutionURI,
                    Field.Store.YES, Field.Index.NO));
        }

        // The event type must be a class the model knows, because setTypeField dereferences its
        // EIClass.
        setTypeField(true, doc, event.getType().getURI());

        if (isValueOfFields != null)
        {
            for (Field f : isValueOfFields)
                doc.add(f);
        }
        // Each referenced value is marked as a value of this property, and its stub or type
        // documents are created if needed.
        for (EIURI propURI : event.getObjectProperties())
        {
            for (EIURI valueURI : event.getObjectProperty(propURI))
            {
                indexPropertyReference(valueURI, propURI);
            }
        }

        if (event.getLab() != null)
        {
            // The lab is recorded as a value of the related resource provider property.
            indexPropertyReference(event.getLab(), RESOURCE_PROVIDER_PROPERTY);
        }

        docs.add(doc);
        // Stored after the references, so a stub created above for this instance's own URI is
        // overwritten.
        mapURIToDocuments.put(event.getEntity().getURI(), docs);
        return docs;
    }

    private void indexPropertyReference(EIURI valueResourceURI, EIURI propertyURI)
    {
        List<Document> referencedDocs = getDocuments(valueResourceURI, true);
        for (Document referencedDoc : referencedDocs)
        {
            boolean alreadyIndexed = false;
            for (String existingProp : referencedDoc.getValues(IS_VALUE_OF_FIELD))
            {
                if (existingProp.equals(propertyURI.toString()))
                {
                    alreadyIndexed = true;
                    break;
                }
            }
            // Returning skips the rest of the list. This relies on all documents of a URI being
            // given the same is_value_of values together.
            if (alreadyIndexed)
                return;
            // NOT_ANALYZED, so the provider's exact-term property filter matches the whole URI.
            referencedDoc.add(new Field(
                    IS_VALUE_OF_FIELD,
                    propertyURI.toString(),
                    Field.Store.YES,
                    Field.Index.NOT_ANALYZED));
        }
    }

    /**
     * Writes the class and every superclass into TYPE_FIELD, so a type filter on an ancestor
     * matches. The root type of an instance is its own class. For a type it is the first
     * superclass in the create group, or else the last superclass. The binding type is the class
     * or else its first superclass in the create group, or else the class.
     */
    private void setTypeField(boolean isInstance, Document doc, EIURI typeURI)
    {
        EIEntity rootType = null;
        EIURI bindingType = resourceRoots.contains(eiOntModel.getClass(typeURI).getEntity()) ? typeURI : null;
        // First add this type to the document
        doc.add(new Field(TYPE_FIELD, typeURI.toString(),
                Field.Store.YES, Field.Index.NOT_ANALYZED));
        // Ensures the class has type documents of its own, so every type in the taxonomy becomes
        // suggestible.
        getDocuments(typeURI, true);
        if (rootType == null && isInstance)
        {
            // An instance's actual class is used as its root type
            rootType = eiOntModel.getClass(typeURI).getEntity();
        }

        // Now create all the other types in its super-class taxonomy
        List<EIClass> resourceSuperClasses =
                eiOntModel.getSuperClasses(typeURI);
        for (EIClass superClass : resourceSuperClasses)
        {
            EIURI superURI = superClass.getEntity().getURI();
            doc.add(new Field(TYPE_FIELD, superURI.toString(),
                    Field.Store.YES, Field.Index.NOT_ANALYZED));
            getDocuments(superURI, true);
            if (bindingType == null && resourceRoots.contains(superClass.getEntity()))
            {
                bindingType = superURI;
            }
            if (rootType == null && resourceRoots.contains(superClass.getEntity()))
            {
                rootType = superClass.getEntity();
            }
        }

        if (rootType == null && resourceSuperClasses.size() > 0)
        {
            // The last one in the list should be the top of the type
            // hierarchy, i.e. dorrorix Resource.
            rootType = resourceSuperClasses.get(resourceSuperClasses.size() - 1).getEntity();
        }
        if (rootType != null)
        {
            // The root type is stored by label, not by URI.
            doc.add(new Field(ROOT_TYPE_FIELD, rootType.getLabel(),
                    Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        doc.add(new Field(BINDING_TYPE_FIELD, (bindingType != null ? bindingType : typeURI).toString(),
                Field.Store.YES, Field.Index.NO));
    }

    /**
     * One document per label, so each synonym can be matched while pref_label shows the class's
     * main label. A class with no labels gets an empty list and is never suggested.
     */
    private void createTypeDocuments(EIURI typeURI, List<Document> docs)
    {
        EIClass clazz = eiOntModel.getClass(typeURI);
        EIURI uri = clazz.getEntity().getURI();
        for (String label : eiOntModel.getLabels(uri))
        {
            Document doc = new Document();
            doc.add(new Field(IS_INSTANCE_FIELD, Boolean.FALSE.toString(),
                    Field.Store.YES, Field.Index.NO));
            doc.add(new Field(URI_FIELD, uri.toString(),
                    Field.Store.YES, Field.Index.NO));
            doc.add(new Field(PREF_LABEL_FIELD, clazz.getEntity().getLabel(),
                    Field.Store.YES, Field.Index.NO));
            doc.add(new Field(LABEL_FIELD, label,
                    Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS));
            setTypeField(false, doc, uri);
            docs.add(doc);
        }
    }
}
