/*
 * Answers suggestion lookups as JSONP: it reads an id, an optional class id and a quoted query,
 * then asks a provider bean for at most ten matches. It writes
 * callback({id:"...",suggestions:[...]}), where the array holds a flat run of three strings per
 * match: highlight, label and URI. This order and layout are exactly what
 * SearchSuggestOracle.handle reads back, taking three entries at a time.
 */
package org.dorrorix.suggest.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.suggest.EntityExtractionProvider;
import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.suggest.EntityMatchRequest;
import org.dorrorix.model.EIURI;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SuggestionServlet extends HttpServlet
{
    private static final long serialVersionUID = 1897057121321L;	
	
    protected static final Log logger = LogFactory.getLog(SuggestionServlet.class);
    protected static final boolean DEBUG = logger.isDebugEnabled();
	
	private EntityExtractionProvider dorrorixModelSuggestionProvider;

	/**
	 * Fetches the provider from the Spring web application context once, before the servlet serves
	 * any request.
	 */
	public void init() 
	{
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		dorrorixModelSuggestionProvider = ctx.getBean("dorrorixModelSuggestionProvider",EntityExtractionProvider.class);
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException 
	{
		// GET and POST are served the same way; the client's script tags issue GETs.
		doPost(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String id = request.getParameter("id");
		String classid = request.getParameter("classid");
		String q = request.getParameter("q");
		// Drops the first and last characters, the quotes the client adds. A missing or shorter q
		// asks for nothing.
		q = (q == null || q.length() < 2) ? "" : q.substring(1,q.length()-1); 			
		String asyncCallback = request.getParameter("callback");
		// only allow identifier characters in the JSONP callback name
		if(asyncCallback != null) {
			// Strips every character that is not a word character, dollar sign or dot, so
			// "cb<x>()" becomes "cbx" and "__search_suggest_callback3" passes unchanged.
			asyncCallback = asyncCallback.replaceAll("[^\\w$.]", "");
		}
		List<EntityMatch> suggestions = null;													
		EntityMatchRequest entityRequest = null;
		if(classid == null) {
			entityRequest = new EntityMatchRequest(q);
		} else { // limit lookups by the given classid		
			// With a class id, the request is limited to that class, given as a URI built from the
			// decoded parameter.
			String decodedClassId = URLDecoder.decode(classid,"UTF-8");
			logger.info("Getting suggestions for class id: " + decodedClassId);
			entityRequest = new EntityMatchRequest(q,EIURI.create(decodedClassId));			
		}		
		entityRequest.setMaxMatches(10);
		suggestions = dorrorixModelSuggestionProvider.match(entityRequest);
		StringBuilder sb = new StringBuilder();
		// A missing callback writes no name, only the parenthesized object.
		sb.append(asyncCallback == null ? "" : asyncCallback); 
		// The keys are written without quotes, so the body is a JavaScript call with an object
		// literal, which the script tag evaluates.
		sb.append("({");    	
		writeJsonNameValueString(sb,"id",id);
		sb.append(',');
		sb.append("suggestions");
		sb.append(":[");
		if(suggestions != null && suggestions.size() > 0) {
			int i = 0;				
			// Runs only for a non-empty list. With two matches it writes six quoted strings, with
			// commas only between them.
			while(true) { // go for each suggestion.
				// get the suggestion
				EntityMatch suggestion = suggestions.get(i++);
				sb.append("\"");
				sb.append(escapeJson(suggestion.getHighlight()));
				sb.append("\"");				
				sb.append(',');
				writeJsonValueString(sb,suggestion.getMatchLabel());
				sb.append(',');
				writeJsonValueString(sb,suggestion.getEntity().getURI().toString());
				// Breaking before the comma keeps a trailing comma out of the array.
				if(i == suggestions.size()) break;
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
	
	private static void writeJsonNameValueString(StringBuilder sb, String name, String value) {
		sb.append(name);
		sb.append(":");
		writeJsonValueString(sb,value);
	}

	private static void writeJsonValueString(StringBuilder sb, String value) {
		sb.append("\"");
		sb.append(escapeJson(value));
		sb.append("\"");
	}

	// Escapes a value for use inside a double-quoted JavaScript/JSON string literal.
	private static String escapeJson(String value) {
		// A null value becomes the text "null", so a request with no id gets back id:"null".
		String s = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '"' || c == '\\') {
				escaped.append('\\').append(c);
			} else if(c < 0x20 || c == '\u2028' || c == '\u2029') {
				escaped.append(String.format("\\u%04x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
