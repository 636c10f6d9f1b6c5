package org.dorrorix.search.provider;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * Wraps a nested provider and adds to each of its results the labels found by a set of augmenting
 * providers.
 */
public class SearchResultAugmenter implements SearchProvider
{
	/** Logger */
	private static final Log logger = LogFactory.getLog(SearchResultAugmenter.class);
	
	/** Debug output enabled */
	private static final boolean DEBUG = logger.isDebugEnabled();
	
	private SearchProvider nestedProvider;
	
	/** Providers used to augment each result, keyed by the property type they supply */
	private Map<EIEntity,SearchProvider> resultAugmenters;
	
	public SearchResultAugmenter(SearchProvider nestedProvider, Map<EIEntity, SearchProvider> resultAugmenters)
	{
		this.nestedProvider = nestedProvider;
		this.resultAugmenters = resultAugmenters;
	}

	/*
	 * (non-Javadoc)
	 * @see org.dorrorix.search.provider.SearchProvider#query(org.dorrorix.search.provider.SearchRequest)
	 */
	@Override
	public SearchResultSet query(SearchRequest request) throws IOException
	{
		// Get the results
		SearchResultSet nestedResults = nestedProvider.query(request);
		
		// Add all the properties for each result
		for (SearchResult result : nestedResults.getResults())
		{
			// Perform a one to many query in the entity list
			EIEntity entity = result.getEntity();
			// Each result's own label and URI form a one-term request sent to every augmenter.
			SearchRequest.Term term = new SearchRequest.Term(entity.getLabel(), entity.getURI());
			SearchRequest entityRequest = new SearchRequest(term);
			for (EIEntity type : resultAugmenters.keySet())
			{
				// See if there are matching properties in this provider
				SearchProvider augmenter = resultAugmenters.get(type);
				SearchResultSet augmentingResults = augmenter.query(entityRequest);
				
				// Store the label of each returned entity as a property of the result
				EIURI prop = EIURI.create(type.getLabel());
				for (SearchResult augmentingResult : augmentingResults.getResults())
				{
					result.addDataTypeProperty(prop, augmentingResult.getEntity().getLabel());
				}				
				
			}
		}
		
		return nestedResults;
	}
	
	/**
	 * Counts are not supported here and always return null.
	 */
	public ClassCountResult getResourceCount(SearchRequest request) {
		return null;
	}

	public ClassCountResult getProviderTypeCount(SearchRequest request) {
		return null;
	}

}
