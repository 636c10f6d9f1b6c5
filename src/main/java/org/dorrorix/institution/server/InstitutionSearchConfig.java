/*
 * Spring configuration that builds one search provider bean, which routes requests by data set.
 * Its root data source depends on a JVM system property. In test mode it is an RDF model provider
 * generated for the registry's single institution, and otherwise it is the injected repository
 * harvester. That root feeds a Lucene composite for EI resources, while the NIF, PubMed and gene
 * data sets get their own providers built from the ontology model and the registry. Any
 * IOException raised while building them is rethrown unchecked, so bean creation fails instead of
 * returning a partial provider.
 */
package org.dorrorix.institution.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.search.datagen.DataGenParams;
import org.dorrorix.search.provider.MultiDataSetSearchProvider;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.lucene.CompositeLuceneProvider;
import org.dorrorix.search.provider.lucene.DataSetAnalyzer;
import org.dorrorix.search.provider.lucene.LuceneSearchProviderIndexer;
import org.dorrorix.search.provider.lucene.RepositoryHarvester;
import org.dorrorix.search.provider.lucene.suggest.LuceneAutoSuggestConfig;
import org.dorrorix.search.provider.ncbi.gene.NCBIGeneSearchProvider;
import org.dorrorix.search.provider.ncbi.pubmed.NCBIPubMedSearchProvider;
import org.dorrorix.search.provider.nif.NIFSearchProvider;
import org.dorrorix.search.provider.rdf.RDFModelProvider;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.services.repository.RepositoryConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ImportResource("classpath:search-common-config.xml")
@Import({RepositoryConfig.class, LuceneAutoSuggestConfig.class})
public class InstitutionSearchConfig  {


    // The ontology model is passed to every provider constructed in rootSearchProvider.
    @Autowired
    private EIOntModel dorrorixOntModel;

    @Autowired
    private RepositoryHarvester harvester;

    @Autowired
    private InstitutionRegistry registry;

    @Autowired
    private LuceneSearchProviderIndexer indexer;

    // Handed only to the Lucene composite, through setModelUsageCache.
    @Autowired
    private DataSetAnalyzer modelUsageCache;


    @Bean
    public SearchProvider rootSearchProvider() {
        try {

            boolean test = isTest();

            SearchProvider rootProvider;

            // Test data is generated for just the current institution, identified by its URI
            // string and label, with hierarchy materialization turned on.
            if (test) {
                EIEntity institution = registry.getInstitution();
                DataGenParams params = DataGenParams.createForOneInstitution(institution.getURI().toString(), institution.getLabel());
                params.setMaterializeHierarchy(true);
                rootProvider = new RDFModelProvider(dorrorixOntModel, params, institution);
            } else {
                // For production, return the RDF Repository Harvester as the root provider...
                rootProvider =  harvester;
            }

            // Keys are the data sets the returned provider dispatches on, and a second put for the
            // same key would replace the first.
            Map<SearchRequest.DataSet, SearchProvider> mapDSToProvider = new HashMap<SearchRequest.DataSet, SearchProvider>();

            // The composite indexes whatever the chosen root provider yields, using the shared
            // indexer.
            CompositeLuceneProvider resourceSearchProvider = new CompositeLuceneProvider(dorrorixOntModel,rootProvider,indexer);
            resourceSearchProvider.setModelUsageCache(modelUsageCache);
            mapDSToProvider.put(SearchRequest.DataSet.EI_RESOURCES,resourceSearchProvider);

            NIFSearchProvider nifSearchProvider = new NIFSearchProvider(dorrorixOntModel, registry);
            mapDSToProvider.put(SearchRequest.DataSet.NIF_RESOURCES,nifSearchProvider);

            NCBIPubMedSearchProvider pubSearchProvider = new NCBIPubMedSearchProvider(dorrorixOntModel,registry);
            mapDSToProvider.put(SearchRequest.DataSet.PUBS,pubSearchProvider);

            NCBIGeneSearchProvider geneSearchProvider = new NCBIGeneSearchProvider(dorrorixOntModel,registry);
            mapDSToProvider.put(SearchRequest.DataSet.GENES,geneSearchProvider);

            return new MultiDataSetSearchProvider(mapDSToProvider);

        } catch (IOException e) { throw new RuntimeException(e); }
    }


    // Returns true only when the property is set and Boolean.parseBoolean accepts it, meaning the
    // text "true" in any letter case. Values such as "yes" or "1", or an unset property, select
    // the production harvester.
    private static boolean isTest() {
        String testMode = System.getProperty("org.dorrorix.search.test");
        boolean test = false;

        if (null!=testMode && Boolean.parseBoolean(testMode))
            test = true;
        return test;
    }



}
