package org.dorrorix.ui.gwt.search.rpc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.CountResult;

/**
 * A client-side tree of class counts, with children keyed by entity URI. Nodes compare by label.
 */
public class TreeResourceClassNode implements Serializable, Comparable<TreeResourceClassNode> {
    private static final long serialVersionUID = -4880171797728081291L;

    private static Logger log = Logger.getLogger("TreeResourceClassNode");

    private EIURI countResultURI;

    private String countResultLabel;
    private CountResult countResult;

    private TreeResourceClassNode parent;
    private Map<EIURI, TreeResourceClassNode> children;

    private TreeResourceClassNode() {
        children = new HashMap<EIURI, TreeResourceClassNode>();
    }

    public TreeResourceClassNode(CountResult countResult) {
        this();
        this.countResult = countResult;


        EIEntity countEntity = countResult.getEntity();

        countResultURI = (countEntity != null ? countEntity.getURI() : EIURI.NULL_EIURI);
        countResultLabel = (countEntity != null ? countEntity.getLabel() : "<none>");
    }

    public TreeResourceClassNode(CountResult countResult, TreeResourceClassNode parent) {
        this(countResult);
        this.parent = parent;
    }

    public Map<EIURI, TreeResourceClassNode> getChildren() {
        return this.children;
    }

    public TreeResourceClassNode getChild(EIURI childURI) {
        return this.children.get(childURI);
    }

    public TreeResourceClassNode getParent() {
        return parent;
    }

    public CountResult getCountResult() {
        return this.countResult;
    }

    public EIURI getResourceClassURI() {
        return this.countResultURI;
    }

    public TreeResourceClassNode addChild(CountResult child) {
        TreeResourceClassNode childNode = new TreeResourceClassNode(child, this);

        EIEntity childEntity = child.getEntity();

        if (childEntity == null) {
            log.warning("No entity for given countResult " + child);
        }

        EIURI childURI = (childEntity != null ? childEntity.getURI() : EIURI.NULL_EIURI);

        // A child with a URI already present replaces the earlier node, and that node's subtree is
        // dropped.
        children.put(childURI, childNode);

        return childNode;
    }

    /**
     * This will update the subclass counts of the root node that is on based on a list of counts sent.
     * <p/>
     * 1. add the subclasses of the 0-index class count as the children of the root (which is the primary class).
     * <p/>
     * 2. iterate the lists of class counts and descend the children nodes that are on the root node.
     * <p/>
     * 3. add to those the subclasses of the class count being currently iterated.
     * <p/>
     * 4. terminate before the last class count, unless showSubClasses is set.
     *
     * @param counts all the class counts; unless showSubClasses is set, the last element in the list will not be
     *               updated.
     * @param showSubClasses whether the subclasses of the last class count are added as well
     */
    public void update(List<ClassCountResult> counts, boolean showSubClasses) {
        if (counts.isEmpty()) {
            log.finer("Nothing to update");
            return;
        }

        int index = 0;
        TreeResourceClassNode selectedParent = this;

        // The first element is the primary class count result.
        ClassCountResult primaryClassCountResult = counts.get(index);
        Set<CountResult> subClasses = primaryClassCountResult.getSubClassCounts();

        /*
         * 1. add the subclasses of the 0-index class count as the children of the root (which is the primary class).
         */
        for (CountResult subClass : subClasses) {
            selectedParent.addChild(subClass);
        }

        // For example, with three counts and showSubClasses false, only index 1 is processed. With
        // true, indices 1 and 2 are processed.
        int maxIndex = showSubClasses ? counts.size() : counts.size() - 1;

        for (index = 1; index < maxIndex; index++) {
            ClassCountResult selectedClassCountResult = counts.get(index);

            CountResult actualSubClass = selectedClassCountResult.getClassCount();

            if (actualSubClass == null) {
                // Who knows what went wrong. Skip it.
                log.warning("No actual count result " + selectedClassCountResult);
                // Skipping leaves selectedParent unchanged, so the next count descends from the
                // same level.
                continue;
            }

            EIEntity actualEntity = actualSubClass.getEntity();

            if (actualEntity == null) {
                // Again, not enough information to use
                log.warning("No actual entity for count result " + actualSubClass);
                continue;
            }

            EIURI actualURI = actualEntity.getURI();
            /*
             * 2. iterate the lists of class counts and descend the children nodes that are on the root node.
             */
            Map<EIURI, TreeResourceClassNode> currentChildren = selectedParent.getChildren();

            // The count's class must be one of the subclasses added at the previous level.
            // Otherwise there is no node here to add subclasses to, and the count is skipped.
            if (currentChildren.get(actualURI) == null) {
                log.warning("No node for count result " + actualSubClass);
                continue;
            }
            selectedParent = currentChildren.get(actualURI);

            // Add the subclasses of the currently iterated class count.
            subClasses = selectedClassCountResult.getSubClassCounts();
            for (CountResult subClass : subClasses) {
                selectedParent.addChild(subClass);
            }
        }
    }

    public void removeChild(CountResult child) {
        if (child == null) {
            return;
        }
        // Children are keyed by the URI of their entity, as in addChild.
        EIEntity childEntity = child.getEntity();
        // The key is built as in addChild, so a count with no entity removes the NULL_EIURI entry.
        EIURI childURI = (childEntity != null ? childEntity.getURI() : EIURI.NULL_EIURI);
        children.remove(childURI);
    }

    public int compareTo(TreeResourceClassNode o) {
        String otherLabel = o.countResultLabel;
        // Sort alphabetically
        return this.countResultLabel.compareTo(otherLabel);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(countResultLabel);
        sb.append(" [").append(children.size()).append("]");
        return sb.toString();
    }
}
