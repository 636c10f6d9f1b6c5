package org.dorrorix.ui.gwt.search.stemcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.test.PageHarness;
import org.dorrorix.ui.gwt.search.stemcell.server.NodeStemCellSearchServletTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The stem cell search page in headless Chromium, on the packaged WAR in institution mode over the repository stand-in. */
public class StemCellSearchPageIT {

    private static RepositoryStandIn repository;
    private static GreenMail smtp;
    /**
     * Package-visible and not final, because CentralStemCellSearchPageIT sets it to its own
     * harness before calling these helpers.
     */
    static PageHarness page;

    @BeforeClass
    public static void start() throws Exception {
        repository = RepositoryStandIn.start(0);
        // The free port is read from a socket that is closed before GreenMail starts, so GreenMail
        // can bind it; EMAIL_PORT is later read back from the running server.
        try (ServerSocket s = new ServerSocket(0)) {
            smtp = new GreenMail(new ServerSetup(s.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        }
        smtp.start();
        Properties config = config("institution", repository, repository);
        config.setProperty("EMAIL_PORT", String.valueOf(smtp.getSmtp().getPort()));
        page = PageHarness.start("institution", write(config), Collections.emptyMap());
    }

    @AfterClass
    public static void stop() throws Exception {
        page.stop();
        smtp.stop();
        repository.stop();
    }

    /** The mode's configuration with registry and local node on the stand-ins. */
    static Properties config(String mode, RepositoryStandIn north, RepositoryStandIn south) throws Exception {
        Properties config = new Properties();
        config.load(StemCellSearchPageIT.class.getResourceAsStream("/dorrorix-" + mode + ".properties"));
        config.setProperty("NODE_REGISTRY_FILE", NodeStemCellSearchServletTest.copy("node-registry.xml", north, south));
        config.setProperty("LOCAL_NODE_FILE", NodeStemCellSearchServletTest.copy("local-node.xml", north, south));
        return config;
    }

    /**
     * Stores the settings in a temporary file deleted when the JVM exits, and returns its path for
     * the harness.
     */
    static String write(Properties config) throws Exception {
        File file = File.createTempFile("stemcell", ".properties");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            config.store(out, null);
        }
        return file.getPath();
    }

    /** The form's dropdown: 0 sex, 1 age, 2 genetic alteration, 3 collection; once filled (a ValueListBox also offers its first value, null, as ""). */
    static Select dropdown(int index) {
        // Waits until all four selects exist and no option reads "Loading...", so indices and
        // option lists are stable before use.
        page.waitFor(d -> d.findElements(By.cssSelector("#form_container select")).size() == 4
                && d.findElements(By.xpath("//option[.='Loading...']")).isEmpty());
        return new Select(page.driver.findElements(By.cssSelector("#form_container select")).get(index));
    }

    static List<String> options(int index) {
        List<String> texts = new ArrayList<String>();
        for (WebElement option : dropdown(index).getOptions()) {
            texts.add(option.getText());
        }
        return texts;
    }

    /** Searches and waits for the table's column to list the values. */
    static void search(int column, String... values) {
        page.driver.findElement(By.id("search")).click();
        waitColumn(column, values);
    }

    private static void waitColumn(int column, String... values) {
        page.waitFor(d -> {
            List<String> texts = new ArrayList<String>();
            try {
                // td indices in XPath are 1-based, so column 2 is the second cell of each row in
                // the first tbody.
                for (WebElement cell : d.findElements(By.xpath("//table[@id='results']/tbody[1]/tr/td[" + column + "]"))) {
                    texts.add(cell.getText());
                }
            } catch (StaleElementReferenceException replacedByTheNextResults) {
                return false;
            }
            return texts.equals(List.of(values));
        });
    }

    /**
     * Selects one option, expects the subject column to list the given donors, saves a screenshot
     * named after the option with spaces as hyphens, then resets to index 0 so the next
     * restriction starts from an unrestricted form.
     */
    private void searchBy(int dropdown, String option, String... subjects) throws Exception {
        dropdown(dropdown).selectByVisibleText(option);
        search(2, subjects);
        page.screenshot("stemcell-by-" + option.replace(' ', '-'));
        dropdown(dropdown).selectByIndex(0);
    }

    @Test
    public void searchesByEachRestrictionAndSortsAColumn() throws Exception {
        page.open("stemcell/index.html");
        search(2, "Donor 1", "Donor 2", "Donor 3");
        page.screenshot("stemcell-all");
        // Clicking the Human Subject header must reverse the column to Donor 3, 2, 1.
        page.driver.findElement(By.xpath("//table[@id='results']//th[.='Human Subject']")).click();
        waitColumn(2, "Donor 3", "Donor 2", "Donor 1");
        page.screenshot("stemcell-sorted");
        searchBy(0, "Female", "Donor 2", "Donor 3");
        searchBy(1, "40 to 59", "Donor 2");
        searchBy(2, "LRRK2 G2019S <Genetic Alteration>", "Donor 1");
        searchBy(3, "Diabetes cell line collection <Collection>", "Donor 3");
    }

    @Test
    public void dropdownsListTheRepositorysValues() {
        // Each list begins with the placeholder and ends with the empty entry for the
        // ValueListBox's null value, as the dropdown comment says.
        page.open("stemcell/index.html");
        assertEquals(List.of("Choose from dropdown", "LRRK2 G2019S <Genetic Alteration>", "SNCA triplication <Genetic Alteration>", ""),
                options(2));
        assertEquals(List.of("Choose from dropdown", "Diabetes cell line collection <Collection>",
                "Parkinson cell line collection <Collection>", ""), options(3));
    }

    @Test
    public void csvDownloadOfTheSearch() throws Exception {
        page.open("stemcell/index.html");
        dropdown(0).selectByVisibleText("Female");
        search(2, "Donor 2", "Donor 3");
        // The CSV link's href is fetched directly over HTTP, without the browser, so the file's
        // content can be read.
        String csv = new String(new URL(page.driver.findElement(By.id("csv")).getAttribute("href")).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        String[] lines = csv.split("\r\n");
        assertEquals("Search criteria: Sex: Female", lines[0]);
        assertTrue(lines[2], lines[2].startsWith("Stem Cell Core,Donor 2,"));
        assertEquals(4, lines.length);
    }

    /**
     * Clears the address field, sends the search, and waits for the status line to show exactly
     * the expected text.
     */
    private void mail(String to, String status) throws Exception {
        WebElement field = page.driver.findElement(By.id("mailTo"));
        field.clear();
        field.sendKeys(to);
        page.driver.findElement(By.id("mailSend")).click();
        page.waitFor(d -> d.findElement(By.id("mailStatus")).getText().equals(status));
    }

    @Test
    public void mailsTheSearchToOneOrTwoAddressesAndRefusesAnIllFormedOne() throws Exception {
        page.open("stemcell/index.html");
        search(2, "Donor 1", "Donor 2", "Donor 3");
        mail("alice@127.0.0.1", "Sent to alice@127.0.0.1");
        mail("alice@127.0.0.1, bruno@127.0.0.1", "Sent to alice@127.0.0.1, bruno@127.0.0.1");
        // One address then two give 1 + 2 = 3 received messages, one per recipient.
        assertEquals(3, smtp.getReceivedMessages().length);
        assertTrue(smtp.getReceivedMessages()[0].getContent().toString().contains("stemcell/stemcellsearch?"));
        mail("not an address@", "Not sent: check the addresses");
        page.screenshot("stemcell-mail-refused");
        // The count is still 3 after the ill-formed address, so the refusal sent nothing.
        assertEquals(3, smtp.getReceivedMessages().length);
    }
}
