package org.dorrorix.search.provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The counts around one class for a request: the class itself, its subclasses, and the classes
 * from its top-level category (the primary class) down to its parent. For a top-level class the
 * primary count is null and the superclass list empty.
 */
public class ClassCountResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private CountResult primaryClassCount;
    private ArrayList<CountResult> superClassCounts = new ArrayList<CountResult>();
    private CountResult classCount;
    private TreeSet<CountResult> subClassCounts = new TreeSet<CountResult>();

    protected ClassCountResult() {
    }

    public ClassCountResult(CountResult primaryClassCount, List<CountResult> superClassCounts,
            CountResult classCount, SortedSet<CountResult> subClassCounts) {
        this.primaryClassCount = primaryClassCount;
        this.superClassCounts.addAll(superClassCounts);
        this.classCount = classCount;
        this.subClassCounts.addAll(subClassCounts);
    }

    public CountResult getPrimaryClassCount() {
        return primaryClassCount;
    }

    /** From the primary class down to the parent of the class. */
    public List<CountResult> getSuperClassCounts() {
        return superClassCounts;
    }

    public CountResult getClassCount() {
        return classCount;
    }

    public SortedSet<CountResult> getSubClassCounts() {
        return subClassCounts;
    }

    @Override
    public String toString() {
        return classCount + " " + subClassCounts;
    }
}
