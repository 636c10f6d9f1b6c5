package org.dorrorix.model;

import java.util.List;

/**
 * The ontology as the search and suggest code reads it: classes by URI, their labels and
 * superclasses, the classes of a class group, and the ontology's version.
 */
public interface EIOntModel {

    /** The version of the loaded ontology, from its owl:versionInfo. */
    String getVersion();

    /** The class with the given URI, or null when the ontology has no such class. */
    EIClass getClass(EIURI uri);

    /** The classes annotated with the given class group URI. */
    List<EIClass> getClassesInGroup(String classGroupUri);

    /** The superclasses of a class, nearest first and the top of the hierarchy last. */
    List<EIClass> getSuperClasses(EIURI classUri);

    /** All labels of a class or property: its main label first, then its synonyms by name. */
    List<String> getLabels(EIURI uri);
}
