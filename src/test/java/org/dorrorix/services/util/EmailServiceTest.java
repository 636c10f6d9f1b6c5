/*
 * Sends mail through EmailService to a GreenMail SMTP server that each test starts on its own port
 * and stops afterwards, then reads what the server received.
 */
package org.dorrorix.services.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class EmailServiceTest {

    private GreenMail smtp;
    private int port;

    @Before
    public void startSmtp() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so that
        // GreenMail can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @After
    public void stopSmtp() {
        smtp.stop();
    }

    @Test
    public void sendsToEveryRecipientFromThePostmaster() throws Exception {
        EmailMessage msg = new EmailMessage();
        msg.setSubject("Cell lines");
        msg.setPlainText("Results attached");
        // A recipient may have no display name.
        msg.addRecipient(null, "a@example.org");
        msg.addRecipient("B", "b@example.org");
        msg.addPostmaster("Search", new InternetAddress("postmaster@example.org"));

        new EmailService(new SmtpConfig("127.0.0.1", port, false, "", "")).sendEmail(msg);

        MimeMessage[] received = smtp.getReceivedMessages();
        // GreenMail stores one message per recipient, so two recipients give two received
        // messages.
        assertEquals(2, received.length);
        assertEquals("Cell lines", received[0].getSubject());
        assertEquals("Results attached", GreenMailUtil.getBody(received[0]).trim());
        assertTrue(received[0].getFrom()[0].toString().contains("postmaster@example.org"));
    }

    @Test(expected = AddressException.class)
    public void refusesAnIllFormedAddress() throws Exception {
        // The address is parsed when it is added, so the exception comes before anything is sent.
        new EmailMessage().addRecipient(null, "not an address@");
    }
}
