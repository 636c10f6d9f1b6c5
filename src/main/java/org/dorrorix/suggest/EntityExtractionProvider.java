package org.dorrorix.suggest;

import java.io.IOException;
import java.util.List;

/**
 * Finds the entities whose labels match the text of a request, best matches first.
 */
public interface EntityExtractionProvider {

    List<EntityMatch> match(EntityMatchRequest request) throws IOException;
}
