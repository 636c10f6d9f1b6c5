/*
 * Groups the instances a stem cell query returns into one row per human subject and location. iPS
 * and then primary cell lines are walked, and each adds its entity to the row of its subject and
 * location. The first line of a row supplies the institution name and, through the subject and
 * diagnosis lookups, the gender, ethnicities, mutations and diagnoses. The rows are then sorted
 * for display, and makeCentralSearchLink builds the links from results to the search's instance
 * page.
 */
package org.dorrorix.ui.gwt.search.stemcell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;

/**
 * Turns the instances a stem cell search query constructs into result rows, and makes the links
 * of the results to the search's instance page.
 */
public final class StemCellSearchHelper {

    private StemCellSearchHelper() {
    }

    /**
     * One row for each human subject and provider of the found iPS and primary cell lines, by
     * subject label, then institution.
     *
     * @param queryResults the found instances by type URI
     */
    public static List<StemCellSparqlResult> convertQueryResultMapToStemCellSparqlResults(Map<EIURI, List<EIInstance>> queryResults) {
        // Lookup tables by instance URI; a type missing from the map gives an empty table, so
        // describe then finds no subject or diagnosis.
        Map<EIURI, EIInstance> subjects = byUri(queryResults.get(Vocabulary.humanSubjectType.getURI()));
        Map<EIURI, EIInstance> diagnoses = byUri(queryResults.get(Vocabulary.diagnosisType.getURI()));
        // Keyed by subject URI and location URI; insertion order holds until the sort below.
        Map<String, StemCellSparqlResult> rows = new LinkedHashMap<String, StemCellSparqlResult>();
        for (Vocabulary type : new Vocabulary[] {Vocabulary.ipsCellType, Vocabulary.primaryCellLineType}) {
            List<EIInstance> cellLines = queryResults.get(type.getURI());
            // A query that found no lines of this type skips it.
            if (cellLines == null) {
                continue;
            }
            for (EIInstance cellLine : cellLines) {
                // A missing subject or location becomes NULL_ENTITY, so such lines are still
                // grouped, under that entity's URI.
                EIEntity subjectEntity = first(cellLine.getObjectProperty(Vocabulary.derivesFromHumanSubject.getEntity()));
                EIEntity location = first(cellLine.getObjectProperty(Vocabulary.locationProperty.getEntity()));
                // For example, two iPS lines and one primary line, all from subject S at location
                // L, share the key "S L" and give one row holding two iPS entities and one primary
                // entity.
                String key = subjectEntity.getURI() + " " + location.getURI();
                StemCellSparqlResult row = rows.get(key);
                if (row == null) {
                    // The institution comes only from the line that creates the row; later lines
                    // with the same key do not change it.
                    Set<String> institution = cellLine.getDatatypeProperty(StemCellSearchConstants.institutionNameEntity);
                    row = new StemCellSparqlResult(subjectEntity, location,
                            institution == null ? null : institution.iterator().next());
                    EIInstance subject = subjects.get(subjectEntity.getURI());
                    if (subject != null) {
                        // Without the subject instance the row keeps only subject, location and
                        // institution.
                        describe(row, subject, diagnoses);
                    }
                    rows.put(key, row);
                }
                (type == Vocabulary.ipsCellType ? row.getIpsCellLines() : row.getPrimaryCellLines()).add(cellLine.getEntity());
            }
        }
        List<StemCellSparqlResult> results = new ArrayList<StemCellSparqlResult>(rows.values());
        // Sorted by subject label ignoring case, then by institution name with case.
        Collections.sort(results, new Comparator<StemCellSparqlResult>() {
            public int compare(StemCellSparqlResult r1, StemCellSparqlResult r2) {
                int bySubject = r1.getHumanSubjectName().compareToIgnoreCase(r2.getHumanSubjectName());
                return bySubject != 0 ? bySubject : r1.getInstitutionName().compareTo(r2.getInstitutionName());
            }
        });
        return results;
    }

    /** The link to the instance page of the search for the URI; the URI itself without a search link. */
    public static String makeCentralSearchLink(String centralSearchLink, String uri) {
        // For example, base B and uri U give B#inst?uri=U, and a null or empty base gives U; the
        // uri is appended as given, not encoded.
        return centralSearchLink == null || centralSearchLink.length() == 0 ? uri : centralSearchLink + "#inst?uri=" + uri;
    }

    private static void describe(StemCellSparqlResult row, EIInstance subject, Map<EIURI, EIInstance> diagnoses) {
        List<String> sexes = labels(subject.getObjectProperty(Vocabulary.sexProperty.getEntity()));
        StringBuilder gender = new StringBuilder();
        for (String sex : sexes) {
            // Joins the sorted sex labels, so Male and Female become "Female, Male".
            gender.append(gender.length() == 0 ? "" : ", ").append(sex);
        }
        row.setGender(gender.toString());
        row.getEthnicityList().addAll(labels(subject.getObjectProperty(Vocabulary.ethnicityProperty.getEntity())));
        row.getMutationList().addAll(labels(subject.getObjectProperty(Vocabulary.geneticAlterationProperty.getEntity())));
        Set<EIEntity> subjectDiagnoses = subject.getObjectProperty(Vocabulary.diagnosisProperty.getEntity());
        if (subjectDiagnoses != null) {
            for (EIEntity diagnosisEntity : subjectDiagnoses) {
                EIInstance diagnosis = diagnoses.get(diagnosisEntity.getURI());
                // A diagnosis the query did not return is shown by its own label.
                if (diagnosis == null) {
                    row.getDiagnosisList().add(diagnosisEntity.getLabel());
                    continue;
                }
                List<String> diseases = labels(diagnosis.getObjectProperty(Vocabulary.diseaseProperty.getEntity()));
                Set<String> ages = diagnosis.getDatatypeProperty(Vocabulary.ageProperty.getEntity());
                // Uses the first sorted disease label, else the diagnosis label, with the first
                // age, if any, in parentheses, as in "X (45)".
                String disease = diseases.isEmpty() ? diagnosisEntity.getLabel() : diseases.get(0);
                row.getDiagnosisList().add(ages == null || ages.isEmpty() ? disease : disease + " (" + ages.iterator().next() + ")");
            }
            // Sorted as whole text once every diagnosis has been added.
            Collections.sort(row.getDiagnosisList());
        }
    }

    private static Map<EIURI, EIInstance> byUri(List<EIInstance> instances) {
        Map<EIURI, EIInstance> map = new HashMap<EIURI, EIInstance>();
        if (instances != null) {
            for (EIInstance instance : instances) {
                // With duplicate URIs the last instance wins.
                map.put(instance.getInstanceURI(), instance);
            }
        }
        return map;
    }

    /** The labels of the values, sorted. */
    private static List<String> labels(Set<EIEntity> values) {
        List<String> labels = new ArrayList<String>();
        if (values != null) {
            for (EIEntity value : values) {
                labels.add(value.getLabel());
            }
        }
        // A null set gives an empty list; sorting keeps the output independent of the set's
        // iteration order.
        Collections.sort(labels);
        return labels;
    }

    private static EIEntity first(Set<EIEntity> values) {
        // Returns NULL_ENTITY rather than null, so callers can read its URI without a check; with
        // several values the set's iteration order decides which one.
        return values == null || values.isEmpty() ? EIEntity.NULL_ENTITY : values.iterator().next();
    }
}
