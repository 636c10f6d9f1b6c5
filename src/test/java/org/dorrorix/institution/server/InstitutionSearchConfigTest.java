/*
 * Boots an institution-mode context through InstitutionContextListener with the search test
 * property on. It then takes the root search provider bean from the resulting Spring context and
 * runs a term query and a type-bound query over the generated data. The property is set before
 * contextInitialized and cleared in the finally block before the context is closed, so the
 * listener sees it while building its beans and later tests in the same JVM do not.
 */
package org.dorrorix.institution.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.MultiDataSetSearchProvider;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.ui.gwt.search.server.ModeContext;
import org.junit.Test;

/**
 * Institution mode searches through InstitutionSearchConfig's root provider; in test mode its
 * resources data set holds generated resources of the registered institution.
 */
public class InstitutionSearchConfigTest {

    @Test
    public void testModeSearchesGeneratedResources() throws Exception {
        System.setProperty("org.dorrorix.search.test", "true");
        InstitutionContextListener listener = new InstitutionContextListener();
        ModeContext ctx = new ModeContext("institution", null);
        try {
            listener.contextInitialized(ctx.event());
            SearchProvider root = ctx.spring.getBean("rootSearchProvider", SearchProvider.class);
            assertTrue(root instanceof MultiDataSetSearchProvider);

            SearchResultSet found = root.query(new SearchRequest(new SearchRequest.Term("human subject")));
            // "human subject" finds three generated resources, and the first one is provided by
            // the core laboratory of North Research Institute.
            assertEquals(3, found.getTotalCount());
            SearchResult first = found.getResults().get(0);
            assertTrue(first.getEntity().getLabel(), first.getEntity().getLabel().startsWith("Human Subject "));
            assertEquals("North Research Institute", first.getInstitution().getLabel());
            assertEquals("North Research Institute Core Laboratory", first.getProvider().getLabel());

            SearchRequest labs = new SearchRequest();
            labs.setBinding(new SearchRequest.TypeBinding(EIURI.create("http://purl.obolibrary.org/obo/ERO_0000002")));
            // With no term, only the type binding restricts the query, and four resources fall
            // under it.
            assertEquals(4, root.query(labs).getTotalCount());
        } finally {
            System.clearProperty("org.dorrorix.search.test");
            ctx.close(listener);
        }
    }
}
