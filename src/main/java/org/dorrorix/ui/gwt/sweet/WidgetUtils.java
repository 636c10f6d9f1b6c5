package org.dorrorix.ui.gwt.sweet;

import com.google.gwt.event.dom.client.ClickEvent;

/**
 * Helpers of the data tool's widgets.
 */
public final class WidgetUtils {

    private WidgetUtils() {
    }

    /** Whether a modifier key was down, so the browser opens the link itself (new tab or window). */
    public static boolean clickHasModifiers(ClickEvent event) {
        return event.isControlKeyDown() || event.isMetaKeyDown() || event.isShiftKeyDown() || event.isAltKeyDown();
    }
}
