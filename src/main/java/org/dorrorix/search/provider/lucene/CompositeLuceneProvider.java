/*
 * Serves search requests from a Lucene index that mirrors whatever the root provider currently
 * returns. Each public call goes through searcher(), which first re-reads the root provider,
 * reindexes only when it gets a different result-set object, and then opens a fresh index reader
 * that the call closes when it finishes. query() builds the Lucene query shared by the result,
 * class-count and provider-count paths. The class counts use the DataSetAnalyzer superclass and
 * subclass maps, which refresh() keeps in step with the index. The indexed set and the cache are
 * shared state, guarded by the instance lock.
 */
package org.dorrorix.search.provider.lucene;

import static org.dorrorix.search.provider.lucene.LuceneSearchProviderIndexer.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.dorrorix.lexical.lucene.LuceneUtils;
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
 * Searches with Lucene what its root provider yields. Before each request it asks the root
 * provider for all its resources; when the root yields a new result set, the indexer indexes it
 * again and the model-usage cache analyzes it. Every word of the term must match (label, class
 * label, resource provider label or a literal value); the type binding matches the bound class and
 * the classes of the data set below it; the institution list and the resource provider filter;
 * sort and paging as the request says. Class counts come from the classes of all matches and their
 * superclasses, placed in the ontology's hierarchy; provider counts from their resource providers.
 */
public class CompositeLuceneProvider implements SearchProvider {

    private final EIOntModel model;
    private final SearchProvider rootProvider;
    private final LuceneSearchProviderIndexer indexer;
    /**
     * Not final because setModelUsageCache can swap it, and any replacement must be analyzed
     * before use.
     */
    private DataSetAnalyzer modelUsageCache;
    /** The result set of the root provider that the index holds. */
    private SearchResultSet indexed;

    /** Indexes what the root provider yields now. */
    public CompositeLuceneProvider(EIOntModel model, SearchProvider rootProvider, LuceneSearchProviderIndexer indexer)
            throws IOException {
        this.model = model;
        this.rootProvider = rootProvider;
        this.indexer = indexer;
        // The cache must exist before refresh(), because refresh() analyzes the new results with
        // it.
        this.modelUsageCache = new DataSetAnalyzer(model);
        // Builds the index right away, which also gives indexed a value; setModelUsageCache relies
        // on that.
        refresh();
    }

    /** Uses this cache from now on, analyzing the data set indexed. */
    public synchronized void setModelUsageCache(DataSetAnalyzer modelUsageCache) {
        this.modelUsageCache = modelUsageCache;
        // Analyzes the new cache straight away so its class maps describe the documents already in
        // the index.
        modelUsageCache.analyze(indexed.getResults());
    }

    private synchronized IndexSearcher searcher() throws IOException {
        refresh();
        // Opens a new reader on each call so it sees the latest indexing; the caller must close
        // it.
        return new IndexSearcher(IndexReader.open(indexer.getDirectory()));
    }

    private synchronized void refresh() throws IOException {
        SearchRequest all = new SearchRequest();
        all.setMaxResults(Integer.MAX_VALUE);
        SearchResultSet resources = rootProvider.query(all);
        // This compares object identity, not contents. If the root provider returns a new set on
        // every call, the index is rebuilt on every request.
        if (resources != indexed) {
            indexer.index(resources.getResults());
            modelUsageCache.analyze(resources.getResults());
            indexed = resources;
        }
    }

    public SearchResultSet query(SearchRequest request) throws IOException {
        IndexSearcher searcher = searcher();
        try {
            Query query = query(request, true);
            // Asks Lucene only for the hits up to the end of the requested page. The long cast
            // stops start plus max overflowing when max is Integer.MAX_VALUE. Example: start 20,
            // max 10, maxDoc 100 gives 30, and maxDoc 25 gives 25. The lower bound of 1 covers an
            // empty index, where maxDoc is 0.
            int wanted = (int) Math.max(1, Math.min(searcher.maxDoc(),
                    (long) request.getStartIndex() + request.getMaxResults()));
            Sort sort = sort(request.getSortOrder());
            // Makes field sorts still compute scores, so hit.score gives a real rank when sorting
            // by label, type or institution.
            searcher.setDefaultFieldSortScoring(true, false);
            TopDocs docs = sort == null ? searcher.search(query, wanted) : searcher.search(query, null, wanted, sort);

            SearchResultSet results = new SearchResultSet(request);
            results.setStartIndex(request.getStartIndex());
            // Holds the full number of matches, not the page size, so callers can page through the
            // rest.
            results.setTotalCount(docs.totalHits);
            Highlighter highlighter = request.hasTerm() ? new Highlighter(new QueryScorer(query, TEXT_FIELD)) : null;
            // scoreDocs holds at most start plus max hits, so this loop yields at most maxResults
            // results. If start is at or past the hits, the list is empty but totalCount is still
            // set.
            for (int i = request.getStartIndex(); i < docs.scoreDocs.length; i++) {
                ScoreDoc hit = docs.scoreDocs[i];
                Document doc = searcher.doc(hit.doc);
                SearchResult result = new SearchResult(EIEntity.create(doc.get(URI_FIELD), doc.get(LABEL_FIELD)),
                        entity(doc, TYPE_FIELD), entity(doc, INSTITUTION_FIELD), entity(doc, PROVIDER_FIELD));
                result.setURL(doc.get(URL_FIELD));
                result.setRank(hit.score);
                if (highlighter != null) {
                    try {
                        // The fragment comes from the label, scored against the query on the text
                        // field. Results whose label does not hit the query may get no highlight.
                        result.setHighlight(highlighter.getBestFragment(indexer.getAnalyzer(), TEXT_FIELD,
                                doc.get(LABEL_FIELD)));
                    } catch (InvalidTokenOffsetsException e) {
                        result.setHighlight(null);
                    }
                }
                results.getResults().add(result);
            }
            return results;
        } finally {
            // Closing the reader opened by searcher() stops each request from leaking a reader.
            searcher.getIndexReader().close();
        }
    }

    public ClassCountResult getResourceCount(SearchRequest request) throws IOException {
        // The type binding is left out so that counts cover every class that has matches, not only
        // those under the bound class.
        List<Document> matches = matches(request, false);
        Map<EIURI, Integer> counts = new HashMap<EIURI, Integer>();
        for (Document doc : matches) {
            if (doc.get(TYPE_FIELD) != null) {
                EIURI type = EIURI.create(doc.get(TYPE_FIELD));
                // Each document counts for its own class and for every cached superclass. Example:
                // a document of class C with superclasses B then A adds 1 to C, B and A.
                add(counts, type);
                for (EIClass superClass : modelUsageCache.getSuperClasses(type)) {
                    add(counts, superClass.getEntity().getURI());
                }
            }
        }
        // the parent of each class that has matches, to find subclasses with matches
        Map<EIURI, EIURI> parents = new HashMap<EIURI, EIURI>();
        for (EIURI uri : counts.keySet()) {
            List<EIClass> supers = modelUsageCache.getSuperClasses(uri);
            if (!supers.isEmpty()) {
                // Only the nearest superclass is kept. count() uses this map to flag whether a
                // class has a matching subclass directly below it.
                parents.put(uri, supers.get(0).getEntity().getURI());
            }
        }

        EIURI bound = request.getBindingType();
        SortedSet<CountResult> subClassCounts = new TreeSet<CountResult>();
        List<String> categories = SearchCategories.searchCategories();
        // With no binding, only the top search categories with matches are listed. The overall
        // count is every match, marked as having subclasses when any category was found.
        if (bound == null) {
            for (String uri : categories) {
                if (counts.containsKey(EIURI.create(uri))) {
                    subClassCounts.add(count(EIURI.create(uri), counts, parents));
                }
            }
            CountResult all = new CountResult(EIEntity.NULL_ENTITY, matches.size(), !subClassCounts.isEmpty());
            return new ClassCountResult(null, new ArrayList<CountResult>(), all, subClassCounts);
        }

        for (Map.Entry<EIURI, EIURI> parent : parents.entrySet()) {
            // The subclasses listed are the matched classes whose nearest superclass is the bound
            // class.
            if (parent.getValue().equals(bound)) {
                subClassCounts.add(count(parent.getKey(), counts, parents));
            }
        }
        // the bound class and its superclasses, from the top down
        List<EIClass> path = new ArrayList<EIClass>(model.getSuperClasses(bound));
        // Reversed because getSuperClasses gives the nearest superclass first. Adding the bound
        // class at the end gives a top-down path, for example A, B, C, D with D bound.
        Collections.reverse(path);
        path.add(new EIClass(classEntity(bound), false, false));
        int primary = 0;
        // primary becomes the first class on the path that is a search category, or 0 if none is.
        // Example: with path A, B, C, D and B a category, primary is 1.
        for (int i = 0; i < path.size(); i++) {
            if (categories.contains(path.get(i).getEntity().getURI().toString())) {
                primary = i;
                break;
            }
        }
        List<CountResult> superClassCounts = new ArrayList<CountResult>();
        // The bound class itself is left out. For A, B, C, D with primary 1, this gives counts for
        // B and C, and B becomes primaryCount. If the bound class is the first category, the list
        // is empty and primaryCount is null.
        for (int i = primary; i < path.size() - 1; i++) {
            superClassCounts.add(count(path.get(i).getEntity().getURI(), counts, parents));
        }
        CountResult primaryCount = superClassCounts.isEmpty() ? null : superClassCounts.get(0);
        return new ClassCountResult(primaryCount, superClassCounts, count(bound, counts, parents), subClassCounts);
    }

    public ClassCountResult getProviderTypeCount(SearchRequest request) throws IOException {
        // Here the binding applies, so providers are counted only among resources of the bound
        // class or the classes below it.
        List<Document> matches = matches(request, true);
        Map<EIEntity, Integer> counts = new HashMap<EIEntity, Integer>();
        for (Document doc : matches) {
            EIEntity provider = entity(doc, PROVIDER_FIELD);
            if (provider != null) {
                // Counts are keyed by provider entity, so the same provider found in several
                // documents is counted once per document under one key.
                counts.put(provider, counts.containsKey(provider) ? counts.get(provider) + 1 : 1);
            }
        }
        SortedSet<CountResult> providerCounts = new TreeSet<CountResult>();
        for (Map.Entry<EIEntity, Integer> count : counts.entrySet()) {
            providerCounts.add(new CountResult(count.getKey(), count.getValue(), false));
        }
        EIURI bound = request.getBindingType();
        CountResult all = new CountResult(bound == null ? EIEntity.NULL_ENTITY : classEntity(bound), matches.size(),
                !providerCounts.isEmpty());
        return new ClassCountResult(null, new ArrayList<CountResult>(), all, providerCounts);
    }

    /** Every document matching the request. */
    private List<Document> matches(SearchRequest request, boolean withBinding) throws IOException {
        IndexSearcher searcher = searcher();
        try {
            // Passing maxDoc as n returns every hit, in relevance order. The lower bound of 1
            // again covers an empty index.
            TopDocs docs = searcher.search(query(request, withBinding), Math.max(1, searcher.maxDoc()));
            List<Document> matches = new ArrayList<Document>(docs.scoreDocs.length);
            for (ScoreDoc hit : docs.scoreDocs) {
                matches.add(searcher.doc(hit.doc));
            }
            return matches;
        } finally {
            searcher.getIndexReader().close();
        }
    }

    /** The term and the filters of the request; the type binding only when asked for. */
    private Query query(SearchRequest request, boolean withBinding) throws IOException {
        BooleanQuery query = new BooleanQuery();
        if (request.hasTerm()) {
            QueryParser parser = new QueryParser(LuceneUtils.VERSION, TEXT_FIELD, indexer.getAnalyzer());
            // AND as the default operator means every word of the term must match.
            parser.setDefaultOperator(QueryParser.AND_OPERATOR);
            try {
                query.add(LuceneUtils.escapeIfInvalid(parser, request.getTerm().getQuery()), Occur.MUST);
            } catch (ParseException e) {
                // Wrapped so that callers only have to handle IOException.
                throw new IOException(e);
            }
        } else {
            // With no term, everything matches and the filters below do the narrowing. A
            // BooleanQuery with no clauses would match nothing.
            query.add(new MatchAllDocsQuery(), Occur.MUST);
        }
        EIURI bound = request.getBindingType();
        if (withBinding && bound != null) {
            // Copied first because getTypesAtOrBelow hands back the cache's own set, and adding to
            // it here would change the cache. The bound class is added because it may have no
            // resources of its own.
            List<EIURI> types = new ArrayList<EIURI>(modelUsageCache.getTypesAtOrBelow(bound));
            types.add(bound);
            query.add(anyOf(TYPE_FIELD, types), Occur.MUST);
        }
        List<EIURI> institutions = request.getProviderInstitutionList();
        // A null or empty list means no institution filter is applied.
        if (institutions != null && !institutions.isEmpty()) {
            query.add(anyOf(INSTITUTION_FIELD, institutions), Occur.MUST);
        }
        if (request.hasProviderURI()) {
            query.add(new TermQuery(new Term(PROVIDER_FIELD, request.getProviderURI().toString())), Occur.MUST);
        }
        return query;
    }

    private static Query anyOf(String field, List<EIURI> values) {
        BooleanQuery any = new BooleanQuery();
        for (EIURI value : values) {
            // A query made only of SHOULD clauses matches documents that have at least one of the
            // values. Both callers pass a list that is not empty.
            any.add(new TermQuery(new Term(field, value.toString())), Occur.SHOULD);
        }
        return any;
    }

    /** The order of the request; null for relevance. */
    private static Sort sort(SearchRequest.SearchSortOrder order) {
        switch (order) {
            case LABEL:
                // Ties in the label order are broken by score. The same holds for type and
                // institution.
                return new Sort(new SortField(LABEL_SORT_FIELD, SortField.STRING), SortField.FIELD_SCORE);
            case TYPE:
                return new Sort(new SortField(TYPE_LABEL_FIELD, SortField.STRING), SortField.FIELD_SCORE);
            case INSTITUTION:
                return new Sort(new SortField(INSTITUTION_LABEL_FIELD, SortField.STRING), SortField.FIELD_SCORE);
            default:
                // Any other order returns null, which makes query() use Lucene's relevance
                // ranking.
                return null;
        }
    }

    private static void add(Map<EIURI, Integer> counts, EIURI uri) {
        Integer count = counts.get(uri);
        counts.put(uri, count == null ? 1 : count + 1);
    }

    private CountResult count(EIURI uri, Map<EIURI, Integer> counts, Map<EIURI, EIURI> parents) {
        Integer count = counts.get(uri);
        // The flag is set when some matched class has this class as its nearest superclass,
        // meaning it has subclasses with matches.
        return new CountResult(classEntity(uri), count == null ? 0 : count, parents.containsValue(uri));
    }

    private EIEntity classEntity(EIURI uri) {
        EIClass c = model.getClass(uri);
        // Falls back to an entity labelled with the URI's id when the ontology does not know the
        // class.
        return c != null ? c.getEntity() : EIEntity.create(uri, uri.getId());
    }

    private static EIEntity entity(Document doc, String field) {
        String uri = doc.get(field);
        // The label is read from a companion field named after the field plus "_label". This
        // returns null when the document has no such field, for example a resource with no
        // institution.
        return uri == null ? null : EIEntity.create(uri, doc.get(field + "_label"));
    }
}
