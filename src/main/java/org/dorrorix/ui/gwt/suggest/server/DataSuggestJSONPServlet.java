/*
 * Serves data-instance suggestions as a JSONP script over GET or POST. init loads the same
 * collaborators and class-to-plural label map as the GWT data servlet. Each request checks the
 * callback name, builds an EntityMatchRequest from the q, bt and prop parameters, and asks the
 * provider only after the lazily fetched harvester reports initial data. The matches are written
 * by hand into a script of the form callback({id:"...",suggestions:[...]}), four quoted strings
 * per match, with string escaping done by writeJsonValueString.
 */
package org.dorrorix.ui.gwt.suggest.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIOntPlurals;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.harvest.AsyncPollingDataHarvester;
import org.dorrorix.services.harvest.DataHarvester;
import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.suggest.EntityMatchRequest;
import org.dorrorix.suggest.SuggestionProvider;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DataSuggestJSONPServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    // JSONP callback names are restricted to (dotted) script identifiers
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");

    /**
     * Class URI string to "in " plus plural label; built once in init and read by every request.
     */
    private final Map<String, String> mapURIToPlural = new HashMap<String, String>();

    /**
     * Classes kept out of the label map; matches bound to them fall back to "in " plus the raw URI
     * and log an error.
     */
    private static final List<String> excludeFromSearchResults = new ArrayList<String>() {
        private static final long serialVersionUID = -8049530486997730648L;

        {
            add(EIOntConstants.PERSON_URI.toString());
            add(EIOntConstants.DOCUMENT_URI.toString());
            add(EIOntConstants.ORGANIZATION_URI.toString());
        }
    };


    protected static final Log logger = LogFactory.getLog(DataSuggestJSONPServlet.class);
    protected static final boolean DEBUG = logger.isDebugEnabled();

    private SuggestionProvider provider;
    private EIModelProvider eiModelProvider;
    /**
     * Fetched on the first request; volatile so request threads see the value once it is set.
     */
    private volatile DataHarvester dataHarvester;
    private AsyncPollingDataHarvester asyncDataHarvester;

    /**
     * initClassMap reads eiModelProvider, so the bean lookups must come first.
     */
    @Override
    public void init() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
        provider = (SuggestionProvider)ctx.getBean("dataSuggestProvider");
        asyncDataHarvester = ctx.getBean(AsyncPollingDataHarvester.class);
        eiModelProvider = ctx.getBean(EIModelProvider.class);
        initClassMap();
    }

    private void initClassMap() {
        List<EIClass> topClasses = eiModelProvider.getClassesInGroup(EIOntConstants.CG_INSTANCE_CREATE);
        for (EIClass eiClass: topClasses) {
            if (excludeFromSearchResults.contains(eiClass.getEntity().getURI().toString())) {
                continue;
            }
            mapURIToPlural.put(eiClass.getEntity().getURI().toString(), "in " + EIOntPlurals.plurals.get(eiClass.getEntity().getLabel()));
        }
        mapURIToPlural.put(EIOntConstants.CORE_LABORATORY_URI.toString(), "in " + EIOntPlurals.plurals.get(EIOntConstants.CORE_LABORATORY_ENTITY.getLabel()));
    }


    /**
     * Wraps a failed harvester start in an unchecked ExternalServiceException rather than the
     * declared ServletException.
     */
    private void initDataHarvester() throws ServletException {
        try {
            dataHarvester = asyncDataHarvester.getDataHarvester();
        }
        catch (ExecutionException e) {
            throw new ExternalServiceException("Failed to startup harvester/indexer", e, ExternalServiceExceptionType.FAILED_ACTION);
        }
    }


    /**
     * GET is routed to doPost, so both methods read the same parameters and produce the same
     * script.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Each request retries the harvester fetch while it is still null.
        if (dataHarvester == null) {
            initDataHarvester();
        }
        // Declared outside the try so the catch block can log it; it stays null if the failure
        // comes before createRequest returns.
        EntityMatchRequest entityRequest = null;
        try {
            // id is echoed back as the first field of the script, escaped like any other string.
            String id = request.getParameter("id");
            String asyncCallback = request.getParameter("callback");
            // The callback is written unescaped at the start of the script, so a name that is not
            // a dotted identifier is refused with 400 before any lookup. A missing callback passes
            // and no name is written.
            if (asyncCallback != null && !CALLBACK_PATTERN.matcher(asyncCallback).matches()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid callback");
                return;
            }
            entityRequest = createRequest(request);
            // Caps the provider's answer at 50 matches.
            entityRequest.setMaxMatches(50);

            List<EntityMatch> suggestions = null;
            // Before the harvester has initial data, suggestions stays null and an empty
            // suggestions array is written.
            if (dataHarvester != null && dataHarvester.hasInitialData()) {
                suggestions = provider.suggest(entityRequest);
            }

            StringBuilder sb = new StringBuilder();
            // With no callback the script is just the parenthesised object, for example
            // ({id:"7",suggestions:[]}).
            sb.append(asyncCallback == null ? "" : asyncCallback);
            // The keys id and suggestions are written unquoted, as JavaScript object keys rather
            // than strict JSON.
            sb.append("({");
            writeJsonNameValueString(sb, "id", id);
            sb.append(',');
            sb.append("suggestions");
            sb.append(":[");
            if (suggestions != null && suggestions.size() > 0) {
                // A comma goes between matches but not after the last: with two matches i reaches
                // 2 after the second, and the break skips the trailing comma, giving a flat array
                // of eight strings.
                int i = 0;
                while (true) {
                    EntityMatch suggestion = suggestions.get(i++);
                    String bindingURI = suggestion.getBindingTypeURIStr();
                    String bindingLabel = null;
                    // Label choice: the plural from mapURIToPlural, else "in " plus the raw URI
                    // with an error logged, else "<null>" when the match has no binding type.
                    if (suggestion.getBindingTypeURIStr() != null) {
                        bindingLabel = mapURIToPlural.get(suggestion.getBindingTypeURIStr());
                        if (bindingLabel == null) {
                            bindingLabel = "in "+suggestion.getBindingTypeURIStr();
                            logger.error("No plural display label found for binding uri: " + suggestion.getBindingTypeURIStr());
                        }
                    }
                    else {
                        bindingLabel = "<null>";
                    }
                    // Each match adds highlight, match label, binding URI and binding label in
                    // that order; callback cb, id 7 and one match give
                    // cb({id:"7",suggestions:["h","l","u","in X"]}).
                    writeJsonValueString(sb, suggestion.getHighlight());
                    sb.append(',');
                    writeJsonValueString(sb, suggestion.getMatchLabel());
                    sb.append(',');
                    writeJsonValueString(sb, bindingURI);
                    sb.append(',');
                    writeJsonValueString(sb, bindingLabel);
                    if (i == suggestions.size()) {
                        break;
                    }

                    sb.append(',');
                }
            }
            sb.append("]");
            sb.append("})");
            String output = sb.toString();

            response.setContentType("text/javascript");
            response.setCharacterEncoding("UTF-8");
            response.addHeader("Pragma", "no-cache");
            response.setStatus(HttpServletResponse.SC_OK);
            PrintWriter out = response.getWriter();
            out.println(output);
        } catch (Throwable t) {
            // Any failure, including a provider I/O error, is logged with the request and rethrown
            // as a ServletException wrapping the original.
            logger.error("Unexpected error getting suggestions: request: " + (entityRequest != null ? entityRequest.toString() : "null"), t);
            throw new ServletException(t);
        }
    }

    /**
     * Writes name:"value" with the name unquoted and only the value escaped.
     */
    private static void writeJsonNameValueString(StringBuilder sb, String name, String value) {
        sb.append(name);
        sb.append(":");
        writeJsonValueString(sb, value);
    }

    /**
     * A null value is written as the quoted text "null", since appending a null String appends
     * those four letters; a"b becomes "a\"b", and backslashes are doubled first so the ones added
     * later are not doubled again.
     */
    private static void writeJsonValueString(StringBuilder sb, String value) {
        sb.append("\"");
        // Escape characters that would end the string literal in the generated script
        sb.append(value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r"));
        sb.append("\"");
    }

    /**
     * Builds the match request from q, the optional class URI in bt and the optional prop. q has
     * one wrapping character at each end; a missing or shorter q asks for nothing.
     */
    private static EntityMatchRequest createRequest(HttpServletRequest httpRequest) {
        // For example q="abc", quotes included, gives abc, while q=x gives an empty query.
        String q = httpRequest.getParameter("q");
        // Remove enclosing quotes
        q = (q == null || q.length() < 2) ? "" : q.substring(1, q.length()-1);
        // Need to change from iso-8859-1 to utf-8 to get proper UNICODE
        try {
            // This assumes the container decoded the parameter as ISO-8859-1: é sent as UTF-8
            // arrives as the two characters Ã© and is rebuilt as é from its bytes.
            q = new String(q.getBytes("ISO-8859-1"), "UTF-8");
        }
        catch (UnsupportedEncodingException e1) {
            // Ignore
            logger.warn(e1);
        }
        // bt carries an optional class URI, URL-decoded once more before it becomes the EIURI that
        // restricts the match.
        String classid = httpRequest.getParameter("bt");
        EntityMatchRequest searchRequest = null;
        if (classid == null) {
            searchRequest = new EntityMatchRequest(q);
        }
        else {
            try {
                String decodedClassId = URLDecoder.decode(classid, "UTF-8");
                searchRequest = new EntityMatchRequest(q, EIURI.create(decodedClassId));
            }
            catch (UnsupportedEncodingException e) {
                logger.error(e);
            }
        }
        // prop, when present, is passed on to the request unchanged.
        String property = httpRequest.getParameter("prop");
        if (property != null) {
            searchRequest.setProperty(property);
        }
        return searchRequest;
    }
}
