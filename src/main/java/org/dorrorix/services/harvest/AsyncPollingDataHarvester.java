package org.dorrorix.services.harvest;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Builds a {@link PollingDataHarvester} from a callable in the background, hands it this object's
 * listeners, runs its first harvest and then starts its polling (every HARVEST_POLL_SECONDS of the
 * configuration; none when the key is missing or 0). It starts once the Spring context is refreshed
 * (so the listeners that any bean adds get the first harvest), or on the first
 * {@link #getDataHarvester()}.
 */
public class AsyncPollingDataHarvester implements ApplicationListener<ContextRefreshedEvent> {

    private static final Log logger = LogFactory.getLog(AsyncPollingDataHarvester.class);

    private final FutureTask<PollingDataHarvester> config;
    private final List<HarvestListener> listeners = new CopyOnWriteArrayList<HarvestListener>();
    private volatile boolean configStarted;
    private ExecutorService executor;

    public AsyncPollingDataHarvester(Callable<PollingDataHarvester> harvesterBuilder) {
        this.config = new FutureTask<PollingDataHarvester>(harvesterBuilder);
    }

    public void addHarvestListener(HarvestListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        start();
    }

    /** Starts building and the first harvest in the background; later calls do nothing. */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        configStarted = true;
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    config.run();
                    PollingDataHarvester harvester = config.get();
                    configStarted = false;
                    if (harvester == null) {
                        logger.warn("No harvester was configured: nothing is harvested.");
                        return;
                    }
                    for (HarvestListener listener : listeners) {
                        harvester.addHarvestListener(listener);
                    }
                    harvester.harvest();
                    long seconds = pollSeconds();
                    if (seconds > 0) {
                        harvester.startPolling(seconds);
                    }
                } catch (Exception e) {
                    logger.error("Harvester configuration failed", e);
                } finally {
                    configStarted = false;
                }
            }
        });
    }

    private static long pollSeconds() throws Exception {
        EIAppsConfiguration conf = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration();
        String seconds = conf.getConfigurationProperty(EIAppsPropertyKeys.HARVEST_POLL_SECONDS);
        return seconds == null || seconds.trim().isEmpty() ? 0 : Long.parseLong(seconds.trim());
    }

    /** True while the harvester is being built, or while it harvests. */
    public boolean isConfigStarted() {
        if (configStarted) {
            return true;
        }
        try {
            return config.isDone() && config.get() != null && config.get().isHarvesting();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The harvester, once built (this waits for it); null when the callable gave none.
     *
     * @throws ExecutionException when building it failed
     */
    public PollingDataHarvester getDataHarvester() throws ExecutionException {
        start();
        try {
            return config.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        }
    }

    /** Stops the harvester and the background work; later calls do nothing. */
    public synchronized void shutdown() {
        if (config.isDone()) {
            try {
                PollingDataHarvester harvester = config.get();
                if (harvester != null) {
                    harvester.shutdown();
                }
            } catch (Exception e) {
                logger.debug("No harvester to shut down", e);
            }
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
