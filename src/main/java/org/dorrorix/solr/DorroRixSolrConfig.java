package org.dorrorix.solr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;

/**
 * The embedded Solr of one core, named in the home shipped under {@code solr/} on the class path.
 * The home is copied into a new working directory when Solr first starts, so each start builds
 * its index anew from the harvest; {@link #shutdown()} closes Solr and removes that directory.
 */
public class DorroRixSolrConfig {

    private static final Log logger = LogFactory.getLog(DorroRixSolrConfig.class);

    private static final String HOME = "solr/";

    private final String coreName;
    private CoreContainer container;
    private SolrServer server;
    private Path home;

    public DorroRixSolrConfig(String coreName) {
        this.coreName = coreName;
    }

    public String getCoreName() {
        return coreName;
    }

    /** The core's server; Solr starts on the first call. */
    public synchronized SolrServer getSolrServer() {
        if (server == null) {
            try {
                home = Files.createTempDirectory("dorrorix-solr-");
                copy("solr.xml");
                copy(coreName + "/conf/solrconfig.xml");
                copy(coreName + "/conf/schema.xml");
                container = new CoreContainer(home.toString(), home.resolve("solr.xml").toFile());
                server = new EmbeddedSolrServer(container, coreName);
                logger.info("Started embedded Solr core '" + coreName + "' in " + home);
            } catch (Exception e) {
                throw new IllegalStateException("Could not start embedded Solr core " + coreName, e);
            }
        }
        return server;
    }

    private void copy(String name) throws IOException {
        Path target = home.resolve(name);
        Files.createDirectories(target.getParent());
        try (InputStream in = DorroRixSolrConfig.class.getClassLoader().getResourceAsStream(HOME + name)) {
            if (in == null) {
                throw new IOException("Solr home file not on the class path: " + HOME + name);
            }
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Stops Solr if it was started; later calls do nothing. */
    public synchronized void shutdown() {
        if (container != null) {
            container.shutdown();
            container = null;
            server = null;
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                logger.warn("Could not remove Solr working directory " + home, e);
            }
            logger.info("Embedded Solr core '" + coreName + "' shut down.");
        }
    }
}
