package org.dorrorix.ui.gwt.instance.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.dorrorix.institution.server.InstitutionContextListener;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.repository.ContactBean;
import org.dorrorix.services.util.EmailService;
import org.dorrorix.services.util.SmtpConfig;
import org.dorrorix.ui.gwt.instance.InstanceUIConstants;
import org.dorrorix.ui.gwt.search.server.ModeContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanPostProcessor;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Institution mode: the instance page's services over the repository stand-in, GreenMail as SMTP. */
public class InstanceServicesTest {

    private static final InstitutionContextListener listener = new InstitutionContextListener();
    private static GreenMail smtp;
    private static ModeContext ctx;
    private static InstanceServlet instances;
    private static ContactServlet contact;
    private static String session;

    @BeforeClass
    public static void start() throws Exception {
        final int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        ctx = new ModeContext("institution", new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String name) {
                return bean instanceof EmailService ? new EmailService(new SmtpConfig("127.0.0.1", port, false, "", "")) : bean;
            }
        });
        listener.contextInitialized(ctx.event());
        instances = ctx.servlet(new InstanceServlet());
        contact = ctx.servlet(new ContactServlet());
        session = AuthenticationManager.getInstance().logIn();
    }

    @AfterClass
    public static void stop() throws Exception {
        ctx.close(listener);
        smtp.stop();
    }

    private static EIURI uri(String id) {
        return EIURI.create(ctx.repository.getBaseUrl() + "i/" + id);
    }

    private static ContactBean message(String fromEmail, String message) {
        return new ContactBean(EIEntity.create(uri("document-1"), "Confocal microscope user guide"),
                EIEntity.create(uri("lab-imaging"), "Imaging Laboratory"), "Ana Ruiz", fromEmail, message);
    }

    @Test
    public void instanceWithItsPropertiesTooltipsAndReferencingResources() throws Exception {
        EIInstance lab = instances.getEIInstance(session, uri("lab-imaging"));
        assertEquals("Imaging Laboratory", lab.getInstanceLabel());
        assertEquals("Core Laboratory", lab.getInstanceType().getLabel());
        assertEquals("Bruno Lind", lab.getObjectProperty(InstanceUIConstants.HAS_CONTACT_ENTITY).iterator().next().getLabel());
        assertEquals("The person to ask about the laboratory.",
                instances.getToolTips(session, lab).get(InstanceUIConstants.HAS_CONTACT_ENTITY.getURI()));
        List<String> referencing = new ArrayList<String>();
        for (EIInstanceMinimal resource : instances.setReferencingResources(session, lab).getReferencedBy()) {
            referencing.add(resource.getInstanceLabel());
        }
        assertEquals(List.of("Confocal microscope user guide", "Zebrafish wild type line"), referencing);
        assertSame(EIInstance.NULL_INSTANCE, instances.getEIInstance(session, uri("document-draft")));
        assertSame(EIInstance.NULL_INSTANCE, instances.getEIInstance(session, EIURI.create("http://elsewhere.org/i/1")));
    }

    @Test
    public void messageContentAsTextAndHtml() throws Exception {
        ContactBean message = message("ana@example.org", "Can I book it?\nThanks <3");
        assertEquals("From: Ana Ruiz <ana@example.org>\nAbout: Confocal microscope user guide (" + uri("document-1")
                + ")\n\nCan I book it?\nThanks <3", contact.getMessageContent(session, message, false));
        assertEquals("<p>From: Ana Ruiz &lt;ana@example.org&gt;</p><p>About: <a href=\"" + uri("document-1")
                + "\">Confocal microscope user guide</a></p><p>Can I book it?<br>Thanks &lt;3</p>",
                contact.getMessageContent(session, message, true));
    }

    @Test
    public void messageIsMailedToTheProvidersContact() throws Exception {
        ContactBean message = message("ana@example.org", "Can I book it?");
        int before = smtp.getReceivedMessages().length;
        assertTrue(contact.contactMessage(session, message));
        MimeMessage mail = smtp.getReceivedMessages()[before];
        assertEquals("Bruno Lind <bruno@127.0.0.1>", mail.getAllRecipients()[0].toString());
        assertEquals("About Confocal microscope user guide", mail.getSubject());
        assertEquals(contact.getMessageContent(session, message, false), GreenMailUtil.getBody(mail).replace("\r\n", "\n"));
    }

    @Test
    public void emptySenderOrMessageIsRefused() throws Exception {
        int before = smtp.getReceivedMessages().length;
        assertFalse(contact.contactMessage(session, message("", "Can I book it?")));
        assertFalse(contact.contactMessage(session, message("ana@example.org", " ")));
        assertEquals(before, smtp.getReceivedMessages().length);
    }
}
