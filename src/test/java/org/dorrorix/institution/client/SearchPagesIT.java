package org.dorrorix.institution.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.test.PageHarness;
import org.junit.After;
import org.junit.Test;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

/**
 * The search pages (search/index.html) in headless Chromium on the packaged WAR, each mode with
 * repository stand-ins in place of its nodes: the node on 8090 (North) and, in central mode, the
 * one on 8091 (South).
 */
public class SearchPagesIT {

    /**
     * The result count text, which most of the waits below compare.
     */
    private static final By COUNT = By.className("resultCount");
    /**
     * Matches the count of a first page of ten for any total, so it also matches a count taken
     * before the harvests finish.
     */
    private static final Pattern ALL = Pattern.compile("1 - 10 of \\d+ results");

    private final List<RepositoryStandIn> repositories = new ArrayList<RepositoryStandIn>();
    private PageHarness page;

    @After
    public void stop() throws Exception {
        // page stays null if start failed before the harness started.
        if (page != null) {
            page.stop();
        }
        for (RepositoryStandIn repository : repositories) {
            repository.stop();
        }
    }

    /** The mode's program over copies of its files whose nodes are the stand-ins, with the settings given. */
    private void start(String mode, int nodes, String... settings) throws Exception {
        Path dir = Files.createTempDirectory("search-pages-");
        Properties config = new Properties();
        // Reads the mode's packaged properties, e.g. dorrorix-central.properties for mode central.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("dorrorix-" + mode + ".properties")) {
            config.load(in);
        }
        for (int i = 0; i < nodes; i++) {
            // Started before the files are rewritten, because their base URLs replace the node
            // URLs.
            repositories.add(RepositoryStandIn.start(0));
        }
        for (String file : new String[] {"node-registry.xml", "local-node.xml"}) {
            String text;
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(file)) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (int i = 0; i < nodes; i++) {
                text = text.replace("http://127.0.0.1:809" + i + "/", repositories.get(i).getBaseUrl());
            }
            Files.writeString(dir.resolve(file), text.replace("127.0.0.1:8091", "127.0.0.1:1"));
        }
        config.setProperty("NODE_REGISTRY_FILE", dir.resolve("node-registry.xml").toString());
        config.setProperty("LOCAL_NODE_FILE", dir.resolve("local-node.xml").toString());
        // Applied after the packaged properties are loaded, so a setting given here overrides one
        // of the same name; settings alternate names and values.
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve("test.properties"))) {
            config.store(out, null);
        }
        page = PageHarness.start(mode, dir.resolve("test.properties").toString(), Collections.emptyMap());
    }

    /**
     * The page once its first search lists all the resources that the stand-ins publish (21 each),
     * reloaded while the harvests at start run.
     */
    private int openWithAllResults(int nodes) {
        // For nodes = 2 this is "1 - 10 of 42 results".
        final String all = "1 - 10 of " + (21 * nodes) + " results";
        page.open("search/");
        page.waitFor(driver -> {
            // Reads an empty text while the count element is absent; an empty text matches neither
            // case below, so the wait goes on without a reload.
            String text = driver.findElements(COUNT).isEmpty() ? "" : driver.findElement(COUNT).getText();
            // A first-page count below the full total, or the no-resources message, means the
            // harvests are still running, so the page is reloaded to search again.
            boolean harvesting = ALL.matcher(text).matches() && !text.equals(all)
                    || driver.findElements(By.xpath("//div[@class='resultList']/div[.='No resources found.']")).size() > 0;
            if (harvesting) {
                driver.navigate().refresh();
            }
            return text.equals(all);
        });
        // The total is computed, not read back, and is returned only after the wait has seen
        // exactly that count.
        return 21 * nodes;
    }

    private void waitForCount(String text) {
        page.waitFor(ExpectedConditions.textToBe(COUNT, text));
    }

    private List<String> resultLabels() {
        List<String> labels = new ArrayList<String>();
        for (WebElement link : page.driver.findElements(By.cssSelector(".result a"))) {
            labels.add(link.getText());
        }
        return labels;
    }

    private List<String> breadcrumbs() {
        List<String> crumbs = new ArrayList<String>();
        for (WebElement crumb : page.driver.findElement(By.className("navBar")).findElements(By.className("searchBreadcrumb"))) {
            // Only breadcrumbs that are displayed are listed, so hidden ones are not counted as
            // active filters.
            if (crumb.isDisplayed()) {
                crumbs.add(crumb.getText());
            }
        }
        return crumbs;
    }

    @Test
    public void institutionSearchPagesFiltersAndSuggests() throws Exception {
        start("institution", 1);
        int all = openWithAllResults(1);
        assertEquals("North Research Institute", page.driver.findElement(By.id("institutionName_container")).getText());
        assertTrue(page.driver.findElement(By.id("logo_container")).getAttribute("src").endsWith("/images/north-logo.svg"));
        page.screenshot("search-institution");

        page.driver.findElement(By.cssSelector(".navBar img[src$='pagination-rightarrow.png']")).click();
        waitForCount("11 - 20 of " + all + " results");
        new Select(page.driver.findElement(By.cssSelector(".navBar select"))).selectByValue("20");
        waitForCount("1 - 20 of " + all + " results");
        List<String> relevance = resultLabels();
        new Select(page.driver.findElements(By.cssSelector(".navBar select")).get(1)).selectByVisibleText("Name");
        // Waits until the order differs from the relevance order and all 20 rows are present, so a
        // half-redrawn list is not read.
        page.waitFor(driver -> !resultLabels().equals(relevance) && resultLabels().size() == 20);
        List<String> byName = resultLabels();
        List<String> sorted = new ArrayList<String>(byName);
        // A case-insensitive sort of the shown labels must give back the same order the page shows
        // when sorted by name.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, byName);

        page.driver.findElement(By.xpath("//div[contains(@class,'resourceClassLabel')][starts-with(.,'Laboratories and cores')]")).click();
        // Of the 21 resources, this class filter leaves two, and its breadcrumb is the class
        // label.
        waitForCount("1 - 2 of 2 results");
        assertEquals(Collections.singletonList("Laboratories and cores"), breadcrumbs());
        page.waitFor(By.cssSelector(".selectedResourceClass"));
        assertTrue(page.driver.findElement(By.cssSelector(".selectedResourceClass")).getText().startsWith("Laboratories and cores"));
        page.screenshot("search-institution-type");
        page.driver.findElement(By.linkText("Clear all filters")).click();
        waitForCount("1 - 20 of " + all + " results");
        assertEquals(Collections.emptyList(), breadcrumbs());

        WebElement box = page.driver.findElement(By.cssSelector(".searchBar input"));
        box.click();
        box.sendKeys("cell");
        page.driver.findElement(By.xpath("//div[@class='searchBar']/button[.='Search']")).click();
        page.waitFor(driver -> breadcrumbs().equals(Collections.singletonList("\"cell\"")));
        // the same search again shows its page again (a page view more)
        long views = (Long) page.driver.executeScript("return _gaq.length");
        page.driver.findElement(By.xpath("//div[@class='searchBar']/button[.='Search']")).click();
        // Waits for the _gaq array to grow past the length read before the search was repeated.
        page.waitFor(driver -> (Long) page.driver.executeScript("return _gaq.length") > views);
        String termCount = page.driver.findElement(COUNT).getText();
        // A term search gives a single page, with one digit on each side of "of".
        assertTrue(termCount, termCount.matches("1 - \\d of \\d results"));
        page.driver.findElement(By.xpath("//div[contains(@class,'searchBreadcrumb')]/div[.='\"cell\"']")).click();
        // Clicking the term's breadcrumb removes the term, and the page size stays at 20.
        waitForCount("1 - 20 of " + all + " results");
        assertEquals(Collections.emptyList(), breadcrumbs());

        box = page.driver.findElement(By.cssSelector(".searchBar input"));
        box.click();
        box.sendKeys("Stem");
        // The suggestion popup must show a row with Stem Cell Core while the box holds "Stem".
        page.waitFor(By.xpath("//div[contains(@class,'gwt-SuggestBoxPopup')]//td[contains(.,'Stem Cell Core')]"));
        page.screenshot("search-institution-suggestions");
    }

    @Test
    public void centralSearchBarAndCollectionFilter() throws Exception {
        start("central", 2);
        int all = openWithAllResults(2);
        page.waitFor(By.cssSelector("#searchPanel .searchBar input"));
        Select collections = new Select(page.driver.findElement(By.className("institutionListBox")));
        collections.selectByVisibleText("Choose Collections...");
        page.waitFor(By.className("institutionSelectionWindow"));
        // the last group, open: every institution in service; South chosen, with its group, then unchosen
        String group = "//div[contains(@class,'institutionGroupTree')]/div[last()][contains(.,'All Collections')]";
        // South is clicked, then its group, then South again, which leaves North as the only
        // choice.
        page.driver.findElement(By.xpath(group + "//div[.='South Medical College']")).click();
        page.driver.findElement(By.xpath(group + "//div[.='All Collections']")).click();
        page.driver.findElement(By.xpath(group + "//div[.='South Medical College']")).click();
        page.driver.findElement(By.xpath("//button[.='Add Selected']")).click();
        page.screenshot("search-central-collections");
        page.driver.findElement(By.xpath("//button[.='OK']")).click();
        page.waitFor(driver -> breadcrumbs().equals(Collections.singletonList("At North Research Institute")));
        String count = page.driver.findElement(COUNT).getText();
        // With only North searched the total halves: 42 / 2 = 21.
        assertEquals("1 - 10 of " + (all / 2) + " results", count);
        for (WebElement details : page.driver.findElements(By.className("resultDetails"))) {
            // Each result's details end with its institution, so every result here must come from
            // North.
            assertTrue(details.getText(), details.getText().endsWith(" at North Research Institute"));
        }
        page.screenshot("search-central-filtered");

        collections = new Select(page.driver.findElement(By.className("institutionListBox")));
        collections.selectByVisibleText("All Collections");
        waitForCount("1 - 10 of " + all + " results");
        assertEquals(Collections.emptyList(), breadcrumbs());
    }

    @Test
    public void loginRequiredRefusesBadLoginsThenLogsInAndOut() throws Exception {
        // Sets a login requirement for search through the settings pairs that start writes into
        // test.properties.
        start("institution", 1, "SEARCH_REQUIRES_LOGIN", "true");
        page.open("search/");
        page.waitFor(By.className("loginBox"));
        // Waits until the institution choices are loaded before typing into the login box.
        page.waitFor(By.xpath("//div[@class='loginBox']//select/option[.='North Research Institute']"));
        WebElement user = page.driver.findElement(By.xpath("//div[@class='loginBox']//input[@type='text'][1]"));
        WebElement login = page.driver.findElement(By.xpath("//div[@class='loginBox']//button[.='Log in']"));
        user.click();
        // Clicking Log in with nothing typed must raise the username alert first.
        login.click();
        expectAlert("A username is required");
        user.sendKeys("alice");
        login.click();
        expectAlert("A password is required");
        // Clicks the second text box, then waits for a password input before typing into it.
        page.driver.findElement(By.xpath("//div[@class='loginBox']//input[@type='text'][2]")).click();
        WebElement password = page.waitFor(By.xpath("//div[@class='loginBox']//input[@type='password']"));
        password.sendKeys("wrong");
        login.click();
        expectAlert("Please check username, password and institution");
        page.screenshot("search-login");
        password.clear();
        password.sendKeys("alice-pw");
        login.click();

        page.waitFor(ExpectedConditions.textToBe(By.cssSelector("#password_container .logoutPanel .gwt-Label"), "Welcome, alice"));
        page.waitFor(ExpectedConditions.invisibilityOfElementLocated(By.className("loginBox")));
        // Reloads the page while the harvests run, so the welcome check after it confirms the
        // login lasts through a reload.
        openWithAllResults(1);
        page.waitFor(ExpectedConditions.textToBe(By.cssSelector("#password_container .logoutPanel .gwt-Label"), "Welcome, alice"));
        page.screenshot("search-logged-in");
        page.driver.findElement(By.linkText("Log out")).click();
        page.waitFor(By.className("loginBox"));
        assertTrue(page.driver.findElements(By.xpath("//*[starts-with(.,'Welcome,')]")).stream().noneMatch(WebElement::isDisplayed));
        // Logging out must also remove the dorrorix_session cookie.
        assertTrue(page.driver.manage().getCookieNamed("dorrorix_session") == null);
    }

    private void expectAlert(String text) {
        Alert alert = page.waitFor(ExpectedConditions.alertIsPresent());
        assertEquals(text, alert.getText());
        // Accepting the alert closes it, so the page can take the next click.
        alert.accept();
    }
}
