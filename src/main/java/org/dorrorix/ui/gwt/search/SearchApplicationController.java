/*
 * Swaps the visible page on each history change. It clears itself, then shows the instance page or
 * the results page according to the mode held in the shared search context. Each page module loads
 * asynchronously on first use and is reused afterwards. Login and logout rerun the same handler
 * with no event, and every switch ends by scrolling to the top and pushing a pageview to the host
 * page's analytics queue.
 */
package org.dorrorix.ui.gwt.search;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;

import java.util.logging.Logger;

import org.dorrorix.ui.gwt.ApplicationPage;
import org.dorrorix.ui.gwt.search.instance.InstancePageModule;
import org.dorrorix.ui.gwt.search.results.ResultsPageModule;

public class SearchApplicationController extends FlowPanel implements ValueChangeHandler<String>, SessionContext.SessionListener {
   private static Logger log = Logger.getLogger("SearchApplicationController");

   private final SearchApplicationContext appContext;

   private ApplicationPage resultsPagePanel;
   private ApplicationPage instancePagePanel;

   private final String analyticsId;

   /**
    * The context is fetched, and so registers its own history handler, before this controller
    * registers.
    */
   public SearchApplicationController() {
      appContext = SearchApplicationContext.getInstance();
      History.addValueChangeHandler(this);
      SessionContext.INSTANCE.addListener(this);
      analyticsId = SearchApplicationContext.getInstance().getAnalyticsId();
   }

   private void showInstancePage() {
      // Read before the async load starts, so the page gets the parameters of this navigation even
      // if the module arrives later.
      final String pageParams = appContext.getCurrentPageParams();
      if (instancePagePanel == null) {
         InstancePageModule.createAsync(new InstancePageModule.ModuleClient() {

            public void onSuccess(ApplicationPage instance) {
               instancePagePanel = instance;
               // Shown only if no other page was asked for while the module loaded.
               if (appContext.isInstancePage()) {
                  add(instancePagePanel.asWidget());
                  instancePagePanel.setPageParams(pageParams);
               }
            }

            public void onUnavailable() {
               Window.alert("Error loading instance module.");

            }

         });
      } else {
         add(instancePagePanel.asWidget());
         instancePagePanel.setPageParams(pageParams);
      }
   }

   private void showResultsPage() {
      final String pageParams = appContext.getCurrentPageParams();
      if (resultsPagePanel == null) {
         ResultsPageModule.createAsync(new ResultsPageModule.ModuleClient() {

            public void onSuccess(ApplicationPage instance) {
               resultsPagePanel = instance;
               // Added unless an instance page was asked for while the module loaded.
               if (!appContext.isInstancePage()) {
                  resultsPagePanel.setPageParams(pageParams);
                  add(resultsPagePanel.asWidget());
               }
            }

            public void onUnavailable() {
               Window.alert("Error loading results module.");

            }

         });
      } else {
         add(resultsPagePanel.asWidget());
         resultsPagePanel.setPageParams(pageParams);
      }

   }

   public void onValueChange(ValueChangeEvent<String> event) {
      clear();
      // A null event, as sent on login or logout, acts as an empty token.
      String strToken = (event != null ? event.getValue() : "");

      String pageParams = (strToken.indexOf('?') == -1 ? "" : strToken.substring(strToken.indexOf('?') + 1));
      if (appContext.isInstancePage()) {

         showInstancePage();
      } else {
         showResultsPage();
         strToken = pageParams.isEmpty() ? "Empty_Search" : pageParams;
      }
      Window.scrollTo(0, 0);
      setLocationJSNI();
   }

   /**
    * Pushes a pageview of the current path and query onto the global _gaq queue, which the host
    * page must define.
    */
   public static native void setLocationJSNI() /*-{
      $wnd._gaq.push(['_trackPageview', $wnd.location.pathname + $wnd.location.search]);
   }-*/;

   /**
    * Records an event in the Summary category with no detail value.
    */
   public static native void recordAnalyticsEvent(String event) /*-{
      $wnd._gaq.push(
      ['_trackEvent',
      'Summary',
      event, ]);
   }-*/;

   public static native void recordAnalyticsEvent(String event, String detail) /*-{
      $wnd._gaq.push(
      ['_trackEvent',
      'Summary',
      event,
      detail]);
   }-*/;

   public void onLogIn() {
      onValueChange(null);
   }

   public void onLogOut() {
      onValueChange(null);
   }
}
