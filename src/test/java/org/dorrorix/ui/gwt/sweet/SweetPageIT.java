/*
 * Runs the data tool's page against a live repository in a browser driven through Selenium. Setup
 * starts the repository and copies the institution properties and local-node file into a temporary
 * directory, rewriting the node address to the repository's real base URL. It then starts the page
 * harness on that configuration. The repository and page are static and shared across tests, and
 * each test signs in afresh through login. The tests cover a refused login, then login and logout,
 * a full document edit cycle, an embedded instance, and the workflow claim, release and transition
 * buttons.
 */
package org.dorrorix.ui.gwt.sweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.test.PageHarness;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

/**
 * The data tool's page (sweet/index.html) in headless Chromium on the packaged WAR in institution
 * mode, over a repository stand-in.
 */
public class SweetPageIT {

    private static RepositoryStandIn repository;
    private static PageHarness page;

    @BeforeClass
    public static void start() throws Exception {
        // The repository's address is read back later through getBaseUrl rather than assumed.
        repository = RepositoryStandIn.start(0);
        Path dir = Files.createTempDirectory("sweet-page-");
        Properties config = new Properties();
        // Loaded from the classpath so the stored copy keeps every institution-mode key and only
        // overrides the node file.
        try (InputStream in = SweetPageIT.class.getClassLoader().getResourceAsStream("dorrorix-institution.properties")) {
            config.load(in);
        }
        try (InputStream in = SweetPageIT.class.getClassLoader().getResourceAsStream("local-node.xml")) {
            // The file's fixed node address is replaced by the running repository's base URL, so
            // the application talks to this repository.
            Files.writeString(dir.resolve("local-node.xml"), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("http://127.0.0.1:8090/", repository.getBaseUrl()));
        }
        // Points the configuration at the rewritten copy; the whole set is then stored as
        // test.properties for the harness to read.
        config.setProperty("LOCAL_NODE_FILE", dir.resolve("local-node.xml").toString());
        try (OutputStream out = Files.newOutputStream(dir.resolve("test.properties"))) {
            config.store(out, null);
        }
        page = PageHarness.start("institution", dir.resolve("test.properties").toString(), Collections.emptyMap());
    }

    @AfterClass
    public static void stop() throws Exception {
        // The page goes first so the application is not left talking to a repository that has
        // already stopped.
        page.stop();
        repository.stop();
    }

    /**
     * token is a URL fragment appended to the page address, such as "#view:" plus a resource URI,
     * that says what to show after login.
     */
    private static void login(String token, String password) {
        page.open("sweet/index.html" + token);
        // A browser does not reload when only the fragment changes, so the refresh makes each call
        // start from a newly loaded page showing the login form.
        page.driver.navigate().refresh();
        page.waitFor(By.id("user")).sendKeys("alice");
        page.driver.findElement(By.id("password")).sendKeys(password);
        page.driver.findElement(By.id("login")).click();
    }

    /**
     * The trailing TAB moves focus off the field, so the page sees the edit finished before the
     * next step.
     */
    private static void type(WebElement field, String text) {
        field.clear();
        field.sendKeys(text, Keys.TAB);
    }

    /**
     * Matches when the element's text contains text, not only when it equals it.
     */
    private static void waitForText(String id, String text) {
        page.waitFor(ExpectedConditions.textToBePresentInElementLocated(By.id(id), text));
    }

    /**
     * row is 1-based, like nth-child: row("note", 2) selects "#note >
     * .formPanelSubRow:nth-child(2)", the second child of #note if that child is a sub-row.
     */
    private static WebElement row(String property, int row) {
        return page.driver.findElement(By.cssSelector("#" + property + " > .formPanelSubRow:nth-child(" + row + ")"));
    }

    @Test
    public void loginRefusedThenLoginAndLogout() throws Exception {
        // The wrong password must leave the form on screen with the repository's refusal in the
        // status line.
        login("", "wrong");
        waitForText("status", "Login failed: Repository refused user alice");
        page.driver.findElement(By.id("password")).clear();
        page.driver.findElement(By.id("password")).sendKeys("alice-pw");
        page.driver.findElement(By.id("login")).click();
        // The listing link appears only once the login has succeeded.
        page.waitFor(By.linkText("NU-iPS-DRAFT"));
        page.driver.findElement(By.id("logout")).click();
        page.waitFor(By.id("user"));
        // Logging out on the page must also sign the user out of the repository.
        assertTrue(repository.getSignedInUsers().isEmpty());
    }

    @Test
    public void createListOpenEditWithRowsSaveAndDelete() throws Exception {
        login("", "alice-pw");
        // Class options load after login, so the test waits for the Document option itself before
        // selecting it.
        page.waitFor(ExpectedConditions.presenceOfElementLocated(By.xpath("//select[@id='newClass']/option[.='Document']")));
        new Select(page.driver.findElement(By.id("newClass"))).selectByVisibleText("Document");
        page.driver.findElement(By.id("newName")).sendKeys("Centrifuge guide");
        page.driver.findElement(By.id("create")).click();
        page.waitFor(By.linkText("Centrifuge guide"));
        page.driver.findElement(By.id("edit")).click();

        type(page.waitFor(By.cssSelector("#description input")), "How to balance the rotor.");
        // Builds three note rows by adding twice, then deletes the third and clears the first;
        // clearing keeps the row, so two rows remain.
        type(row("note", 1).findElement(By.tagName("input")), "Bench 1");
        row("note", 1).findElement(By.cssSelector("img[title^='Add']")).click();
        type(row("note", 2).findElement(By.tagName("input")), "Bench 2");
        row("note", 2).findElement(By.cssSelector("img[title^='Add']")).click();
        type(row("note", 3).findElement(By.tagName("input")), "Bench 3");
        row("note", 3).findElement(By.cssSelector("img[title^='Delete']")).click();
        row("note", 1).findElement(By.cssSelector("img[title^='Clear']")).click();
        assertEquals(2, page.driver.findElements(By.cssSelector("#note > .formPanelSubRow")).size());
        // Location options read "label <class label>" and arrive later, so the test waits for this
        // one.
        page.waitFor(ExpectedConditions.presenceOfElementLocated(By.xpath("//div[@id='location']//option[.='Imaging Laboratory <Core Laboratory>']")));
        new Select(page.driver.findElement(By.cssSelector("#location select"))).selectByVisibleText("Imaging Laboratory <Core Laboratory>");
        page.screenshot("sweet-edit");
        page.driver.findElement(By.id("save")).click();

        // The view shows the chosen location as a link once the save has gone through.
        page.waitFor(By.linkText("Imaging Laboratory"));
        String view = page.driver.findElement(By.id("view")).getText();
        // The view's text puts each property name and its value on separate lines. Only "Bench 2"
        // is kept: the cleared and deleted rows must not be saved.
        assertTrue(view, view.contains("description\nHow to balance the rotor.") && view.contains("note\nBench 2"));
        assertTrue(!view.contains("Bench 1") && !view.contains("Bench 3"));
        page.screenshot("sweet-view");

        page.driver.findElement(By.id("delete")).click();
        waitForText("status", "Deleted");
        // After delete the document's link must vanish from the listing.
        page.waitFor(ExpectedConditions.invisibilityOfElementLocated(By.linkText("Centrifuge guide")));
    }

    @Test
    public void embeddedInstanceIsAddedAndViewed() throws Exception {
        // The "#edit:" fragment opens the donor straight in the edit form once logged in.
        login("#edit:" + repository.getBaseUrl() + "i/donor-4", "alice-pw");
        type(page.waitFor(By.cssSelector("#hasDiagnosis .EmbeddedResource > input")), "Diagnosis of donor 4");
        // Finds the input inside the embedded resource whose sibling label reads "age at
        // diagnosis".
        type(page.driver.findElement(By.xpath("//div[@class='EmbeddedResource']/div[div[.='age at diagnosis']]/input")), "55");
        page.screenshot("sweet-edit-embedded");
        page.driver.findElement(By.id("save")).click();
        // Clicking the property link opens the embedded diagnosis in the view.
        page.waitFor(By.linkText("diagnosis")).click();
        waitForText("view", "Diagnosis of donor 4");
        assertTrue(page.driver.findElement(By.id("view")).getText().contains("age at diagnosis\n55"));
        page.screenshot("sweet-view-embedded");
    }

    @Test
    public void claimReleaseAndTransition() throws Exception {
        login("#view:" + repository.getBaseUrl() + "i/cellline-draft", "alice-pw");
        new Select(page.waitFor(By.id("transitions"))).selectByVisibleText("Send to curation");
        // Each pair is a button id and the status it must produce. A transition without a claim
        // fails, then claim and release succeed, and a claimed transition succeeds. The final
        // release finds no claim left after that transition.
        for (String[] step : new String[][] {{"transition", "Not done"}, {"claim", "Done"}, {"release", "Done"},
                {"claim", "Done"}, {"transition", "Done"}, {"release", "Not done"}}) {
            // Successive steps can expect the same text, such as "Done" twice in a row, so the
            // status is emptied first or the wait would pass on the old text.
            page.driver.executeScript("document.getElementById('status').textContent = ''");
            page.driver.findElement(By.id(step[0])).click();
            waitForText("status", step[1]);
        }
    }
}
