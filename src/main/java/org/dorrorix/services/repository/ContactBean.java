package org.dorrorix.services.repository;

import java.io.Serializable;

import org.dorrorix.model.EIEntity;

/**
 * The contact form's message about a resource, sent from the instance page to the contact
 * service: the resource, its provider (whose contact gets the message), the sender's name and
 * address, and the message.
 */
public class ContactBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private EIEntity resource;
    private EIEntity provider;
    private String fromName;
    private String fromEmail;
    private String message;

    public ContactBean() {
    }

    public ContactBean(EIEntity resource, EIEntity provider, String fromName, String fromEmail, String message) {
        this.resource = resource;
        this.provider = provider;
        this.fromName = fromName;
        this.fromEmail = fromEmail;
        this.message = message;
    }

    public EIEntity getResource() {
        return resource;
    }

    public EIEntity getProvider() {
        return provider;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getMessage() {
        return message;
    }
}
