package org.dorrorix.search.provider;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class takes in multiple search result sets and merges them together.  In order to
 * deal with cases when the result sets have the same rank for all of their entries (full text
 * search returned 0 for all the items) this class will decrement the ranks of the results
 * in order as it returns them (prescreening should have weeded out results that didn't really
 * apply).
 */
public class SearchResultRankMerger implements SearchProvider
{
	/** Logger */
	private static final Log logger = LogFactory.getLog(SearchResultRankMerger.class);
	
	/** Debug output enabled */
	private static final boolean DEBUG = logger.isDebugEnabled();

	/** The nested provider */
	private MultiNodeSearchProvider nestedProvider;

	/** Flag determining whether to trim the merged list back to the original range */
	private boolean trimToRange = true;

	/** System property controlling whether merged results are trimmed to the requested range */
	public static final String TRIM_TO_RANGE_PROP = "search.provider.merger.trim.to.range";
	public static final String DEFAULT_TRIM_TO_RANGE_PROP = "true";
	
	/**
	 * Subtracted once per position within each child set. With all ranks at 0, the first three
	 * become -0.0001, -0.0002 and -0.0003, so ties keep their node order.
	 */
	public static final float POSITION_DECREMENT = .0001f;

	/**
	 * Create a new merging service
	 * 
	 * @param nestedProvider
	 */
	public SearchResultRankMerger(MultiNodeSearchProvider nestedProvider)
	{
		this.nestedProvider = nestedProvider;
		
		// Read once per instance. Any value other than "true" (case ignored) turns trimming off.
		String trimToRange = System.getProperty(TRIM_TO_RANGE_PROP, DEFAULT_TRIM_TO_RANGE_PROP);
		setTrimToRange(Boolean.parseBoolean(trimToRange));
	}
	
	/**
	 * Set the trim flag
	 * 
	 * @param trimToRange
	 */
	public void setTrimToRange(boolean trimToRange)
	{
		this.trimToRange = trimToRange;
	}
	
	/**
	 * Get the flag to trim
	 * 
	 * @return
	 */
	public boolean getTrimToRange()
	{
		return this.trimToRange;
	}

	/*
	 * (non-Javadoc)
	 * @see org.dorrorix.search.provider.SearchProvider#query(org.dorrorix.search.provider.SearchRequest)
	 */
	@Override
	public SearchResultSet query(SearchRequest request) throws IOException
	{
		/*
		 *  Build a request for all the results up to the end of the requested range, then
		 *  merge the child results to produce merged results that can be trimmed to the range
		 *  requested
		 */
		
		int startIndex = request.getStartIndex();
		int maxResults = request.getMaxResults();
		// Every node is asked for everything from 0 to the end of the requested window, because
		// one node's page cannot place a result in the merged order. For example, start 20 with
		// max 10 fetches 30 from each node. The request is then restored so the caller sees it
		// unchanged.
		request.setStartIndex(0);
		request.setMaxResults(startIndex + request.getMaxResults());
		Collection<SearchResultSet> results = nestedProvider.query(request);
		request.setStartIndex(startIndex);
		request.setMaxResults(maxResults);

		// Perform the merge
		return merge(results, request);
	}

	/**
	 * Merge a collection of SearchResultSets
	 * 
	 * @param results
	 * @param request
	 * @return
	 */
	private SearchResultSet merge(Collection<SearchResultSet> results, SearchRequest request)
	{
		SearchResultSet merged = null;
		
		// If there was only one item send it back
		if (results.size() == 1)
		{
			if (DEBUG) logger.debug("Collection only included one SearchResultSet, returning that");
			// A single set is passed through without rank decrements or duplicate removal, but it
			// is still trimmed below.
			merged = results.iterator().next();		
		}
		
		// If the results was an empty set, send back a zero
		else if (results.size() == 0)
		{
			if (DEBUG) logger.debug("Collection was empty returning empty SearchResultSet");
			SearchResultSet empty = new SearchResultSet(request);
			empty.setTotalCount(0);
			// An empty collection returns early and is never trimmed.
			return empty;
		}
		
		// Otherwise do a merge
		else
		{
			// Create a results container
			merged = new SearchResultSet(request);
			
			SortedSet <SearchResult>sortedResults = new TreeSet <SearchResult>();
			Set <SearchResult>seen = new HashSet <SearchResult>();
			
			/*
			 * Build a list of all the results, this will come in random order and will need 
			 * resorting
			 */
			for (SearchResultSet resultSet : results)
			{
				if (DEBUG && (resultSet.getResults().size() > 0)) logger.debug("Merging result set with " + resultSet.getResults().size() + " results and start " + resultSet.getStartIndex());
				// The total is the sum of the child totals, less the duplicates found below.
				merged.setTotalCount(merged.getTotalCount() + resultSet.getTotalCount());
				
				// Loop through the results adding them to the sort
				int i = 1;
				for (SearchResult result : resultSet.getResults())
				{
					// Hack: combat identical order scores by decrementing the rank by the position
					float rank = result.getRank();
					rank -= (i++ * POSITION_DECREMENT);
					result.setRank(rank);
					
					// Add the item to the sorted set, if it is a duplicate remove it from the total.
					// Duplicates are found by URI in a hash set: a rank-ordered set alone misses a
					// duplicate whose rank differs.
					if (!seen.add(result) || !sortedResults.add(result))
					{
						merged.setTotalCount(merged.getTotalCount() - 1);
					}
				}
			}

			// Loop through the sorted results adding them to the merged container
			for (SearchResult result : sortedResults)
			{
				merged.getResults().add(result);
			}
		}
		
		// Check to see if we need to trim the results before sending them back
		if (getTrimToRange())
		{
			return trimToRange(merged, request);
		}

		// Failing that we send back what we have
		return merged;
	}

	/**
	 * Trims a search response to a range in the set of results
	 * 
	 * @param results
	 * @param request
	 * @return
	 */
	private SearchResultSet trimToRange(SearchResultSet results, SearchRequest request)
	{
		if (DEBUG) logger.debug("Trimming to range " + request.getStartIndex() + " to " + (request.getStartIndex() + request.getMaxResults()));
		
		// Create a search reponse with the parameters requested
		SearchResultSet trimmed = new SearchResultSet(request);
		trimmed.setStartIndex(request.getStartIndex());
		trimmed.setTotalCount(results.getTotalCount());
				
		// Copy over the number of result requested
		List <SearchResult>list = results.getResults();
		
		// Get the start offset we are looking for
		int numToRemoveOnFront = request.getStartIndex() - results.getStartIndex();
		if (numToRemoveOnFront < 0) 
		{
			numToRemoveOnFront = 0;
		}
		
		// Now get the last element (at most those remaining in the list)
		for (int i = numToRemoveOnFront; (i < (numToRemoveOnFront + request.getMaxResults())) && (i < list.size()); i++)
		{
			SearchResult result = list.get(i);
			trimmed.getResults().add(result);
		}
		
		return trimmed;
	}
	
	public ClassCountResult getResourceCount(SearchRequest request) {
		return null;
	}

	public ClassCountResult getProviderTypeCount(SearchRequest request) {
		return null;
	}
}
