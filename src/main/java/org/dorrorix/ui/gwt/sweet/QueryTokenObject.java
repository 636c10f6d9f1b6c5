package org.dorrorix.ui.gwt.sweet;

import org.dorrorix.model.EIURI;

/**
 * A history token of the data tool's page: a mode and the URI of the instance shown, as
 * "mode:uri".
 */
public class QueryTokenObject {

    public enum Mode { view, edit, duplicate }

    private final Mode mode;
    private final EIURI instanceUri;

    public QueryTokenObject(Mode mode, EIURI instanceUri) {
        this.mode = mode;
        this.instanceUri = instanceUri;
    }

    /** The token's parts; null for a token of another form. */
    public static QueryTokenObject parse(String token) {
        int colon = token.indexOf(':');
        for (Mode mode : Mode.values()) {
            if (colon > 0 && mode.name().equals(token.substring(0, colon))) {
                return new QueryTokenObject(mode, EIURI.create(token.substring(colon + 1)));
            }
        }
        return null;
    }

    public Mode getMode() {
        return mode;
    }

    public EIURI getInstanceUri() {
        return instanceUri;
    }

    @Override
    public String toString() {
        return mode.name() + ":" + instanceUri;
    }
}
