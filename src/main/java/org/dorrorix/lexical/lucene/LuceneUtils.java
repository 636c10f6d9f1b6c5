package org.dorrorix.lexical.lucene;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

/**
 * Query helpers of the auto-suggest search: parsing typed text that need not be valid query
 * syntax, and turning a query fuzzy for the retry when it found nothing.
 */
public final class LuceneUtils {

    /** The Lucene version whose behaviour the analyzers follow. */
    public static final Version VERSION = Version.LUCENE_36;

    private LuceneUtils() {
    }

    /**
     * The query the parser makes of the text; when the text is not valid query syntax (e.g. "cell
     * (line"), the query of the text with every syntax character escaped.
     */
    public static Query escapeIfInvalid(QueryParser parser, String text) throws ParseException {
        try {
            return parser.parse(text);
        } catch (ParseException e) {
            return parser.parse(QueryParser.escape(text));
        }
    }

    /**
     * The query with each term query, also inside boolean queries, made a fuzzy query of the same
     * term and boost. Other queries stay as they are, so the phrase queries that filter by type
     * and property still match exactly.
     */
    public static Query rewriteToFuzzy(Query query) {
        if (query instanceof TermQuery) {
            FuzzyQuery fuzzy = new FuzzyQuery(((TermQuery) query).getTerm());
            fuzzy.setBoost(query.getBoost());
            return fuzzy;
        }
        if (query instanceof BooleanQuery) {
            BooleanQuery fuzzy = new BooleanQuery();
            for (BooleanClause clause : ((BooleanQuery) query).getClauses()) {
                fuzzy.add(rewriteToFuzzy(clause.getQuery()), clause.getOccur());
            }
            fuzzy.setBoost(query.getBoost());
            return fuzzy;
        }
        return query;
    }
}
