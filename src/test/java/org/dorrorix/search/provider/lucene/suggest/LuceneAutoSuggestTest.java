/*
 * Feeds ResourceChangeEvents through a small harvester subclass to LuceneAutoSuggestIndexer and
 * queries the same Lucene directory with LuceneAutoSuggestProvider. The in-memory directory can be
 * made to fail commits. Tests use this to check that a stream is indexed again on the next send
 * when its indexing failed or its writer could not open, while streams after a successful one are
 * ignored. Other tests cover stub resolution of object properties, type documents with their root
 * types, type filtering over subclasses, fuzzy retry, score threshold and file-handle use.
 */
package org.dorrorix.search.provider.lucene.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.dorrorix.lexical.lucene.AutoSuggestIndexAnalyzer;
import org.dorrorix.lexical.lucene.AutoSuggestQueryAnalyzer;
import org.dorrorix.lexical.lucene.EntityMatchImpl;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.ModelConfig;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.search.provider.lucene.AbstractStreamHarvester;
import org.dorrorix.search.provider.lucene.ResourceChangeEvent;
import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.suggest.EntityMatchRequest;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of the auto-suggest index and of its suggestions, over the program's ontology. */
public class LuceneAutoSuggestTest {

    private static final String ERO = "http://dorrorix.org/ontology/ero#";
    private static final String I = "http://127.0.0.1/i/";
    private static final EIEntity NORTH = EIEntity.create(I + "north", "North");
    private static final EIURI DERIVES = EIURI.create("http://dorrorix.org/ontology/app#derivesFromHumanSubject");
    /**
     * Loaded once per class; the indexer, provider and directory are made fresh before each test.
     */
    private static JenaEIOntModel model;

    private LuceneAutoSuggestIndexer indexer;
    private RAMDirectory directory;
    private boolean full; // the directory refuses to write a commit
    private LuceneAutoSuggestProvider provider;
    /**
     * JUnit makes a new instance for each test, so each test gets its own stream and the listeners
     * added in setUp do not pile up.
     */
    private final Stream stream = new Stream();

    /** Streams the events given. */
    private static final class Stream extends AbstractStreamHarvester {
        void send(ResourceChangeEvent... events) {
            // Every event comes from institution NORTH and carries the same fixed date.
            streamChanges(NORTH, Arrays.asList(events), new Date(0));
        }
    }

    @BeforeClass
    public static void loadModel() throws IOException {
        model = new JenaEIOntModel(ModelConfig.ONTOLOGY_FILE);
    }

    @Before
    public void setUp() throws IOException {
        directory = new RAMDirectory() {
            @Override
            public IndexOutput createOutput(String name) throws IOException {
                // Lucene writes a segments file on each commit, so refusing only that file makes
                // the commit fail even though other index files get written.
                if (full && name.startsWith("segments")) {
                    throw new IOException("disk full");
                }
                return super.createOutput(name);
            }
        };
        // The indexer and provider share the directory, so suggestions see what the last
        // successful commit wrote.
        indexer = new LuceneAutoSuggestIndexer(model, new AutoSuggestIndexAnalyzer(), directory);
        provider = new LuceneAutoSuggestProvider(new AutoSuggestQueryAnalyzer(), new AutoSuggestIndexAnalyzer(), directory);
        stream.addChangeListener(indexer);
    }

    private static ResourceChangeEvent event(String id, String label, String type) {
        return new ResourceChangeEvent(EIEntity.create(I + id, label), EIEntity.create(ERO + type, type), NORTH, null);
    }

    /**
     * Each match is flattened to match label|entity label|root type label|binding type, with the
     * ERO namespace cut from the binding type, so that type must be an ERO class.
     */
    private List<String> suggest(String text, String type, String property) throws IOException {
        EntityMatchRequest request = new EntityMatchRequest(text, type == null ? null : EIURI.create(ERO + type));
        request.setProperty(property);
        List<String> found = new ArrayList<String>();
        for (EntityMatch match : provider.suggest(request)) {
            found.add(match.getMatchLabel() + "|" + match.getEntity().getLabel() + "|" + match.getRootTypeLabel()
                    + "|" + match.getBindingTypeURIStr().substring(ERO.length()));
        }
        return found;
    }

    @Test
    public void stubBecomesTheInstanceWithItsPropertyValues() throws IOException {
        ResourceChangeEvent line = event("line-1", "NU-iPS-PD1", "CellLine");
        line.addObjectProperty(DERIVES, EIURI.create(I + "donor-1"));
        line.addObjectProperty(DERIVES, EIURI.create(I + "donor-9"));
        // The line is sent first, so its value donor-1 is recorded before donor-1's own event
        // arrives in the same stream.
        stream.send(line, event("donor-1", "Donor One", "HumanSubject"));

        // donor-9 stays a stub without a label; donor-1 keeps the property the stub recorded
        assertEquals(Arrays.asList("Donor One|Donor One|Human Subject|HumanSubject"),
                suggest("don", null, DERIVES.toString()));
        // A property that no event used finds nothing, even though Donor One matches the text.
        assertTrue(suggest("don", null, ERO + "hasDiagnosis").isEmpty());
    }

    @Test
    public void typeDocumentsPerLabelWithRootTypes() throws IOException {
        ResourceChangeEvent lab = event("lab-1", "Stem Cell Core", "CoreLaboratory");
        stream.send(lab);

        // an instance's root type is its class; a type's is its class group superclass, else the top;
        // both bind the class group class among their types
        assertEquals(Arrays.asList("Stem Cell Core|Stem Cell Core|Core Laboratory|Laboratory"),
                suggest("stem", null, null));
        // This provider marks matches with upper-case B tags, unlike the model's suggestion
        // provider.
        assertEquals("<B>Stem</B> Cell Core", provider.suggest(new EntityMatchRequest("stem")).get(0).getHighlight());
        // Each label gets its own type document, so the synonym Core facility matches on its own
        // while the entity keeps the main label.
        assertEquals(Arrays.asList("Core facility|Core Laboratory|Laboratory|Laboratory"),
                suggest("facil", null, null));
        List<String> labs = suggest("lab", null, null);
        // Laboratory is found through two labels, Lab and Laboratory, and both documents have the
        // top class Resource as their root type.
        assertTrue(labs.toString(), labs.contains("Lab|Laboratory|Resource|Laboratory"));
        assertTrue(labs.toString(), labs.contains("Laboratory|Laboratory|Resource|Laboratory"));
    }

    @Test
    public void onlyTheFirstNonEmptyStreamIsIndexed() throws IOException {
        // An empty stream does not count as the first, so the second send is indexed and the third
        // ignored, which leaves only Stem Cell Core.
        stream.send();
        stream.send(event("lab-1", "Stem Cell Core", "CoreLaboratory"));
        stream.send(event("lab-2", "Stem Imaging Core", "CoreLaboratory"));
        assertEquals(1, suggest("stem", null, null).size());
    }

    @Test
    public void typeFilterMatchesSubclassesAndTheirInstances() throws IOException {
        ResourceChangeEvent line = event("line-1", "Primary fibroblast line", "PrimaryCellLine");
        stream.send(line, event("protocol-1", "Primary culture protocol", "Protocol"));

        assertEquals(3, suggest("prim", null, null).size());
        // The CellLine filter keeps the subclass and its instance and drops the protocol; both
        // kept matches bind CellLine.
        assertEquals(Arrays.asList("Primary Cell Line|Primary Cell Line|Cell Line|CellLine",
                "Primary fibroblast line|Primary fibroblast line|Primary Cell Line|CellLine"),
                suggest("prim", "CellLine", null));
    }

    @Test
    public void fuzzyRetryAndScoreThreshold() throws IOException {
        stream.send(event("lab-1", "Confocal Imaging Core", "CoreLaboratory"));

        // A misspelled word finds nothing until fuzzy rewrite is turned on.
        assertTrue(suggest("confokal", null, null).isEmpty());
        provider.setFuzzyRewrite(true);
        assertEquals(1, suggest("confokal", null, null).size());
        // the retry keeps the type filter exact
        assertTrue(suggest("confokal", "Protocol", null).isEmpty());

        assertEquals(1, suggest("conf imag", null, null).size());
        // The same match scores below 100, so this threshold drops it.
        provider.setScoreThreshold(100f);
        assertTrue(suggest("conf imag", null, null).isEmpty());
    }

    @Test
    public void aStreamWhoseIndexFailsIsIndexedAgain() throws IOException {
        // With full set, the first stream's commit fails; the indexer must not count that stream
        // as done, so the second send indexes the same event.
        full = true;
        stream.send(event("lab-1", "Stem Cell Core", "CoreLaboratory"));
        full = false;
        stream.send(event("lab-1", "Stem Cell Core", "CoreLaboratory"));
        assertEquals(1, suggest("stem", null, null).size());
    }

    @Test
    public void aStreamWhoseWriterFailsToOpenIsIndexedAgain() throws IOException {
        // This writer holds the directory's write lock, so the indexer cannot open its own writer
        // for the first send; closing it frees the lock for the second send.
        IndexWriter other = new IndexWriter(directory, new AutoSuggestIndexAnalyzer(), IndexWriter.MaxFieldLength.LIMITED);
        stream.send(event("lab-1", "Stem Cell Core", "CoreLaboratory"));
        other.close();
        stream.send(event("lab-1", "Stem Cell Core", "CoreLaboratory"));
        assertEquals(1, suggest("stem", null, null).size());
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void suggestionsCloseTheIndexFiles() throws IOException {
        // A file-backed directory, filled by a second indexer listening to the same stream, so
        // file handles are really opened.
        SimpleFSDirectory files = new SimpleFSDirectory(folder.getRoot());
        stream.addChangeListener(new LuceneAutoSuggestIndexer(model, new AutoSuggestIndexAnalyzer(), files));
        stream.send(event("lab-1", "Stem Cell Core", "CoreLaboratory"));
        provider = new LuceneAutoSuggestProvider(new AutoSuggestQueryAnalyzer(), new AutoSuggestIndexAnalyzer(), files);
        // One query runs before counting, so files opened only once are left out of the count.
        suggest("stem", null, null);
        // Counts this process's open file descriptors through /proc, which exists on Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            suggest("stem", null, null);
        }
        // Fifty more queries may add fewer than ten descriptors, so each query must close the
        // index files it opens.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void aMatchWithoutUriHashesAndCompares() {
        // A match with a null URI can be hashed and compared without failing, and it is not equal
        // to a match that has a URI.
        EntityMatchImpl match = new EntityMatchImpl("Lab", "Lab", "Lab", null, 1f);
        assertTrue(new HashSet<EntityMatch>(Arrays.asList(match)).contains(match));
        assertFalse(new EntityMatchImpl("Lab", "Lab", "Lab", I + "lab-1", 1f).equals(match));
    }
}
