package org.dorrorix.services.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A plain text mail: subject, text, recipients and the postmaster it is sent from. Addresses are
 * checked as they are added.
 */
public class EmailMessage {

    private String subject;
    private String plainText;
    private final List<InternetAddress> recipients = new ArrayList<InternetAddress>();
    private InternetAddress postmaster;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    /**
     * Adds a recipient; the name may be null.
     *
     * @throws AddressException when the address is ill-formed
     */
    public void addRecipient(String name, String address) throws AddressException {
        recipients.add(named(new InternetAddress(address, true), name));
    }

    public List<InternetAddress> getRecipients() {
        return recipients;
    }

    /** Sets the sender, named as given. */
    public void addPostmaster(String name, InternetAddress address) throws AddressException {
        postmaster = named(address, name);
    }

    public InternetAddress getPostmaster() {
        return postmaster;
    }

    private static InternetAddress named(InternetAddress address, String name) throws AddressException {
        if (name != null) {
            try {
                address.setPersonal(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AddressException(e.getMessage());
            }
        }
        return address;
    }
}
