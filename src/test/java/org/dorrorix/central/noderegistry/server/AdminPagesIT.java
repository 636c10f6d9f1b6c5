/*
 * Drives the central-mode registry admin pages in a browser through PageHarness. It works on a
 * temporary copy of the registry file, so saves change only the copy. One login serves three later
 * visits to the admin URL: renaming the first listed node, opening and cancelling the add form,
 * and adding a node. After each save the test waits for the new label in a table cell and checks
 * the version line. A finally block stops the harness, so a failed step still shuts the program
 * down.
 */
package org.dorrorix.central.noderegistry.server;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.dorrorix.test.PageHarness;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/** The registry admin pages in central mode, over a copy of the registry: their links from any URL, their header. */
public class AdminPagesIT {

    private PageHarness page;

    @Test
    public void linksOfTheRegistryPageShownAtAdminOpenTheFormsThatSave() throws Exception {
        Path dir = Files.createTempDirectory("admin-pages-");
        Properties config = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/dorrorix-central.properties")) {
            config.load(in);
        }
        try (InputStream in = getClass().getResourceAsStream("/node-registry.xml")) {
            Files.copy(in, dir.resolve("node-registry.xml"));
        }
        // Points the copied configuration at the copied registry; the harness reads
        // test.properties, so without this the forms would save to the registry file named in the
        // packaged properties.
        config.setProperty("NODE_REGISTRY_FILE", dir.resolve("node-registry.xml").toString());
        try (OutputStream out = Files.newOutputStream(dir.resolve("test.properties"))) {
            config.store(out, null);
        }
        page = PageHarness.start("central", dir.resolve("test.properties").toString(), Collections.emptyMap());
        try {
            page.open("admin");
            fill("username", "admin");
            fill("password", "admin");
            page.driver.findElement(By.xpath("//button[.='Log in']")).click();
            // The Add a node link appears only once the login is accepted, so this wait confirms
            // the login.
            page.waitFor(By.linkText("Add a node"));

            page.open("admin");
            // findElement returns the first Edit link, so this edits whichever node the page lists
            // first.
            page.driver.findElement(By.linkText("Edit")).click();
            fill("label", "North Institute");
            page.driver.findElement(By.xpath("//button[.='Save']")).click();
            page.waitFor(By.xpath("//td[.='North Institute']"));
            assertVersions();

            page.open("admin");
            page.driver.findElement(By.linkText("Add a node")).click();
            assertVersions();
            page.driver.findElement(By.linkText("Cancel")).click();
            page.driver.findElement(By.linkText("Add a node")).click();
            String[] node = {"url", "http://127.0.0.1:9/", "label", "West Lab", "namespace", "http://127.0.0.1:9/i/",
                "uri", "http://127.0.0.1:9/i/west"};
            // node holds name/value pairs, so i steps by two: i = 0 fills url, i = 2 fills label,
            // and so on up to i = 6 for uri.
            for (int i = 0; i < node.length; i += 2) {
                fill(node[i], node[i + 1]);
            }
            page.driver.findElement(By.xpath("//button[.='Add']")).click();
            page.waitFor(By.xpath("//td[.='West Lab']"));
            assertVersions();
            page.screenshot("admin-registry");
        } finally {
            page.stop();
        }
    }

    private void fill(String name, String value) {
        WebElement input = page.waitFor(By.name(name));
        // Clearing first replaces any value already in the field, such as the label of the node
        // being edited.
        input.clear();
        input.sendKeys(value);
    }

    private void assertVersions() {
        String versions = page.driver.findElement(By.className("versions")).getText();
        // Needs one token after Dorrorix, some text inside the parentheses after built, and one
        // token after ontology; the text found becomes the failure message.
        assertTrue(versions, versions.matches("Application Dorrorix \\S+ \\(built .+\\), ontology \\S+"));
    }
}
