package org.dorrorix.ui.gwt;

import com.google.gwt.user.client.ui.IsWidget;

/**
 * A page of a GWT application that its controller shows for a history token: it gets the
 * token's parameters (the text after "?") each time it is shown.
 */
public interface ApplicationPage extends IsWidget {

    void setPageParams(String pageParams);
}
