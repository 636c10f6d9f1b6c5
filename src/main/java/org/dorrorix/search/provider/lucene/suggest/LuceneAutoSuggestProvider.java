/*
 * Answers autocomplete requests from the shared suggest index. The request text becomes a label
 * query, which is narrowed by type and by property when the request gives them. The provider
 * searches with a fresh read-only searcher, sorting by relevance. It can retry with a fuzzy query,
 * drops hits under the score threshold, and highlights each label. It turns each kept document
 * into an EntityMatch built from its stored fields.
 */
package org.dorrorix.search.provider.lucene.suggest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;
import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.suggest.EntityMatchRequest;
import org.dorrorix.suggest.SuggestionProvider;
import org.dorrorix.lexical.lucene.EntityMatchImpl;
import org.dorrorix.lexical.lucene.LuceneUtils;
import org.dorrorix.model.EIURI;

/**
 *
 * Uses the autosuggest index provided in {@link LuceneAutoSuggestIndexer}
 * to provide suggestions for the autocomplete search box.
 */
public class LuceneAutoSuggestProvider
        implements LuceneAutoSuggestIndexSchema, SuggestionProvider
{
    private static final Log logger =
            LogFactory.getLog(LuceneAutoSuggestProvider.class);

    /**
     * With the default, a hit scoring 0.15 is skipped and one scoring 0.25 is kept.
     */
    public static final float DEFAULT_SCORE_THRESHHOLD = 0.2f;
    public static final int MAX_FRAGMENTS = 4; // maximum number of highlighted regions

    private Analyzer queryAnalyzer;
    private Directory directory;
    /**
     * Used only to re-tokenize stored labels for highlighting, so fragment offsets follow the
     * tokens the label was indexed with.
     */
    private Analyzer indexAnalyzer;

    private float scoreThreshold = DEFAULT_SCORE_THRESHHOLD;

    /** Retry with a fuzzy query when the original query has no hits */
    private boolean fuzzyRewrite = false;

    public LuceneAutoSuggestProvider(Analyzer analyzer, Directory directory)
            throws IOException
    {
        // The one analyzer serves both for parsing queries and for highlighting.
        this(analyzer, analyzer, directory);
    }

    public LuceneAutoSuggestProvider(Analyzer queryAnalyzer,
                                     Analyzer indexAnalyzer,
                                     Directory directory)
            throws IOException
    {
        this.directory = directory;
        this.queryAnalyzer = queryAnalyzer;
        this.indexAnalyzer = indexAnalyzer;
    }

    public void setFuzzyRewrite(boolean fuzzyRewrite)
    {
        this.fuzzyRewrite = fuzzyRewrite;
    }

    /**
     * Any match score under this value is discarded.
     * A threshold at or below zero disables this feature.
     */
    public void setScoreThreshold(float threshold)
    {
        scoreThreshold = threshold;
    }

    @Override
    public List<EntityMatch> suggest(EntityMatchRequest request)
            throws IOException
    {
        List<EntityMatch> matches = new ArrayList<EntityMatch>();
        String text = request.getText();
        // Null or empty text returns an empty list without opening a searcher.
        if (text == null || text.length() == 0)
            return matches;

        IndexSearcher searcher = null;
        try
        {
            Query q = parse(request);
            // A new read-only searcher per call sees whatever the indexer last committed. Nothing
            // is visible until the first stream ends. It is closed, with its reader, at the end.
            searcher = new IndexSearcher(directory, true);
            // Asks the sorting search to record each hit's score, which the threshold check and
            // the EntityMatch read from ScoreDoc.score.
            searcher.setDefaultFieldSortScoring(true, true);
            TopFieldDocs docs = searcher.search(q, null, request.getMaxMatches(), Sort.RELEVANCE);
            // The fuzzy retry runs only when the exact query found nothing and the option is on.
            // The rewritten query then also drives highlighting.
            if (docs.totalHits == 0 && fuzzyRewrite)
            {
                q = LuceneUtils.rewriteToFuzzy(q);
                docs = searcher.search(q, null, request.getMaxMatches(), Sort.RELEVANCE);
            }

            // The scorer is built from the query that produced the hits, so the highlighted terms
            // are the ones that matched.
            Highlighter highlighter = new Highlighter(new QueryScorer(q));
            for (int i = 0; i < docs.scoreDocs.length && i < request.getMaxMatches(); i++)
            {

                ScoreDoc scoreDoc = docs.scoreDocs[i];
                Document document = searcher.doc(scoreDoc.doc);
                float score = scoreDoc.score;
                // A skipped hit is not replaced by a later one, so fewer than getMaxMatches()
                // matches can come back.
                if (scoreThreshold > 0f && score < scoreThreshold)
                {
                    continue;
                }
                String label = document.get(LABEL_FIELD);
                String highlight = null;
                try
                {
                    // If highlighting fails, the error is logged, highlight stays null, and the
                    // match is still added.
                    highlight = highlighter.getBestFragment(indexAnalyzer, LABEL_FIELD, label);
                }
                catch (InvalidTokenOffsetsException itoe)
                {
                    logger.error(itoe);
                }
                catch (IOException ioe)
                {
                    logger.error(ioe);
                }
                String prefLabel = document.get(PREF_LABEL_FIELD);
                EntityMatchImpl match = new EntityMatchImpl(prefLabel,
                        label,
                        highlight,
                        document.get(URI_FIELD),
                        score);

                // Documents are written without a root type when none could be derived, so the
                // label is set only when present.
                String rootTypeLabel = document.get(ROOT_TYPE_FIELD);
                if (rootTypeLabel != null)
                    match.setRootTypeLabel(rootTypeLabel);
                // The type that choosing the match binds a search to.
                match.setBindingTypeURIStr(document.get(BINDING_TYPE_FIELD));

                matches.add(match);
            }
            return matches;
        }
        catch (ParseException pe)
        {
            // Callers see a query syntax error as an IOException that wraps the ParseException.
            throw new IOException(pe);
        }
        finally
        {
            // The searcher is null when parsing threw before it was opened; otherwise closing it
            // also releases its reader.
            if (searcher != null)
                searcher.close();
        }
    }

    private Query parse(EntityMatchRequest request)
            throws ParseException
    {
        // Every clause is MUST, so a hit has to match the text and also each filter the request
        // gives.
        BooleanQuery query = new BooleanQuery();
        String text = request.getText();
        EIURI uri = request.getURI();
        // Add the original query
        // A parser per request: a QueryParser is not safe for concurrent use.
        Query labelQuery = LuceneUtils.escapeIfInvalid(
                new QueryParser(Version.LUCENE_30, LABEL_FIELD, queryAnalyzer), text);
        query.add(labelQuery, BooleanClause.Occur.MUST);

        if (uri != null)
        {
            // The indexer writes a type and every superclass into TYPE_FIELD, untokenized. This
            // single-term phrase therefore matches the exact URI, and filtering by an ancestor
            // also returns its descendants.
            PhraseQuery typeQuery = new PhraseQuery();
            typeQuery.add(new Term(TYPE_FIELD, uri.toString()));
            query.add(typeQuery, BooleanClause.Occur.MUST);
        }
        if (request.getProperty() != null)
        {
            PhraseQuery propQuery = new PhraseQuery();
            // Keeps only resources the indexer recorded as a value of this property, for example
            // the labs referenced through the resource provider property.
            propQuery.add(new Term(IS_VALUE_OF_FIELD, request.getProperty()));
            query.add(propQuery, BooleanClause.Occur.MUST);
        }
        return query;
    }

}
