package org.dorrorix.search.provider.lucene;

import java.util.Date;

import org.dorrorix.model.EIEntity;

/**
 * Told of each change stream of an {@link AbstractStreamHarvester}: its start, each change of a
 * resource of the institution, and its end.
 */
public interface ResourceChangeListener {

    void onChangeStreamStart(EIEntity institution);

    void onChangeEvent(ResourceChangeEvent event);

    /** @param lastModifiedDate when the changes streamed were harvested */
    void onChangeStreamEnd(EIEntity institution, Date lastModifiedDate);
}
