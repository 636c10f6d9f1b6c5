/*
 * Builds a Spring web context from ModelConfig once for the class and publishes it as the root web
 * application context of a mock servlet context. The suggest servlets are then initialised against
 * that servlet context, so they can reach the beans. They are driven with mock requests and their
 * response bodies are checked. The JSONP servlet and SuggestionServlet are called through get with
 * GET parameters. The GWT servlet is sent a hand-built RPC POST body.
 */
package org.dorrorix.ui.gwt.suggest.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServlet;

import org.dorrorix.model.ModelConfig;
import org.dorrorix.suggest.server.SuggestionServlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/** The suggest servlets inside the Spring context built from the program's model configuration. */
public class ModelSuggestServletsTest {

    /**
     * Class URI expected as the third element of the first cell-line suggestion, and also passed
     * as the classid filter.
     */
    private static final String CELL_LINE = "http://dorrorix.org/ontology/ero#CellLine";
    /**
     * Shared by every test: created in startContext and closed only in closeContext.
     */
    private static AnnotationConfigWebApplicationContext context;
    private static MockServletContext servletContext;

    @BeforeClass
    public static void startContext() {
        servletContext = new MockServletContext();
        context = new AnnotationConfigWebApplicationContext();
        // The servlet context is attached before refresh so that web-aware beans see it while the
        // context starts.
        context.setServletContext(servletContext);
        context.register(ModelConfig.class);
        context.refresh();
        // Published only after refresh, so a servlet that looks the context up always finds it
        // fully started.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    /**
     * Parameters come as flattened name/value pairs, so an odd count fails at params[i + 1]; ("q",
     * "\"cell li\"", "callback", "cb") adds q at i = 0 and callback at i = 2.
     */
    private static MockHttpServletResponse get(HttpServlet servlet, String... params) throws Exception {
        // Each call site passes a new servlet, so it is initialised here before its first request.
        servlet.init(new MockServletConfig(servletContext));
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/suggest");
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    @Test
    public void jsonpServletAnswersHighlightLabelAndUriOfEachMatch() throws Exception {
        // The reply wraps an object in the callback name, with id echoed as a string and a flat
        // suggestions array of highlight, label and URI triples; the highlight bolds the matched
        // text in the label's own casing ("Cell Li").
        String body = get(new ModelSuggestJSONPServlet(), "q", "\"cell li\"", "callback", "cb", "id", "7")
                .getContentAsString();
        assertTrue(body, body.startsWith("cb({id:\"7\",suggestions:[\"<b>Cell Li</b>ne\",\"Cell Line\",\""
                + CELL_LINE + "\","));

        // With classid the matches are narrowed: "Primary Cell Line" must appear while "Cell
        // lines", which would also match "li", must not.
        String narrowed = get(new ModelSuggestJSONPServlet(), "q", "\"li\"", "classid", CELL_LINE,
                "callback", "cb").getContentAsString();
        assertTrue(narrowed, narrowed.contains("Primary Cell Line"));
        assertFalse(narrowed, narrowed.contains("Cell lines"));

        // Without an id parameter the id is written as the text "null"; no match gives an empty
        // array, and the body ends with a newline.
        assertEquals("cb({id:\"null\",suggestions:[]})\n",
                get(new ModelSuggestJSONPServlet(), "q", "\"xyz\"", "callback", "cb").getContentAsString());
        // A callback name holding parentheses is refused with status 400 instead of being written
        // into the reply.
        assertEquals(400, get(new ModelSuggestJSONPServlet(), "q", "\"cell\"", "callback", "x(1)").getStatus());
    }

    @Test
    public void suggestionServletAnswersTheOracleFormat() throws Exception {
        String body = get(new SuggestionServlet(), "q", "\"core\"", "callback", "__search_suggest_callback0",
                "id", "0").getContentAsString();
        assertTrue(body, body.startsWith("__search_suggest_callback0({id:\"0\",suggestions:["
                + "\"<b>Core</b> Laboratory\",\"Core Laboratory\",\"http://dorrorix.org/ontology/ero#CoreLaboratory\","));
    }

    @Test
    public void gwtServletAnswersAnRpcCall() throws Exception {
        // Built by hand rather than through get, because an RPC call is a POST with a body and
        // headers.
        ModelSuggestGWTServlet servlet = new ModelSuggestGWTServlet();
        servlet.init(new MockServletConfig(servletContext));
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", "/sweet/suggest");
        request.setContentType("text/x-gwt-rpc; charset=utf-8");
        // GWT's RPC servlet rejects a call that carries no permutation header, so a placeholder
        // value is sent.
        request.addHeader("X-GWT-Permutation", "test");
        // Serialized call to getModelSuggestions on the suggest service interface, with "core lab"
        // as the query text.
        request.setContent(("7|0|7|http://127.0.0.1/sweet/|test|"
                + "org.dorrorix.ui.gwt.suggest.rpc.SuggestServiceRemote|getModelSuggestions|"
                + "java.lang.String/2004016611|org.dorrorix.model.EIURI|core lab|1|2|3|4|2|5|6|7|0|")
                .getBytes("UTF-8"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        String body = response.getContentAsString();
        // "//OK" opens a GWT-RPC reply for a call that returned normally, as opposed to one that
        // threw.
        assertTrue(body, body.startsWith("//OK"));
        assertTrue(body, body.contains("org.dorrorix.ui.gwt.suggest.ModelSuggestion/"));
        assertTrue(body, body.contains("\"Core Laboratory\",\"http://dorrorix.org/ontology/ero#CoreLaboratory\""));
    }
}
