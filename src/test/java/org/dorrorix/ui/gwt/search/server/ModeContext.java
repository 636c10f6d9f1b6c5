package org.dorrorix.ui.gwt.search.server;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * The Spring context of one mode as its descriptor's contextConfigLocation builds it, over copies
 * of the mode's configuration, registry and local node files whose node on 8090 is an in-process
 * repository stand-in (and whose node on 8091 is an address where nothing listens).
 */
public class ModeContext {

    /**
     * Started on a free port before anything else, since copy() needs its base URL.
     */
    public final RepositoryStandIn repository;
    /**
     * Shared by the Spring context, every servlet initialized here and every listener event, so
     * they all see one context.
     */
    public final MockServletContext servletContext = new MockServletContext();
    public final AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
    /**
     * Per-instance temporary directory holding test.properties and the rewritten XML copies.
     */
    public final Path dir;

    public ModeContext(String mode, BeanPostProcessor postProcessor) throws Exception {
        repository = RepositoryStandIn.start(0);
        dir = Files.createTempDirectory("dorrorix-test-");
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("dorrorix-" + mode + ".properties")) {
            config.load(in);
        }
        config.setProperty("NODE_REGISTRY_FILE", copy("node-registry.xml"));
        config.setProperty("LOCAL_NODE_FILE", copy("local-node.xml"));
        // Must run before refresh so that beans reading EIAppsConfiguration at creation see this
        // file.
        writeConfig(config);
        spring.setServletContext(servletContext);
        // The XPath result is the text of the contextConfigLocation param-value from
        // src/main/webapp/WEB-INF/<mode>-web.xml, resolved against the working directory, so tests
        // must run from the module root.
        spring.setConfigLocation(XPathFactory.newInstance().newXPath().evaluate(
                "//context-param[param-name='contextConfigLocation']/param-value",
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File("src/main/webapp/WEB-INF/" + mode + "-web.xml"))));
        if (postProcessor != null) {
            // The BeanPostProcessor is attached from a factory post-processor, so it is registered
            // before any bean is instantiated during refresh and so sees every bean.
            spring.addBeanFactoryPostProcessor(factory -> factory.addBeanPostProcessor(postProcessor));
        }
        spring.refresh();
        // The context is stored under the root attribute after refresh, so servlets looking it up
        // get a fully built context.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
    }

    private String copy(String resource) throws Exception {
        String text;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path copy = dir.resolve(resource);
        Files.writeString(copy, text.replace("http://127.0.0.1:8090/", repository.getBaseUrl())
                .replace("127.0.0.1:8091", "127.0.0.1:1"));
        return copy.toString();
    }

    /** Makes the given settings the configuration, read anew. */
    public void writeConfig(Properties config) throws Exception {
        Path file = dir.resolve("test.properties");
        try (OutputStream out = Files.newOutputStream(file)) {
            config.store(out, null);
        }
        // The system property points the configuration loader at this file, and clearing the
        // cached configurations forces the next read to load it anew; without the clear, earlier
        // values would persist.
        System.setProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY, file.toString());
        EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
    }

    /**
     * Initializes the servlet with a config over the shared servlet context and returns the same
     * instance, so a test can construct and init it in one expression.
     */
    public <T extends HttpServlet> T servlet(T servlet) throws Exception {
        servlet.init(new MockServletConfig(servletContext));
        return servlet;
    }

    public ServletContextEvent event() {
        return new ServletContextEvent(servletContext);
    }

    /** Undeploys as the container does: the shutdown listener, then Spring. */
    public void close(ServletContextListener shutdownListener) throws Exception {
        shutdownListener.contextDestroyed(event());
        spring.close();
        repository.stop();
        // The node registry is a singleton and is shut down explicitly, and the system property
        // and cached configurations are cleared, so the next test class starts from a clean global
        // state.
        NodeRegistryService.getInstance().shutDown();
        System.clearProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY);
        EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
    }
}
