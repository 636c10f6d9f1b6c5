/*
 * Checks the equality and null rules of the model's value types EIURI and EIEntity.
 */
package org.dorrorix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EIValueTypesTest {

    @Test
    public void urisAreEqualByTheirString() {
        EIURI a = EIURI.create("http://example.org/a#Lab");
        assertEquals(a, EIURI.create("http://example.org/a#Lab"));
        assertEquals(a.hashCode(), EIURI.create("http://example.org/a#Lab").hashCode());
        assertNotEquals(a, EIURI.create("http://example.org/a#Person"));
        // getId is the part after the '#', here "Lab".
        assertEquals("Lab", a.getId());
        // Null and empty strings both give the one shared NULL_EIURI instance, so identity checks
        // against it hold.
        assertSame(EIURI.NULL_EIURI, EIURI.create(null));
        assertSame(EIURI.NULL_EIURI, EIURI.create(""));
        assertTrue(EIURI.create(null).isNullEIURI());
    }

    @Test
    public void entitiesAreEqualByUriAndStayFoundWhenRelabelled() {
        EIEntity lab = EIEntity.create("http://example.org/a#Lab", "Lab");
        Set<EIEntity> set = new HashSet<EIEntity>();
        set.add(lab);
        // Relabelling the entity after it is in the HashSet must not lose it, and a lookup with
        // another label still finds it, so equals and hashCode rest on the URI alone.
        lab.setLabel("Laboratory");
        assertTrue(set.contains(EIEntity.create(EIURI.create("http://example.org/a#Lab"), "other")));
        assertNotEquals(lab, EIEntity.create("http://example.org/a#Person", "Laboratory"));
    }

    @Test
    public void nullEntityHasNullUriAndEmptyLabel() {
        // The cast picks the String overload of create.
        EIEntity none = EIEntity.create((String) null, null);
        assertEquals(EIEntity.NULL_ENTITY, none);
        assertSame(EIURI.NULL_EIURI, EIEntity.NULL_ENTITY.getURI());
        assertEquals("", none.getLabel());
    }
}
