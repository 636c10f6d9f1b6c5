package org.dorrorix.search.provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * One resource found by a search: its entity, type, institution and resource provider, a link, a
 * highlight, a rank, extra literal properties and the resources it names. Results are equal when
 * their entities are, and sort by rank, highest first.
 */
public class SearchResult implements Serializable, Comparable<SearchResult> {

    private static final long serialVersionUID = 1L;

    private EIEntity entity;
    private EIEntity type;
    private EIEntity institution;
    private EIEntity provider;
    private String url;
    private String highlight;
    private float rank;
    private HashMap<EIURI, List<String>> dataTypeProperties = new HashMap<EIURI, List<String>>();
    private HashMap<EIURI, List<EIURI>> objectProperties = new HashMap<EIURI, List<EIURI>>();

    protected SearchResult() {
    }

    /**
     * @param entity the resource
     * @param type its class
     * @param institution the institution holding it (null outside the institutions)
     * @param provider the resource provider (lab, or outside source) offering it
     */
    public SearchResult(EIEntity entity, EIEntity type, EIEntity institution, EIEntity provider) {
        this.entity = entity;
        this.type = type;
        this.institution = institution;
        this.provider = provider;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public EIEntity getType() {
        return type;
    }

    public EIEntity getInstitution() {
        return institution;
    }

    public EIEntity getProvider() {
        return provider;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public float getRank() {
        return rank;
    }

    public void setRank(float rank) {
        this.rank = rank;
    }

    public void addDataTypeProperty(EIURI property, String value) {
        List<String> values = dataTypeProperties.get(property);
        if (values == null) {
            values = new ArrayList<String>();
            dataTypeProperties.put(property, values);
        }
        values.add(value);
    }

    public Map<EIURI, List<String>> getDataTypeProperties() {
        return dataTypeProperties;
    }

    public void addObjectProperty(EIURI property, EIURI value) {
        objectProperties.computeIfAbsent(property, p -> new ArrayList<EIURI>()).add(value);
    }

    public Map<EIURI, List<EIURI>> getObjectProperties() {
        return objectProperties;
    }

    /** 0 for the same resource; otherwise the higher rank first, then by URI. */
    public int compareTo(SearchResult other) {
        if (entity.equals(other.entity)) {
            return 0;
        }
        if (rank != other.rank) {
            return rank > other.rank ? -1 : 1;
        }
        return entity.getURI().toString().compareTo(other.entity.getURI().toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchResult && entity.equals(((SearchResult) o).entity);
    }

    @Override
    public int hashCode() {
        return entity.hashCode();
    }

    @Override
    public String toString() {
        return entity + " (" + rank + ")";
    }
}
