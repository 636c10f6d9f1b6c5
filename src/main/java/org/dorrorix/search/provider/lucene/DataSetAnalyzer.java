package org.dorrorix.search.provider.lucene;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchResult;

/**
 * The model-usage cache of a data set: the classes its resources are of, and for each of those and
 * each of their superclasses the superclasses (nearest first, as the ontology gives them) and the
 * classes of the data set at or below it. Rebuilt by each {@link #analyze}.
 */
public class DataSetAnalyzer {

    private final EIOntModel model;
    private Map<EIURI, List<EIClass>> superClasses = new HashMap<EIURI, List<EIClass>>();
    private Map<EIURI, Set<EIURI>> typesAtOrBelow = new HashMap<EIURI, Set<EIURI>>();

    public DataSetAnalyzer(EIOntModel model) {
        this.model = model;
    }

    /** Replaces what is known with the classes of these resources. */
    public synchronized void analyze(Collection<SearchResult> resources) {
        Map<EIURI, List<EIClass>> supers = new HashMap<EIURI, List<EIClass>>();
        Map<EIURI, Set<EIURI>> below = new HashMap<EIURI, Set<EIURI>>();
        Set<EIURI> types = new HashSet<EIURI>();
        for (SearchResult resource : resources) {
            EIURI type = resource.getType() == null ? EIURI.NULL_EIURI : resource.getType().getURI();
            if (type.isNullEIURI() || !types.add(type)) {
                continue;
            }
            List<EIClass> path = model.getSuperClasses(type);
            supers.put(type, path);
            addBelow(below, type, type);
            for (int i = 0; i < path.size(); i++) {
                EIURI superClass = path.get(i).getEntity().getURI();
                if (!supers.containsKey(superClass)) {
                    supers.put(superClass, path.subList(i + 1, path.size()));
                }
                addBelow(below, superClass, type);
            }
        }
        superClasses = supers;
        typesAtOrBelow = below;
    }

    private static void addBelow(Map<EIURI, Set<EIURI>> below, EIURI classUri, EIURI type) {
        Set<EIURI> types = below.get(classUri);
        if (types == null) {
            types = new HashSet<EIURI>();
            below.put(classUri, types);
        }
        types.add(type);
    }

    /** The superclasses of a class the data set uses, nearest first; none for another class. */
    public synchronized List<EIClass> getSuperClasses(EIURI classUri) {
        List<EIClass> supers = superClasses.get(classUri);
        return supers == null ? Collections.<EIClass>emptyList() : supers;
    }

    /** The classes of the data set's resources that are the class or below it. */
    public synchronized Set<EIURI> getTypesAtOrBelow(EIURI classUri) {
        Set<EIURI> types = typesAtOrBelow.get(classUri);
        return types == null ? new HashSet<EIURI>() : types;
    }
}
