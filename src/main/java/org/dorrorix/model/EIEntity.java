package org.dorrorix.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A URI with its display label. Two entities are equal when their URIs are, whatever their labels,
 * so a label may be changed while the entity sits in a set or map.
 */
public class EIEntity implements IsSerializable {

    /** No entity: the null URI and an empty label. */
    public static final EIEntity NULL_ENTITY = new EIEntity(EIURI.NULL_EIURI, "");

    private EIURI uri;
    private String label;

    /** For GWT serialization; callers use the create methods. */
    protected EIEntity() {
        this(EIURI.NULL_EIURI, "");
    }

    private EIEntity(EIURI uri, String label) {
        this.uri = uri;
        this.label = label;
    }

    /** A null URI becomes {@link EIURI#NULL_EIURI} and a null label "". */
    public static EIEntity create(EIURI uri, String label) {
        return new EIEntity(uri == null ? EIURI.NULL_EIURI : uri, label == null ? "" : label);
    }

    /** The string goes through {@link EIURI#create(String)}, so null or "" gives the null URI. */
    public static EIEntity create(String uri, String label) {
        return create(EIURI.create(uri), label);
    }

    /** Never null; the null URI when the entity has none. */
    public EIURI getURI() {
        return uri == null ? EIURI.NULL_EIURI : uri;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EIEntity)) {
            return false;
        }
        return getURI().equals(((EIEntity) other).getURI());
    }

    @Override
    public int hashCode() {
        return getURI().hashCode();
    }

    /** For logs, e.g. "Mouse <http://example.org/i/1>". */
    @Override
    public String toString() {
        return label + " <" + getURI() + ">";
    }
}
