package org.dorrorix.services.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.ModelConfig;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.stubs.RepositoryStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RepositoryInstanceProviderTest {

    private static final String ERO = "http://dorrorix.org/ontology/ero#";
    private static RepositoryStandIn repository;
    private static RepositoryInstanceProvider provider;

    @BeforeClass
    public static void start() throws Exception {
        repository = RepositoryStandIn.start(0);
        provider = new RepositoryInstanceProvider(new JenaEIOntModel(ModelConfig.ONTOLOGY_FILE),
                                                  new RepositoryHttpConfig(repository.getBaseUrl()));
    }

    @AfterClass
    public static void stop() {
        repository.stop();
    }

    private static EIURI uri(String id) {
        return EIURI.create(repository.getBaseUrl() + "i/" + id);
    }

    @Test
    public void instanceHasItsAssertedClassAndLabelledValues() throws Exception {
        EIInstance cellLine = provider.getViewInstance(null, uri("cellline-t1d"));
        assertEquals("NU-FIB-T1D", cellLine.getInstanceLabel());
        assertEquals(EIEntity.create(ERO + "PrimaryCellLine", "Primary Cell Line"), cellLine.getInstanceType());
        assertEquals("Primary Cell Line", cellLine.getInstanceClass().getEntity().getLabel());
        // The property is looked up by its URI with an empty label, and the first of its values is
        // taken.
        EIEntity location = cellLine.getObjectProperty(EIEntity.create(ERO + "location", "")).iterator().next();
        assertEquals("Stem Cell Core", location.getLabel());
        assertTrue(provider.getToolTips(null, cellLine).containsKey(EIURI.create(ERO + "inCollection")));
    }

    @Test
    public void draftIsNotSeenWithoutSession() throws Exception {
        // Without a session, a draft comes back as the shared NULL_INSTANCE object itself, so the
        // check is on identity.
        assertSame(EIInstance.NULL_INSTANCE, provider.getViewInstance(null, uri("cellline-draft")));
    }

    @Test
    public void referencingResourcesAreTheResourcesLinkingToIt() throws Exception {
        // The viewed instance is passed in and returned with its referencing resources filled; the
        // asserted list fixes both their labels and their order.
        EIInstance collection = provider.setReferencingResources(null, provider.getViewInstance(null, uri("collection-pd")));
        List<String> labels = new ArrayList<String>();
        for (EIInstanceMinimal referencing : collection.getReferencedBy()) {
            labels.add(referencing.getInstanceLabel());
        }
        assertEquals(List.of("NU-iPS-PD1", "NU-iPS-PD2"), labels);
    }
}
