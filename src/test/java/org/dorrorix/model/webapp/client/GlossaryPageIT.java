/*
 * Starts the packaged WAR in institution mode through PageHarness with one extra servlet, then
 * drives headless Chromium against the glossary page. The tests check the rendered header, term
 * list, footer, suggestion box and class tree. The extra page at /nomain.html lacks the main
 * container, to check that the module alerts and still fills the header. Both tests share one
 * harness, started in start() and stopped in stop(), and each test opens its page afresh.
 */
package org.dorrorix.model.webapp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorrorix.test.PageHarness;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

/** The glossary page in headless Chromium, on the packaged WAR in institution mode. */
public class GlossaryPageIT {

    /** A host page like glossary.html without the main container. */
    private static final String NO_MAIN_PAGE = "<!DOCTYPE html><html><head>"
            + "<script src=\"glossary/glossary.nocache.js\"></script></head><body>"
            + "<div id=\"header_container_x\"></div><div id=\"footer_container_x\">Version 0</div></body></html>";

    /**
     * Shared by both tests; start() must have run before any page is opened.
     */
    private static PageHarness page;

    @BeforeClass
    public static void start() throws Exception {
        // Serves NO_MAIN_PAGE under /nomain.html, next to the WAR's own pages.
        HttpServlet noMainPage = new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("text/html");
                resp.getWriter().write(NO_MAIN_PAGE);
            }
        };
        page = PageHarness.start("institution", Collections.singletonMap("/nomain.html", noMainPage));
    }

    @AfterClass
    public static void stop() throws Exception {
        page.stop();
    }

    /**
     * Waits for the term panel to appear before reading it, since the module renders it only after
     * loading.
     */
    private String termShown() {
        return page.waitFor(By.className("glossaryTerm")).getText();
    }

    @Test
    public void pageShowsHeaderTermsWithDefinitionsAndFooterWithVersion() throws Exception {
        page.open("glossary.html");
        // Selects the row of the term list whose first cell is exactly Cell Line; waitFor blocks
        // until the module has rendered it.
        WebElement row = page.waitFor(By.xpath("//table[contains(@class,'glossaryTermList')]//tr[td[1]='Cell Line']"));
        // getText joins the row's cells with a newline, so this one check fixes both the term and
        // its definition.
        assertEquals("Cell Line\nCells grown and kept in culture.", row.getText());
        assertTrue(page.driver.findElements(By.cssSelector(".glossaryTermList tr")).size() > 25);
        assertEquals("Dorrorix", page.driver.findElement(By.cssSelector("#header_container_x .topPanelName")).getText());
        WebElement footer = page.driver.findElement(By.id("footer_container_x"));
        // The version must be a digit followed by word characters, dots or dashes, as in "Version
        // 1.0.0"; the actual text serves as the failure message.
        assertTrue(footer.getText(), footer.getText().matches("Version \\d[\\w.-]*"));
        // The container's whole text equals that of the footerPanel inside it, so the panel is all
        // the container shows.
        assertEquals(footer.getText(), footer.findElement(By.className("footerPanel")).getText());
        page.screenshot("glossary-page");

        page.open("nomain.html");
        // Without the main element the module raises this alert, and it must be accepted before
        // the driver can read the page again.
        Alert alert = page.waitFor(ExpectedConditions.alertIsPresent());
        assertEquals("Missing main body element", alert.getText());
        alert.accept();
        assertEquals("Dorrorix", page.waitFor(By.className("topPanelName")).getText());
        // The footer keeps the host page's own text, while the header is still filled.
        assertEquals("Version 0", page.driver.findElement(By.id("footer_container_x")).getText());
    }

    @Test
    public void findsATermBySuggestionAndInTheClassTree() throws Exception {
        page.open("glossary.html");
        page.waitFor(By.className("gwt-SuggestBox")).sendKeys("cell li");
        // Waiting for Primary Cell Line confirms the popup holds its suggestions before Cell Line
        // is clicked.
        page.waitFor(By.xpath("//div[contains(@class,'gwt-SuggestBoxPopup')]//td[.='Primary Cell Line']"));
        page.screenshot("glossary-suggestions");
        page.driver.findElement(By.xpath("//div[contains(@class,'gwt-SuggestBoxPopup')]//td[.='Cell Line']")).click();
        page.waitFor(ExpectedConditions.textToBePresentInElementLocated(By.className("glossaryTerm"), "Cell Line"));
        // After a suggestion is chosen, the term panel adds a Superclasses line that runs from the
        // top class down.
        assertEquals("Cell Line\nCells grown and kept in culture.\nSuperclasses: Resource > Cell lines", termShown());
        page.screenshot("glossary-suggested-term");

        page.driver.findElement(By.className("OntologyDropdown-DropButton")).click();
        WebElement labs = page.waitFor(By.xpath("//div[contains(@class,'ResourceTreeItem')][.='Laboratories and cores']"));
        // the item's open image sits in the cell before its label
        labs.findElement(By.xpath("ancestor::table[1]//img")).click();
        page.waitFor(By.xpath("//div[contains(@class,'ResourceTreeItem')][.='Laboratory']"));
        page.screenshot("glossary-class-tree");
        // Clicking a tree item shows its term in the same panel that a chosen suggestion uses.
        page.driver.findElement(By.xpath("//div[contains(@class,'ResourceTreeItem')][.='Laboratory']")).click();
        page.waitFor(ExpectedConditions.textToBePresentInElementLocated(By.className("glossaryTerm"),
                "A group of researchers"));
        assertEquals("Laboratory\nA group of researchers with its rooms and equipment.\n"
                + "Superclasses: Resource > Laboratories and cores", termShown());
        page.screenshot("glossary-tree-term");
    }
}
