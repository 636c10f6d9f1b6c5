/*
 * Answers searches, class counts and provider counts from the Solr core. All three build their
 * query in baseQuery from the request's term and filters and send it through run, which turns a
 * Solr failure into an IOException. query returns one page of documents mapped back to
 * SearchResults with score and highlight. getResourceCount leaves the type binding out of its
 * query, so its facet over "types" counts every class among the matches; it then uses the model's
 * superclasses to place the bound class, its subclasses and its superclasses. getProviderTypeCount
 * keeps the binding and facets over "provider", then fetches each provider's label with one
 * further query per provider.
 */
package org.dorrorix.solr.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.CountResult;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.ui.gwt.search.server.SearchCategories;

/**
 * Searches the Solr core that {@link org.dorrorix.solr.harvest.SolrSearchMultiIndexer} fills: every
 * word of the term must match; the type binding matches the class and its subclasses; the
 * institution list and provider filter; sort and paging as the request says. Class counts come
 * from one facet over the classes of the matches, placed in the ontology's hierarchy; provider
 * counts from a facet over the resource providers.
 */
public class SolrSearchProvider implements SearchProvider {

    private final SolrServer solr;
    private final EIOntModel model;

    public SolrSearchProvider(SolrServer solr, EIOntModel model) {
        this.solr = solr;
        this.model = model;
    }

    /**
     * Start and rows come straight from the request. Asking for "score" alongside "*" is what
     * makes Solr return each document's score.
     */
    public SearchResultSet query(SearchRequest request) throws IOException {
        SolrQuery query = baseQuery(request, true);
        query.setStart(request.getStartIndex());
        query.setRows(request.getMaxResults());
        query.setFields("*", "score");
        switch (request.getSortOrder()) {
            case LABEL:
                query.addSortField("label_sort", SolrQuery.ORDER.asc);
                break;
            case TYPE:
                query.addSortField("type_label", SolrQuery.ORDER.asc);
                break;
            case INSTITUTION:
                query.addSortField("institution_label", SolrQuery.ORDER.asc);
                break;
            default:
                break;
        }
        // Score always comes last: the only order for the default case, and the tie-break after
        // label, type or institution.
        query.addSortField("score", SolrQuery.ORDER.desc);
        // Highlighting only with a term; the "*:*" query has nothing to highlight.
        if (request.hasTerm()) {
            query.setHighlight(true);
            query.addHighlightField("text");
        }
        QueryResponse response = run(query);

        SearchResultSet results = new SearchResultSet(request);
        results.setStartIndex(request.getStartIndex());
        // The total is the number of matches for the whole query, not for this page.
        results.setTotalCount((int) response.getResults().getNumFound());
        for (SolrDocument doc : response.getResults()) {
            String id = (String) doc.getFieldValue("id");
            SearchResult result = new SearchResult(EIEntity.create(id, (String) doc.getFieldValue("label")),
                    entity(doc, "type"), entity(doc, "institution"), entity(doc, "provider"));
            result.setURL((String) doc.getFieldValue("url"));
            Object score = doc.getFieldValue("score");
            if (score instanceof Float) {
                result.setRank((Float) score);
            }
            // Highlights are keyed by document id; only the first fragment of the "text" field is
            // kept.
            Map<String, List<String>> highlights =
                    response.getHighlighting() == null ? null : response.getHighlighting().get(id);
            if (highlights != null && highlights.get("text") != null) {
                result.setHighlight(highlights.get("text").get(0));
            }
            results.getResults().add(result);
        }
        return results;
    }

    public ClassCountResult getResourceCount(SearchRequest request) throws IOException {
        SolrQuery query = baseQuery(request, false);
        // No rows are needed, only the facet and the match count. A limit of -1 returns every
        // facet value and a minimum of 1 drops classes with no match, so counts holds only classes
        // with matches.
        query.setRows(0);
        query.setFacet(true);
        query.addFacetField("types");
        query.setFacetLimit(-1);
        query.setFacetMinCount(1);
        QueryResponse response = run(query);

        Map<String, Integer> counts = new HashMap<String, Integer>();
        FacetField types = response.getFacetField("types");
        if (types != null && types.getValues() != null) {
            for (FacetField.Count c : types.getValues()) {
                counts.put(c.getName(), (int) c.getCount());
            }
        }
        // the parent of each class that has matches, to find subclasses with matches
        Map<String, String> parents = new HashMap<String, String>();
        // The first class getSuperClasses lists is taken as the parent. Only classes with matches
        // get an entry.
        for (String uri : counts.keySet()) {
            List<EIClass> supers = model.getSuperClasses(EIURI.create(uri));
            if (!supers.isEmpty()) {
                parents.put(uri, supers.get(0).getEntity().getURI().toString());
            }
        }

        EIURI bound = request.getBindingType();
        SortedSet<CountResult> subClassCounts = new TreeSet<CountResult>();
        // With no binding, the subclasses are the search categories that have matches, in the
        // set's order; the overall count is the total number of matches and has subclasses when
        // any category matched.
        if (bound == null) {
            for (String uri : SearchCategories.searchCategories()) {
                if (counts.containsKey(uri)) {
                    subClassCounts.add(count(uri, counts, parents));
                }
            }
            CountResult all = new CountResult(EIEntity.NULL_ENTITY,
                    (int) response.getResults().getNumFound(), !subClassCounts.isEmpty());
            return new ClassCountResult(null, new ArrayList<CountResult>(), all, subClassCounts);
        }

        // Subclasses of the bound class are the counted classes whose recorded parent is it. For
        // example, with counts for B (parent A) and C (parent B) and A bound, only B is listed,
        // and B is flagged as having subclasses because C names it as parent.
        String boundURI = bound.toString();
        for (Map.Entry<String, String> parent : parents.entrySet()) {
            if (parent.getValue().equals(boundURI)) {
                subClassCounts.add(count(parent.getKey(), counts, parents));
            }
        }
        // the bound class and its superclasses, from the top down
        List<EIClass> path = new ArrayList<EIClass>(model.getSuperClasses(bound));
        Collections.reverse(path);
        // The bound class itself is appended last, built from classEntity rather than taken from
        // the model's superclass list.
        path.add(new EIClass(classEntity(boundURI), false, false));
        int primary = 0;
        List<String> categories = SearchCategories.searchCategories();
        for (int i = 0; i < path.size(); i++) {
            if (categories.contains(path.get(i).getEntity().getURI().toString())) {
                primary = i;
                break;
            }
        }
        List<CountResult> superClassCounts = new ArrayList<CountResult>();
        // The loop stops before the bound class, which is counted separately. In the example above
        // superClassCounts is [I]; if the bound class were the only category, the list would be
        // empty and the primary count null.
        for (int i = primary; i < path.size() - 1; i++) {
            superClassCounts.add(count(path.get(i).getEntity().getURI().toString(), counts, parents));
        }
        CountResult primaryCount = superClassCounts.isEmpty() ? null : superClassCounts.get(0);
        return new ClassCountResult(primaryCount, superClassCounts, count(boundURI, counts, parents),
                subClassCounts);
    }

    /**
     * Unlike getResourceCount, this applies the binding filter, so the providers counted are those
     * of matches of the bound class.
     */
    public ClassCountResult getProviderTypeCount(SearchRequest request) throws IOException {
        SolrQuery query = baseQuery(request, true);
        query.setRows(0);
        query.setFacet(true);
        query.addFacetField("provider");
        query.setFacetLimit(-1);
        query.setFacetMinCount(1);
        QueryResponse response = run(query);

        SortedSet<CountResult> providerCounts = new TreeSet<CountResult>();
        FacetField providers = response.getFacetField("provider");
        if (providers != null && providers.getValues() != null) {
            for (FacetField.Count c : providers.getValues()) {
                // One extra query per provider finds its label. get(0) relies on at least one
                // document having that provider, which the facet's minimum count of 1 showed.
                SolrQuery labelQuery = new SolrQuery("provider:" + ClientUtils.escapeQueryChars(c.getName()));
                labelQuery.setRows(1);
                labelQuery.setFields("provider_label");
                SolrDocument doc = run(labelQuery).getResults().get(0);
                providerCounts.add(new CountResult(EIEntity.create(c.getName(),
                        (String) doc.getFieldValue("provider_label")), (int) c.getCount(), false));
            }
        }
        // The overall count is labelled with the bound class, or the null entity when there is no
        // binding.
        EIEntity bound = request.getBindingType() == null ? EIEntity.NULL_ENTITY : classEntity(request.getBindingType().toString());
        CountResult all = new CountResult(bound, (int) response.getResults().getNumFound(), !providerCounts.isEmpty());
        return new ClassCountResult(null, new ArrayList<CountResult>(), all, providerCounts);
    }

    /** The term and the filters of the request; the type binding only when asked for. */
    private static SolrQuery baseQuery(SearchRequest request, boolean withBinding) {
        // Each whitespace-separated word is escaped, so characters the user types are searched as
        // text and not read as query syntax. A missing or blank term gives "*:*", which matches
        // every document.
        StringBuilder q = new StringBuilder();
        if (request.hasTerm()) {
            for (String word : request.getTerm().getQuery().trim().split("\\s+")) {
                if (q.length() > 0) {
                    q.append(' ');
                }
                q.append(ClientUtils.escapeQueryChars(word));
            }
        }
        SolrQuery query = new SolrQuery(q.length() == 0 ? "*:*" : q.toString());
        // "types" holds a document's class and all its superclasses, so this filter matches the
        // bound class and its subclasses.
        if (withBinding && request.getBindingType() != null) {
            query.addFilterQuery("types:" + ClientUtils.escapeQueryChars(request.getBindingType().toString()));
        }
        List<EIURI> institutions = request.getProviderInstitutionList();
        // All institutions go into one filter joined by OR; for [a, b] it reads institution:(a OR
        // b) with both URIs escaped. A null or empty list adds no filter.
        if (institutions != null && !institutions.isEmpty()) {
            StringBuilder fq = new StringBuilder();
            for (EIURI institution : institutions) {
                fq.append(fq.length() == 0 ? "institution:(" : " OR ");
                fq.append(ClientUtils.escapeQueryChars(institution.toString()));
            }
            query.addFilterQuery(fq.append(')').toString());
        }
        if (request.hasProviderURI()) {
            query.addFilterQuery("provider:" + ClientUtils.escapeQueryChars(request.getProviderURI().toString()));
        }
        return query;
    }

    /**
     * Keeps the SearchProvider methods to IOException only; the Solr message and cause are kept.
     */
    private QueryResponse run(SolrQuery query) throws IOException {
        try {
            return solr.query(query);
        } catch (SolrServerException e) {
            throw new IOException("Solr search failed: " + e.getMessage(), e);
        }
    }

    /**
     * A class with no facet entry counts 0. It is marked as having subclasses when any class with
     * matches names it as parent, so subclasses without matches do not set the flag.
     */
    private CountResult count(String uri, Map<String, Integer> counts, Map<String, String> parents) {
        Integer count = counts.get(uri);
        return new CountResult(classEntity(uri), count == null ? 0 : count, parents.containsValue(uri));
    }

    /**
     * The model's entity when the class is known; otherwise an entity whose label is the URI's id.
     */
    private EIEntity classEntity(String uri) {
        EIClass c = model.getClass(EIURI.create(uri));
        return c != null ? c.getEntity() : EIEntity.create(uri, EIURI.create(uri).getId());
    }

    /**
     * Null when the document lacks the field; the label is read from the matching "_label" field.
     */
    private static EIEntity entity(SolrDocument doc, String field) {
        String uri = (String) doc.getFieldValue(field);
        return uri == null ? null : EIEntity.create(uri, (String) doc.getFieldValue(field + "_label"));
    }
}
