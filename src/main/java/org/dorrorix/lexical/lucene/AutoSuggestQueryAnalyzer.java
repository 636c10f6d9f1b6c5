package org.dorrorix.lexical.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Analyzer of the text typed into a suggest box: its words, lower-cased and without accents, to
 * be matched against the word beginnings that {@link AutoSuggestIndexAnalyzer} indexes.
 */
public final class AutoSuggestQueryAnalyzer extends ReusableAnalyzerBase {

    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
        Tokenizer words = new StandardTokenizer(LuceneUtils.VERSION, reader);
        return new TokenStreamComponents(words,
                new ASCIIFoldingFilter(new LowerCaseFilter(LuceneUtils.VERSION, words)));
    }
}
