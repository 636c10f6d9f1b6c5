package org.dorrorix.services.harvest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIEntity;
import org.dorrorix.search.provider.SearchResult;

/**
 * A harvester that harvests its sources on demand and, once polling is started, again at a fixed
 * interval. One harvest runs at a time. Subclasses harvest the sources in {@link #harvestSources()}
 * and report each with {@link #harvested} or {@link #failed}.
 */
public abstract class PollingDataHarvester implements DataHarvester {

    private static final Log logger = LogFactory.getLog(PollingDataHarvester.class);

    protected final EIEntity entity;
    private final List<HarvestListener> listeners = new CopyOnWriteArrayList<HarvestListener>();
    private final List<EIEntity> failedSources = new CopyOnWriteArrayList<EIEntity>();
    private volatile boolean hasInitialData;
    private volatile boolean harvesting;
    private final Object pollLock = new Object();
    private ScheduledExecutorService poller;
    private volatile boolean shutdown;

    protected PollingDataHarvester(EIEntity entity) {
        this.entity = entity;
    }

    public EIEntity getEntity() {
        return entity;
    }

    /** Adds a listener once; adding it again changes nothing. */
    public void addHarvestListener(HarvestListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void harvest() {
        if (shutdown) {
            return;
        }
        logger.info("Harvest by " + entity.getLabel() + " started");
        harvesting = true;
        try {
            harvestSources();
            for (HarvestListener listener : listeners) {
                listener.onHarvestEnd(entity);
            }
        } finally {
            harvesting = false;
        }
        logger.info("Harvest by " + entity.getLabel() + " done; failed sources: " + failedSources);
    }

    /** Harvests every source once. */
    protected abstract void harvestSources();

    /** Hands a source's resources to the listeners. */
    protected void harvested(EIEntity source, List<SearchResult> resources) {
        for (HarvestListener listener : listeners) {
            listener.onHarvest(source, resources);
        }
        failedSources.remove(source);
        hasInitialData = true;
        logger.info("Harvested " + resources.size() + " resources of " + source.getLabel());
    }

    /** Records a source whose harvest failed. */
    protected void failed(EIEntity source, Exception cause) {
        if (!failedSources.contains(source)) {
            failedSources.add(source);
        }
        logger.warn("Harvest of " + source.getLabel() + " failed: " + cause.getMessage());
    }

    /** True while a harvest runs. */
    public boolean isHarvesting() {
        return harvesting;
    }

    public boolean hasInitialData() {
        return hasInitialData;
    }

    public List<EIEntity> getFailedSources() {
        return new ArrayList<EIEntity>(failedSources);
    }

    /** Harvests again every given number of seconds, starting one interval from now. */
    public void startPolling(long seconds) {
        synchronized (pollLock) {
            if (poller == null && !shutdown) {
                poller = Executors.newSingleThreadScheduledExecutor();
                poller.scheduleWithFixedDelay(new Runnable() {
                    public void run() {
                        harvest();
                    }
                }, seconds, seconds, TimeUnit.SECONDS);
            }
        }
    }

    public void shutdown() {
        shutdown = true;
        synchronized (pollLock) {
            if (poller != null) {
                poller.shutdownNow();
                poller = null;
            }
        }
    }
}
