/*
 * One page-wide instance holds what several parts of the page share: the central flag and the
 * search link, set once the service has said its mode, and the dropdown lists kept after they are
 * fetched from the service. Until set, the flag is false and the other fields are null.
 */
package org.dorrorix.ui.gwt.search.stemcell;

import java.util.List;

import org.dorrorix.model.EIInstanceMinimal;

/**
 * The state of the stem cell search page: its mode, the link to the search's instance page, and
 * the dropdown lists fetched from the service.
 */
public class StemCellSearchApplicationState {

    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static final StemCellSearchApplicationState INSTANCE = new StemCellSearchApplicationState();

    private boolean central;
    /**
     * StemCellSearchHelper.makeCentralSearchLink takes a base link of this kind and falls back to
     * the raw URI when it is null or empty.
     */
    private String centralSearchLink;
    private List<EIInstanceMinimal> cachedCollections;
    /**
     * Null until a list is stored.
     */
    private List<EIInstanceMinimal> cachedGeneticAlterations;

    public static StemCellSearchApplicationState getInstance() {
        return INSTANCE;
    }

    public boolean isCentral() {
        return central;
    }

    public void setCentral(boolean central) {
        this.central = central;
    }

    public String getCentralSearchLink() {
        return centralSearchLink;
    }

    public void setCentralSearchLink(String centralSearchLink) {
        this.centralSearchLink = centralSearchLink;
    }

    public void setCachedCollections(List<EIInstanceMinimal> cachedCollections) {
        this.cachedCollections = cachedCollections;
    }

    public List<EIInstanceMinimal> getCachedGeneticAlterations() {
        return cachedGeneticAlterations;
    }

    public void setCachedGeneticAlterations(List<EIInstanceMinimal> cachedGeneticAlterations) {
        this.cachedGeneticAlterations = cachedGeneticAlterations;
    }
}
