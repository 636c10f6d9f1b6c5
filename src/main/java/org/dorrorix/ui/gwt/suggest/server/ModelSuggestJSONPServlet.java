/*
 * Serves ontology model suggestions as a JSONP script over GET or POST. doPost strips the wrapping
 * characters from q, refuses a callback that is not a dotted identifier, and builds a request
 * optionally restricted by the classid URI. It asks the model provider for up to 10 matches and
 * writes them as callback({id:"...",suggestions:[...]}), three quoted strings per match.
 */
package org.dorrorix.ui.gwt.suggest.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIURI;
import org.dorrorix.suggest.EntityExtractionProvider;
import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.suggest.EntityMatchRequest;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ModelSuggestJSONPServlet extends HttpServlet {

	private static final long serialVersionUID = 1897057121321L;

	// JSONP callback names are restricted to (dotted) script identifiers
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");

	protected static final Log logger = LogFactory.getLog(ModelSuggestJSONPServlet.class);
	protected static final boolean DEBUG = logger.isDebugEnabled();

	private EntityExtractionProvider dorrorixModelSuggestionProvider;

	@Override
	public void init() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
		dorrorixModelSuggestionProvider = ctx.getBean("dorrorixModelSuggestionProvider", EntityExtractionProvider.class);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// id is echoed back in the script; callback names the function that wraps it.
		String id = request.getParameter("id");
		String asyncCallback = request.getParameter("callback");
		String classid = request.getParameter("classid");
		String q = request.getParameter("q");

		// Remove enclosing quotes; a missing or shorter q asks for nothing
		q = (q == null || q.length() < 2) ? "" : q.substring(1, q.length()-1);

		// The callback is written unescaped at the start of the script, so anything but a dotted
		// identifier is refused with 400 before the provider is asked; a missing callback is
		// allowed.
		if (asyncCallback != null && !CALLBACK_PATTERN.matcher(asyncCallback).matches()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid callback");
			return;
		}

		List<EntityMatch> suggestions = null;
		EntityMatchRequest entityRequest = null;
		if (classid == null) {
			entityRequest = new EntityMatchRequest(q);
		}
		else {
			// classid is URL-decoded once more before becoming the EIURI that restricts the match;
			// an encoding failure propagates as the IOException that doPost declares.
			String decodedClassId = URLDecoder.decode(classid, "UTF-8");
			logger.info("Getting suggestions for class id: "+decodedClassId);
			entityRequest = new EntityMatchRequest(q, EIURI.create(decodedClassId));
		}
		entityRequest.setMaxMatches(10);

		// Unlike the data servlet there is no harvester check: the model provider is asked on
		// every request, and its I/O failures leave doPost uncaught.
		suggestions = dorrorixModelSuggestionProvider.match(entityRequest);

		StringBuilder sb = new StringBuilder();
		sb.append(asyncCallback == null ? "" : asyncCallback);
		sb.append("({");
		writeJsonNameValueString(sb, "id", id);
		sb.append(',');
		sb.append("suggestions");
		sb.append(":[");
		// Each match adds highlight, match label and entity URI; two matches give six strings, and
		// the break after the last one skips the trailing comma.
		if (suggestions != null && suggestions.size() > 0) {
			int i = 0;
			while (true) {
				EntityMatch suggestion = suggestions.get(i++);
				writeJsonValueString(sb, suggestion.getHighlight());
				sb.append(',');
				writeJsonValueString(sb, suggestion.getMatchLabel());
				sb.append(',');
				writeJsonValueString(sb, suggestion.getEntityURIString());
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
	}

	/**
	 * Writes name:"value" with the name unquoted, as a JavaScript object key.
	 */
	private static void writeJsonNameValueString(StringBuilder sb, String name, String value) {
		sb.append(name);
		sb.append(":");
		writeJsonValueString(sb, value);
	}

	/**
	 * A null value comes out as the quoted text "null"; backslashes are doubled before quotes and
	 * line breaks are escaped, so the added backslashes are not doubled again.
	 */
	private static void writeJsonValueString(StringBuilder sb, String value) {
		sb.append("\"");
		// Escape characters that would end the string literal in the generated script
		sb.append(value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r"));
		sb.append("\"");
	}

}
