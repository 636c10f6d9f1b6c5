/*
 * Publishes the inherited AboutService behaviour as a Spring-managed JAX-RS resource at the root
 * path, adding only a logger.
 */
package org.dorrorix.search.about;

import javax.ws.rs.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.services.about.AboutService;
import org.springframework.stereotype.Component;

@Component
@Path("/")
public class AboutSearchService extends AboutService {

	/**
	 * One static logger named after this class, shared by all instances.
	 */
	private static final Log logger = LogFactory.getLog(AboutSearchService.class);

}
