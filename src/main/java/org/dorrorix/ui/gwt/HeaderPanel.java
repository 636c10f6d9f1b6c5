package org.dorrorix.ui.gwt;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;

/**
 * The header of a page, built from HTML (the configured navigation bar); subclasses fill the
 * elements of that HTML that they find by id in {@link #headerPanelField}.
 */
public class HeaderPanel extends Composite {

    protected HTMLPanel headerPanelField;

    protected void initHeaderHTML(String html) {
        headerPanelField = new HTMLPanel(html);
        initWidget(headerPanelField);
    }
}
