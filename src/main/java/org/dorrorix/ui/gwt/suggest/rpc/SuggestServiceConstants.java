/*
 * Holds the path names of the suggest services and builds GLOSSARY_SUGGEST_PATH from them, which
 * works out to "/glossary/suggest"; the private constructor keeps the class from being
 * instantiated.
 */
package org.dorrorix.ui.gwt.suggest.rpc;

import com.google.gwt.http.client.UrlBuilder;

public final class SuggestServiceConstants {

    public static final String SUGGEST_RELATIVE_PATH = "suggest";
    public static final String GLOSSARY_BASE_PATH = "glossary";

    private SuggestServiceConstants() {
        // Don't  allow
    }

    private static final UrlBuilder urlBuilder = new UrlBuilder().setPath(SUGGEST_RELATIVE_PATH).setPath(GLOSSARY_BASE_PATH);
    public static final String GLOSSARY_SUGGEST_PATH = "/" + GLOSSARY_BASE_PATH + "/suggest";
}
