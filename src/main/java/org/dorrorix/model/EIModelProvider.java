package org.dorrorix.model;

import java.util.List;

/**
 * The ontology as the servlets and data tool read it: classes, their subclasses and properties,
 * class groups and the path of a class to the top of its hierarchy.
 */
public interface EIModelProvider {

    /** The class with the given URI, or null when the ontology has no such class. */
    EIClass getEIClass(EIURI classUri);

    /** All classes of the ontology, by label. */
    List<EIClass> getClasses();

    /** The classes annotated with the given class group URI. */
    List<EIClass> getClassesInGroup(String classGroupUri);

    /** The class and its superclasses, from the top of the hierarchy down to the class. */
    List<EIClass> getPath(EIURI classUri);

    /** The direct subclasses of a class, by label. */
    List<EIClass> getSubClasses(EIURI classUri);

    /**
     * The properties whose domain is the class or one of its superclasses: an
     * {@link EIObjectProperty} with its ranges for an object property, an {@link EIProperty} for a
     * datatype property; each with its property groups as annotations.
     */
    List<EIProperty> getProperties(EIURI classUri);
}
