/*
 * Builds an in-memory Turtle dataset: four subjects diagnosed at 39, 40, 59 and 60, each with one
 * primary cell line, plus subject t with diagnoses at 62 (PD) and 45 (T1D) and an iPS line. It
 * runs the CONSTRUCT query from buildNodeSearchQuery on the dataset and reads back what the query
 * kept, mostly as the sorted labels of primary cell lines.
 */
package org.dorrorix.ui.gwt.search.stemcell.server;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/** The restrictions of the stem cell search's queries, run on subjects diagnosed at 39, 40, 59 and 60, and one at 45 and 62. */
public class StemCellSparqlQueryHelperTest {

    private static final String ERO = "http://dorrorix.org/ontology/ero#";
    private static Dataset data;

    @BeforeClass
    public static void data() {
        StringBuilder ttl = new StringBuilder("@prefix ero: <" + ERO + "> . @prefix app: <http://dorrorix.org/ontology/app#> . "
                + "@prefix rdfs: <" + RDFS.getURI() + "> . <lab> rdfs:label \"Lab\" . <pd> rdfs:label \"PD\" . "
                + "<ga> rdfs:label \"A \\\"quoted\\\" one\" . <ga2> rdfs:label \"A\" .\n"
                + "<t> a ero:HumanSubject ; rdfs:label \"T\" ; ero:hasDiagnosis <e62>, <e45> . <t1d> rdfs:label \"T1D\" . "
                + "<e62> a ero:Diagnosis ; rdfs:label \"e\" ; ero:hasDisease <pd> ; ero:ageAtDiagnosis \"62\" . "
                + "<e45> a ero:Diagnosis ; rdfs:label \"e\" ; ero:hasDisease <t1d> ; ero:ageAtDiagnosis \"45\" . "
                + "<i> a ero:InducedPluripotentStemCellLine ; rdfs:label \"I\" ; ero:location <lab> ; app:derivesFromHumanSubject <t> .\n");
        // Each age gets subject s<age>, diagnosis d<age> with disease PD, and primary cell line
        // C<age>; only the subject at 40 has genetic alteration ga, the rest have ga2.
        for (int age : new int[] {39, 40, 59, 60}) {
            ttl.append("<s" + age + "> a ero:HumanSubject ; rdfs:label \"S\" ; ero:hasDiagnosis <d" + age + "> ; ")
               .append("ero:hasGeneticAlteration <" + (age == 40 ? "ga" : "ga2") + "> .\n")
               .append("<d" + age + "> a ero:Diagnosis ; rdfs:label \"d\" ; ero:hasDisease <pd> ; ero:ageAtDiagnosis \"" + age + "\" .\n")
               .append("<c" + age + "> a ero:PrimaryCellLine ; rdfs:label \"C" + age + "\" ; ero:location <lab> ; ")
               .append("app:derivesFromHumanSubject <s" + age + "> .\n");
        }
        Model model = ModelFactory.createDefaultModel().read(new StringReader(ttl.toString()), "http://n/", "TURTLE");
        data = DatasetFactory.createMem();
        // The same model is both the named graph and the default graph, so the query finds the
        // triples whether or not it reads through a GRAPH clause.
        data.addNamedModel("http://n/graph", model);
        data.setDefaultModel(model);
    }

    private static List<String> cellLines(String query) {
        // Only primary cell lines are listed, so t's iPS line never appears in these label lists.
        Model found = QueryExecutionFactory.create(
                StemCellSparqlQueryHelper.buildNodeSearchQuery(new StemCellSearchRequest(query, false)), data).execConstruct();
        List<String> labels = new ArrayList<String>();
        for (Resource cellLine : found.listSubjectsWithProperty(RDF.type, ResourceFactory.createResource(ERO + "PrimaryCellLine")).toList()) {
            labels.add(cellLine.getProperty(RDFS.label).getString());
        }
        // Sorting makes the comparison independent of the order in which the model lists subjects.
        Collections.sort(labels);
        return labels;
    }

    @Test
    public void ageIntervalIncludesItsBounds() {
        // The empty query puts no restriction on age, so all four subjects show up.
        assertEquals(List.of("C39", "C40", "C59", "C60"), cellLines(""));
        // Both bounds are inclusive: 40 and 59 match, 39 and 60 do not.
        assertEquals(List.of("C40", "C59"), cellLines("age=40-59"));
    }

    @Test
    public void eachDiagnosisKeepsItsOwnDiseaseUnderAnAgeInterval() {
        Model found = QueryExecutionFactory.create(
                StemCellSparqlQueryHelper.buildNodeSearchQuery(new StemCellSearchRequest("age=40-59", false)), data).execConstruct();
        // t matches the 40-59 interval through its diagnosis at 45 (T1D); its diagnosis at 62 must
        // still carry PD, so one diagnosis's disease cannot end up on the other.
        Resource disease = found.getResource("http://n/e62").getPropertyResourceValue(found.createProperty(ERO + "hasDisease"));
        assertEquals("PD", disease.getProperty(RDFS.label).getString());
    }

    @Test
    public void geneticAlterationMatchesTheWholeLabel() {
        // The label with embedded quotes must still match; "A" then matches only the exact label
        // "A" (C39, C59, C60), not the longer label that starts with A.
        assertEquals(List.of("C40"), cellLines("ga=A \"quoted\" one"));
        assertEquals(List.of("C39", "C59", "C60"), cellLines("ga=A"));
    }
}
