package org.dorrorix.ui.gwt.search.common;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;

import java.util.logging.Logger;

/**
* Panel that uses an existing element of the page as its own element.
*/
class PasswordPanel extends SimplePanel {
	
	private static Logger innerLog = Logger.getLogger("PasswordPanel"); 
	
	/**
	 * Create a new panel around the passed element.
	 */
	PasswordPanel(Element element) {
		// Uses the given page element as its own element instead of creating one.
		super(element);
	}

	/**
	 * Wraps the passed element in a new panel, attaches the panel and
	 * detaches it again when the window closes. The HTML of the document
	 * body is logged as a warning.
	 * 
	 * @param mainBody
	 *            The element to wrap.
	 */
	public static PasswordPanel wrap(Element mainBody) {

		// Logs the whole body HTML at warning level on every wrap.
		innerLog.warning(Document.get().getBody().toSource());		
	
		// onAttach marks the panel attached so widgets added to it receive events;
		// detachOnWindowClose detaches it when the page unloads.
		PasswordPanel panel = new PasswordPanel(mainBody);
		panel.onAttach();
		RootPanel.detachOnWindowClose(panel);
		return panel;
	}

}
