/*
 * Mails a contact form's message to the contacts of a resource's provider. init reads the Spring
 * web context to build the node lookup and the mail service, which contactMessage then uses.
 * contactMessage finds the repository whose institution namespace covers the provider and follows
 * the provider's contact persons to their e-mail addresses. It then sends the plain-text form of
 * getMessageContent, with the configured postmaster added.
 */
package org.dorrorix.ui.gwt.instance.server;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.ContactBean;
import org.dorrorix.services.repository.InstanceProvider;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.dorrorix.services.uiconfig.CommonUIConfigManager;
import org.dorrorix.services.util.EmailMessage;
import org.dorrorix.services.util.EmailService;
import org.dorrorix.ui.gwt.instance.InstanceUIConstants;
import org.dorrorix.ui.gwt.instance.rpc.ContactServiceRemote;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The contact service of the instance page: the contact form's message, as text or HTML, and its
 * mail to the contacts of the resource's provider, read from the provider's repository.
 */
public class ContactServlet extends RemoteServiceServlet implements ContactServiceRemote {

    private static final long serialVersionUID = 1L;

    private InstanceProviders providers;
    private EmailService emailService;

    @Override
    public void init() {
        // Both fields are filled here, before calls are served, and contactMessage relies on them.
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        providers = new InstanceProviders(ctx);
        emailService = ctx.getBean(EmailService.class);
    }

    /** False, and nothing sent, when the sender's address or the message is empty. */
    public boolean contactMessage(String sessionId, ContactBean contact) throws RepositoryProviderException {
        // A null or whitespace-only address or message counts as empty, so this check runs before
        // any repository lookup or mail is built.
        if (isEmpty(contact.getFromEmail()) || isEmpty(contact.getMessage())) {
            return false;
        }
        EIURI providerUri = contact.getProvider().getURI();
        // The provider URI is matched by namespace prefix against the institutions of the
        // harvested nodes, and null means no namespace covers it.
        InstanceProvider repository = providers.forInstance(providerUri);
        if (repository == null) {
            throw new RepositoryProviderException("No node holds " + providerUri, ExternalServiceExceptionType.FAILED_ACTION);
        }
        EmailMessage mail = new EmailMessage();
        mail.setSubject("About " + contact.getResource().getLabel());
        mail.setPlainText(getMessageContent(sessionId, contact, false));
        try {
            // The provider's hasContact values are person entities, and each is read as its own
            // instance to get its email values, so one person with two addresses adds two
            // recipients. A missing property, read as null, counts as an empty set.
            Set<EIEntity> persons = repository.getViewInstance(sessionId, providerUri)
                    .getObjectProperty(InstanceUIConstants.HAS_CONTACT_ENTITY);
            for (EIEntity person : persons == null ? Set.<EIEntity>of() : persons) {
                Set<String> addresses = repository.getViewInstance(sessionId, person.getURI())
                        .getDatatypeProperty(InstanceUIConstants.EMAIL_ENTITY);
                for (String address : addresses == null ? Set.<String>of() : addresses) {
                    mail.addRecipient(person.getLabel(), address);
                }
            }
            // Only AddressException and IllegalStateException are caught below, so this exception
            // leaves the method unchanged.
            if (mail.getRecipients().isEmpty()) {
                throw new RepositoryProviderException("No contact address for " + providerUri,
                        ExternalServiceExceptionType.FAILED_ACTION);
            }
            // The postmaster address comes from configuration, and a malformed one makes the
            // InternetAddress constructor throw AddressException, which is wrapped below.
            mail.addPostmaster(CommonUIConfigManager.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_POSTMASTER_NAME),
                    new InternetAddress(CommonUIConfigManager.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_POSTMASTER_ADDRESS)));
            emailService.sendEmail(mail);
        } catch (AddressException | IllegalStateException e) {
            // Both kinds of failure reach the caller as a FAILED_ACTION
            // RepositoryProviderException that keeps the original as its cause.
            throw new RepositoryProviderException(e.getMessage(), e, ExternalServiceExceptionType.FAILED_ACTION);
        }
        return true;
    }

    /** The sender, the resource and the message, as plain text or as HTML. */
    public String getMessageContent(String sessionId, ContactBean contact, boolean htmlFormat) {
        // A blank sender name drops the name and its space, leaving only the address in angle
        // brackets.
        String from = (isEmpty(contact.getFromName()) ? "" : contact.getFromName() + " ") + "<" + contact.getFromEmail() + ">";
        EIEntity resource = contact.getResource();
        if (!htmlFormat) {
            return "From: " + from + "\nAbout: " + resource.getLabel() + " (" + resource.getURI() + ")\n\n"
                    + contact.getMessage();
        }
        // Each user-supplied part is escaped before it enters the markup, so the angle brackets
        // around the address become entities. Line breaks turn into br tags only after escaping,
        // so those tags stay live.
        return "<p>From: " + SafeHtmlUtils.htmlEscape(from) + "</p><p>About: <a href=\""
                + SafeHtmlUtils.htmlEscape(resource.getURI().toString()) + "\">" + SafeHtmlUtils.htmlEscape(resource.getLabel())
                + "</a></p><p>" + SafeHtmlUtils.htmlEscape(contact.getMessage()).replace("\n", "<br>") + "</p>";
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
