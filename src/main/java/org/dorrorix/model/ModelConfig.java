package org.dorrorix.model;

import java.io.IOException;

import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.suggest.ModelSuggestionProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the ontology model, one bean serving as both EIOntModel and
 * EIModelProvider, and of the suggestions of its classes.
 */
@Configuration
public class ModelConfig {

    /** The ontology file on the class path. */
    public static final String ONTOLOGY_FILE = "dorrorix-ontology.ttl";

    @Bean
    public JenaEIOntModel eiModelProvider() throws IOException {
        return new JenaEIOntModel(ONTOLOGY_FILE);
    }

    @Bean
    public ModelSuggestionProvider dorrorixModelSuggestionProvider() throws IOException {
        return new ModelSuggestionProvider(eiModelProvider());
    }
}
