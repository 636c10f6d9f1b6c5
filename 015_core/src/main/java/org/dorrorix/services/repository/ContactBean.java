package org.dorrorix.services.repository;

import java.io.Serializable;

/**
 * The contact form's message about a resource, sent from the instance page to the contact
 * service; its fields are added by the contact service that reads them.
 */
public class ContactBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public ContactBean() {
    }
}
