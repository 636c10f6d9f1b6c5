package org.dorrorix.ui.gwt.search.stemcell;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

import org.dorrorix.model.EIEntity;

/**
 * The rows a stem cell search found, with the request that found them.
 */
public class StemCellSearchResult implements IsSerializable {

    private StemCellSearchRequest request;
    private EIEntity typeEntity;
    private List<StemCellSparqlResult> resultList;

    public StemCellSearchResult() {
    }

    /**
     * @param typeEntity the cell line type searched, NULL_ENTITY for both
     */
    public StemCellSearchResult(StemCellSearchRequest request, EIEntity typeEntity, List<StemCellSparqlResult> resultList) {
        this.request = request;
        this.typeEntity = typeEntity;
        this.resultList = resultList;
    }

    public List<StemCellSparqlResult> getResultList() {
        return resultList;
    }

    /** The restrictions of the search as "name: value" parts joined by the separator; "none" without one. */
    public String getSearchCriteria(String separator) {
        StringBuilder sb = new StringBuilder();
        if (typeEntity != null && !EIEntity.NULL_ENTITY.equals(typeEntity)) {
            append(sb, separator, "Cell line type", typeEntity);
        }
        append(sb, separator, "Sex", StemCellSearchRequest.firstEntity(request.getSexRestrictions()));
        if (request.getAgeInterval().hasValue()) {
            sb.append(sb.length() == 0 ? "" : separator).append("Age at diagnosis: ").append(request.getAgeInterval().getDisplayLabel());
        }
        append(sb, separator, "Genetic alteration", StemCellSearchRequest.firstEntity(request.getGeneticAlterationRestrictions()));
        append(sb, separator, "Collection", request.getCollection());
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /** Adds the entity's label, or its URI when it has none. */
    private static void append(StringBuilder sb, String separator, String name, EIEntity value) {
        if (value != null) {
            String label = value.getLabel().length() > 0 ? value.getLabel() : value.getURI().toString();
            sb.append(sb.length() == 0 ? "" : separator).append(name).append(": ").append(label);
        }
    }
}
