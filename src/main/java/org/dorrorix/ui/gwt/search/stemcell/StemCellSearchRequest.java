package org.dorrorix.ui.gwt.search.stemcell;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;

/**
 * The restrictions of a stem cell search: the node or resource provider it is limited to, and the
 * human subject and cell line the page's widgets edit (sex, genetic alterations and a diagnosis
 * with its age interval on the subject; the collection on the cell line). It travels as GWT RPC
 * and as the query string of the CSV download
 * ({@code node=..&provider=..&sex=..&age=..&ga=..&collection=..}, values decoded).
 */
public class StemCellSearchRequest implements IsSerializable {

    private String node;
    private EIURI resourceProvider;
    private EIURI typeRestriction;
    private EIInstance humanSubject = EIInstance.create(Vocabulary.humanSubjectType.getEntity(), EIEntity.NULL_ENTITY);
    private EIInstance cellLine = EIInstance.create(EIEntity.NULL_ENTITY, EIEntity.NULL_ENTITY);

    public StemCellSearchRequest() {
    }

    /**
     * The request of a decoded query string.
     *
     * @param withQuestionMark whether the string starts with "?", as the page's location gives it
     */
    public StemCellSearchRequest(String queryString, boolean withQuestionMark) {
        if (withQuestionMark && queryString.startsWith("?")) {
            queryString = queryString.substring(1);
        }
        for (String pair : queryString.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (value.length() == 0) {
                continue;
            }
            String name = pair.substring(0, eq);
            if ("node".equals(name)) {
                node = value;
            } else if ("provider".equals(name)) {
                resourceProvider = EIURI.create(value);
            } else if ("sex".equals(name)) {
                humanSubject.addObjectProperty(Vocabulary.sexProperty.getEntity(), EIEntity.create(value, ""));
            } else if ("ga".equals(name)) {
                humanSubject.addObjectProperty(Vocabulary.geneticAlterationProperty.getEntity(), EIEntity.create(EIURI.NULL_EIURI, value));
            } else if ("collection".equals(name)) {
                cellLine.addObjectProperty(Vocabulary.inCollectionProperty.getEntity(), EIEntity.create(value, ""));
            } else if ("age".equals(name)) {
                EIInstance diagnosis = EIInstance.create(Vocabulary.diagnosisType.getEntity(), EIEntity.create("urn:diagnosis", ""));
                diagnosis.addDatattypeProperty(Vocabulary.ageProperty.getEntity(), value);
                humanSubject.addEmbeddedInstance(Vocabulary.diagnosisProperty.getEntity(), diagnosis);
            }
        }
    }

    /** The query string of this request, values not encoded. */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "node", node);
        append(sb, "provider", resourceProvider == null ? null : resourceProvider.toString());
        append(sb, "sex", first(getSexRestrictions(), false));
        append(sb, "age", getAgeInterval().getParamValue());
        append(sb, "ga", first(humanSubject.getObjectProperty(Vocabulary.geneticAlterationProperty.getEntity()), true));
        append(sb, "collection", getCollectionRestriction() == null ? null : getCollectionRestriction().toString());
        return sb.toString();
    }

    public String getNode() {
        return node;
    }

    public EIURI getResourceProvider() {
        return resourceProvider;
    }

    /** The one cell line type searched, or null for both iPS and primary cell lines. */
    public EIURI getTypeRestriction() {
        return typeRestriction;
    }

    public EIInstance getHumanSubject() {
        return humanSubject;
    }

    public EIInstance getCellLine() {
        return cellLine;
    }

    /** The collection of the cell line, or null. */
    public EIURI getCollectionRestriction() {
        EIEntity collection = firstEntity(cellLine.getObjectProperty(Vocabulary.inCollectionProperty.getEntity()));
        return collection == null ? null : collection.getURI();
    }

    public EIEntity getCollection() {
        return firstEntity(cellLine.getObjectProperty(Vocabulary.inCollectionProperty.getEntity()));
    }

    /** The diseases of the subject's first diagnosis, or null. */
    public Set<EIEntity> getDxDisease() {
        EIInstance diagnosis = embedded(humanSubject, Vocabulary.diagnosisProperty);
        return diagnosis == null ? null : diagnosis.getObjectProperty(Vocabulary.diseaseProperty.getEntity());
    }

    /** The age interval of the subject's first diagnosis, NONE without one. */
    public AgeInterval getAgeInterval() {
        EIInstance diagnosis = embedded(humanSubject, Vocabulary.diagnosisProperty);
        Set<String> ages = diagnosis == null ? null : diagnosis.getDatatypeProperty(Vocabulary.ageProperty.getEntity());
        return ages == null || ages.isEmpty() ? AgeInterval.NONE : AgeInterval.getAgeInterval(ages.iterator().next());
    }

    public Set<EIEntity> getEthnicityRestrictions() {
        return humanSubject.getObjectProperty(Vocabulary.ethnicityProperty.getEntity());
    }

    public Set<EIEntity> getSexRestrictions() {
        return humanSubject.getObjectProperty(Vocabulary.sexProperty.getEntity());
    }

    public Set<EIEntity> getGeneticAlterationRestrictions() {
        return humanSubject.getObjectProperty(Vocabulary.geneticAlterationProperty.getEntity());
    }

    public Set<EIEntity> getInductionMethodRestrictions() {
        return cellLine.getObjectProperty(Vocabulary.inductionMethodProperty.getEntity());
    }

    /** The study types of the cell line's first QC report, or null. */
    public Set<EIEntity> getQCReportTypeRestrictions() {
        EIInstance report = embedded(cellLine, Vocabulary.qcReportProperty);
        return report == null ? null : report.getObjectProperty(Vocabulary.studyTypeProperty.getEntity());
    }

    private static EIInstance embedded(EIInstance instance, Vocabulary property) {
        EIEntity value = firstEntity(instance.getObjectProperty(property.getEntity()));
        return value == null ? null : instance.getEmbeddedInstance(value);
    }

    static EIEntity firstEntity(Set<EIEntity> values) {
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    private static String first(Set<EIEntity> values, boolean label) {
        EIEntity value = firstEntity(values);
        return value == null ? null : label ? value.getLabel() : value.getURI().toString();
    }

    private static void append(StringBuilder sb, String name, String value) {
        if (value != null && value.length() > 0) {
            sb.append(sb.length() == 0 ? "" : "&").append(name).append('=').append(value);
        }
    }
}
