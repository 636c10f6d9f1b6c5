package org.dorrorix.institution.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.search.datagen.DataGenParams;
import org.dorrorix.search.provider.MultiDataSetSearchProvider;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest.DataSet;
import org.dorrorix.search.provider.lucene.CompositeLuceneProvider;
import org.dorrorix.search.provider.ncbi.gene.NCBIGeneSearchProvider;
import org.dorrorix.search.provider.ncbi.pubmed.NCBIPubMedSearchProvider;
import org.dorrorix.search.provider.rdf.RDFModelProvider;
import org.dorrorix.search.provider.rdf.RepositoryHarvester;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.services.repository.RepositoryConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ImportResource("classpath:search-common-config.xml")
@Import(RepositoryConfig.class)
public class InstitutionSearchConfig {

	@Autowired
	private EIOntModel dorrorixOntModel;
	@Autowired
	private RepositoryHarvester harvester;
	@Autowired
	private InstitutionRegistry registry;

	@Bean
	public SearchProvider rootSearchProvider()  {
		
		try {
			
			boolean TEST = isTest();
			SearchProvider resourceDataProvider;
			// Test mode indexes generated data for the registry's single institution instead of
			// harvested repository data.
			if (TEST) {
				EIEntity institution = registry.getInstitution();
				DataGenParams params = DataGenParams.createForOneInstitution(institution.getURI().toString(), institution.getLabel());
				params.setMaterializeHierarchy(true);
				resourceDataProvider = new RDFModelProvider(dorrorixOntModel, params, institution);
			}
			else {
				resourceDataProvider = harvester;
			}

			// One provider per data set; a repeated key would replace the earlier provider.
			Map<DataSet,SearchProvider> mapDSToProvider = new HashMap<DataSet,SearchProvider>();
			//Lucene
			CompositeLuceneProvider resourceSearchProvider = new CompositeLuceneProvider(dorrorixOntModel, resourceDataProvider);
			// Resource search indexes whichever data provider was chosen above.
			mapDSToProvider.put(DataSet.RESOURCES, resourceSearchProvider);
			//PubMed
			NCBIPubMedSearchProvider pubSearchProvider = new NCBIPubMedSearchProvider(dorrorixOntModel, registry);
			mapDSToProvider.put(DataSet.PUBS, pubSearchProvider);
			//Genes
			NCBIGeneSearchProvider geneSearchProvider = new NCBIGeneSearchProvider(dorrorixOntModel, registry);
			mapDSToProvider.put(DataSet.GENES, geneSearchProvider);

			// The root provider combines the three data-set providers registered above.
			MultiDataSetSearchProvider searchProvider = new MultiDataSetSearchProvider(mapDSToProvider);

			return searchProvider;
			
		} catch (IOException e) {
			// This method declares no checked exceptions, so an IOException is rethrown unchecked
			// and the bean fails to be created.
			throw new RuntimeException(e);
		}
	}

	/*
	 * This is a convenience method to allow running the server with generated test data.
	 */
	private static boolean isTest() {
		boolean test = false;
		// Only the value "true", in any case, turns test mode on; unset or any other value uses
		// the harvested repository.
		String testMode = System.getProperty("org.dorrorix.search.test");
		if (testMode != null && Boolean.parseBoolean(testMode)) {
			test = true;
		}
		return test;
	}

}
