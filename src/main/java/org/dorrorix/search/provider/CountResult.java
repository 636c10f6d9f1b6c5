package org.dorrorix.search.provider;

import java.io.Serializable;

import org.dorrorix.model.EIEntity;

/**
 * The number of matches of one class (or resource provider), and whether it has subclasses with
 * matches. Counts are equal when their entities are, and sort by label.
 */
public class CountResult implements Serializable, Comparable<CountResult> {

    private static final long serialVersionUID = 1L;

    private EIEntity entity;
    private int count;
    private boolean hasSubEntity;

    protected CountResult() {
    }

    public CountResult(EIEntity entity, int count, boolean hasSubEntity) {
        this.entity = entity;
        this.count = count;
        this.hasSubEntity = hasSubEntity;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public int getCount() {
        return count;
    }

    public boolean hasSubEntity() {
        return hasSubEntity;
    }

    public int compareTo(CountResult other) {
        int byLabel = entity.getLabel().compareTo(other.entity.getLabel());
        return byLabel != 0 ? byLabel : entity.getURI().toString().compareTo(other.entity.getURI().toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CountResult && entity.equals(((CountResult) o).entity);
    }

    @Override
    public int hashCode() {
        return entity.hashCode();
    }

    @Override
    public String toString() {
        return entity + ": " + count;
    }
}
