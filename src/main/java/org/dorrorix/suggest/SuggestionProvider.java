package org.dorrorix.suggest;

import java.io.IOException;
import java.util.List;

/**
 * Suggests the resources whose labels match the text of a request, best matches first.
 */
public interface SuggestionProvider {

    List<EntityMatch> suggest(EntityMatchRequest request) throws IOException;
}
