/*
 * Loads the program's ontology file into one JenaEIOntModel shared by all tests. The tests check
 * class hierarchy lookups, class groups, labels with synonyms, and the ranked matches that
 * ModelSuggestionProvider builds over the same model. Expected labels are compared as
 * List.toString output, so each check also fixes the order the model returns.
 */
package org.dorrorix.model.jena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.ModelConfig;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.suggest.EntityMatchRequest;
import org.dorrorix.suggest.ModelSuggestionProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the ontology model and of the model suggestions, over the program's ontology. */
public class JenaEIOntModelTest {

    private static final String ERO_NS = "http://dorrorix.org/ontology/ero#";
    /**
     * Loaded once in load() because every test reads the same ontology; no test changes it.
     */
    private static JenaEIOntModel model;

    @BeforeClass
    public static void load() throws Exception {
        model = new JenaEIOntModel(ModelConfig.ONTOLOGY_FILE);
    }

    /**
     * Turns classes into their labels, keeping the model's order, so whole lists can be compared
     * as strings.
     */
    private static List<String> labels(List<EIClass> classes) {
        List<String> labels = new ArrayList<String>();
        for (EIClass c : classes) {
            labels.add(c.getEntity().getLabel());
        }
        return labels;
    }

    @Test
    public void superClassesRunFromTheNearestToTheTop() {
        // getSuperClasses lists the ancestors nearest first without the class itself, while
        // getPath runs from the top down to the class and includes it.
        assertEquals("[Laboratory, Laboratories and cores, Resource]",
                labels(model.getSuperClasses(EIOntConstants.CORE_LABORATORY_URI)).toString());
        assertEquals("[Resource, Laboratories and cores, Laboratory, Core Laboratory]",
                labels(model.getPath(EIOntConstants.CORE_LABORATORY_URI)).toString());
        assertTrue(model.getClass(EIURI.create(ERO_NS + "Laboratory")).hasSubClass());
        assertFalse(model.getClass(EIOntConstants.CORE_LABORATORY_URI).hasSubClass());
        assertEquals("A laboratory that serves many research groups.",
                model.getClass(EIOntConstants.CORE_LABORATORY_URI).getDefinition());
        // getClass returns null rather than throwing for URIs that name no class, and hasSex is
        // one of them.
        assertNull(model.getClass(EIURI.create(ERO_NS + "NoSuchClass")));
        assertNull(model.getClass(EIURI.create(ERO_NS + "hasSex")));
    }

    @Test
    public void classGroupsHoldTheAnnotatedClasses() {
        // Group membership is not inherited: Laboratory is in the create group, but its subclass
        // Core Laboratory is not.
        List<String> create = labels(model.getClassesInGroup(EIOntConstants.CG_INSTANCE_CREATE));
        assertTrue(create.contains("Laboratory"));
        assertFalse(create.contains("Core Laboratory"));
        assertEquals("[Diagnosis, Quality Control Report]",
                labels(model.getClassesInGroup(EIOntConstants.CG_EMBEDDED_RESOURCE_TYPE)).toString());
        assertEquals("Protocol", model.getEIClass(ERO.protocol.getEntity().getURI()).getEntity().getLabel());
        assertEquals("1.0.0", model.getVersion());
    }

    @Test
    public void labelsListTheMainLabelThenTheSynonyms() {
        // Organism is the main label of the class held by the organismOrVirus constant; the two
        // labels after it are its synonyms.
        assertEquals("[Organism, Organism or virus, Species]",
                model.getLabels(EIURI.create(ERO.organismOrVirus.getURI())).toString());
    }

    @Test
    public void suggestionsPutBetterMatchesFirstAndKeepToTheClassGiven() throws Exception {
        ModelSuggestionProvider provider = new ModelSuggestionProvider(model);
        // "cell li" matches word prefixes, and the bold tags mark each matched part. Cell Line,
        // which starts with both prefixes, ranks first, while iPS Cell Line, whose matches start
        // later, ranks third.
        List<EntityMatch> matches = provider.match(new EntityMatchRequest("cell li"));
        assertEquals("<b>Cell Li</b>ne", matches.get(0).getHighlight());
        assertEquals("iPS <b>Cell</b> <b>Li</b>ne", matches.get(2).getHighlight());

        // A synonym matches; the entity keeps the main label.
        EntityMatch species = provider.match(new EntityMatchRequest("spec")).get(0);
        assertEquals("Species", species.getMatchLabel());
        assertEquals("Organism", species.getEntity().getLabel());

        // The class limits matches to CellLine and its subclasses, which gives three for "line".
        // setMaxMatches then caps the list at one, and a term matching nothing gives an empty
        // list.
        EntityMatchRequest inCellLines = new EntityMatchRequest("line", EIURI.create(ERO_NS + "CellLine"));
        assertEquals(3, provider.match(inCellLines).size());
        inCellLines.setMaxMatches(1);
        assertEquals(1, provider.match(inCellLines).size());
        assertTrue(provider.match(new EntityMatchRequest("xyz")).isEmpty());
    }
}
