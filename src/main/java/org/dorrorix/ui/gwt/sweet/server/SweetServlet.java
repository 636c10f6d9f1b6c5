package org.dorrorix.ui.gwt.sweet.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.datatools.provider.CrudProvider;
import org.dorrorix.datatools.provider.ListResourcesProvider;
import org.dorrorix.datatools.provider.WorkFlowProvider;
import org.dorrorix.datatools.repository.DatatoolsSecurityProvider;
import org.dorrorix.datatools.repository.RepositoryCrudProvider;
import org.dorrorix.datatools.repository.RepositoryListResourcesProvider;
import org.dorrorix.datatools.repository.RepositoryQueryProvider;
import org.dorrorix.datatools.repository.RepositoryWorkflowProvider;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIInstancePreview;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.repository.InstanceProvider;
import org.dorrorix.services.repository.RepositoryInstanceProvider;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.dorrorix.ui.gwt.sweet.rpc.RepositorySecurityService;
import org.dorrorix.ui.gwt.sweet.rpc.SweetService;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This is the servlet that implements all of the GWT RPC services used by SWEET WEB.
 * 
 */
public class SweetServlet extends RemoteServiceServlet implements SweetService, RepositorySecurityService {
    /**
     * Not intended for serialization.
     */
    private static final long serialVersionUID = -493835830756484129L;
    private static final Log log = LogFactory.getLog(SweetServlet.class);
    private final static boolean DEBUG = log.isDebugEnabled();
    
    protected DatatoolsSecurityProvider securityProvider;
    protected InstanceProvider instanceProvider;
    protected CrudProvider crudProvider;
    protected ListResourcesProvider listResourcesProvider;
    protected RepositoryQueryProvider queryProvider;
    protected WorkFlowProvider workflowProvider;
    protected EIModelProvider eiModelProvider;
	protected AuthenticationManager authMgr;
    protected static ServletContext ctx;
    
    /**
     * Initialize the servlet.
     * @see javax.servlet.GenericServlet#init()
     */ 
    public void init() {
    	log.info( "initializing abstract remote service servlet" );
         	ctx = getServletContext();
		this.initializeSingletons();
	 	log.info( "init succesful" );
    } 
    protected void initializeSingletons() {
    	WebApplicationContext  ctx = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
    	// In lieu of performing dependency injection on this GWT servlet, singletons are initialized here
	   	this.authMgr = org.dorrorix.services.authentication.AuthenticationManager.getInstance();
        this.doDependencyInjection(ctx);   
    }
    
    /**
     * Do dependency injection
     */
    protected void doDependencyInjection(ApplicationContext springAppContext) {
    	this.eiModelProvider = springAppContext.getBean("eiModelProvider", EIModelProvider.class);
    	this.securityProvider = springAppContext.getBean("securityProvider", DatatoolsSecurityProvider.class);
    	crudProvider = new RepositoryCrudProvider(eiModelProvider,securityProvider.getRepoConfig());
    	listResourcesProvider = new RepositoryListResourcesProvider(eiModelProvider,securityProvider.getRepoConfig());
    	queryProvider = new RepositoryQueryProvider(eiModelProvider,securityProvider.getRepoConfig());
    	workflowProvider = new RepositoryWorkflowProvider(eiModelProvider,securityProvider.getRepoConfig());
    	instanceProvider = new  RepositoryInstanceProvider(eiModelProvider,securityProvider.getRepoConfig());
    }
    
    /**
     * Add a user created instance to the repository.
     */
    @Override
    public void createInstance(String sessionId, EIInstance instance, EIEntity workspaceEntity) throws RepositoryProviderException {
        if(isNull(instance)) {
            log.warn("trying to create a null instance");
        }
        this.authMgr.isValid(sessionId, true);
        crudProvider.createInstance(sessionId, instance, workspaceEntity);
    }	 
	
    @Override
	public void createAndReleaseInstance(String sessionId, EIInstance instance,EIEntity workspaceEntity) throws RepositoryProviderException{
      if(isNull(instance)) {
    	  log.warn("trying to create a null instance");
      }
      this.authMgr.isValid(sessionId, true);
      crudProvider.createInstance(sessionId, instance, workspaceEntity);
      this.workflowProvider.release(sessionId, Arrays.asList(instance.getInstanceURI()));
	}
    
    /**
     * Add multiple user created instances to the repository.
     */
    @Override
    public void createInstances(String sessionId, List<EIInstance> instances, EIEntity workspace) throws RepositoryProviderException {
        if(instances == null) {
            log.warn("trying to create null instances");
        } 
        this.authMgr.isValid(sessionId, true);
        crudProvider.createInstances(sessionId,instances,workspace);
    }
    
    /**
     * Add multiple user created instances to the repository.
     */
    @Override
    public void createAndReleaseInstances(String sessionId, List<EIInstance> instances, EIEntity workspace) throws RepositoryProviderException {
        if(instances == null) {
            log.warn("trying to create null instances");
        } 
        this.authMgr.isValid(sessionId, true);
        crudProvider.createInstances(sessionId,instances,workspace);
        List<EIURI> uris = new ArrayList<EIURI>(instances.size());
        for(EIInstance instance : instances){
        	uris.add(instance.getInstanceURI());
        }
        this.workflowProvider.release(sessionId, uris);
    }
	
	/**
	 * Delete an existing instance in the repository.
	 */
    @Override
	public void deleteInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
        crudProvider.deleteInstance(sessionId, instanceUri);
	}
    
    @Override
	public void claimAndDeleteInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
        if(DEBUG){
        	log.debug("claiming and deleting instance");
        }
        List<EIURI> successes = this.workflowProvider.claim(sessionId, Arrays.asList(instanceUri));
        if(successes == null || successes.isEmpty()){
        	if(DEBUG){
        		log.debug("could not claim instance " + instanceUri.toString());
        	}
        	throw new RepositoryProviderException(ExternalServiceExceptionType.UNCLAIMABLE);
        }
        crudProvider.deleteInstance(sessionId, instanceUri);
	}
	
	/**
	 * Delete existing multiple instances from the repository.
	 */
    @Override
	public void deleteInstances(String sessionId, List<EIURI> instanceUris) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
        crudProvider.deleteInstances(sessionId, instanceUris);
	}
	
	/**
	 * Gets the latest token for this instanceUri.
	 */
    @Override
	public String getToken(String sessionId, EIURI instanceUri) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
		return this.crudProvider.getToken(sessionId, instanceUri);
	}
	
	/**
	 * Gets the latest tokens for the instances matching each uri in the query.
	 */
    @Override
	public Map<EIURI, String> getTokens(String sessionId, List<EIURI> instanceUris) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
		return this.crudProvider.getTokens(sessionId, instanceUris);
	}
	
	/**
	 * Update an existing instance in the repository.
	 */
    @Override
	public void updateInstance(String sessionId, EIInstance instance, String token) throws RepositoryProviderException{
       this.authMgr.isValid(sessionId, true);
       crudProvider.updateInstance(sessionId, instance, token);
	}
	
    @Override
	public void updateAndReleaseInstance(String sessionId, EIInstance instance, String token) throws RepositoryProviderException{
       this.authMgr.isValid(sessionId, true);
       crudProvider.updateInstance(sessionId, instance, token);
       this.workflowProvider.release(sessionId, Arrays.asList(instance.getInstanceURI()));
	}
	
	/**
	 * Update existing instances in the repository.
	 */
    @Override
	public void updateInstances(String sessionId, Map<EIInstance,String> instancesWithTokens) throws RepositoryProviderException{
       this.authMgr.isValid(sessionId, true);
       crudProvider.updateInstances(sessionId, instancesWithTokens);
	}
	
	public List<EIInstanceMinimal> selectQuery(String sessionId , String query) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
		return queryProvider.selectQuery(sessionId, query);
	}
	 
	/**
	 * Create an empty instance from the repository.
	 * Gets the instance from the crud provider.
	 */
    @Override
    public EIInstance getEmptyEIInstance(String sessionId, EIURI classUri, EIEntity instanceEntity) throws RepositoryProviderException {
        return crudProvider.getEmptyEIInstance(sessionId, classUri,instanceEntity);
    }
    
    @Override
    public EIInstance getEmptyEIInstance(String sessionId, EIURI classUri) throws RepositoryProviderException {
        this.authMgr.isValid(sessionId, true);
        EIInstance instance = this.crudProvider.getEmptyEIInstance(sessionId, classUri);
        if(instance.getInstanceClass() == null  || instance.getInstanceClass().equals(EIClass.NULL_CLASS) ) {
        	instance.setInstanceClass(this.eiModelProvider.getEIClass(classUri));
        }
        // Protocol instances get their class set as the root super type
        if(ERO.protocol.getEntity().equals(instance.getInstanceType())) {
        	 instance.setRootSuperType(instance.getInstanceClass() , true , false);
        }
        return instance;
    }
    
    @Override
	public EIInstance deepCopy (String sessionId, EIURI originalUri) throws RepositoryProviderException	{
        this.authMgr.isValid(sessionId, true);
        return crudProvider.deepCopy(sessionId, originalUri);
	}
	  
    @Override
	public List<EIURI> getNewInstanceID(String sessionId, int count) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
		return crudProvider.getNewInstanceID(sessionId, count);
	}
	
	/**
	 * Issue a SPARQL query to the repository.
	 */
	public String query(String sessionId, String sparql) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
		return queryProvider.query(sessionId, sparql);
	}
	 
	/**
	 * Issue a SPARQL query to the repository.
	 */
	public String query(String sessionId, String sparql,String view, String format) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
		return queryProvider.query(sessionId, sparql,view,format);
	}
	
	/**
	 * Issue an ASK SPARQL query to the repository.
	 */
	public boolean askQuery(String sessionId, String sparql) throws RepositoryProviderException{
		this.authMgr.isValid(sessionId, true);
		return queryProvider.askQuery(sessionId, sparql);
	}
	
	/**
	 * List instances according to the reference.
	 */
    @Override
	public List<EIInstanceMinimal> listResourcesForObjectPropertyValue(String sessionId,EIURI classUri, EIURI provider, EIURI state, boolean onlyProvider) throws RepositoryProviderException	{
        this.authMgr.isValid(sessionId, true);
		return listResourcesProvider.listResourcesForObjectPropertyValue(sessionId, classUri, provider, state, onlyProvider);
	}	
	
 
	/**
	 *   Use the repository to obtain an EIInstance object for the given URI.
	 *   Get the root superclass of the corresponding object's class.
	 */
    @Override
    public EIClass getRootSuperclassForInstanceUri(String sessionId, EIURI instanceUri) throws RepositoryProviderException {
        this.authMgr.isValid(sessionId, true);
        // Retrieve the EIInstance corresponding to the given URI
        EIInstance instance = instanceProvider.getEditInstance(sessionId, instanceUri);
        // if none, return null
        if( isNull(instance) ) 
	    return null;
        return getRootSuperClass(instance.getInstanceClass());
    }
 
    private boolean isNull(EIInstance instance) {
    	return instance == null || instance.getInstanceURI() == null || EIInstance.NULL_INSTANCE.equals(instance);
    }
    
    /**
     * Return a list of the class and superclasses for this instanceUri.
     */ 
    @Override
    public List<EIClass> getClassAndSuperclassesForInstanceUri(String sessionId, EIURI instanceUri) throws RepositoryProviderException{
       this.authMgr.isValid(sessionId, true);
       List<EIURI> types = queryProvider.retrieveTypes(sessionId, instanceUri);
       List<EIClass> classes = new ArrayList<EIClass>();
       for(EIURI type : types){
           if(this.eiModelProvider.getEIClass(type) != null){
        	   classes.add(this.eiModelProvider.getEIClass(type));
           }
       }
	    return classes;
    }
    
    /**
	 * Retrieve and return the top-level superclass
	 * @param eclass the class to get the root superClass for
	 * @return the root superClass, or the class itself if there are no superClasses.
	 */
    @Override
	public EIClass getRootSuperClass(EIClass eclass) {
	    List<EIClass> path = eiModelProvider.getPath(eclass.getEntity().getURI());
	    if(path != null && path.size() > 0) { 
		return path.get(path.size()-1);
	    }
	    return eclass;
    }
    
    /**
     * Claim instances, updates the workflow of eagle-i instances. 
     * 
     * sessionId valid sessionId of the User making this call 
     * uris the uris of the eagle-i instance being claimed
     * returns the uris successfully claimed.
     * throws RepositoryProviderException - if this message is for an operation that is not allowed.
     */
    @Override
    public List<EIURI> claim(String sessionId, List<EIURI> uris) throws RepositoryProviderException{
    	return this.workflowProvider.claim(sessionId, uris);
    }
    
    /**
     * Lists the instances matching an authenticated search request.
     * @param sessionId the current session.
     * @param queryRequest the results of an authenticated search request by the user.
     * @param orderByVariable selected, projected variable to order the results by.
     * @param isAscending if ordering should be ascending or descending.
     * @param strictOwnerFilter filter by strict owner uri
     * @param creatorFilter filter by creator 
     * @param stubsOnly only list stubs
     * @return the matching minimal instances.
     */
    @Override
    public List<EIInstanceMinimal> listResources(String sessionId, AuthSearchRequest queryRequest, String orderByVariable, boolean isAscending, boolean strictOwnerFilter, boolean creatorFilter, boolean stubsOnly) throws RepositoryProviderException{
        return this.listResourcesProvider.listResources(sessionId, queryRequest,orderByVariable,isAscending,strictOwnerFilter,creatorFilter,stubsOnly);
    }
     
    /**
     * Searches for any instance that has a variable that matches the query  uri.  
     * @param sessionId the current session.
     * @param resourceUri the reference instance.
     * @param queryRequest the results of an authenticated search request by the user.
     * @param orderByVariable selected, projected variable to order the results by.
     * @param isAscending if ordering should be ascending or descending.
     * @param strictOwnerFilter filter by strict owner uri
     * @param creatorFilter filter by creator 
     * @param stubsOnly only list stubs
     * @return the minimal instances that reference this instance.
     */
    @Override
    public List<EIInstanceMinimal> listReferencingResources(String sessionId, EIURI resourceUri, AuthSearchRequest queryRequest, String orderByVariable, boolean isAscending, boolean strictOwnerFilter, boolean creatorFilter, boolean stubsOnly) throws RepositoryProviderException{
        return this.listResourcesProvider.listReferencingResources(sessionId, resourceUri, queryRequest,orderByVariable, isAscending,strictOwnerFilter,creatorFilter, stubsOnly);
    }
    
    /**
     * Searches for any instances linked to a given resource that are in a given state.
     * @param sessionId the current session.
     * @param resourceUri any resource URI linked to the instances.
     * @param state the state of found resources.
     * @return the minimal instances linked to this resource.
     */
    @Override
    public List<EIInstanceMinimal> listLinkedResourcesInState(String sessionId, EIURI resourceUri, EIURI state) throws RepositoryProviderException{
        return this.listResourcesProvider.listLinkedResourcesInState(sessionId, resourceUri, state);
    }
 
     
  	/**
     * List all the workflow transitions for the supporting server.
     * @param sessionId the current session.
     * @return A list of workflow transitions.
     */
    @Override
    public List<WorkFlowTransition> listWorkFlowTransitions(String sessionId) throws RepositoryProviderException{
       return this.securityProvider.listWorkFlowTransitions(sessionId);
    }

    /**
     * Release instances.
     * @param sessionId the current session.
     * @return uris successfully released.
     */
    @Override
    public List<EIURI> release(String sessionId, List<EIURI> uris) throws RepositoryProviderException{
       return this.workflowProvider.release(sessionId, uris);
    }
    
    /**
     * Advance a group of eagle-i instances that are each in different states, to the same state.
     * @param sessionId the current session.
     * @param uris
     * @param transitionEntity
     * @return uris successfully transitioned.
     */
    @Override
	public List<EIURI> transition(String sessionId, List<EIURI> uris, EIEntity transitionEntity)  throws RepositoryProviderException{
       return this.workflowProvider.transition(sessionId, uris, transitionEntity);
    }
    
    /**
     * Claim the instances and transition the claimed ones; those that fail to transition are released again.
     * @param sessionId the current session.
     * @param uris
     * @param transitionEntity
     * @return uris successfully transitioned.
     */
    @Override
	public List<EIURI> claimAndTransition(String sessionId, List<EIURI> uris, EIEntity transitionEntity) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
    	List<EIURI> claimed = workflowProvider.claim(sessionId, uris);
    	if(claimed != null && !claimed.isEmpty()){
    		List<EIURI> transitionSuccesses = this.workflowProvider.transition(sessionId, claimed, transitionEntity);
    		claimed.removeAll(transitionSuccesses);
    		if(!claimed.isEmpty()){
    			this.workflowProvider.release(sessionId, claimed);
    		}
    		return transitionSuccesses;
    	}
        return Collections.emptyList();
    }
    
    @Override
    public Map<EIURI, String> getModifiedDates(String sessionId, List<EIURI> uris) throws RepositoryProviderException {
        return crudProvider.getModifiedDates(sessionId, uris);
    }
 
    /**
     * Set the sources references for the given instance.
     * @param instance the EIinstance to lookup referencing resources.
     */
    @Override
    public EIInstance setReferencingResources(String sessionId, EIInstance instance) throws RepositoryProviderException{
        this.authMgr.isValid(sessionId, true);
        return this.instanceProvider.setReferencingResources(sessionId, instance);
    }
    
    /**
     * Return an editable version of an EIInstance. The data type of each 
     * Property and objectProperty is loaded with EIDataType info.
     */
    @Override
    public EIInstance getEditInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException {
        this.authMgr.isValid(sessionId, true);
        if(DEBUG){
        	log.debug("getting edit instance");
        }
        return this.instanceProvider.getEditInstance(sessionId,instanceUri);
    }
    
    /**
     * Return an editable version of an EIInstance. The data type of each 
     * Property and objectProperty is loaded with EIDataType info.
     */
    @Override
    public EIInstance claimAndGetEditInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException {
        this.authMgr.isValid(sessionId, true);
        if(DEBUG){
        	log.debug("claiming and getting edit instance");
        }
        List<EIURI> successes = this.workflowProvider.claim(sessionId, Arrays.asList(instanceUri));
        if(successes == null || successes.isEmpty()){
        	log.warn("could not claim instance [" + instanceUri.toString());
        	throw new RepositoryProviderException(ExternalServiceExceptionType.UNCLAIMABLE);
        }
        return this.instanceProvider.getEditInstance(sessionId,instanceUri);
    }
    
    
    /**
         * Return a view version of an EIInstance. 
     */
    @Override
    public EIInstance getViewInstance(String sessionId, EIURI instanceUri) throws RepositoryProviderException {
        this.authMgr.isValid(sessionId, true);
        return this.instanceProvider.getViewInstance(sessionId,instanceUri);     
    }
    
    /**
     * Authenticate through the security provider.
     * @param username
     * @param password
     */
    @Override
    public User login(String username, String password) throws RepositoryProviderException{
	return	this.securityProvider.login(username, password);
    }
    
    @Override
    public void logout(String sessionId) throws RepositoryProviderException{
    		this.securityProvider.logout(sessionId);
    }
    
    @Override
    public boolean isValid(String sessionId) {
    	return this.securityProvider.isValid(sessionId);
    }
    
    @Override
	public Map<EIURI, String> getToolTips(String sessionID, EIInstance instance) throws RepositoryProviderException {
        return this.instanceProvider.getToolTips(sessionID, instance);
    }
    
    @Override
    public EIInstancePreview getObjectPropertyValuePreview(String sessionID, EIURI instanceUri) throws RepositoryProviderException {
    	return this.instanceProvider.getObjectPropertyValuePreview(sessionID, instanceUri);
    }
    
    @Override
	public Boolean reloadProperties(){
		// Clear cached configurations so they are reloaded
		EIAppsConfiguration.EIAppsConfigurationManager.getInstance().clearConfigurations();
		return Boolean.TRUE;
	}
    
}
