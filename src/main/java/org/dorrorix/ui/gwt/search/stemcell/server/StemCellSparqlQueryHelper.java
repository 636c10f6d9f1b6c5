/*
 * Builds SPARQL query strings for a stem cell search: a CONSTRUCT query that returns matching cell
 * lines with their donor, diagnosis and other details, SELECT DISTINCT queries that list genetic
 * alterations and collections, and an ASK probe for a single node. Each public builder first
 * produces a WHERE body from private fragment helpers and then wraps it in the outer query form.
 * Federated variants place that same body inside one SERVICE block per node URL and join the
 * blocks with UNION. Fragments from different helpers join only because they reuse the shared
 * variable-name constants, and the class keeps no state beyond those constants.
 */
package org.dorrorix.ui.gwt.search.stemcell.server;

import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.List;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.SparqlQueryBuilderUtils;
import org.dorrorix.model.vocabulary.EIAPP;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.ui.gwt.search.stemcell.AgeInterval;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.dorrorix.ui.gwt.search.stemcell.Vocabulary;

/**
 * Utility class for constructing SPARQL queries.
 *
 */
public class StemCellSparqlQueryHelper {

    // query variables
    private final static String HUMAN_SUBJECT_VAR = "humanSubject";
    /**
     * Each name becomes a SPARQL variable such as ?diagnosis, and the CONSTRUCT template and the
     * WHERE fragments must use identical names for the template to pick up the bindings, so
     * renaming one constant changes both sides together.
     */
    private final static String DIAGNOSIS_VAR = "diagnosis";
    private final static String DISEASE_VAR = "disease";
    private final static String AGE_VAR = "age";
    private final static String ETHNICITY_VAR = "ethnicity";
    private final static String GENDER_VAR = "gender";
    private final static String INDUCTION_METHOD_VAR = "inductionMethod";
    private final static String QC_REPORT_VAR = "qcReport";
    private final static String STUDY_TYPE_VAR = "studyType";
    private final static String CELL_LINE_VAR = "cellLine";
    private final static String GENETIC_ALT_VAR = "geneticAlt";
    /**
     * Kept apart from geneticAlt so the label-matched alteration is a second binding; ?geneticAlt
     * can then still range over all of the subject's alterations in the results while ?gaUri
     * carries the label test.
     */
    private final static String GENETIC_ALT_URI_VAR = "gaUri";
    private final static String LOCATION_VAR = "location";
    /**
     * Appended to a base name to form related variables, for example CELL_LINE_VAR plus this gives
     * ?cellLine_label for the rdfs:label of the cell line.
     */
    private final static String LABEL_SUFFIX = "_label";
    /**
     * Gives ?cellLine_type, which is bound from a non-inferred graph in buildTypeRestriction and
     * copied into the CONSTRUCT template as the cell line's type.
     */
    private final static String TYPE_SUFFIX = "_type";
    /**
     * Restriction patterns use variables such as ?diagnosis_r and ?age_r, so a filter on them
     * narrows which subjects match without limiting which ?diagnosis and ?age values are reported
     * for those subjects.
     */
    private final static String RESTRICTION_SUFFIX = "_r";
    /**
     * Namespace prefix used to write the xsd:decimal cast in the age FILTER as a full IRI, so the
     * query needs no PREFIX declaration.
     */
    private final static String XSD = "http://www.w3.org/2001/XMLSchema#";


    private StemCellSparqlQueryHelper() {
    	// no instances allowed
    }

    // -----------------------------------------------------------------------
    // Basic node search
    // -----------------------------------------------------------------------

    /**
     * Builds a search query for a single node
     *
     * @param request The search request
     * @return The query string
     */
    public static String buildNodeSearchQuery(StemCellSearchRequest request) {
        // The request body goes directly into the WHERE clause, so the query runs against
        // whichever endpoint receives it.
        return buildSearchQueryBody(buildQueryBody(request));
    }

    /**
     * Builds a search query federated over several nodes
     *
     * @param request The search request
     * @param nodeUrlStrings The URL of each node that is to be queried 
     * @return The query string
     */
    public static String buildFederatedSearchQuery(StemCellSearchRequest request, List<String> nodeUrlStrings) {
        // The same request body is built once and repeated inside a SERVICE block for each node,
        // so every node is asked the identical question and the per-node results are merged by
        // UNION.
        return buildSearchQueryBody(buildFederatedQuery(nodeUrlStrings, buildQueryBody(request)));
    }

    /**
     * Wraps a WHERE body in the CONSTRUCT form. The template holds the cell line type, the
     * mandatory triples and the optional triples; under SPARQL CONSTRUCT rules, a template triple
     * whose variables are unbound in a solution is left out, so missing diagnosis or ethnicity
     * data just drops those triples instead of dropping the cell line.
     */
    private static String buildSearchQueryBody(StringBuffer queryMeat) {
        StringBuffer sparql = new StringBuffer();

        // construct
        sparql.append("CONSTRUCT {");
        SparqlQueryBuilderUtils.newLine(true,sparql);
        // ?cellLine_type is bound by the GRAPH pattern in buildTypeRestriction, so the emitted
        // type comes from asserted data rather than the inferred graph.
        sparql.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
        		"a", SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR+TYPE_SUFFIX)));
        // The same fragment also opens the WHERE body in buildQueryBody, so these triples are both
        // required matches and part of the output.
        sparql.append(buildMandatoryResultsFragment());
        // These triples appear only in the template; their variables are bound in the WHERE body
        // by OPTIONAL blocks or by the restriction helpers, depending on what the request asks
        // for.
        sparql.append(buildOptionalResultsFragment());
        sparql.append(" } ");

        // where
        sparql.append(" WHERE { ");
        SparqlQueryBuilderUtils.newLine(true,sparql);
        // queryMeat is either the plain body from buildQueryBody or the UNION of SERVICE blocks
        // from buildFederatedQuery.
        sparql.append(queryMeat);
        SparqlQueryBuilderUtils.newLine(true,sparql);
        sparql.append(" } ");

        return sparql.toString();
    }

    /**
     * Concatenates the WHERE patterns in a fixed order: required cell line and subject triples,
     * the type choice, optional location and collection filters, then one fragment per searchable
     * attribute. getHumanSubject() and getCellLine() are dereferenced without a null check, so the
     * request must carry both instances even when they hold no criteria.
     */
    private static StringBuffer buildQueryBody(StemCellSearchRequest request) {
        StringBuffer sparql = new StringBuffer();

        // Required patterns: a cell line with no label, location, location label or derived human
        // subject cannot appear in the results.
        sparql.append(buildMandatoryResultsFragment());

        // Also binds ?cellLine_type, which the CONSTRUCT template needs.
        sparql.append(buildTypeRestriction(request.getTypeRestriction()));

		// Adds nothing when no resource provider is chosen; ?location is still bound by the
		// mandatory patterns either way.
		sparql.append(buildLocationRestriction(request.getResourceProvider()));
        
		sparql.append(buildCollectionRestriction(request.getCollectionRestriction()));
        
		// Either binds diagnosis data optionally or turns each requested diagnosis into required
		// patterns.
		sparql.append(buildDiagnosisFragment(request.getHumanSubject()));

		// Ethnicity uses subsumption, so a requested ethnicity also matches values declared as its
		// rdfs:subClassOf.
		sparql.append(buildObjectPropertyRestrictions(request.getHumanSubject(), Vocabulary.ethnicityProperty.getEntity(), HUMAN_SUBJECT_VAR, ETHNICITY_VAR, true));

		// Sex uses exact URI matching, with no subclass expansion.
		sparql.append(buildObjectPropertyRestrictions(request.getHumanSubject(), Vocabulary.sexProperty.getEntity(), HUMAN_SUBJECT_VAR, GENDER_VAR, false));

		// Genetic alterations are matched by label text rather than URI; see
		// buildGaLabelRestrictions.
		sparql.append(buildGaLabelRestrictions(request.getHumanSubject(), Vocabulary.geneticAlterationProperty.getEntity(), HUMAN_SUBJECT_VAR, GENETIC_ALT_VAR));

		// Induction method hangs off the cell line, not the human subject, and uses exact
		// matching.
		sparql.append(buildObjectPropertyRestrictions(request.getCellLine(), Vocabulary.inductionMethodProperty.getEntity(), CELL_LINE_VAR, INDUCTION_METHOD_VAR, false));

		// Unlike the other attributes, this adds nothing at all when no QC report is requested.
		sparql.append(buildQCReportFragment(request.getCellLine()));
		
        return sparql;
    }

     /**
      * Returns a new buffer on each call, so the caller may append it into both the template and
      * the WHERE body. The patterns chain ?cellLine to its label, ?location and its label, and
      * ?humanSubject with its label and its human subject type.
      */
     private static StringBuffer buildMandatoryResultsFragment() {
        StringBuffer fragment = new StringBuffer();
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR+LABEL_SUFFIX)));
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.locationProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(LOCATION_VAR)));         
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(LOCATION_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(LOCATION_VAR+LABEL_SUFFIX)));
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(EIAPP.derivesFromHumanSubject.getURI()), SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR)));
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR+LABEL_SUFFIX)));
        
        // Pins ?humanSubject to the human subject class, so a cell line linked to something of
        // another type does not match.
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
        		"a", SparqlQueryBuilderUtils.getUriFragment(Vocabulary.humanSubjectType.getURI())));

        return fragment;
     }

     /**
      * Template-only triples describing diagnosis, disease, age, gender, ethnicity and genetic
      * alteration; their WHERE-side bindings come from the helpers called in buildQueryBody.
      */
     private static StringBuffer buildOptionalResultsFragment() {
        StringBuffer fragment = new StringBuffer();

        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diagnosisProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR)));
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
        		"a", SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diagnosisType.getURI())));
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR+LABEL_SUFFIX)));

        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diseaseProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(DISEASE_VAR)));
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DISEASE_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(DISEASE_VAR+LABEL_SUFFIX)));

        // Age hangs off the diagnosis node, not the subject, matching how buildDiagnosisFragment
        // and buildAgeFragment read it.
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.ageProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(AGE_VAR)));

        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.sexProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(GENDER_VAR)));
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(GENDER_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(GENDER_VAR+LABEL_SUFFIX)));

        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.ethnicityProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(ETHNICITY_VAR)));
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(ETHNICITY_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(ETHNICITY_VAR+LABEL_SUFFIX)));

        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.geneticAlterationProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(GENETIC_ALT_VAR)));
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(GENETIC_ALT_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(GENETIC_ALT_VAR+LABEL_SUFFIX)));

        return fragment;
     }

     /**
      * The GRAPH ?g block binds ?cellLine_type only from named graphs other than the inferred
      * graph, so inferred superclasses are not reported as types. A separate pattern then limits
      * the cell line to the requested type, or to either of the two cell line classes when no type
      * is given.
      */
     private static StringBuffer buildTypeRestriction(EIURI typeRestriction) {
        StringBuffer fragment = new StringBuffer();

        // Make sure we exclude triples from the inferred graph
        fragment.append("GRAPH ?g {");
        SparqlQueryBuilderUtils.newLine(true,fragment);
        fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
        		"a", SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR+TYPE_SUFFIX)));
        // The FILTER follows the GRAPH group and discards solutions in which ?g is the inferred
        // graph.
        fragment.append("} FILTER (?g != <" + EIREPO.inferredGraph.getURI() + ">) .");
        SparqlQueryBuilderUtils.newLine(true,fragment);
        // Only a Java null selects the two-class union here; no comparison with NULL_EIURI is
        // made, unlike the location and collection helpers.
        if (typeRestriction != null) {
            fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
            		"a", SparqlQueryBuilderUtils.getUriFragment(typeRestriction)));
        } else {
            // if no type is selected we want to search over both iPS Cell and Primary Cell Line
            fragment.append("{");
            buildAllTypeRestriction(fragment);
            fragment.append("}");
        }
        SparqlQueryBuilderUtils.newLine(true,fragment);
        return fragment;
}

     /**
      * Appends into the caller's buffer instead of returning one. The result is two braced groups
      * joined by UNION, one per cell line class, and callers wrap it in their own braces so it
      * forms a single group pattern.
      */
     private static void buildAllTypeRestriction(StringBuffer fragment) {      
         // match either iPS Cell or Primary Cell Line
         fragment.append(" { ");
         fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
         		"a", SparqlQueryBuilderUtils.getUriFragment(Vocabulary.ipsCellType.getURI())));
         fragment.append("} UNION {");
         fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
         		"a", SparqlQueryBuilderUtils.getUriFragment(Vocabulary.primaryCellLineType.getURI())));
         fragment.append(" } ");
        
     }

     /**
      * Adds a single triple fixing the cell line's location to the given URI. Null and NULL_EIURI
      * both mean no provider, and the fragment stays empty.
      */
     private static StringBuffer buildLocationRestriction(EIURI resourceProvider) {
        StringBuffer fragment = new StringBuffer();

        if (resourceProvider != null && !EIURI.NULL_EIURI.equals(resourceProvider)) {
            fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
            		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.locationProperty.getURI()), SparqlQueryBuilderUtils.getUriFragment(resourceProvider)));
        }
        return fragment;
     }

     /**
      * Same rule as the location restriction: null or NULL_EIURI yields an empty fragment,
      * otherwise the cell line must be in the given collection.
      */
     private static StringBuffer buildCollectionRestriction(EIURI collectionUri) {
        StringBuffer fragment = new StringBuffer();

        if (collectionUri != null && !collectionUri.equals(EIURI.NULL_EIURI)) {
        	fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
        			SparqlQueryBuilderUtils.getUriFragment(Vocabulary.inCollectionProperty.getURI()), SparqlQueryBuilderUtils.getUriFragment(collectionUri)));
        }
        return fragment;
     }

     /**
      * Chooses between two shapes. With no requested diagnosis, every diagnosis pattern sits in an
      * OPTIONAL so subjects without one still match. With requested diagnoses, ?diagnosis becomes
      * required and disease and age are separately optional, while each requested diagnosis adds
      * patterns on the _r variables that decide which subjects qualify.
      */
     private static StringBuffer buildDiagnosisFragment(EIInstance humanSubjectInstance) {
         StringBuffer fragment = new StringBuffer();

         // A null or empty set both count as no diagnosis criteria.
         final Set<EIEntity> diagnosisValues = humanSubjectInstance.getObjectProperty(Vocabulary.diagnosisProperty.getEntity());
         final boolean hasDiseaseRestrictions = !(diagnosisValues == null || diagnosisValues.isEmpty());
         if (!hasDiseaseRestrictions) {

             SparqlQueryBuilderUtils.newLine(true,fragment);
             // Inside this OPTIONAL, the disease and its label are required, so a diagnosis
             // without a labelled disease leaves all the diagnosis variables unbound for that
             // subject.
             fragment.append("OPTIONAL {");
             SparqlQueryBuilderUtils.newLine(true,fragment);
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diagnosisProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
             		"a", SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diagnosisType.getURI())));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR+LABEL_SUFFIX)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diseaseProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(DISEASE_VAR)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DISEASE_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(DISEASE_VAR+LABEL_SUFFIX)));
             // Nested OPTIONAL so that a diagnosis with no age still binds its other values.
             fragment.append("OPTIONAL {");
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.ageProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(AGE_VAR)));
             fragment.append("}");
             fragment.append("}");
         } else {
             // In this branch the subject must have at least one typed, labelled diagnosis; these
             // ?diagnosis bindings feed the output, not the filtering.
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diagnosisProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
             		"a", SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diagnosisType.getURI())));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR+LABEL_SUFFIX)));
             // Age and disease get separate OPTIONAL blocks, so a diagnosis lacking either one is
             // still reported.
             fragment.append("OPTIONAL {");
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.ageProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(AGE_VAR)));
             fragment.append("}");
             fragment.append("OPTIONAL {");
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diseaseProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(DISEASE_VAR)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DISEASE_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(DISEASE_VAR+LABEL_SUFFIX)));
             fragment.append("}");
             // Person has a Diagnosis with a Disease restriction
             for (EIEntity diagnosisValue: diagnosisValues) {
                 // The embedded instance holds the criteria entered for this diagnosis, such as
                 // its disease and age, and is read by the two helpers below.
                 EIInstance diagnosisInstance = humanSubjectInstance.getEmbeddedInstance(diagnosisValue);
                 fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
                 		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diagnosisProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR+RESTRICTION_SUFFIX)));
                 fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR+RESTRICTION_SUFFIX),
                 		"a", SparqlQueryBuilderUtils.getUriFragment(Vocabulary.diagnosisType.getURI())));
                 fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR+RESTRICTION_SUFFIX),
                 		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR+RESTRICTION_SUFFIX+LABEL_SUFFIX)));
                 // Disease uses subsumption, so a requested disease class also matches its
                 // declared subclasses.
                 fragment.append(buildObjectPropertyRestrictions(diagnosisInstance, Vocabulary.diseaseProperty.getEntity(), DIAGNOSIS_VAR+RESTRICTION_SUFFIX, DISEASE_VAR+RESTRICTION_SUFFIX, true));
                 // Adds an age range filter only when the embedded diagnosis carries an age that
                 // maps to an interval.
                 fragment.append(buildAgeFragment(diagnosisInstance));
            }
         }
        return fragment;
     }

     /**
      * Reads the first age string from the diagnosis criteria and asks AgeInterval for a range;
      * AgeInterval.NONE, or no age, leaves the fragment empty. Otherwise ?age_r is bound from
      * ?diagnosis_r and filtered to an inclusive numeric range.
      */
     private static StringBuffer buildAgeFragment(EIInstance diagnosisInstance) {
         StringBuffer fragment = new StringBuffer();

         final Set<String> ages = diagnosisInstance.getDatatypeProperty( Vocabulary.ageProperty.getEntity());
         if (ages != null && !ages.isEmpty()) {
             // Only the first value from the set's iterator is used; any further ages are ignored.
             final String age = ages.iterator().next();
             // convert the requested age to a range
             AgeInterval ageRange = AgeInterval.getAgeInterval(age);
             if (ageRange != AgeInterval.NONE) {
                 fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR+RESTRICTION_SUFFIX),
                 		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.ageProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(AGE_VAR+RESTRICTION_SUFFIX)));
                 fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(DIAGNOSIS_VAR+RESTRICTION_SUFFIX),
                 		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.ageProperty.getEntity().getURI()), SparqlQueryBuilderUtils.getVarFragment(AGE_VAR+RESTRICTION_SUFFIX)));

                 // Casts ?age_r to xsd:decimal and keeps values inside the interval, bounds
                 // included; an interval with min 18 and max 40 produces a FILTER of the cast >=
                 // 18 && the cast <= 40. Under SPARQL rules a value that cannot be cast raises an
                 // error in the filter, and that solution is dropped.
                 fragment.append("FILTER (<" + XSD + "decimal>(?").append(AGE_VAR+RESTRICTION_SUFFIX).append(") >= ")
                 		.append(ageRange.getMinAge()).append(" && <" + XSD + "decimal>(?").append(AGE_VAR+RESTRICTION_SUFFIX).append(") <= ")
                 		.append(ageRange.getMaxAge()).append(").");
             }
         }
         return fragment;
      }

     /**
      * When QC reports are requested, the cell line must have a typed, labelled QC report, and
      * each requested report adds a study type restriction on that same ?qcReport. With no request
      * the fragment stays empty, so ?qcReport is never bound and the QC report does not constrain
      * the search.
      */
     private static StringBuffer buildQCReportFragment(EIInstance cellLineInstance) {
         StringBuffer fragment = new StringBuffer();

         final Set<EIEntity> qcReportValues = cellLineInstance.getObjectProperty(Vocabulary.qcReportProperty.getEntity());
         final boolean hasStudyTypeRestrictions = !(qcReportValues == null || qcReportValues.isEmpty());
         if (hasStudyTypeRestrictions) {
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.qcReportProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(QC_REPORT_VAR)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(QC_REPORT_VAR),
             		"a", SparqlQueryBuilderUtils.getUriFragment(Vocabulary.qcReportType.getURI())));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(QC_REPORT_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(QC_REPORT_VAR+LABEL_SUFFIX)));
             // All iterations target the same ?qcReport and ?studyType variables, so several
             // requested study types must all hold for one report.
             for (EIEntity qcReportValue: qcReportValues) {
                 EIInstance qcReportInstance = cellLineInstance.getEmbeddedInstance(qcReportValue);
                 fragment.append(buildObjectPropertyRestrictions(qcReportInstance, Vocabulary.studyTypeProperty.getEntity(), QC_REPORT_VAR, STUDY_TYPE_VAR, true));
             }
          }
          return fragment;
       }


     /**
      * Common three-way builder for object property criteria. With no requested value it binds the
      * object and its label inside an OPTIONAL. With a value and withSubsumption it accepts
      * objects that are rdfs:subClassOf the value or the value itself. Without subsumption it
      * requires the exact value. Only the first requested value is read.
      */
     private static StringBuffer buildObjectPropertyRestrictions(EIInstance instance, EIEntity objProperty, String subjectVar, String objectVar, boolean withSubsumption) {
         StringBuffer fragment = new StringBuffer();

         final Set<EIEntity> objectProperties = instance.getObjectProperty(objProperty);
         final boolean hasRestrictions = !(objectProperties == null || objectProperties.isEmpty());
         // Null or empty both take this branch, so a missing criterion never removes a subject,
         // and the labelled value is reported when present.
         if (!hasRestrictions) {
             SparqlQueryBuilderUtils.newLine(true,fragment);
             fragment.append("OPTIONAL {");
             SparqlQueryBuilderUtils.newLine(true,fragment);
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(subjectVar),
             		SparqlQueryBuilderUtils.getUriFragment(objProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(objectVar),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar+LABEL_SUFFIX)));
             fragment.append("}");
             SparqlQueryBuilderUtils.newLine(true,fragment);
         } else if (withSubsumption) {
             // Subject has an objectProperty with an object property restriction using subsumption
             EIURI restriction = objectProperties.iterator().next().getURI();
             SparqlQueryBuilderUtils.newLine(true,fragment);
             // ?objectVar stays free to bind any value of the property, so for a subject that
             // qualifies, all of its values are returned, not only the matching one.
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(subjectVar),
             		SparqlQueryBuilderUtils.getUriFragment(objProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(objectVar),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar+LABEL_SUFFIX)));
             // The UNION accepts either a bound value linked by rdfs:subClassOf to the
             // restriction, or the subject holding the restriction URI itself as a value.
             fragment.append("{");
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(objectVar),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.subClassOf.getURI()), SparqlQueryBuilderUtils.getUriFragment(restriction)));
             fragment.append("} UNION {");
             SparqlQueryBuilderUtils.newLine(true,fragment);
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(subjectVar),
             		SparqlQueryBuilderUtils.getUriFragment(objProperty.getURI()), SparqlQueryBuilderUtils.getUriFragment(restriction)));
             fragment.append("}");
             SparqlQueryBuilderUtils.newLine(true,fragment);
         } else {
             // Subject has an objectProperty with an object property restriction using a simple match
             EIURI restriction = objectProperties.iterator().next().getURI();
             SparqlQueryBuilderUtils.newLine(true,fragment);
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(subjectVar),
             		SparqlQueryBuilderUtils.getUriFragment(objProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(objectVar),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar+LABEL_SUFFIX)));
             // The exact-match triple is separate from ?objectVar, so the results still list all
             // of the subject's values for this property.
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(subjectVar),
             		SparqlQueryBuilderUtils.getUriFragment(objProperty.getURI()), SparqlQueryBuilderUtils.getUriFragment(restriction)));
         }
         return fragment;
      }

     /**
      * Like the exact-match branch of buildObjectPropertyRestrictions, except that the requested
      * alteration is compared by its label string. ?objectVar lists all of the subject's
      * alterations, while ?gaUri must carry an rdfs:label equal to the first requested entity's
      * label.
      */
     private static StringBuffer buildGaLabelRestrictions(EIInstance instance, EIEntity objProperty, String subjectVar, String objectVar) {
         StringBuffer fragment = new StringBuffer();

         final Set<EIEntity> objectProperties = instance.getObjectProperty(objProperty);
         final boolean hasRestrictions = !(objectProperties == null || objectProperties.isEmpty());
         if (!hasRestrictions) {
             SparqlQueryBuilderUtils.newLine(true,fragment);
             fragment.append("OPTIONAL {");
             SparqlQueryBuilderUtils.newLine(true,fragment);
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(subjectVar),
             		SparqlQueryBuilderUtils.getUriFragment(objProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(objectVar),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar+LABEL_SUFFIX)));
             fragment.append("}");
             SparqlQueryBuilderUtils.newLine(true,fragment);
         } else {
             // Subject has an objectProperty with an object property restriction matched by label
             String restriction = objectProperties.iterator().next().getLabel();
             SparqlQueryBuilderUtils.newLine(true,fragment);
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(subjectVar),
             		SparqlQueryBuilderUtils.getUriFragment(objProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(objectVar),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment(objectVar+LABEL_SUFFIX)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(subjectVar),
             		SparqlQueryBuilderUtils.getUriFragment(objProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment(GENETIC_ALT_URI_VAR)));
             fragment.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(GENETIC_ALT_URI_VAR),
             		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getLiteralFragment(restriction)));
         }
         return fragment;
      }

     // -----------------------------------------------------------------------
     // Genetic Alteration
     // -----------------------------------------------------------------------

     /**
      * Builds a query for a single node to retrieve the list of genetic alterations
      *
      * @return The query string
      */
     public static String buildNodeGAQuery() {
         // Lists genetic alterations with no location filter, querying only the endpoint that runs
         // it.
         StringBuffer sparql = new StringBuffer();
         sparql.append(buildSingleGAQueryBody());
         return buildGAQueryBody(sparql).toString();
     }

     /**
      * Builds a query for a single node to retrieve the list of genetic alterations
      * Apply a location restriction if the resource provider is not null
      *
      * @return The query string
      */
     public static String buildNodeGAQuery(EIURI resourceProvider) {
         // A null or NULL_EIURI provider gives the same query as the no-argument form, since
         // buildLocationRestriction then returns an empty fragment.
         StringBuffer sparql = new StringBuffer();
         sparql.append(buildSingleGAQueryBody(resourceProvider));
         return buildGAQueryBody(sparql).toString();
     }

     /**
      * Builds a query for all nodes to retrieve the list of genetic alterations
      *
      * @param nodeUrlStrings The URL of each node that is to be queried
      * @return The query string
      */
     public static String buildFederatedGAQuery(List<String> nodeUrlStrings) {
         // The per-node body is repeated inside each node's SERVICE block, and DISTINCT in the
         // outer SELECT merges alterations reported by several nodes.
         StringBuffer sparql = new StringBuffer();
         sparql.append(buildFederatedQuery(nodeUrlStrings, buildSingleGAQueryBody()));
         return buildGAQueryBody(sparql).toString();
     }

     /**
      * Builds a query for all nodes to retrieve the list of genetic alterations
      * Apply a location restriction if the location is not null
      *
      * @param nodeUrlStrings The URL of each node that is to be queried
      * @return The query string
      */
     public static String buildFederatedGAQuery(List<String> nodeUrlStrings, EIURI resourceProvider) {
         // The location restriction is included in the body sent to every node.
         StringBuffer sparql = new StringBuffer();
         sparql.append(buildFederatedQuery(nodeUrlStrings, buildSingleGAQueryBody(resourceProvider)));
         return buildGAQueryBody(sparql).toString();
     }

     /**
      * Wraps a body in SELECT DISTINCT over ?r_subject, ?r_label and ?r_type, sorted by label.
      * Those three names must match the variables bound by buildSingleGAQueryBody or the columns
      * come back unbound.
      */
     private static StringBuffer buildGAQueryBody(StringBuffer queryMeat) {
         StringBuffer sparql = new StringBuffer();
         sparql.append("SELECT DISTINCT");
         sparql.append(" ?").append("r_subject");
         sparql.append(" ?").append("r_label");
         sparql.append(" ?").append("r_type");

         sparql.append(" WHERE {");
         sparql.append(queryMeat);
         sparql.append(" } ");

         sparql.append(" ORDER BY ?").append("r_label");
         return sparql;
     }

     /**
      * The location triple is placed before the alteration patterns; both constrain the same
      * ?cellLine variable.
      */
     private static StringBuffer buildSingleGAQueryBody(EIURI resourceProvider) {
         StringBuffer sparql = new StringBuffer();
         sparql.append(buildLocationRestriction(resourceProvider));
         sparql.append(buildSingleGAQueryBody());
         return sparql;
     }

     /**
      * Walks from a cell line of either class to its human subject and on to each genetic
      * alteration, which becomes ?r_subject with its label. ?r_type is taken only from
      * non-inferred graphs, so an alteration with several asserted types yields one row per type
      * even under DISTINCT.
      */
     private static StringBuffer buildSingleGAQueryBody() {
        StringBuffer sparql = new StringBuffer();

        sparql.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.derivesFromHumanSubject.getURI()), SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR)));
        sparql.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(HUMAN_SUBJECT_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.geneticAlterationProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment("r_subject")));
        sparql.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment("r_subject"),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment("r_label")));
         // Extra braces wrap the UNION from buildAllTypeRestriction into one group pattern.
         sparql.append("{");
         buildAllTypeRestriction(sparql);
         sparql.append("}");

         // Make sure we exclude triples from the inferred graph
         sparql.append("GRAPH ?g {");
         sparql.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment("r_subject"),
        		 "a", SparqlQueryBuilderUtils.getVarFragment("r_type")));
         sparql.append("} FILTER (?g != <" + EIREPO.inferredGraph.getURI() + ">) .");
        return sparql;
     }

     // -----------------------------------------------------------------------
     // Collection
     // -----------------------------------------------------------------------

     /**
      * Builds a query for a single node to retrieve the list of collections
      *
      * @return The query string
      */
     public static String buildNodeCollectionQuery() {
         // Lists collections on the endpoint that runs the query, with no location filter.
         StringBuffer sparql = new StringBuffer();
         sparql.append(buildSingleCollectionQueryBody());
         return buildCollectionQueryBody(sparql).toString();
     }

     /**
      * Builds a query for a single node to retrieve the list of collections
      * Apply a location restriction if it is not null
      *
      * @return The query string
      */
     public static String buildNodeCollectionQuery(EIURI resourceProvider) {
         // A null or NULL_EIURI provider gives the same result as the no-argument form.
         StringBuffer sparql = new StringBuffer();
         sparql.append(buildSingleCollectionQueryBody(resourceProvider));
         return buildCollectionQueryBody(sparql).toString();
     }

     /**
      * Builds a query for all nodes to retrieve the list of collections
      *
      * @param nodeUrlStrings The URL of each node that is to be queried
      * @return The query string
      */
     public static String buildFederatedCollectionQuery(List<String> nodeUrlStrings) {
         StringBuffer sparql = new StringBuffer();
         // Same body sent to every node via SERVICE, with duplicates removed by the outer
         // DISTINCT.
         sparql.append(buildFederatedQuery(nodeUrlStrings, buildSingleCollectionQueryBody()));
         return buildCollectionQueryBody(sparql).toString();
     }

     /**
      * Builds a query for all nodes to retrieve the list of collections
      * Apply a location restriction if it is not null
      *
      * @param nodeUrlStrings The URL of each node that is to be queried
      * @return The query string
      */
     public static String buildFederatedCollectionQuery(List<String> nodeUrlStrings, EIURI resourceProvider) {
         StringBuffer sparql = new StringBuffer();
         sparql.append(buildFederatedQuery(nodeUrlStrings, buildSingleCollectionQueryBody(resourceProvider)));
         return buildCollectionQueryBody(sparql).toString();
     }

     /**
      * Same SELECT shape as buildGAQueryBody, so callers can read both result sets with the same
      * three variable names.
      */
     private static StringBuffer buildCollectionQueryBody(StringBuffer queryMeat) {
         StringBuffer sparql = new StringBuffer();
         sparql.append("SELECT DISTINCT");
         sparql.append(" ?").append("r_subject");
         sparql.append(" ?").append("r_label");
         sparql.append(" ?").append("r_type");

         sparql.append(" WHERE {");
         sparql.append(queryMeat);
         sparql.append("}");

         sparql.append(" ORDER BY ?").append("r_label");
         return sparql;
     }

     /**
      * The location restriction shares ?cellLine with the collection patterns that follow.
      */
     private static StringBuffer buildSingleCollectionQueryBody(EIURI resourceProvider) {
         StringBuffer sparql = new StringBuffer();
         sparql.append(buildLocationRestriction(resourceProvider));
         sparql.append(buildSingleCollectionQueryBody());
         return sparql;
     }

     /**
      * Binds ?r_subject to the collection that a cell line of either class belongs to, with its
      * label, and takes ?r_type only from graphs other than the inferred graph.
      */
     private static StringBuffer buildSingleCollectionQueryBody() {
        StringBuffer sparql = new StringBuffer();

        sparql.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment(CELL_LINE_VAR),
        		SparqlQueryBuilderUtils.getUriFragment(Vocabulary.inCollectionProperty.getURI()), SparqlQueryBuilderUtils.getVarFragment("r_subject")));
        // Doubled braces make the type UNION a single nested group before the label pattern.
        sparql.append("{{");
        buildAllTypeRestriction(sparql);
        sparql.append("}}");
        sparql.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment("r_subject"),
        		SparqlQueryBuilderUtils.getUriFragment(RDFS.label.getURI()), SparqlQueryBuilderUtils.getVarFragment("r_label")));

         // Make sure we exclude triples from the inferred graph
         sparql.append("GRAPH ?g {");
         sparql.append(SparqlQueryBuilderUtils.getTriplePattern(SparqlQueryBuilderUtils.getVarFragment("r_subject"),
        		 "a", SparqlQueryBuilderUtils.getVarFragment("r_type")));
         sparql.append("} FILTER (?g != <" + EIREPO.inferredGraph.getURI() + ">) .");
        return sparql;
     }

     // -----------------------------------------------------------------------
     // Utils
     // -----------------------------------------------------------------------

     private static StringBuffer buildFederatedQuery(List<String> nodeUrls, StringBuffer queryBody) {
        // Joins one SERVICE block per node with UNION; for three nodes it produces { node1 } UNION
        // { node2 } UNION { node3 }. An empty list yields an empty fragment, leaving the WHERE
        // clause without patterns.
        StringBuffer fragment = new StringBuffer();

        // Counting from 1 against the list size lets the last block close without a trailing
        // UNION.
        int nodeCount = 1;
        for (String nodeUrl:nodeUrls) {
        	fragment.append(" { ");
        	// The same queryBody buffer is appended for each node; append copies its current
        	// contents, so the body is not consumed or altered.
        	fragment.append(buildSingleFederated(nodeUrl, queryBody));
	        if (nodeCount < nodeUrls.size()) {
	        	SparqlQueryBuilderUtils.newLine(true,fragment);
	        	fragment.append(" } ");
	        	fragment.append(" UNION ");
	        	SparqlQueryBuilderUtils.newLine(true,fragment);
	        } else {
	        	fragment.append(" } ");
	        }
	        nodeCount++;
        }
        return fragment;
     }

     private static StringBuffer buildSingleFederated(String nodeUrl, StringBuffer federatedQueryFragment) {
    	 // The node URL is turned into the repository's public SPARQL endpoint URL, and the
    	 // published view parameter is appended before it becomes the SERVICE target.
    	 RepositoryHttpConfig repoConfig = new RepositoryHttpConfig(nodeUrl);
    	 StringBuffer fragment = SparqlQueryBuilderUtils.getServiceFragment(repoConfig.getFullRepositoryUrl(RepositoryHttpConfig.RepositoryLocale.PUBLIC_SPARQLER) + "?view=published");
         SparqlQueryBuilderUtils.newLine(true,fragment);
         // The query body sits in its own braces after the service fragment, forming the group
         // pattern that the remote endpoint evaluates.
         fragment.append(" { ");
         SparqlQueryBuilderUtils.newLine(true,fragment);
         fragment.append(federatedQueryFragment);
         SparqlQueryBuilderUtils.newLine(true,fragment);
         fragment.append(" } ");
         return fragment;	
     }

     // -----------------------------------------------------------------------
     // Ask query
     // -----------------------------------------------------------------------

     public static String buildAskQuery(String nodeUrl) {
         // Asks whether the given endpoint has at least one cell line of either class. Unlike the
         // federated builders, the URL goes straight into the SERVICE fragment with no
         // RepositoryHttpConfig conversion and no view parameter.
         StringBuffer sparql = new StringBuffer();
         sparql.append(" ASK { ");
         SparqlQueryBuilderUtils.newLine(true,sparql);
         sparql.append(SparqlQueryBuilderUtils.getServiceFragment(nodeUrl));
         sparql.append(" { { ");
         SparqlQueryBuilderUtils.newLine(true,sparql);
         buildAllTypeRestriction(sparql);
         SparqlQueryBuilderUtils.newLine(true,sparql);
         // Closes the two opening braces after the service fragment and then the ASK group itself.
         sparql.append("} } }");
         return sparql.toString();
     }
}
