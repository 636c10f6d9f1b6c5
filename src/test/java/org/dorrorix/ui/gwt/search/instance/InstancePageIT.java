package org.dorrorix.ui.gwt.search.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.test.PageHarness;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The instance page (search/#inst?uri=...) in headless Chromium on the packaged WAR in institution
 * mode, over a repository stand-in, with GreenMail as the SMTP server.
 */
public class InstancePageIT {

    private static RepositoryStandIn repository;
    private static GreenMail smtp;
    private static PageHarness page;

    @BeforeClass
    public static void start() throws Exception {
        repository = RepositoryStandIn.start(0);
        int smtpPort;
        try (ServerSocket s = new ServerSocket(0)) {
            smtpPort = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        Path dir = Files.createTempDirectory("instance-page-");
        Properties config = new Properties();
        try (InputStream in = InstancePageIT.class.getClassLoader().getResourceAsStream("dorrorix-institution.properties")) {
            config.load(in);
        }
        try (InputStream in = InstancePageIT.class.getClassLoader().getResourceAsStream("local-node.xml")) {
            Files.writeString(dir.resolve("local-node.xml"), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("http://127.0.0.1:8090/", repository.getBaseUrl()));
        }
        config.setProperty("LOCAL_NODE_FILE", dir.resolve("local-node.xml").toString());
        config.setProperty("EMAIL_PORT", String.valueOf(smtpPort));
        try (OutputStream out = Files.newOutputStream(dir.resolve("test.properties"))) {
            config.store(out, null);
        }
        page = PageHarness.start("institution", dir.resolve("test.properties").toString(), Collections.emptyMap());
    }

    @AfterClass
    public static void stop() throws Exception {
        page.stop();
        smtp.stop();
        repository.stop();
    }

    private static String instanceToken(String id) {
        return "search/#inst?uri=" + repository.getBaseUrl() + "i/" + id;
    }

    private static void waitForTitle(String title) {
        page.waitFor(ExpectedConditions.textToBe(By.className("instanceTitle"), title));
    }

    private static List<String> texts(String css) {
        List<String> texts = new ArrayList<String>();
        for (WebElement element : page.driver.findElements(By.cssSelector(css))) {
            texts.add(element.getText());
        }
        return texts;
    }

    private static String alertText() {
        Alert alert = page.waitFor(ExpectedConditions.alertIsPresent());
        String text = alert.getText();
        alert.accept();
        return text;
    }

    @Test
    public void resultOpensItsPageWithSectionsTooltipsAndLinks() throws Exception {
        page.open("search/#results?q=microscope");
        page.waitFor(driver -> {
            if (!driver.findElements(By.xpath("//div[.='No resources found.']")).isEmpty()) {
                driver.navigate().refresh(); // the harvest at start is still running
            }
            return driver.findElements(By.linkText("Confocal microscope user guide")).size() > 0;
        });
        page.driver.findElement(By.linkText("Confocal microscope user guide")).click();
        waitForTitle("Confocal microscope user guide");
        page.waitFor(By.linkText("Imaging Laboratory"));
        assertEquals(List.of("Description", "Contact Information"), texts(".propertySection > .sectionTitle"));
        assertEquals("What the resource is, in a few sentences.",
                page.driver.findElement(By.xpath("//div[@class='ontFieldLabel'][.='description']")).getAttribute("title"));
        page.screenshot("instance-document");

        page.driver.findElement(By.linkText("Imaging Laboratory")).click();
        waitForTitle("Imaging Laboratory");
        page.waitFor(By.className("referencingResources"));
        page.waitFor(By.linkText("Zebrafish wild type line"));
        assertEquals(List.of("Confocal microscope user guide", "Zebrafish wild type line"), texts(".referencingResources a"));
        page.screenshot("instance-lab");

        page.open(instanceToken("cellline-pd1"));
        waitForTitle("NU-iPS-PD1");
        page.waitFor(By.linkText("Donor 1"));
        assertEquals(List.of("Contact Information", "Primary", "Secondary"), texts(".propertySection > .sectionTitle"));
        page.screenshot("instance-cellline");
    }

    @Test
    public void contactFormRefusesEmptyAddressOrMessageAndMailsTheContact() throws Exception {
        page.open(instanceToken("document-1"));
        page.waitFor(By.className("contactForm"));
        List<WebElement> fields = page.driver.findElements(By.className("contactField"));
        WebElement send = page.driver.findElement(By.xpath("//button[.='Send']"));
        fields.get(0).sendKeys("Ana Ruiz");
        fields.get(2).sendKeys("Can I book the microscope?");
        send.click();
        assertEquals("Please enter your e-mail address and a message.", alertText());
        fields.get(1).sendKeys("ana@example.org");
        fields.get(2).clear();
        send.click();
        assertEquals("Please enter your e-mail address and a message.", alertText());
        fields.get(2).sendKeys("Can I book the microscope?");
        send.click();
        page.waitFor(By.xpath("//div[@class='contactForm']/div[.='Message sent']"));
        page.screenshot("instance-contact-sent");

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("Bruno Lind <bruno@127.0.0.1>", mails[0].getAllRecipients()[0].toString());
        assertEquals("From: Ana Ruiz <ana@example.org>\nAbout: Confocal microscope user guide (" + repository.getBaseUrl()
                + "i/document-1)\n\nCan I book the microscope?", GreenMailUtil.getBody(mails[0]).replace("\r\n", "\n"));
        assertTrue(page.driver.findElement(By.className("contactForm")).getText().contains("From: Ana Ruiz <ana@example.org>"));
    }

    @Test
    public void badInstanceTokenAlertsAndGoesBack() throws Exception {
        page.open(instanceToken("document-1"));
        waitForTitle("Confocal microscope user guide");
        for (String bad : new String[] {"search/#inst?uri=http://nowhere.example/i/1", "search/#inst?id=1"}) {
            page.driver.executeScript("location.hash = arguments[0]", bad.substring(bad.indexOf('#') + 1));
            assertEquals("Invalid URL, cannot display resource.", alertText());
            page.waitFor(driver -> driver.getCurrentUrl().endsWith(instanceToken("document-1")));
            waitForTitle("Confocal microscope user guide");
        }
    }
}
