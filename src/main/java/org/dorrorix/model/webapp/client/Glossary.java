package org.dorrorix.model.webapp.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;

import org.dorrorix.ui.gwt.NewFooterPanel;
import org.dorrorix.ui.gwt.NewTopPanel;

/**
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class Glossary implements EntryPoint {
  /**
   * Fills the page's header, glossary body and footer containers.
   */
  public void onModuleLoad() {
    NewTopPanel topPanel = new NewTopPanel(false);
    RootPanel.get("header_container_x").add(topPanel);
    RootPanel rp = RootPanel.get("main_container");
    // Without the main container, loading stops here: the header is already added, but no body or
    // footer is built.
    if (rp == null) {
      Window.alert("Missing main body element");
      return;
    }
    GlossaryPageWrapper mp = new GlossaryPageWrapper();
    rp.add(mp);
    // The footer container's text holds the version; it is passed to the footer panel.
    RootPanel fRP = RootPanel.get("footer_container_x");
    String version = fRP.getElement().getInnerText();
    // Clears the text just read so it does not show beside the footer panel.
    fRP.getElement().setInnerText("");
    NewFooterPanel footer = new NewFooterPanel(version);
    fRP.add(footer);
  }
}
