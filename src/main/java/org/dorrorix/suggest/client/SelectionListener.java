package org.dorrorix.suggest.client;

import org.dorrorix.model.EIClass;

/**
 * Told which class the user picked in an ontology dropdown.
 */
public interface SelectionListener {

	void onSelection(EIClass resource);
}
