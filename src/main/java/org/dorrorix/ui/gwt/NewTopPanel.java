package org.dorrorix.ui.gwt;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

/**
 * The page header: the program's name linking to the start page and, when asked for, a link to the
 * glossary.
 */
public class NewTopPanel extends Composite {

	/**
	 * @param showGlossaryLink whether the header links to the glossary (false on the glossary page
	 *                         itself)
	 */
	public NewTopPanel(boolean showGlossaryLink) {
		FlowPanel panel = new FlowPanel();
		panel.setStyleName("topPanel");
		Anchor name = new Anchor("Dorrorix", "./");
		name.setStyleName("topPanelName");
		panel.add(name);
		if (showGlossaryLink) {
			Anchor glossary = new Anchor("Glossary", "glossary.html");
			glossary.setStyleName("topPanelLink");
			panel.add(glossary);
		}
		initWidget(panel);
	}
}
