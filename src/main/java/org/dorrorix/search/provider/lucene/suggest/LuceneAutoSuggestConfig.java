/*
 * Spring configuration that builds one in-memory Lucene index and its two sides: an indexer that
 * fills it from the harvester's change streams, and a provider that answers suggest queries from
 * it. Spring proxies @Configuration classes, so the bean-method calls inside this class return the
 * same singletons, and indexer and provider share one Directory and one index analyzer.
 */
package org.dorrorix.search.provider.lucene.suggest;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.dorrorix.lexical.lucene.AutoSuggestIndexAnalyzer;
import org.dorrorix.lexical.lucene.AutoSuggestQueryAnalyzer;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.search.provider.lucene.AbstractStreamHarvester;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LuceneAutoSuggestConfig
{
    @Autowired
    private EIOntModel dorrorixOntModel;

    @Autowired
    private AbstractStreamHarvester dataHarvester;

    @Bean
    public Directory autoSuggestDirectory()
    {
        // The index lives only in memory, so it is empty after every start until a harvest stream
        // ends.
        return new RAMDirectory();
    }

    @Bean
    public Analyzer autoSuggestIndexAnalyzer()
    {
        return new AutoSuggestIndexAnalyzer();
    }

    @Bean
    public Analyzer autoSuggestQueryAnalyzer()
    {
        return new AutoSuggestQueryAnalyzer();
    }

    @Bean
    public LuceneAutoSuggestIndexer autoSuggestIndexer()
    {
        LuceneAutoSuggestIndexer indexer = new LuceneAutoSuggestIndexer(dorrorixOntModel,
                autoSuggestIndexAnalyzer(),
                autoSuggestDirectory());
        // This registration is what fills the directory; without it the provider only ever
        // searches an empty index.
        dataHarvester.addChangeListener(indexer);
        return indexer;
    }

    // Also named as the data suggest servlets look it up.
    @Bean(name = {"autoSuggestProvider", "dataSuggestProvider"})
    public LuceneAutoSuggestProvider autoSuggestProvider()
            throws IOException
    {
        return new LuceneAutoSuggestProvider(autoSuggestQueryAnalyzer(),
                autoSuggestIndexAnalyzer(),
                autoSuggestDirectory());
    }
}
