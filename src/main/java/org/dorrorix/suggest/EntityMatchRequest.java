package org.dorrorix.suggest;

import org.dorrorix.model.EIURI;

/**
 * A request for matches: the text typed, optionally the class whose subclasses (or instances) the
 * matches must belong to and the property they must be values of, and how many matches to return.
 */
public class EntityMatchRequest {

    private final String text;
    private final EIURI uri;
    private String property;
    private int maxMatches = 10;

    public EntityMatchRequest(String text) {
        this(text, null);
    }

    public EntityMatchRequest(String text, EIURI uri) {
        this.text = text;
        this.uri = uri;
    }

    public String getText() {
        return text;
    }

    /** The class that limits the matches, or null. */
    public EIURI getURI() {
        return uri;
    }

    /** The property whose values the matches must be, or null. */
    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public int getMaxMatches() {
        return maxMatches;
    }

    public void setMaxMatches(int maxMatches) {
        this.maxMatches = maxMatches;
    }

    @Override
    public String toString() {
        return "EntityMatchRequest[text=" + text + ", uri=" + uri + ", property=" + property
                + ", maxMatches=" + maxMatches + "]";
    }
}
