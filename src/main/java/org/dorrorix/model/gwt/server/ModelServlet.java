/*
 * Answers the model requests of the GWT pages on the server: init looks up the eiModelProvider
 * bean once, and each request method forwards to it, copying list results into new ArrayLists
 * before they are sent back.
 */
package org.dorrorix.model.gwt.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.gwt.rpc.ModelService;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The model service over the eiModelProvider bean of the web application's Spring context.
 */
public class ModelServlet extends RemoteServiceServlet implements ModelService {

	private static final long serialVersionUID = 1L;

	private EIModelProvider eiModelProvider;

	@Override
	public void init() {
		// The root Spring context of the web application must already be started when init runs,
		// since getWebApplicationContext finds it through the servlet context.
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
		// Looked up by both name and type: the bean named eiModelProvider in ModelConfig is a
		// JenaEIOntModel, which implements EIModelProvider.
		eiModelProvider = ctx.getBean("eiModelProvider", EIModelProvider.class);
	}

	// Each answer is copied into an ArrayList, a list type that GWT serializes.
	public List<EIClass> getClasses() {
		return new ArrayList<EIClass>(eiModelProvider.getClasses());
	}

	public List<EIClass> getClassesInGroup(String classGroupUri) {
		return new ArrayList<EIClass>(eiModelProvider.getClassesInGroup(classGroupUri));
	}

	/**
	 * Returned as is, so the client gets null for a URI the ontology has no class for.
	 */
	public EIClass getEIClass(EIURI classUri) {
		return eiModelProvider.getEIClass(classUri);
	}

	public List<EIClass> getSubClasses(EIURI classUri) {
		return new ArrayList<EIClass>(eiModelProvider.getSubClasses(classUri));
	}

	public List<EIClass> getPath(EIURI classUri) {
		return new ArrayList<EIClass>(eiModelProvider.getPath(classUri));
	}

	public List<EIProperty> getProperties(EIURI classUri) {
		return new ArrayList<EIProperty>(eiModelProvider.getProperties(classUri));
	}
}
