package org.dorrorix.services.harvest;

import java.util.List;

import org.dorrorix.model.EIEntity;

/**
 * Harvests the published resources of its sources and hands them to its listeners.
 */
public interface DataHarvester {

    /** Harvests every source once now. */
    void harvest();

    /** True once a source was harvested. */
    boolean hasInitialData();

    /** The sources whose last harvest failed. */
    List<EIEntity> getFailedSources();

    /** Stops polling; the harvester harvests no more. */
    void shutdown();
}
