/*
 * Starts the institution-mode context once for the class, with a harvest listener attached before
 * initialization that blocks the start-up harvest on a latch. Tests run in name order, so the
 * first one sees the empty index before harvested releases the latch. Every later test calls
 * harvested again, which leaves the latch at zero and runs a fresh synchronous harvest. The tests
 * drive the JSONP servlet, the GWT servlet and the dataSuggestProvider bean directly, all sharing
 * the one context.
 */
package org.dorrorix.ui.gwt.suggest.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServlet;

import org.dorrorix.institution.server.InstitutionContextListener;
import org.dorrorix.search.provider.lucene.suggest.LuceneAutoSuggestProvider;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.harvest.HarvestListener;
import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.suggest.EntityMatchRequest;
import org.dorrorix.ui.gwt.search.server.ModeContext;
import org.dorrorix.ui.gwt.suggest.SearchSuggestion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Institution mode (the first test runs before the harvest at start is let go): the data suggestions built from the change stream of the repository's harvest,
 * through the servlets and the dataSuggestProvider bean of the program's Spring context.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataSuggestServletsTest {

    private static final String ERO = "http://dorrorix.org/ontology/ero#";
    /**
     * The latch has a count of 1, so once it is counted down every later await returns at once and
     * no harvest is held again.
     */
    private static final CountDownLatch release = new CountDownLatch(1);
    private static ModeContext ctx;
    private static InstitutionContextListener listener = new InstitutionContextListener();
    private static HttpServlet jsonp;

    @BeforeClass
    public static void start() throws Exception {
        // holds the harvest at start until the first test lets it go
        final HarvestListener hold = (source, resources) -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns, which lets the harvest go on.
                Thread.currentThread().interrupt();
            }
        };
        ctx = new ModeContext("institution", new BeanPostProcessor() {
            // Added before the bean's initialization, so the listener is in place ahead of any
            // harvest that initialization starts.
            public Object postProcessBeforeInitialization(Object bean, String name) {
                if (bean instanceof AsyncPollingDataHarvester) {
                    ((AsyncPollingDataHarvester) bean).addHarvestListener(hold);
                }
                return bean;
            }
        });
        listener.contextInitialized(ctx.event());
        // Created once and shared by every test.
        jsonp = ctx.servlet(new DataSuggestJSONPServlet());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Releases a possibly held harvest thread before closing, so shutdown is not left waiting
        // on it.
        release.countDown();
        ctx.close(listener);
    }

    private static void harvested() throws Exception {
        release.countDown();
        // Returns only after the harvest, so the index holds the repository's data for the queries
        // that follow.
        ctx.spring.getBean(AsyncPollingDataHarvester.class).getDataHarvester().harvest();
    }

    private static MockHttpServletResponse get(String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(ctx.servletContext, "GET", "/search/datasuggest");
        // Params alternate name and value, and an odd count would fail at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        jsonp.service(request, response);
        return response;
    }

    @Test
    public void answersNoneBeforeTheHarvestThenMatchesWithPluralTypeLabelsNarrowedByTypeAndProperty() throws Exception {
        // Before any harvest the answer is an empty list that still echoes the id.
        assertEquals("cb({id:\"7\",suggestions:[]})", get("q", "\"stem\"", "callback", "cb", "id", "7")
                .getContentAsString().trim());
        // A callback that is not a plain name gets status 400.
        assertEquals(400, get("q", "\"stem\"", "callback", "alert(1)").getStatus());
        harvested();

        String stem = get("q", "\"stem\"", "callback", "cb", "id", "7").getContentAsString();
        assertTrue(stem, stem.startsWith("cb({id:\"7\",suggestions:[\"<B>Stem</B> Cell Core\",\"Stem Cell Core\",\"" + ERO
                + "Laboratory\",\"in Laboratories\""));
        String donors = get("q", "\"donor\"", "callback", "cb").getContentAsString();
        assertTrue(donors, donors.contains("\"Donor 1\"") && donors.contains("\"Donor 3\""));
        String types = get("q", "\"human\"", "callback", "cb").getContentAsString();
        assertTrue(types, types.contains("\"Human Subject\",\"" + ERO + "HumanSubject\""));
        String altered = get("q", "\"snca\"", "callback", "cb", "prop", ERO + "hasGeneticAlteration").getContentAsString();
        assertTrue(altered, altered.contains("\"SNCA triplication\""));
        // The same query narrowed by a different property must not find the SNCA value.
        assertFalse(get("q", "\"snca\"", "callback", "cb", "prop", ERO + "inCollection").getContentAsString()
                .contains("SNCA"));
        // The bt parameter narrows by type, and no Protocol matches "stem".
        assertTrue(get("q", "\"stem\"", "callback", "cb", "bt", ERO + "Protocol").getContentAsString()
                .contains("suggestions:[]"));
    }

    @Test
    public void gwtServiceAnswersDataSuggestions() throws Exception {
        harvested();
        List<String> shown = new ArrayList<String>();
        for (SearchSuggestion s : ctx.servlet(new DataSuggestGWTServlet()).getDataSuggestions("stem")) {
            // Display, replacement and URI are joined so a single comparison checks all three.
            shown.add(s.getDisplayString() + "|" + s.getReplacementString() + "|" + s.getURI());
        }
        // The display string adds the plural type label after the highlighted name.
        assertEquals("<B>Stem</B> Cell Core in Laboratories|Stem Cell Core|" + ERO + "Laboratory", shown.get(0));
    }

    @Test
    public void providerRetriesFuzzyAndDropsLowScores() throws Exception {
        harvested();
        LuceneAutoSuggestProvider provider = ctx.spring.getBean("dataSuggestProvider", LuceneAutoSuggestProvider.class);
        // The provider bean is shared by the class, so its settings are reset in finally even when
        // an assertion fails.
        try {
            // The misspelled term finds nothing while fuzzy rewriting is off.
            assertTrue(provider.suggest(new EntityMatchRequest("confokal")).isEmpty());
            provider.setFuzzyRewrite(true);
            List<EntityMatch> found = provider.suggest(new EntityMatchRequest("confokal"));
            assertEquals("Confocal microscope user guide", found.get(0).getMatchLabel());
            // A threshold of 100 drops even the exact term's matches.
            provider.setScoreThreshold(100f);
            assertTrue(provider.suggest(new EntityMatchRequest("confocal")).isEmpty());
        } finally {
            provider.setFuzzyRewrite(false);
            provider.setScoreThreshold(LuceneAutoSuggestProvider.DEFAULT_SCORE_THRESHHOLD);
        }
    }
}
