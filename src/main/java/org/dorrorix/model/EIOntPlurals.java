package org.dorrorix.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The plural of each root class label, for display such as "in Core Laboratories".
 */
public final class EIOntPlurals {

    /** Class label to plural label. */
    public static final Map<String, String> plurals = new HashMap<String, String>();

    static {
        plurals.put("Laboratory", "Laboratories");
        plurals.put("Core Laboratory", "Core Laboratories");
        plurals.put("Organization", "Organizations");
        plurals.put("Person", "People");
        plurals.put("Document", "Documents");
        plurals.put("Organism", "Organisms");
        plurals.put("Protocol", "Protocols");
        plurals.put("Human Subject", "Human Subjects");
        plurals.put("Cell Line", "Cell Lines");
    }

    private EIOntPlurals() {
    }
}
