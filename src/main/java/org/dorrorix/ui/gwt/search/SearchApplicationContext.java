/*
 * Holds the client's search state as one shared instance: the current request and its results, a
 * type-hierarchy request, primary-type tree nodes and analytics values, plus UI settings read from
 * the search UI config. Navigation runs through the browser history token. The update methods
 * write a page-mode prefix plus parameters, onValueChange reads the token back into pageMode, and
 * setContextFromCurrentPageParams rebuilds a request from the token, notifies context listeners
 * and runs the remote search. Replies reach result listeners only when their request is still
 * current, so stale replies are dropped. On window close the last results parameters go into a
 * cookie for ten minutes, which getRefreshToken reads once.
 */
package org.dorrorix.ui.gwt.search;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorrorix.common.util.analytics.SearchResultAnalytics;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.CountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.services.uiconfig.SearchUIConfig;
import org.dorrorix.ui.gwt.search.rpc.ClientSearchResultSet;
import org.dorrorix.ui.gwt.search.rpc.TreeResourceClassNode;
import org.dorrorix.utilities.EIAppsPropertyKeys;

public class SearchApplicationContext implements SessionContext.SessionListener, ValueChangeHandler<String> {

   /**
    * Each mode's token is the history prefix that update puts before the page parameters; the
    * instance and results tokens already end in their separator, so instance with parameter X
    * yields inst?uri=X.
    */
   public enum PageMode {
      reload(""),
      instance("inst?uri="),
      results("results?");

      final String pageToken;

      PageMode(String token) {
         pageToken = token;
      }

      public String getToken() {
         return pageToken;
      }


      public String toString() {
         return getToken();
      }
   }

   private static Logger log = Logger.getLogger("SearchApplicationContext");

   public static final String PAGE_PARAMS_COOKIE = "dorrorix_current_results";
   /**
    * Ten minutes in milliseconds: 10 * 1000 * 60 = 600000, counted from the moment the window
    * closes.
    */
   public static final long PAGE_REFRESH_EXPIRES = 10*1000*60;

   private static SearchApplicationContext INSTANCE;

   private final SearchUIConfig uiConfig;

   /**
    * Creates the shared instance on the first call only; a later call keeps the existing instance
    * and its config and just logs a warning, so this must run before getInstance for the given
    * config to take effect.
    */
   public static void initializeSearchApplicationContext(SearchUIConfig uiConfig) {
      if (INSTANCE == null) {
         INSTANCE = new SearchApplicationContext(uiConfig);
      } else {
         log.warning("Trying to initialize 'SearchApplicationContext' that already exists with a 'SearchUIConfig'. Ignoring 'SearchUIConfig'(" + uiConfig.toString() + ").");
      }
   }

   /**
    * Falls back to building the instance from SearchUIConfig.getInstance() when no initialization
    * ran first.
    */
   public static SearchApplicationContext getInstance() {
      if (INSTANCE == null) {
         INSTANCE = new SearchApplicationContext(SearchUIConfig.getInstance());
         log.warning("Creating context with client side UI config object. This is likely to cause NPEs.");
      }
      return INSTANCE;
   }

   /**
    * The request whose results are awaited or shown; executeSearch ignores replies whose request
    * no longer equals it.
    */
   protected SearchRequest currentRequest = null;
   protected SearchRequest typeHierarchyRequest = null;
   protected ClientSearchResultSet currentResults = null;
   /**
    * Parameters of the last results token seen in onValueChange; written to the cookie when the
    * window closes.
    */
   protected String currentResultsPageParams = null;

   /**
    * True when the latest context change kept a request equal to the previous one under the
    * two-argument equals, as with back or forward navigation.
    */
   private Boolean isPageRequestFlag = false;
   protected PageMode pageMode;

   private List<SearchContextChangeListener> searchContextListeners = new ArrayList<SearchContextChangeListener>();
   private List<SearchResultsListener> resultListeners = new ArrayList<SearchResultsListener>();
   /**
    * Static, so alert suppression is shared for the whole page session rather than per instance.
    */
   private static List<ExternalServiceExceptionType> alertsDisplayed = new ArrayList<ExternalServiceExceptionType>();

   /**
    * Tree nodes keyed by primary type URI, filled by addPrimaryTreeNode and pruned by
    * removePrimaryTreeNodes.
    */
   private Map<EIURI,TreeResourceClassNode> primaryTypeURItoTreeNode = new HashMap<EIURI,TreeResourceClassNode>();
   //EIURI primaryTypeUri, TreeResourceClassNode treeNode
   private SearchResultAnalytics resultAnalytics = new SearchResultAnalytics();


   /**
    * Registers for history changes and session events, so pageMode follows each new token and
    * logout clears the search state.
    */
   protected SearchApplicationContext(SearchUIConfig uiConfig) {
      this.uiConfig = uiConfig;

      History.addValueChangeHandler(this);

      SessionContext.INSTANCE.addListener(this);

      // On close, drops any earlier cookie and stores the current results parameters, if any,
      // expiring PAGE_REFRESH_EXPIRES from now; with no results parameters the cookie is only
      // removed.
      Window.addWindowClosingHandler(new Window.ClosingHandler() {
         public void onWindowClosing(Window.ClosingEvent event) {
            String existingCookie = Cookies.getCookie(PAGE_PARAMS_COOKIE);
            if (existingCookie != null) {
               Cookies.removeCookie(PAGE_PARAMS_COOKIE);
            }
            if (currentResultsPageParams != null) {
               Date expires = new Date(new Date().getTime() + PAGE_REFRESH_EXPIRES);
               Cookies.setCookie(PAGE_PARAMS_COOKIE, currentResultsPageParams, expires);
            }
         }
      });
   }

   public void setAnalyticsAutoSuggest(boolean isSuggestion) {
      resultAnalytics.setAutosuggest(Boolean.toString(isSuggestion));
   }

   public void setAnalyticsResults(String keyword, String resultsTotal, String pageNumber) {
      resultAnalytics.setSearchKeyWord(keyword);
      resultAnalytics.setResultsTotal(resultsTotal);
      resultAnalytics.setPageNumber(pageNumber);
   }

   public SearchResultAnalytics getResultAnalytics() {
      return resultAnalytics;
   }

   /**
    * Only handle alert to a user once per page session.
    * @param newExceptionType
    * @return true if an alert has not used this exception type. Otherwise return false.
    */
   public static synchronized boolean handleAlert(ExternalServiceExceptionType newExceptionType) {
      if (!alertsDisplayed.isEmpty()) {
         if (alertsDisplayed.contains(newExceptionType)) {
            return false;
         }
      }

      // Recording the type makes every later call with it return false, so each type is alerted at
      // most once.
      alertsDisplayed.add(newExceptionType);
      return true;
   }

   public synchronized void addSearchContextListener(SearchContextChangeListener l) {
      searchContextListeners.add(l);
   }

   public synchronized void addSearchResultListener(SearchResultsListener l) {
      resultListeners.add(l);
   }

   private synchronized void notifyContextChange() {
      for (SearchContextChangeListener l : searchContextListeners) {
         l.onContextChange();
      }
   }

   private synchronized void notifyFailure(SearchRequest request, String message) {
      for (SearchContextChangeListener l : searchContextListeners) {
         l.onFailure(request, message);
      }
   }

   public synchronized void notifyResultListeners(ClientSearchResultSet resultSet) {
         for (SearchResultsListener l : resultListeners) {
            l.onResults(resultSet);
         }
   }

   public synchronized boolean isPageRequest() {
      return isPageRequestFlag;
   }

   /**
    * With login required, valid only when a session id exists; without login, a missing id
    * triggers noAuthLogin and the method returns true whatever that call does.
    */
   public boolean hasValidSessionId() {
      if (requiresLogin()) {  //be sure to enter sessionId if user has logged in
         return SessionContext.getSessionId() != null;
      } else {
         if (SessionContext.getSessionId() == null) {
            SessionContext.INSTANCE.noAuthLogin();
         }
         return true;
      }
   }

   /**
    * The mode must be set before update, because update builds the token from pageMode; for URI X
    * the token becomes inst?uri=X.
    */
   public void updateInstancePage(EIURI uriParam) {
      pageMode = PageMode.instance;
      update(uriParam.toString());
   }

   public void updateResultsPage(SearchRequest searchRequest) {
      pageMode = PageMode.results;
      update(searchRequest.toURLParams());
   }

   /**
    * Replays navigation from the current token after resetting analytics. A token without '?'
    * gives reload mode and an empty token. For inst?uri=abc the mode part is inst, which
    * "inst?uri=".startsWith accepts; splitting uri=abc gives [uri, abc], and update("abc")
    * rebuilds the same token, so the current state is fired again.
    */
   public void clearHistory(){
      String historyPageMode = getPageModeFromHistory(History.getToken());
      resultAnalytics = new SearchResultAnalytics();

      if (historyPageMode.isEmpty()) {  //reload whole page
         pageMode = PageMode.reload;
         update("");
         return;
      }

      String pageParam = getPageParamFromHistory(History.getToken());
      if (PageMode.instance.getToken().startsWith(historyPageMode)) {
         pageMode = PageMode.instance;
         // A value that itself contains '=' splits into more than two parts and is rejected here.
         String[] parts = pageParam.split("=");
         if (parts.length != 2) {
            Window.alert("Invalid URL, cannot display resource.");
            log.severe("Expecting exactly 2 parts after split, found: " + parts.length + ". Parts: " + parts);
            History.back();
            return;
         }
         if (!parts[0].equals("uri")) {
            Window.alert("Invalid URL, cannot display resource.");
            log.severe("Expecting first part to be uri, found: " + parts[0]);
            History.back();
            return;
         }
         update(parts[1]);
      } else if (PageMode.results.getToken().startsWith(historyPageMode)) {
         pageMode = PageMode.results;
         update(pageParam);  //don't use getCurrentResultsPageParams() as this may be empty with hash change only
      } else {
         Window.alert("Invalid URL, cannot display resource.");
         log.severe("Unexpected page token: " + historyPageMode);
         History.back();
         return;
      }
   }

   /**
    * Asks the server to reload its property configuration and sets the page mode to reload.
    */
   protected void reloadProperties() {
      pageMode = PageMode.reload;
      // The reply only affects logging; pageMode is already reload before the server answers.
      ClientSearchProxy.getInstance().reloadProperties(new AsyncCallback<Boolean>() {

         public void onFailure(Throwable caught) {
            log.warning("Property configuration clear failed!");
         }

         public void onSuccess(Boolean result) {
            if (log.isLoggable(Level.FINEST)) {
               log.finest("Property configuration clear complete");
            }
         }
      });
   }

   /**
    * This method will use the given page parameters with the current page mode to update history.
    * If the existing history is equal to the new history this method will fire a history event,
    * since GWT's History does not fire on equal tokens.
    * If pageMode has not been properly set (either explicitly or as a result of onLogIn() being called)
    * before this method is called, it will fail.
    * @param pageParams Raw values passed here will be appended to current mode as is. No character escapes.
    */
   private void update(String pageParams){
      if (pageMode == null) {
         throw new RuntimeException("Cannot set history");
      }
      // For results mode with params q=x the token is results?q=x; null or empty params leave just
      // the prefix.
      StringBuilder buf = new StringBuilder(pageMode.getToken());
      if (pageParams != null && pageParams.length() > 0) {
         buf.append(pageParams);
      }
      String newPageParams = buf.toString();
      String currentPageParams = History.getToken();
      if (currentPageParams.equals(newPageParams)) {
         /*
          * If the history hasn't changed just fire the current state.
          * New history will be fired during History.newItem.
          */
         History.fireCurrentHistoryState();
      } else {
         History.newItem(newPageParams);
      }

   }

   /**
    * Only writes a new history token; the search itself is sent by
    * setContextFromCurrentPageParams, not here.
    */
   public void search(SearchRequest searchRequest) {
      if (!hasValidSessionId()) {
         onLogOut();
         return;
      }

      if (searchRequest == null) {
         searchRequest = new SearchRequest();
      }
      // A request that differs from the current one under the two-argument equals restarts paging
      // at index 0.
      if (currentRequest != null && !searchRequest.equals(currentRequest, true)) {
         searchRequest.setStartIndex(0);
      }
      updateResultsPage(searchRequest);
   }



   /**
    * Parses the current token's parameters into a request and, when it differs from the current
    * one, makes it current, notifies context listeners and starts the remote search.
    */
   public void setContextFromCurrentPageParams() {
      String params = getCurrentPageParams();
      if (!hasValidSessionId() || params == null) {
         onLogOut();
         return;
      }

      SearchRequest request = new SearchRequest(params);

      // An equal request means nothing changed, so no second search is sent for the same token.
      if (!isNewRequest(request)) {
         return;
      }

      SearchRequest previous = currentRequest;
      currentRequest = request;
      // Cleared first so getCurrentResults does not hand out the previous request's results while
      // the new search is pending.
      currentResults = null;

      // Seeded once, from the first request that carries a binding type, and kept afterwards.
      if (typeHierarchyRequest == null) {
         EIURI currentRequestType = currentRequest.getBindingType();
         if (currentRequestType != null) {
            typeHierarchyRequest = new SearchRequest();
            typeHierarchyRequest.setBinding(new SearchRequest.TypeBinding(currentRequestType));
         }
      }

      //This code is here to support back and forward page navigation.
      //It could cause a problem in the case of a back and forward navigation for
      //a new search with the same request parameters.
      isPageRequestFlag = request.equals(previous, true);

      notifyContextChange();

      executeSearch(request);
   }

   protected void executeSearch(final SearchRequest request) {
      ClientSearchProxy.getInstance().search(SessionContext.getSessionId(), request, new AsyncCallback<ClientSearchResultSet>() {

         public void onFailure(Throwable caught) {
            // An invalid session logs the user out. Other failures are reported only if this
            // request is still current, which is then cleared so a retry with the same request
            // counts as new.
            if (caught instanceof ExternalServiceException && ((ExternalServiceException) caught).getExceptionType() == ExternalServiceExceptionType.INVALID_SESSION) {
               SessionContext.INSTANCE.logOut();
            } else {
               if (currentRequest != null) {
                  if (currentRequest.equals(request)) {
                     currentRequest = null;
                     notifyFailure(request, caught.getMessage());
                  }
               }
            }
         }

         public void onSuccess(ClientSearchResultSet results) {
            if (currentRequest != null) {
               // Results for a request that was replaced in the meantime are discarded without
               // notifying anyone.
               if (currentRequest.equals(results.getResultSet().getRequest())) {
                  currentResults = results;
                  notifyResultListeners(results);
               }
            }

         }
      });
   }

   /**
    * Requires pageMode to be set; it stays null until a history change or an update method sets
    * it.
    */
   public boolean isInstancePage() {
      return pageMode.equals(PageMode.instance);
   }

   public boolean isResultsPage() {
      return pageMode.equals(PageMode.results);
   }

   public boolean isReloadPage() {
      return pageMode.equals(PageMode.reload);
   }

   /**
    * Uses the one-argument equals, unlike the two-argument form used for the paging and
    * page-request checks.
    */
   protected boolean isNewRequest(SearchRequest request) {
      if (this.currentRequest == null) {
         return true;
      } else {
         return !currentRequest.equals(request);
      }
   }

   public SearchRequest getCurrentRequest() {
      return currentRequest;
   }

   public void setCurrentRequest(SearchRequest newRequest) {
      this.currentRequest = newRequest;
   }

   public ClientSearchResultSet getCurrentResults() {
      return currentResults;
   }

   public void setCurrentResults(ClientSearchResultSet newResult) {
      currentResults = newResult;
   }

   public SearchRequest getTypeHierarchyRequest() {
      return typeHierarchyRequest;
   }

   public void setTypeHierarchyRequest(SearchRequest newRequest) {
      typeHierarchyRequest = newRequest;
   }

   /**
    * Replaces any node already stored for the same entity URI.
    */
   public void addPrimaryTreeNode(CountResult countResult) {
      EIEntity resultEntity = countResult.getEntity();
      EIURI resultEIURI = resultEntity.getURI();

      primaryTypeURItoTreeNode.put(resultEIURI, new TreeResourceClassNode(countResult));
   }

   public void removePrimaryTreeNodes(List<EIURI> noResultsPrimaryTypeURIs){
      for (EIURI noResults : noResultsPrimaryTypeURIs) {
         primaryTypeURItoTreeNode.remove(noResults);
      }
   }

   public TreeResourceClassNode getPrimaryTreeNode(EIURI primaryTypeURI) {
      return primaryTypeURItoTreeNode.get(primaryTypeURI);
   }

   protected String getCurrentResultsPageParams() {
      return currentResultsPageParams;
   }

   /**
    * The cookie is removed right after reading, so a second call returns null.
    */
   public String getRefreshToken() {
      String result = Cookies.getCookie(PAGE_PARAMS_COOKIE);
      Cookies.removeCookie(PAGE_PARAMS_COOKIE);
      return result;
   }

   public String getCurrentPageParams() {
      return parsePageParams(History.getToken());
   }

   /**
    * Returns everything in the history token after the question mark,
    * or an empty string if there is no question mark.
    * Example: reload?blah=true returns blah=true
    * @param historyToken
    * @return
    */
   protected String parsePageParams(String historyToken) {
      int queryDelimiter = historyToken.indexOf('?');
      if (queryDelimiter == -1) {
         return "";
      }
      return historyToken.substring(queryDelimiter+1);
   }

   public String getAnalyticsId() {
      return uiConfig.getAnalyticsId();
   }

   public InstitutionConfig getInstitutionConfig() {
      return uiConfig.getInstitutionConfig();
   }

   public String getContentSiteURL() {
      return uiConfig.getContentSiteUrl();
   }

   public String getLogoutURL() {
      return uiConfig.getLogoutUrl();
   }
   public String getLogoLinkURL() {
	   return uiConfig.getEiLogoLinkUrl();
   }
   public List<InstitutionGroupConfig> getInstitutionGroupConfigs() {
      return uiConfig.getInstitutionGroupConfigs();
   }

   public boolean requiresLogin() {
      return uiConfig.requiresLogin();
   }

   public Boolean getUsesTributary(EIURI instanceURI) {
      return uiConfig.getUsesTributary(instanceURI);
   }

   public List<EIEntity> getSelectedResourceAll() {
      return uiConfig.getSelectedCategoryAll();
   }

   public List<EIEntity> getSelectedResourceFiltered() {
      return uiConfig.getSelectedCategoryFiltered();
   }

   public String getExternalData(EIAppsPropertyKeys contentType) {
      return uiConfig.getExternalContent(contentType);
   }

   public String getTributaryHelpUrl() {
      return uiConfig.getTributaryMoreInfoUrl();
   }
   
   public String getTermsOfServiceUrl() {
	   return uiConfig.getTermsOfServiceUrl();
   }

   public boolean isCentral() {
      return uiConfig.isCentral();
   }

   public boolean isInstitution() {
      return !uiConfig.isCentral();
   }

   public Map<EIURI, String> getUriToInstitutionLabelMap() {
      return uiConfig.getInstURItoInstLabel();
   }

   public Map<String, EIURI> getLabelToUriInstitutionMap() {
      return uiConfig.getInstLabelToURIMap();
   }

   public String getLogoSrc(EIURI instanceURI) {
      return uiConfig.getLogoSrc(instanceURI);
   }

   public String getInstitutionLabelFromInstance(EIURI instanceURI){
      return uiConfig.getInstitutionLabelFromInstance(instanceURI);
   }

   public void onLogIn() {
      log.warning("Not implemented, should not be called.");
   }

   /**
    * Listeners receive the old request before it is cleared, then clearHistory replays navigation
    * from the current token.
    */
   public void onLogOut() {
      notifyFailure(currentRequest, "Please login");
      currentRequest = null;
      currentResults = null;
      clearHistory();
   }

   /**
    * Sets pageMode from the token prefix: inst gives instance, results gives results and also
    * records the parameters for the close-time cookie, anything else gives reload. A token
    * containing reloadProps=true also asks the server to reload its properties.
    */
   public void onValueChange(ValueChangeEvent<String> event) {
      String strToken = event.getValue();
      log.fine("history change event value '" + strToken + "'");

      if (strToken.contains("reloadProps=true")) {  //reload config props
         reloadProperties();
      }

      String pageParams = getPageParamFromHistory(strToken);

      if (strToken.startsWith("inst")) {
         pageMode = PageMode.instance;
      } else if (strToken.startsWith("results")) {
         currentResultsPageParams = pageParams;
         pageMode = PageMode.results;
      } else {
         pageMode = PageMode.reload;
      }
   }

   /**
    * For inst?uri=abc returns inst; without '?' it returns empty, which clearHistory treats as a
    * full reload.
    */
   private String getPageModeFromHistory(String strToken) {
      return strToken.indexOf('?') == -1 ? "" : strToken.substring(0,strToken.indexOf('?'));
   }

   private String getPageParamFromHistory(String strToken) {
      return strToken.indexOf('?') == -1 ? "" : strToken.substring(strToken.indexOf('?')+1);
   }

}
