package org.dorrorix.suggest;

import org.dorrorix.model.EIEntity;

/**
 * One suggestion: the matched entity, the label that matched, that label with the matching text
 * highlighted, and the labels of its root type and binding type.
 */
public interface EntityMatch {

    /** The matched entity, with its main label. */
    EIEntity getEntity();

    /** The matched label (the main label or a synonym) with the matching text in bold. */
    String getHighlight();

    /** The label that matched, the main label or a synonym. */
    String getMatchLabel();

    String getRootTypeLabel();

    void setRootTypeLabel(String rootTypeLabel);

    /** The URI of the type the match is bound to, or null. */
    String getBindingTypeURIStr();

    void setBindingTypeURIStr(String bindingTypeURIStr);

    /** The URI string of the matched entity. */
    default String getEntityURIString() {
        return getEntity().getURI().toString();
    }
}
