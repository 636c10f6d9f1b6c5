package org.dorrorix.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * For page tests (*IT): the packaged WAR (its exploded folder) in an embedded Jetty with a JSP
 * engine on a free 127.0.0.1 port in one mode, with that mode's override descriptor and
 * configuration file, and a headless Chromium (Debian's chromium and chromedriver) driven through
 * Selenium. Waits end when the page shows what is waited for; their limit only stops a test that
 * would never see it.
 */
public final class PageHarness {

    private static final Duration WAIT_LIMIT = Duration.ofSeconds(120);

    public final String baseUrl;
    public final ChromeDriver driver;
    private final Server server;
    private final Path profile;

    /**
     * @param mode "institution" or "central"
     * @param extraServlets servlets by path added to the web application, such as a test page
     */
    public static PageHarness start(String mode, Map<String, HttpServlet> extraServlets) throws Exception {
        return start(mode, "dorrorix-" + mode + ".properties", extraServlets);
    }

    /** As above, with the given configuration file (a path, or a classpath resource) in place of the mode's. */
    public static PageHarness start(String mode, String configFile, Map<String, HttpServlet> extraServlets)
            throws Exception {
        System.setProperty("org.dorrorix.config", configFile);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/");
        webapp.setWar(warDirectory().getPath());
        webapp.setOverrideDescriptor("src/main/webapp/WEB-INF/" + mode + "-web.xml");
        webapp.setThrowUnavailableOnStartupException(true);
        // the JSP engine, as jetty:run-war has it
        webapp.setAttribute("org.eclipse.jetty.containerInitializers",
                List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
        webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
        for (Map.Entry<String, HttpServlet> servlet : extraServlets.entrySet()) {
            webapp.addServlet(new ServletHolder(servlet.getValue()), servlet.getKey());
        }
        server.setHandler(webapp);
        server.start();
        String baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/";

        Path profile = Files.createTempDirectory("chromium-profile");
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--window-size=1200,900", "--user-data-dir=" + profile);
        ChromeDriverService service = new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).usingAnyFreePort().build();
        ChromeDriver driver;
        try {
            driver = new ChromeDriver(service, options);
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return new PageHarness(baseUrl, driver, server, profile);
    }

    private PageHarness(String baseUrl, ChromeDriver driver, Server server, Path profile) {
        this.baseUrl = baseUrl;
        this.driver = driver;
        this.server = server;
        this.profile = profile;
    }

    /** The exploded WAR that `mvn package` leaves in target/. */
    private static File warDirectory() {
        File[] dirs = new File("target").listFiles(f -> f.isDirectory() && new File(f, "WEB-INF/web.xml").exists());
        if (dirs == null || dirs.length != 1) {
            throw new IllegalStateException("No exploded WAR in target/: run mvn package first");
        }
        return dirs[0];
    }

    /** Opens a path below the web application's root. */
    public void open(String path) {
        driver.get(baseUrl + path);
    }

    public <T> T waitFor(ExpectedCondition<T> condition) {
        return new WebDriverWait(driver, WAIT_LIMIT).until(condition);
    }

    /** The first visible element found by the locator, once there is one. */
    public WebElement waitFor(By locator) {
        return waitFor(ExpectedConditions.visibilityOfElementLocated(locator));
    }

    /** Saves what the browser shows as target/screenshots/NAME.png. */
    public void screenshot(String name) throws IOException {
        File shot = driver.getScreenshotAs(OutputType.FILE);
        Path dir = Files.createDirectories(new File("target/screenshots").toPath());
        Files.copy(shot.toPath(), dir.resolve(name + ".png"), StandardCopyOption.REPLACE_EXISTING);
    }

    public void stop() throws Exception {
        try {
            driver.quit();
        } finally {
            server.stop();
            try (Stream<Path> files = Files.walk(profile)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
