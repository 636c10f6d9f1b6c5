/*
 * Builds one JavaMail session from the SMTP settings at construction and sends each message
 * through it, from the message's postmaster to all its recipients.
 */
package org.dorrorix.services.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends {@link EmailMessage}s through the SMTP server of its {@link SmtpConfig}.
 */
public class EmailService {

    private static final Log logger = LogFactory.getLog(EmailService.class);

    private final Session session;

    public EmailService(final SmtpConfig smtp) {
        Properties props = new Properties();
        props.put("mail.smtp.host", smtp.getHost());
        props.put("mail.smtp.port", String.valueOf(smtp.getPort()));
        props.put("mail.smtp.ssl.enable", String.valueOf(smtp.isSsl()));
        // Authentication is switched on only when a user is configured. Otherwise the
        // authenticator below is never asked for credentials.
        props.put("mail.smtp.auth", String.valueOf(smtp.hasUser()));
        // getInstance creates a separate session for these properties rather than the shared
        // default one.
        session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtp.getUser(), smtp.getPassword());
            }
        });
    }

    /**
     * Sends the message to all its recipients.
     *
     * @throws IllegalStateException when the SMTP server does not take it
     */
    public void sendEmail(EmailMessage message) {
        try {
            MimeMessage mime = new MimeMessage(session);
            mime.setFrom(message.getPostmaster());
            mime.setRecipients(Message.RecipientType.TO,
                    message.getRecipients().toArray(new InternetAddress[0]));
            // The subject and text are encoded as UTF-8, so non-ASCII content survives.
            mime.setSubject(message.getSubject(), "UTF-8");
            mime.setText(message.getPlainText(), "UTF-8");
            // Transport.send connects, sends and closes on every call.
            Transport.send(mime);
            logger.info("Sent mail '" + message.getSubject() + "' to " + message.getRecipients());
        } catch (MessagingException e) {
            // Send failures are wrapped as an unchecked exception, so callers do not need to catch
            // the mail API's exceptions.
            throw new IllegalStateException("Could not send mail: " + e.getMessage(), e);
        }
    }
}
