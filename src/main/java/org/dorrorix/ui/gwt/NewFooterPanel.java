package org.dorrorix.ui.gwt;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;

/**
 * The page footer, showing the program's version as the host page gives it.
 */
public class NewFooterPanel extends Composite {

	public NewFooterPanel(String version) {
		Label label = new Label(version);
		label.setStyleName("footerPanel");
		initWidget(label);
	}
}
