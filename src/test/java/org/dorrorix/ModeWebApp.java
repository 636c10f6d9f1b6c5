package org.dorrorix;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.dorrorix.services.nodeinfo.NodeRegistryService;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The program of one mode as its descriptors wire it, without a server: the mode's configuration
 * file, the Spring root context of the mode's contextConfigLocation in a MockServletContext, and
 * the servlets of web.xml and the mode's descriptor by their URL pattern.
 */
public final class ModeWebApp implements AutoCloseable {

    private final MockServletContext servletContext = new MockServletContext();
    private final AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
    private final Document[] descriptors;

    public ModeWebApp(String mode) throws Exception {
        this(mode, Collections.<EIAppsPropertyKeys, String>emptyMap());
    }

    /** As the mode's program, with the given settings in place of the configuration file's. */
    public ModeWebApp(String mode, Map<EIAppsPropertyKeys, String> settings) throws Exception {
        System.setProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY, "dorrorix-" + mode + ".properties");
        EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
        for (Map.Entry<EIAppsPropertyKeys, String> setting : settings.entrySet()) {
            EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration().getProperties()
                    .setProperty(setting.getKey().name(), setting.getValue());
        }
        descriptors = new Document[] {parse(mode + "-web.xml"), parse("web.xml")};
        spring.setServletContext(servletContext);
        spring.setConfigLocation(text("//context-param[param-name='contextConfigLocation']/param-value"));
        spring.refresh();
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
    }

    /** The servlet mapped at the URL pattern, initialized with its init-params. */
    public HttpServlet servlet(String urlPattern) throws Exception {
        String name = text("//servlet-mapping[url-pattern='" + urlPattern + "']/servlet-name");
        HttpServlet servlet = (HttpServlet) Class.forName(text("//servlet[servlet-name='" + name + "']/servlet-class"))
                .getDeclaredConstructor().newInstance();
        MockServletConfig config = new MockServletConfig(servletContext, name);
        for (Document descriptor : descriptors) {
            NodeList params = (NodeList) xpath().evaluate("//servlet[servlet-name='" + name + "']/init-param", descriptor, XPathConstants.NODESET);
            for (int i = 0; i < params.getLength(); i++) {
                config.addInitParameter(xpath().evaluate("param-name", params.item(i)).trim(), xpath().evaluate("param-value", params.item(i)).trim());
            }
        }
        servlet.init(config);
        return servlet;
    }

    public WebApplicationContext getSpringContext() {
        return spring;
    }

    @Override
    public void close() {
        // as the mode's shutdown listener does: the next program reads the registry file again
        for (NodeRegistryService registry : spring.getBeansOfType(NodeRegistryService.class).values()) {
            registry.shutDown();
        }
        spring.close();
        System.clearProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY);
        EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
    }

    /** The first non-empty match in the mode's descriptor, then in web.xml. */
    private String text(String path) throws Exception {
        for (Document descriptor : descriptors) {
            String value = xpath().evaluate(path, descriptor).trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        throw new IllegalArgumentException("No " + path + " in the descriptors");
    }

    private static XPath xpath() {
        return XPathFactory.newInstance().newXPath();
    }

    private static Document parse(String descriptor) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF", descriptor));
    }
}
