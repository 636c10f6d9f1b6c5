package org.dorrorix.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The URI of a class, property or instance, kept as its string. Two EIURIs are equal when their
 * strings are; a missing or empty string is the null URI, {@link #NULL_EIURI}.
 */
public class EIURI implements IsSerializable {

    /** The null URI: its string is empty, so toString() never returns null. */
    public static final EIURI NULL_EIURI = new EIURI("");

    private String uri;

    /** For GWT serialization; callers use {@link #create(String)}. */
    protected EIURI() {
        this("");
    }

    private EIURI(String uri) {
        this.uri = uri;
    }

    /** Returns {@link #NULL_EIURI} for null or "", otherwise a URI holding the given string. */
    public static EIURI create(String uri) {
        if (uri == null || uri.length() == 0) {
            return NULL_EIURI;
        }
        return new EIURI(uri);
    }

    public boolean isNullEIURI() {
        return uri == null || uri.length() == 0;
    }

    /**
     * The part up to and including the last '#' or '/', or null for the null URI or a URI with
     * neither character.
     */
    public String getNamespace() {
        int split = splitIndex();
        return split < 0 ? null : uri.substring(0, split + 1);
    }

    /**
     * The local name, the part after the last '#' or '/' (the whole string if there is neither);
     * "" for the null URI.
     */
    public String getId() {
        if (isNullEIURI()) {
            return "";
        }
        return uri.substring(splitIndex() + 1);
    }

    private int splitIndex() {
        if (isNullEIURI()) {
            return -1;
        }
        return Math.max(uri.lastIndexOf('#'), uri.lastIndexOf('/'));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EIURI)) {
            return false;
        }
        return toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** The URI string; "" for the null URI. */
    @Override
    public String toString() {
        return uri == null ? "" : uri;
    }
}
