package org.dorrorix.search.provider.lucene;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchResult;

/**
 * A harvester that hands each harvest of an institution to its change listeners as one change
 * stream: its start, one event per resource, its end.
 */
public abstract class AbstractStreamHarvester {

    private final List<ResourceChangeListener> listeners = new CopyOnWriteArrayList<ResourceChangeListener>();

    /** Adds a listener once; adding it again changes nothing. */
    public void addChangeListener(ResourceChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Streams the changes of one harvest of the institution to every listener. */
    protected void streamChanges(EIEntity institution, List<ResourceChangeEvent> events, Date lastModified) {
        for (ResourceChangeListener listener : listeners) {
            listener.onChangeStreamStart(institution);
            for (ResourceChangeEvent event : events) {
                listener.onChangeEvent(event);
            }
            listener.onChangeStreamEnd(institution, lastModified);
        }
    }

    /** The change event of a harvested resource of the institution: its lab and the resources it names. */
    protected static ResourceChangeEvent changeEvent(SearchResult resource, EIEntity institution) {
        ResourceChangeEvent event = new ResourceChangeEvent(resource.getEntity(), resource.getType(), institution, null);
        if (resource.getProvider() != null) {
            event.setLab(resource.getProvider().getURI());
        }
        for (Map.Entry<EIURI, List<EIURI>> property : resource.getObjectProperties().entrySet()) {
            for (EIURI value : property.getValue()) {
                event.addObjectProperty(property.getKey(), value);
            }
        }
        return event;
    }
}
