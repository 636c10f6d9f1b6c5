package org.dorrorix.suggest.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.SuggestOracle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches suggestions by JSONP. Each request adds a script tag whose response calls a window
 * function named after the request id.
 */
public class SearchSuggestOracle extends SuggestOracle {

	private static class SuggestCallback {
		Element scriptTag;
		Request req;
		Callback callback;
	}

	private HashMap<Integer,SuggestCallback> callbacks = new HashMap<Integer,SuggestCallback>();
	private int curIndex = 0;
	private final String urlSuggestServlet;
	private ArrayList<SearchSuggestion> curSuggestionList = null;
	
	public SearchSuggestOracle(String baseURL) {
		urlSuggestServlet = baseURL + "suggest";				
	}

	public void requestSuggestions(Request request, Callback callback) {
		// Picks the next id with no pending request. It wraps to 0 at MAX_VALUE, so the later
		// curIndex++ never overflows.
		while(true) { //though extremely unlikely, this will ensure we don't overwrite a pending request.
			if(curIndex == Integer.MAX_VALUE) {
				curIndex = 0;
			}
			if(!callbacks.containsKey(new Integer(curIndex))) {
				break;
			} else {
				curIndex++;
			}
		}
		
		SuggestCallback serverCallback = new SuggestCallback();
		serverCallback.callback = callback;
		serverCallback.req = request;
		callbacks.put(new Integer(curIndex), serverCallback);
		String callbackName = "__search_suggest_callback" + curIndex;  
		// The window function must exist before the script is added, because the response calls it
		// by name.
		setup(this,callbackName);
		String url = createURL(callbackName,curIndex,request.getQuery());			
		serverCallback.scriptTag = addScript(callbackName, url);
		curIndex++;				
	}

	@Override
	public boolean isDisplayStringHTML() {
		// Display strings carry the server's highlight text, which is rendered as HTML.
		return true;
	}

	public void handle(JavaScriptObject jso) {
		JSONObject jsonObj = new JSONObject(jso);
		try {
			// Extract the ID set in the request.  This lets us match the response with the actual request so we can pair it (or discard it).
			String strID = jsonObj.get("id").isString().stringValue();
						
			Integer id;
			try {
				id = Integer.parseInt(strID);
			} catch(NumberFormatException ex) {
				System.out.println("ERROR: callback id not an integer: " + strID);
				System.out.println(jsonObj.toString());
				return;
			}
			
			// Removing the entry frees the id for reuse. An unknown id, such as a late or repeated
			// response, is logged and dropped.
			SuggestCallback serverCallback = callbacks.remove(id);
			
			/* Just in case... this doesn't make sense, based on the above, but it can happen
			 * (old script responses, duplication of IDs).
			 */							 
			if(serverCallback == null) {
				System.out.println("ERROR: unrecognized suggest callback id: " + id);
				// Dumping response for a little extra info
				System.out.println(jsonObj.toString());
				return;
			} 
			removeScript(serverCallback.scriptTag);
			
			// If we get here, we're processing the response.
			// Note we WILL use this response, but we won't update curIndex.
						
			Response response = new Response();
			
			JSONArray jsonSuggestionArray = jsonObj.get("suggestions").isArray();
			ArrayList<SearchSuggestion> listSuggestion = new ArrayList<SearchSuggestion>();
			if(jsonSuggestionArray != null) {
				int i = 0;
				// The array is flat, with three strings per suggestion: display, replacement, URI.
				// Six entries give two suggestions.
				while(i < jsonSuggestionArray.size()) {
					String displayString = jsonSuggestionArray.get(i++).isString().stringValue();
					String replacementString = jsonSuggestionArray.get(i++).isString().stringValue();
					String uriString = jsonSuggestionArray.get(i++).isString().stringValue();
					SearchSuggestion suggestion = new SearchSuggestion(displayString,replacementString,uriString);
					listSuggestion.add(suggestion);
				}
			} 
			
			response.setSuggestions(listSuggestion);
			serverCallback.callback.onSuggestionsReady(serverCallback.req, response);
			
			// Set after the callback. getCurrentSuggestionList returns the last handled list, or
			// null before any response.
			curSuggestionList = listSuggestion;
			
		} catch(NullPointerException ex) {
			// Programmer error, not runtime error.  Better to print stack trace than halt usage of whole tool.
			System.out.println("ERROR: NPE probably caused by unexpected JSON response format");
			System.out.println(jsonObj.toString());
			ex.printStackTrace();
		}			
	}
	
	public List<SearchSuggestion> getCurrentSuggestionList() {
		return curSuggestionList;
	}

	protected String createURL(String callbackName, int id, String query) {
		// The query is wrapped in double quotes, which the servlet strips by position.
		return urlSuggestServlet + "?callback=" + callbackName + "&id=" + id + "&q=\"" + URL.encodeComponent(query) + "\"";
	}
	
	public native Element addScript(String callbackName, String url) /*-{  	 
		var head = $doc.getElementsByTagName("head")[0];
	    var newScript = $doc.createElement('script');
	    newScript.type = 'text/javascript';
	    newScript.setAttribute("src", url);
	    head.appendChild(newScript);
	    return newScript;
	}-*/;
	
	public native void removeScript(Element element) /*-{
	    var head = $doc.getElementsByTagName("head")[0];
	    head.removeChild(element);
	}-*/;
	
	public static native void setup(SearchSuggestOracle oracle, String callbackName) /*-{
		$wnd[callbackName] = function(jsonObj){ delete $wnd[callbackName]; oracle.@org.dorrorix.suggest.client.SearchSuggestOracle::handle(Lcom/google/gwt/core/client/JavaScriptObject;)(jsonObj); };
	}-*/;
}
