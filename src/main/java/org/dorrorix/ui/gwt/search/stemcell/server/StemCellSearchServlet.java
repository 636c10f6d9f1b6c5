/*
 * Serves stem-cell searches to a GWT client and as plain HTTP downloads, while subclasses supply
 * the SPARQL text through the abstract build methods. listGeneticAlterations, listCollections and
 * search each prefer a provider-scoped query, then a node-scoped one, then an unscoped one. Each
 * runs its query through the query provider taken from the Spring context, then relabels or tags
 * the results before returning them. doGet parses the URL query string into a request, reuses
 * search, and streams the result as a timestamped CSV attachment. init must run first, because it
 * fills the provider, model, email and CSV fields that the other methods read.
 */
package org.dorrorix.ui.gwt.search.stemcell.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.ConfigurableQueryProvider;
import org.dorrorix.services.repository.RepositoryHttpConfig;
import org.dorrorix.services.uiconfig.CommonUIConfigManager;
import org.dorrorix.services.util.EmailMessage;
import org.dorrorix.services.util.EmailService;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchConstants;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchHelper;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchResult;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSparqlResult;
import org.dorrorix.ui.gwt.search.stemcell.rpc.StemCellSearchServiceRemote;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Subclasses decide which repository is used, what each query says and whether the deployment is
 * central; everything else is shared here.
 */
public abstract class StemCellSearchServlet extends RemoteServiceServlet implements StemCellSearchServiceRemote {

	private static final long serialVersionUID = 1L;	
	private static final Log logger = LogFactory.getLog(StemCellSearchServlet.class);   
	/**
	 * Read once when the class loads, so changing the log level at runtime does not switch the
	 * timing output on or off.
	 */
	private static final boolean DEBUG = logger.isDebugEnabled();   
	private static final String DOWNLOAD_FILE_NAME = "query-results";
	/**
	 * The download name becomes query-results-, then year, month, day, hour, minute, second and
	 * zone joined by dashes, then .csv.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss-z";
	/**
	 * Orders by entity label ignoring case, so "apple" sorts before "Banana"; both instances must
	 * have an entity with a non-null label.
	 */
	private static Comparator<EIInstanceMinimal> alphaComparator = new Comparator<EIInstanceMinimal>(){
	    @Override
		public int compare(EIInstanceMinimal instance1, EIInstanceMinimal instance2 )
	    {
	    	return instance1.getEntity().getLabel().compareToIgnoreCase(instance2.getEntity().getLabel());
	    }
	};
	
	protected       StemCellQueryCSVGenerator csvGenerator;
	/**
	 * SimpleDateFormat keeps mutable state and one servlet instance serves concurrent requests,
	 * which is why doGet formats inside a synchronized block.
	 */
	private         SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
	protected       WebApplicationContext context;
	protected       ConfigurableQueryProvider queryProvider;
	private         EIModelProvider eiModelProvider;
	private         EmailService emailService;
	
	// ------------------------------------------------------------------------------------
	// ------------------ Must Override/Implement Methods ---------------------------------
	// ------------------------------------------------------------------------------------
	
	protected abstract RepositoryHttpConfig getRepositoryHttpConfig();
	protected abstract String buildGAQuery();
	protected abstract String buildGANodeQuery(String nodeUrlString);
	protected abstract String buildGAProviderQuery(EIURI resourceProvider);
	protected abstract String buildCollectionQuery();
	protected abstract String buildCollectionNodeQuery(String nodeUrlString);
	protected abstract String buildCollectionProviderQuery(EIURI resourceProvider);
	protected abstract String buildSearchQuery(StemCellSearchRequest searchRequest);
	protected abstract String buildSearchNodeQuery(StemCellSearchRequest searchRequest, String nodeUrlString);
	protected abstract String buildSearchProviderQuery(StemCellSearchRequest searchRequest, EIURI resourceProvider);	
	public abstract boolean isCentral();	

	// ------------------------------------------------------------------------------------	

	
	
	/*
	 * Looks up the required beans from the Spring context and creates the CSV generator.
	 */
	@Override
	public void init() {
		// Every later call reads the beans fetched here; getBean(Class) throws if no matching bean
		// is registered, so a missing bean fails at init rather than per request.
		context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		eiModelProvider = context.getBean(EIModelProvider.class);
		queryProvider = context.getBean(ConfigurableQueryProvider.class);
		emailService = context.getBean(EmailService.class);
		// The central flag is passed to the generator once at init and is not re-read per request.
		csvGenerator = new StemCellQueryCSVGenerator(isCentral());
	}
	
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		
		// A request without a query string becomes empty text, so decoding and request parsing
		// never receive null.
		String requestQueryString = request.getQueryString() == null ? "" : request.getQueryString();
		if (DEBUG) logger.debug("QueryString: "+requestQueryString);
		
		//Need to decode the original query string
		try {
			// If decoding fails, the raw string is kept and parsing continues with it.
			requestQueryString = URLDecoder.decode(requestQueryString, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			
			logger.warn("Could not encode request query string : "+ requestQueryString +" -- with encoding: " + "UTF-8");
		}
		
		// The same parsed request drives the search and the institution choice below.
		StemCellSearchRequest searchRequest = new StemCellSearchRequest(requestQueryString, false);
		
		// -- Do Search --
		BufferedWriter writer = null;
		try {
			StemCellSearchResult searchResult = search(searchRequest);

			//Now we put the search result into the CSV file
			List<StemCellSparqlResult> stemCellSparqlResults = searchResult.getResultList();

			String baseSearchUrl = "";
			String institutionName = null;
			//The institution name is taken from the node URL only when no resource provider is given
			EIURI resourceProvider = searchRequest.getResourceProvider();
			String nodeUrlString   = searchRequest.getNode();
			// A non-empty provider id leaves the CSV without an institution name; otherwise the
			// name is looked up from the node URL, which may itself be null.
			if((resourceProvider != null) && !( resourceProvider.equals(EIURI.NULL_EIURI)) && (!resourceProvider.getId().isEmpty())){
				institutionName = null;
			}
			else{
				institutionName = this.getInstitutionNameFromUrl(nodeUrlString);
			}

			String criteria = searchResult.getSearchCriteria(", ");
			// baseSearchUrl stays empty, so the generator receives no base URL for links.
			String csvFileInput = csvGenerator.generateCsv(stemCellSparqlResults, baseSearchUrl, institutionName, criteria);

			// ----- Output the results ----- 

			//Set the disposition and type of our data
			StringBuilder fileName = new StringBuilder(DOWNLOAD_FILE_NAME);
			fileName.append('-');
			// Guards the shared formatter, as noted on its field.
			synchronized (dateFormat) {
				fileName.append(dateFormat.format(new Date()));
			}
			fileName.append(".csv");
			// The filename is quoted in the header because the date pattern can add a zone text.
			response.setHeader("Content-Disposition", "attachment; filename=\""+fileName.toString()+"\"");
			response.setHeader("Content-Type", "text/csv");

			//Write the file to our response
			writer = new BufferedWriter(response.getWriter());
			writer.write(csvFileInput);

		} catch (IOException ioe) {
			logger.warn("Problem converting CSV string to file");
		} finally {
			try{
				// Errors while closing are ignored, because the response is already committed at
				// that point.
				if(writer != null) writer.close();
			}catch (IOException ioe){}
		}
	}



	@Override
	public List<EIInstanceMinimal> listGeneticAlterations(StemCellSearchRequest request) {		
		String sparql = null;
		EIURI resourceProvider = request.getResourceProvider();
		String nodeUrlString   = request.getNode();

		// A provider takes precedence over a node, and NULL_EIURI counts as no provider.
		if((resourceProvider != null) && !( resourceProvider.equals(EIURI.NULL_EIURI))){
			sparql = buildGAProviderQuery(resourceProvider);
		}
		else if ((nodeUrlString != null) && !( nodeUrlString.equals(EIURI.NULL_EIURI))){
			sparql = buildGANodeQuery(nodeUrlString);
		}
		else {
			sparql = buildGAQuery();
		}

		// performSelectQuery returns an empty list when no query was built, so the result is then
		// simply empty.
		List<EIInstanceMinimal> queryResults = this.performSelectQuery(sparql); 
		
		// Build a list without duplicate labels; that list is what gets returned
		List<EIInstanceMinimal> deduplicatedResults = new ArrayList<EIInstanceMinimal>();
		Set<String> stringResults = new HashSet<String>();
		for (EIInstanceMinimal eiInstance : queryResults){	
			String instanceLabel = eiInstance.getEntity().getLabel();
			if (!stringResults.contains(instanceLabel)){
				stringResults.add(instanceLabel);
				deduplicatedResults.add(eiInstance);
			}
		}
		
		// Sort into alphabetical order		
		Collections.sort(deduplicatedResults, alphaComparator);
		return deduplicatedResults;
	}
	
	
	@Override
	public List<EIInstanceMinimal> listCollections(StemCellSearchRequest request) {		
		String sparql = null;
		EIURI resourceProvider = request.getResourceProvider();
		String nodeUrlString   = request.getNode();

		if((resourceProvider != null) && !( resourceProvider.equals(EIURI.NULL_EIURI))){
			sparql = buildCollectionProviderQuery(resourceProvider);
		}
		else if ((nodeUrlString != null) && !( nodeUrlString.equals(EIURI.NULL_EIURI))){
			sparql = buildCollectionNodeQuery(nodeUrlString);
		}
		else {
			sparql = buildCollectionQuery();
		}

		List<EIInstanceMinimal> queryResults = this.performSelectQuery(sparql); 
		
		// Sort into alphabetical order		
		Collections.sort(queryResults, alphaComparator);
		return queryResults;
	}	
	
	
	@Override
	public StemCellSearchResult search(StemCellSearchRequest request) {

		String sparql = null;
		EIURI resourceProvider = request.getResourceProvider();
		String nodeUrlString   = request.getNode();

		// -- Build Query String --
		if((resourceProvider != null) && !( resourceProvider.equals(EIURI.NULL_EIURI))){
			sparql = buildSearchProviderQuery(request, resourceProvider);
		}
		else if ((nodeUrlString != null) && !( nodeUrlString.equals(EIURI.NULL_EIURI))){
			sparql = buildSearchNodeQuery(request, nodeUrlString);
		}
		else {
			sparql = buildSearchQuery(request);
		}	
		
		// Fill in the labels of the request's entities from the model
		setRequestLabels(request);

		// -- Perform the query with the configured query provider --
		List<StemCellSparqlResult> convertedResults = null;
		StemCellSearchResult searchResults = null;
		long t1 = System.currentTimeMillis();   
		
		if(sparql != null) {

			Map<EIURI, List<EIInstance>> queryResults = queryProvider.constructQuery(null, sparql, getRepositoryHttpConfig());

			//Add the institution name to each result instance
			queryResults = updateResultWithInstitutionName(queryResults);

			long t2 = System.currentTimeMillis(); 

			// -- Convert the results into our hash table data structure --
			convertedResults = StemCellSearchHelper.convertQueryResultMapToStemCellSparqlResults(queryResults);
			// A missing or unknown type restriction becomes NULL_ENTITY rather than null.
			EIEntity typeEntity = getEntity(request.getTypeRestriction());
			searchResults = new StemCellSearchResult(request, typeEntity, convertedResults);
			long t3 = System.currentTimeMillis();   

			//query and iteration timers
			if (DEBUG) {
				// Timings are printed in seconds with two decimals: 1500 ms gives "1.50". The
				// first span also includes the institution tagging, not only the query.
				DecimalFormat df = new DecimalFormat("#.00");   
				double queryTime = ((double)(t2-t1))/1000; 
				if (DEBUG) logger.debug("AQ queryResults.size() - " + queryResults.size());  
				if (DEBUG) logger.debug("Seconds to complete query:  " + df.format(queryTime));
				queryTime = ((double)(t3-t2))/1000; 
				if (DEBUG) logger.debug("stemCellSparqlResults.size() - " + convertedResults.size());  
				if (DEBUG) logger.debug("Seconds to complete conversion:  " + df.format(queryTime));
			}			
		} 
		else{
			logger.warn("Could not generate a valid SPARQL query");
		}
		// Stays null when no SPARQL could be built, so callers get no result object in that case.
		return searchResults;
	}


	

	/**
	 * Falls back to NULL_ENTITY when the URI is null or the model has no class for it; callers
	 * read its label without a null check.
	 */
	private EIEntity getEntity(EIURI eiURI){
		if (eiURI != null){
			EIClass eiClass = eiModelProvider.getEIClass(eiURI);
			if (eiClass != null){
				return eiClass.getEntity();				
			}
		}
		return EIEntity.NULL_ENTITY;
	}
	
	

	@Override
	public void sendEmail(String toName, String toAddr, String subject, String message) throws ExternalServiceException {
		EmailMessage msg = null;
		try {
			msg = new EmailMessage();
			msg.setSubject(subject);
			msg.setPlainText(message);

			//allow for comma delimited recipient addresses
			for(String addr : toAddr.split(",")){
				msg.addRecipient(null , addr.trim());  //no name
			}

			//Set the configured name and email address as postmaster
			msg.addPostmaster(
					CommonUIConfigManager.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_POSTMASTER_NAME),
					new InternetAddress(CommonUIConfigManager.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_POSTMASTER_ADDRESS)));

		} catch(AddressException addressException) {
			logger.warn("Ill-formed email address", addressException);
			throw new ExternalServiceException(addressException, ExternalServiceExceptionType.FAILED_ACTION);
		}
		// Runs outside the try, so failures while sending propagate as the method declares instead
		// of being wrapped.
		emailService.sendEmail(msg);
	}


	
	// ------------------------------------------------------
	// --------------- Private Helpers ----------------------
	// ------------------------------------------------------

	/**
	 * The label of the institution whose namespace the URL starts with, else of the first
	 * institution of the node whose URL it starts with; null for none or a null URL.
	 */
	protected static String getInstitutionNameFromUrl(List<NodeConfig> nodes, String url) {
		// Namespaces are tried across all nodes first, and only then node URLs. A URL matching one
		// node's institution namespace therefore wins over a different node whose URL is also a
		// prefix.
		if (url != null) {
			for (NodeConfig node : nodes) {
				for (InstitutionConfig institution : node.getInstitutions()) {
					String namespace = institution.getNamespace();
					// Empty namespaces are skipped, since every URL starts with the empty string
					// and would match the first institution listed.
					if (namespace != null && !namespace.isEmpty() && url.startsWith(namespace)) {
						return institution.getLabel();
					}
				}
			}
			for (NodeConfig node : nodes) {
				// A node without institutions is skipped, because there is no first institution
				// whose label could be returned.
				if (url.startsWith(node.getNodeUrlString()) && !node.getInstitutions().isEmpty()) {
					return node.getInstitutions().get(0).getLabel();
				}
			}
		}
		return null;
	}
	
	

	/**
	 * Runs a select query and logs its timing
	 * @param sparql
	 * @return the query results, or an empty list if sparql is null
	 */
	private List<EIInstanceMinimal> performSelectQuery(String sparql) {
		List<EIInstanceMinimal> queryResults;
		long t1 = System.currentTimeMillis(); 
		if(sparql != null) {
			// Only a non-null query reaches the provider; the else branch gives an empty list
			// instead.
			queryResults = queryProvider.selectQuery(null, sparql, getRepositoryHttpConfig());
			// The dropdowns show each instance's type by its label in the model
			for (EIInstanceMinimal instance : queryResults) {
				// Each instance's type label is overwritten with the model's label, so a type
				// missing from the model gets NULL_ENTITY's label.
				instance.getInstanceType().setLabel(getEntity(instance.getInstanceType().getURI()).getLabel());
			}
		} else {
			queryResults =  new ArrayList<EIInstanceMinimal>();
		}		
		long t2 = System.currentTimeMillis();  											
		// The timing here covers both the query and the relabelling loop.
		if (DEBUG) logger.debug("collection queryResults.size() - " + queryResults.size());  
		if (DEBUG){	
			double queryTime = ((double)(t2-t1))/1000;	
			DecimalFormat df = new DecimalFormat("#.00");   
			logger.debug("Seconds to complete query:  " + df.format(queryTime));
		}
		return queryResults;
	}
	

	/**
	 * Adds the institution name derived from each instance URI to the results.
	 * 
	 * @param queryResults search query results
	 * @return result with updated with the institution name
	 */
	private Map<EIURI, List<EIInstance>> updateResultWithInstitutionName(Map<EIURI, List<EIInstance>> queryResults ) {
		// A new map is built, but the instances are the same objects and are changed in place, so
		// the input map's instances also carry the new property.
		Map<EIURI, List<EIInstance>> updatedResults = new HashMap<EIURI, List<EIInstance>>();
		EIURI resultURI = null;
		String resultInstitutionName = null;

		for (EIURI typeURI : queryResults.keySet()) {
			List<EIInstance> updatedInstancesForType = new ArrayList<EIInstance>();
			// Reset for each type, so no value from the previous type's last instance carries
			// over.
			resultURI = null;
			resultInstitutionName = null;
			for (EIInstance resultInstance : queryResults.get(typeURI)) {
				// Get the URL that identifies the node
				resultURI = resultInstance.getInstanceURI();

				// An instance without a URI is still kept, but gets no institution property.
				if (resultURI != null) {
					//Derive the institution name from the URL
					resultInstitutionName = this.getInstitutionNameFromUrl(resultURI.toString());
					if (resultInstitutionName != null) {
						resultInstance.addDatattypeProperty(StemCellSearchConstants.institutionNameEntity, resultInstitutionName);
					} else {
						// When no institution matches, a fixed message is stored, so every tagged
						// instance has some value.
						resultInstance.addDatattypeProperty(StemCellSearchConstants.institutionNameEntity, "Node does not display institution");
					}
				} 
				updatedInstancesForType.add(resultInstance);
			}
			updatedResults.put(typeURI, updatedInstancesForType);
		}
		return updatedResults;
	}


    /**
     * Utility method: Sets the label of the first entity of each restriction in a request
     * from the model
     * 
     * @param request 
     */
    private void setRequestLabels(StemCellSearchRequest request){
    	
    	setEntityLabel(request.getDxDisease());
    	setEntityLabel(request.getEthnicityRestrictions());
    	setEntityLabel(request.getSexRestrictions());
    	setEntityLabel(request.getInductionMethodRestrictions());
    	setEntityLabel(request.getQCReportTypeRestrictions());
    }
    
    
    /**
     * Only the first element the set's iterator returns is relabelled; any further entities keep
     * their current labels.
     */
    private void setEntityLabel(Set<EIEntity> entities){
    	if (entities != null){
    		if (!entities.isEmpty()){
    			setEntityLabel(entities.iterator().next());    			
    		}
    	}
    }    
 

    private void setEntityLabel(EIEntity entity){
    	if (entity != null){
    		// NULL_ENTITY is skipped so that the shared constant's label is never overwritten.
    		if (! entity.equals(EIEntity.NULL_ENTITY)){
    			// A URI missing from the model gives the entity NULL_ENTITY's label, because
    			// getEntity falls back to it.
    			entity.setLabel(getEntity(entity.getURI()).getLabel());  			
    		}
    	}
    } 
	
}
