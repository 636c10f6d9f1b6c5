package org.dorrorix.ui.gwt.widgets;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Text helpers of the instance pages: property values as HTML and labels of the name and type
 * fields.
 */
public final class InstanceWidgetUtils {

    private InstanceWidgetUtils() {
    }

    /** The text as HTML: escaped, each line break a {@code <br>}. */
    public static String formatText(String text) {
        return SafeHtmlUtils.htmlEscape(text).replace("\n", "<br>");
    }

    /** Lets long paths and identifiers wrap: a zero-width space after each "/" and "_". */
    public static String insertBreaks(String text) {
        return text.replace("/", "/\u200B").replace("_", "_\u200B");
    }

    /** "true" and "false" as "Yes" and "No"; any other value as it is. */
    public static String convertBooleanToHumanReadable(String value) {
        if ("true".equalsIgnoreCase(value)) {
            return "Yes";
        }
        return "false".equalsIgnoreCase(value) ? "No" : value;
    }

    /** The label after the prefix, e.g. "Document name", when usePrefix and there is a prefix. */
    public static String getExtendedPropertyLabel(String prefix, String label, boolean usePrefix) {
        if (!usePrefix || prefix == null || prefix.isEmpty()) {
            return label;
        }
        return prefix + " " + label.toLowerCase();
    }
}
