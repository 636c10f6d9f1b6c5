/*
 * Names the ontology terms the stem cell search queries and shows, each as a full URI string plus
 * a display label. Most URIs are the ERO namespace followed by a local name;
 * derivesFromHumanSubject spells out a URI in another namespace. Callers turn a constant into an
 * EIURI or an EIEntity on demand, and nothing is cached between calls.
 */
package org.dorrorix.ui.gwt.search.stemcell;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * The ontology terms of the stem cell search (classes, properties and the values of sex), as the
 * program's ontology file names and labels them.
 */
public enum Vocabulary {
    humanSubjectType(Vocabulary.ERO + "HumanSubject", "Human Subject"),
    ipsCellType(Vocabulary.ERO + "InducedPluripotentStemCellLine", "iPS Cell Line"),
    primaryCellLineType(Vocabulary.ERO + "PrimaryCellLine", "Primary Cell Line"),
    diagnosisType(Vocabulary.ERO + "Diagnosis", "Diagnosis"),
    qcReportType(Vocabulary.ERO + "QCReport", "Quality Control Report"),
    /**
     * The only term written as a full URI; it is not in the ERO namespace.
     */
    derivesFromHumanSubject("http://dorrorix.org/ontology/app#derivesFromHumanSubject", "derives from human subject"),
    locationProperty(Vocabulary.ERO + "location", "location"),
    inCollectionProperty(Vocabulary.ERO + "inCollection", "in collection"),
    geneticAlterationProperty(Vocabulary.ERO + "hasGeneticAlteration", "genetic alteration"),
    sexProperty(Vocabulary.ERO + "hasSex", "sex"),
    ethnicityProperty(Vocabulary.ERO + "hasEthnicity", "ethnicity"),
    diagnosisProperty(Vocabulary.ERO + "hasDiagnosis", "diagnosis"),
    diseaseProperty(Vocabulary.ERO + "hasDisease", "disease"),
    ageProperty(Vocabulary.ERO + "ageAtDiagnosis", "age at diagnosis"),
    inductionMethodProperty(Vocabulary.ERO + "inductionMethod", "induction method"),
    qcReportProperty(Vocabulary.ERO + "hasQCReport", "quality control report"),
    studyTypeProperty(Vocabulary.ERO + "studyType", "study type"),
    female(Vocabulary.ERO + "Female", "Female"),
    intersex(Vocabulary.ERO + "Intersex", "Intersex"),
    male(Vocabulary.ERO + "Male", "Male");

    /**
     * The constants above can use this field while the enum is still being set up only because it
     * is a compile-time constant String, inlined where it is used; assigning it from a call would
     * break that.
     */
    private static final String ERO = "http://dorrorix.org/ontology/ero#";

    private final String uri;
    private final String label;

    Vocabulary(String uri, String label) {
        this.uri = uri;
        this.label = label;
    }

    public EIURI getURI() {
        return EIURI.create(uri);
    }

    /** A new entity each call, so a caller may change its label. */
    public EIEntity getEntity() {
        // Builds on getURI, so the entity's URI always matches the constant's string, and its
        // label is the one fixed at declaration.
        return EIEntity.create(getURI(), label);
    }
}
