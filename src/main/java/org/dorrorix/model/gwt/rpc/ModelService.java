package org.dorrorix.model.gwt.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;

/**
 * The ontology for the GWT pages: "model" below each module's base path, served by
 * {@code org.dorrorix.model.gwt.server.ModelServlet} over the eiModelProvider bean.
 */
@RemoteServiceRelativePath("model")
public interface ModelService extends RemoteService {

	/** All classes of the ontology, by label, each with its definition. */
	List<EIClass> getClasses();

	/** The classes annotated with the given class group URI. */
	List<EIClass> getClassesInGroup(String classGroupUri);

	/** The class with the given URI, or null when the ontology has no such class. */
	EIClass getEIClass(EIURI classUri);

	/** The direct subclasses of a class, by label. */
	List<EIClass> getSubClasses(EIURI classUri);

	/** The class and its superclasses, from the top of the hierarchy down to the class. */
	List<EIClass> getPath(EIURI classUri);

	/** The properties of a class, each with its definition and property groups. */
	List<EIProperty> getProperties(EIURI classUri);
}
