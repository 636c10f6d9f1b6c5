/*
 * Label texts for choosing whether resource lists show every organization's resources or only
 * those of the current provider.
 */
package org.dorrorix.ui.gwt.sweet;

/**
 * Texts of the data tool's widgets.
 */
public final class SweetUIConstants {

    public static final String FROM_ALL_PROVIDERS_LABEL = "Show the resources of every organization";
    public static final String FROM_ONLY_CURRENT_PROVIDER = "Show only this organization's resources";

    private SweetUIConstants() {
    }
}
