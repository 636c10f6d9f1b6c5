package org.dorrorix.lexical.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.ngram.EdgeNGramTokenFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Analyzer of the labels in the auto-suggest index: each word, lower-cased and without accents, is
 * indexed with every beginning of it (c, co, con, ...), so a word typed in part matches. The
 * beginnings of a word share its position, so typed words still match as a phrase, and each keeps
 * its offsets in the label, so the highlight marks the typed part.
 */
public final class AutoSuggestIndexAnalyzer extends ReusableAnalyzerBase {

    /** The longest word beginning indexed. */
    public static final int MAX_PREFIX = 40;

    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
        Tokenizer words = new StandardTokenizer(LuceneUtils.VERSION, reader);
        TokenStream folded = new ASCIIFoldingFilter(new LowerCaseFilter(LuceneUtils.VERSION, words));
        return new TokenStreamComponents(words, new SamePositionFilter(
                new EdgeNGramTokenFilter(folded, EdgeNGramTokenFilter.Side.FRONT, 1, MAX_PREFIX)));
    }

    /** Puts each token that starts where the one before it starts at that token's position. */
    private static final class SamePositionFilter extends TokenFilter {

        private final OffsetAttribute offset = addAttribute(OffsetAttribute.class);
        private final PositionIncrementAttribute position = addAttribute(PositionIncrementAttribute.class);
        private int lastStart = -1;

        SamePositionFilter(TokenStream input) {
            super(input);
        }

        @Override
        public boolean incrementToken() throws IOException {
            if (!input.incrementToken()) {
                return false;
            }
            if (offset.startOffset() == lastStart) {
                position.setPositionIncrement(0);
            }
            lastStart = offset.startOffset();
            return true;
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            lastStart = -1;
        }
    }
}
