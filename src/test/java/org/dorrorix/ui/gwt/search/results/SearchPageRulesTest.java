package org.dorrorix.ui.gwt.search.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.CountResult;
import org.dorrorix.ui.gwt.search.rpc.TreeResourceClassNode;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gwt.junit.GWTMockUtilities;

/** The rules of the results page that run without a browser: type tree, collection list, paging. */
public class SearchPageRulesTest {

    @BeforeClass
    public static void disarmGwtCreate() {
        GWTMockUtilities.disarm(); // the widget classes' static parts call GWT.create
    }

    private static CountResult count(String name, int n) {
        return new CountResult(EIEntity.create("http://t/" + name, name), n, false);
    }

    /**
     * The subclass counts go into a TreeSet, so CountResult must be comparable, and subclasses
     * that compare equal collapse to one.
     */
    private static ClassCountResult classCount(CountResult of, CountResult... subs) {
        return new ClassCountResult(null, Collections.<CountResult>emptyList(), of, new TreeSet<CountResult>(Arrays.asList(subs)));
    }

    private static EIURI uri(String name) {
        return EIURI.create("http://t/" + name);
    }

    /**
     * Each ClassCountResult in the list is one level down the path Top, A, A1; update walks the
     * list, adding each level's subclasses under the matching node.
     */
    @Test
    public void treeNodeUpdateAddsSubclassesAlongThePathAndTheLastOnlyWhenAsked() {
        ClassCountResult top = classCount(count("Top", 9), count("A", 5), count("B", 4));
        ClassCountResult a = classCount(count("A", 5), count("A1", 3));
        ClassCountResult a1 = classCount(count("A1", 3), count("X", 1));

        TreeResourceClassNode root = new TreeResourceClassNode(count("Top", 9));
        // With false, the last level's subclasses (X under A1) are left out: A1 exists but stays
        // childless, while Top gets A and B and A gets A1.
        root.update(Arrays.asList(top, a, a1), false);
        assertEquals(2, root.getChildren().size());
        assertEquals(1, root.getChild(uri("A")).getChildren().size());
        assertTrue(root.getChild(uri("A")).getChild(uri("A1")).getChildren().isEmpty());

        // The same path with true adds X under A1, and the asserted parent link shows that
        // children are wired back to the node they hang from.
        root.update(Arrays.asList(top, a, a1), true);
        assertEquals(uri("X"), root.getChild(uri("A")).getChild(uri("A1")).getChild(uri("X")).getResourceClassURI());
        assertEquals(root.getChild(uri("A")), root.getChild(uri("A")).getChild(uri("A1")).getParent());

        // a count whose class is not a child of the level above is skipped
        root.update(Arrays.asList(top, a1, a), true);
        // A still has just A1: the out-of-order count added nothing, and re-adding A1 did not
        // create a duplicate.
        assertEquals(1, root.getChild(uri("A")).getChildren().size());
    }

    @Test
    public void collectionsAreUnduplicatedAndSortedByLabel() {
        // The labels sort East, North, West, so uri 2, 3, 1 is expected, and the repeated uri 1
        // appears once.
        Map<EIURI, String> labels = new HashMap<EIURI, String>();
        labels.put(uri("1"), "West");
        labels.put(uri("2"), "East");
        labels.put(uri("3"), "North");
        assertEquals(Arrays.asList(uri("2"), uri("3"), uri("1")),
                InstitutionSelectionPopup.sortUnduplicate(Arrays.asList(uri("1"), uri("2"), uri("3"), uri("1")), labels));
        // A null list gives an empty result rather than an exception.
        assertTrue(InstitutionSelectionPopup.sortUnduplicate(null, labels).isEmpty());
        // uri 4 has no label yet is kept, and is placed after the labelled uri 3.
        assertEquals(Arrays.asList(uri("3"), uri("4")), InstitutionSelectionPopup.sortUnduplicate(Arrays.asList(uri("4"), uri("3")), labels));
    }

    @Test
    public void pagingCountsPagesAndTheLastPageStart() throws Exception {
        // the paging arithmetic needs no page: a widget allocated without its constructor (images)
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        // theUnsafe is a private static field, so it must be made accessible before it is read.
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // allocateInstance creates a PaginationWidget without running its constructor or field
        // initializers, so only its pure arithmetic methods can be called.
        Object pagination = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, PaginationWidget.class);
        Method lastPage = PaginationWidget.class.getDeclaredMethod("getLastPageNumber", int.class, int.class);
        Method lastStart = PaginationWidget.class.getDeclaredMethod("getLastPageStartIndex", int.class, int.class);
        Method current = PaginationWidget.class.getDeclaredMethod("getCurrentPageNumber", int.class, int.class);
        lastPage.setAccessible(true);
        lastStart.setAccessible(true);
        current.setAccessible(true);
        // Read as page size then item count, with zero-based pages: 25 items at 10 per page end on
        // page 2, 20 end on page 1, and 7 fit on page 0.
        assertEquals(2, lastPage.invoke(pagination, 10, 25));
        assertEquals(1, lastPage.invoke(pagination, 10, 20));
        assertEquals(0, lastPage.invoke(pagination, 10, 7));
        // The last page starts at its page number times the size: 2 × 10 = 20, and for 41 items at
        // 20 per page, 2 × 20 = 40.
        assertEquals(20, lastStart.invoke(pagination, 10, 25));
        assertEquals(40, lastStart.invoke(pagination, 20, 41));
        // Start index 30 at 10 per page gives 30 / 10 = 3.
        assertEquals(3, current.invoke(pagination, 30, 10));
    }
}
