/*
 * Builds a SearchRequest with every field set, turns it into URL parameters and back, and checks
 * equality both with and without paging. It also checks how filters are removed and cleared.
 */
package org.dorrorix.search.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.dorrorix.model.EIURI;
import org.junit.Test;

public class SearchRequestTest {

    private static SearchRequest full() {
        // The term holds &, =, %, #, a comma and +, each of which must be escaped for the
        // parameters to parse back to the same text.
        SearchRequest request = new SearchRequest(new SearchRequest.Term("a&b = 50% #1, c+d"));
        request.setBinding(new SearchRequest.TypeBinding(EIURI.create("http://x.org/o#T?x=1")));
        // The comma inside the first institution URI must not split it, so the copy still has
        // exactly two entries.
        request.setProviderInstitutionList(Arrays.asList(EIURI.create("http://x.org/i,1"), EIURI.create("http://x.org/i2")));
        request.setProviderURI(EIURI.create("http://x.org/lab"));
        request.setDataSet(SearchRequest.DataSet.PUBS);
        request.setSortOrder(SearchRequest.SearchSortOrder.TYPE);
        request.setStartIndex(20);
        request.setMaxResults(50);
        return request;
    }

    @Test
    public void urlParamsRoundTrip() {
        SearchRequest request = full();
        SearchRequest copy = new SearchRequest(request.toURLParams());
        assertEquals(request, copy);
        assertEquals("a&b = 50% #1, c+d", copy.getTerm().getQuery());
        assertEquals(2, copy.getProviderInstitutionList().size());
        assertEquals(request.toURLParams(), copy.toURLParams());
        assertEquals(new SearchRequest(), new SearchRequest(new SearchRequest().toURLParams()));
        // other parameters of the history token are left out
        assertEquals(new SearchRequest(), new SearchRequest("reloadProps=true&start=x"));
    }

    @Test
    public void equalityWithAndWithoutPaging() {
        SearchRequest other = full();
        other.setStartIndex(0);
        assertFalse(full().equals(other));
        // The two-argument equals, given true, ignores the start index but not the sort order, and
        // it is false for null.
        assertTrue(full().equals(other, true));
        other.setSortOrder(SearchRequest.SearchSortOrder.LABEL);
        assertFalse(full().equals(other, true));
        assertFalse(full().equals(null, true));
    }

    @Test
    public void filtersClearButTheTermStays() {
        SearchRequest request = full();
        assertTrue(request.hasFilters());
        request.removeProviderInstitutionURI(EIURI.create("http://x.org/i,1"));
        request.removeProviderInstitutionURI(EIURI.create("http://x.org/i2"));
        // Removing the last institution leaves the list null, not empty.
        assertNull(request.getProviderInstitutionList());
        // clearFilters gives a request without filters, and the request it was called on still has
        // its term.
        assertFalse(request.clearFilters().hasFilters());
        assertTrue(request.hasTerm());
    }
}
