/*
 * Starts a repository and writes a temporary local-node file pointing at its base URL. It then
 * builds the institution-mode web application with that file as LOCAL_NODE_FILE and takes the
 * servlet mapped at /sweet/sweet. The tests call its methods directly, passing the session id that
 * login returns, as the page's RPC calls would. The repository, application and servlet are shared
 * across tests, so each test that changes data creates its own document under a distinct label and
 * checks only that document. Teardown closes the application, shuts down the authentication
 * singleton, stops the repository and deletes the temporary file.
 */
package org.dorrorix.ui.gwt.sweet.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dorrorix.ModeWebApp;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data tool's service as web.xml maps it in institution mode, the local repository the stand-in. */
public class SweetServletTest {

    /**
     * ERO holds the model's classes and properties; REPO holds the workflow states and transitions
     * the repository uses.
     */
    private static final String ERO = "http://dorrorix.org/ontology/ero#";
    private static final String REPO = "http://dorrorix.org/ontology/repo#";
    private static final EIEntity DESCRIPTION = EIEntity.create(ERO + "description", "description");
    /**
     * Entity of the property under which the donor's diagnosis is embedded.
     */
    private static final EIEntity DIAGNOSIS = EIEntity.create(ERO + "hasDiagnosis", "diagnosis");
    private static RepositoryStandIn repository;
    private static Path localNodeFile;
    private static ModeWebApp app;
    private static SweetServlet sweet;

    @BeforeClass
    public static void start() throws Exception {
        repository = RepositoryStandIn.start(0);
        // The leading slash makes the resource path absolute on the classpath, so it does not
        // depend on this class's package.
        try (InputStream in = SweetServletTest.class.getResourceAsStream("/local-node.xml")) {
            localNodeFile = Files.createTempFile("local-node", ".xml");
            Files.writeString(localNodeFile, new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("http://127.0.0.1:8090/", repository.getBaseUrl()));
        }
        app = new ModeWebApp("institution", Map.of(EIAppsPropertyKeys.LOCAL_NODE_FILE, localNodeFile.toString()));
        // The cast fails with ClassCastException if the path maps to any other servlet class.
        sweet = (SweetServlet) app.servlet("/sweet/sweet");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The application is closed before the authentication manager it used is shut down. The
        // repository stops after both, and only then is the node file deleted.
        app.close();
        AuthenticationManager.getInstance().shutdown();
        repository.stop();
        Files.delete(localNodeFile);
    }

    /**
     * Instance URIs are the repository base URL plus "i/" plus the id, for example base +
     * "i/document-1".
     */
    private static EIURI uri(String id) {
        return EIURI.create(repository.getBaseUrl() + "i/" + id);
    }

    private static EIURI repo(String name) {
        return EIURI.create(REPO + name);
    }

    /** A new document of alice's, in the repository. */
    private static EIInstance newDocument(String sessionId, String label, String description) throws Exception {
        // The servlet supplies an empty instance of the Document class, including the URI under
        // which createInstance stores it, so the returned object identifies the new resource.
        EIInstance document = sweet.getEmptyEIInstance(sessionId, EIURI.create(ERO + "Document"));
        document.getEntity().setLabel(label);
        document.addDatattypeProperty(DESCRIPTION, description);
        sweet.createInstance(sessionId, document, null);
        return document;
    }

    /**
     * Lists Document instances whose object property has the REPO state as its value. The probe
     * passes only the instance URI, with a null type and an empty label.
     */
    private static boolean inState(String sessionId, EIURI uri, String state) throws Exception {
        return sweet.listResourcesForObjectPropertyValue(sessionId, EIURI.create(ERO + "Document"), null, repo(state), false)
                .contains(EIInstanceMinimal.create(null, EIEntity.create(uri, "")));
    }

    @Test
    public void loginIsValidLogout() throws Exception {
        try {
            // A wrong password must throw with the UNAUTHORIZED type instead of returning a User.
            sweet.login("alice", "wrong");
            fail("a bad password must not log in");
        } catch (RepositoryProviderException e) {
            assertEquals(ExternalServiceExceptionType.UNAUTHORIZED, e.getExceptionType());
        }
        User alice = sweet.login("alice", "alice-pw");
        assertEquals("alice", alice.getUserName());
        assertTrue(sweet.isValid(alice.getSessionId()));
        // A successful login also signs the user in at the repository, and logout signs them out
        // there.
        assertTrue(repository.getSignedInUsers().contains("alice"));
        sweet.logout(alice.getSessionId());
        assertFalse(sweet.isValid(alice.getSessionId()));
        assertFalse(repository.getSignedInUsers().contains("alice"));
    }

    @Test
    public void createListOpenEditSaveDelete() throws Exception {
        String session = sweet.login("alice", "alice-pw").getSessionId();
        EIInstance document = newDocument(session, "Sorter manual", "How to sort cells.");
        AuthSearchRequest mine = new AuthSearchRequest();
        // The request binds to the Document type, so the listing holds only documents, sorted by
        // r_label.
        mine.setBinding(new SearchRequest.TypeBinding(EIURI.create(ERO + "Document")));
        assertTrue(uris(sweet.listResources(session, mine, "r_label", true, false, true, false)).contains(document.getInstanceURI()));

        EIInstance open = sweet.getEditInstance(session, document.getInstanceURI());
        assertEquals("Sorter manual", open.getInstanceLabel());
        assertEquals("Document", open.getInstanceClass().getEntity().getLabel());
        // The old description is removed first so that the new text ends up as the only
        // description value.
        open.getDatatypeProperties().remove(DESCRIPTION);
        open.addDatattypeProperty(DESCRIPTION, "How to sort and count cells.");
        // An update needs the edit token fetched for that instance; see
        // updateNeedsTheCurrentEditToken.
        sweet.updateInstance(session, open, sweet.getToken(session, open.getInstanceURI()));
        // Matches the description in any named graph. The two asks below show that the new text is
        // stored and the old text is gone.
        String stored = "ASK { GRAPH ?g { <" + open.getInstanceURI() + "> <" + ERO + "description> ?d } FILTER (?d = ";
        assertTrue(sweet.askQuery(session, stored + "'How to sort and count cells.') }"));
        assertFalse(sweet.askQuery(session, stored + "'How to sort cells.') }"));
        assertTrue(sweet.getModifiedDates(session, List.of(open.getInstanceURI())).containsKey(open.getInstanceURI()));
        // The same listing for bruno must not show the document, which is alice's.
        assertFalse(uris(sweet.listResources(sweet.login("bruno", "bruno-pw").getSessionId(), mine, "r_label", true, false, true, false))
                .contains(document.getInstanceURI()));

        sweet.deleteInstance(session, document.getInstanceURI());
        // After delete the view answers with the NULL_INSTANCE sentinel itself, checked by
        // identity.
        assertSame(EIInstance.NULL_INSTANCE, sweet.getViewInstance(session, document.getInstanceURI()));
        assertFalse(uris(sweet.listResources(session, mine, "r_label", true, false, true, false)).contains(document.getInstanceURI()));
    }

    @Test
    public void embeddedInstanceIsSavedAndReadBackEmbedded() throws Exception {
        String session = sweet.login("alice", "alice-pw").getSessionId();
        EIInstance donor = sweet.getEmptyEIInstance(session, EIURI.create(ERO + "HumanSubject"));
        donor.getEntity().setLabel("Donor 9");
        EIInstance diagnosis = sweet.getEmptyEIInstance(session, EIURI.create(ERO + "Diagnosis"));
        diagnosis.getEntity().setLabel("Diagnosis of donor 9");
        diagnosis.addDatattypeProperty(EIEntity.create(ERO + "ageAtDiagnosis", ""), "30");
        // Marked embedded before being attached under DIAGNOSIS, so createInstance stores it as
        // part of the donor.
        diagnosis.setEmbedded(true);
        donor.addEmbeddedInstance(DIAGNOSIS, diagnosis);
        sweet.createInstance(session, donor, null);

        EIInstance view = sweet.getViewInstance(session, donor.getInstanceURI());
        assertTrue(view.isPropertyValueAnEmbeddedInstance(DIAGNOSIS));
        // The embedded instance is looked up by the entity of the diagnosis created above.
        EIInstance embedded = view.getEmbeddedInstance(diagnosis.getEntity());
        assertTrue(embedded.isEmbeddedInstance());
        assertEquals(Collections.singleton("30"), embedded.getDatatypeProperty(EIEntity.create(ERO + "ageAtDiagnosis", "")));
        // The embedded diagnosis must name its donor as the first resource that references it.
        assertEquals(donor.getInstanceURI(), uris(sweet.setReferencingResources(session, embedded).getReferencedBy()).get(0));
    }

    @Test
    public void claimReleaseAndTransitionChangeTheState() throws Exception {
        String session = sweet.login("alice", "alice-pw").getSessionId();
        List<String> transitions = new ArrayList<String>();
        // Each transition is rendered as "From -Name-> To" so the whole workflow can be compared
        // as a single list.
        for (WorkFlowTransition transition : sweet.listWorkFlowTransitions(session)) {
            transitions.add(transition.getFromState().getLabel() + " -" + transition.getEntity().getLabel() + "-> "
                            + transition.getToState().getLabel());
        }
        assertEquals(List.of("Curation -Publish-> Published", "Curation -Return to draft-> Draft",
                             "Draft -Send to curation-> Curation", "Published -Withdraw-> Draft"), transitions);

        List<EIURI> document = List.of(newDocument(session, "Plate reader guide", "Absorbance.").getInstanceURI());
        assertTrue(inState(session, document.get(0), "Draft"));
        // claim, release and claimAndTransition each return the URIs they acted on, so an equal
        // list means every document succeeded.
        assertEquals(document, sweet.claim(session, document));
        assertEquals(document, sweet.release(session, document));
        assertEquals(document, sweet.claimAndTransition(session, document, EIEntity.create(repo("SendToCuration"), "")));
        assertTrue(inState(session, document.get(0), "Curation"));
        // A second claimAndTransition is needed because the previous transition left the document
        // unclaimed.
        assertEquals(document, sweet.claimAndTransition(session, document, EIEntity.create(repo("Publish"), "")));
        assertTrue(inState(session, document.get(0), "Published"));
        // Publishing must also copy the document's triples into the repository's published graph.
        assertTrue(sweet.askQuery(session, "ASK { GRAPH <" + repository.getBaseUrl() + "graph/published> { <"
                                           + document.get(0) + "> ?p ?o } }"));
    }

    @Test
    public void queriesIdsToolTipsPreviewAndReload() throws Exception {
        String session = sweet.login("bruno", "bruno-pw").getSessionId();
        // The query's r_subject, r_label and r_type variables become the fields of each
        // EIInstanceMinimal; ORDER BY fixes which two core laboratories come first.
        List<EIInstanceMinimal> labs = sweet.selectQuery(session, "SELECT ?r_subject ?r_label ?r_type WHERE { ?r_subject a ?r_type ; "
                + "<http://www.w3.org/2000/01/rdf-schema#label> ?r_label FILTER (?r_type = <" + ERO + "CoreLaboratory>) } ORDER BY ?r_label");
        assertEquals(List.of("Imaging Laboratory", "Stem Cell Core"), List.of(labs.get(0).getInstanceLabel(), labs.get(1).getInstanceLabel()));
        assertTrue(sweet.askQuery(session, "ASK { <" + uri("document-draft") + "> ?p ?o }"));

        // Requested IDs must be distinct and not yet used by any resource in the repository.
        List<EIURI> ids = sweet.getNewInstanceID(session, 2);
        assertEquals(2, ids.size());
        assertNotEquals(ids.get(0), ids.get(1));
        assertFalse(sweet.askQuery(session, "ASK { <" + ids.get(0) + "> ?p ?o }"));

        EIInstance document = sweet.getViewInstance(session, uri("document-1"));
        assertTrue(sweet.getToolTips(session, document).containsKey(DESCRIPTION.getURI()));
        // The preview of a linked resource carries that resource's label.
        assertEquals("Zebrafish wild type line", sweet.getObjectPropertyValuePreview(session, uri("organism-1")).getInstance().getInstanceLabel());
        assertEquals(Boolean.TRUE, sweet.reloadProperties());
    }

    @Test
    public void updateNeedsTheCurrentEditToken() throws Exception {
        String session = sweet.login("alice", "alice-pw").getSessionId();
        EIInstance document = newDocument(session, "Balance manual", "Weighing.");
        // A token is good for one update only: after it is used, a missing token, an unknown one
        // and the token just used all fail with FAILED_ACTION.
        String token = sweet.getToken(session, document.getInstanceURI());
        sweet.updateInstance(session, document, token);
        // without a token, with a wrong one, and with the token of the update before
        for (String stale : new String[] {null, "stale", token}) {
            try {
                sweet.updateInstance(session, document, stale);
                fail("an update needs the current token");
            } catch (RepositoryProviderException e) {
                assertEquals(ExternalServiceExceptionType.FAILED_ACTION, e.getExceptionType());
            }
        }
    }

    @Test
    public void transitionsNeedTheUsersClaimAndTheirFromState() throws Exception {
        String alice = sweet.login("alice", "alice-pw").getSessionId();
        String bruno = sweet.login("bruno", "bruno-pw").getSessionId();
        List<EIURI> document = List.of(newDocument(alice, "Pipette guide", "Volumes.").getInstanceURI());
        EIEntity toCuration = EIEntity.create(repo("SendToCuration"), "");
        // A transition without a claim does nothing and returns an empty list.
        assertTrue(sweet.transition(alice, document, toCuration).isEmpty());
        assertEquals(document, sweet.claim(alice, document));
        // A claim is exclusive: bruno can neither claim nor release a document that alice holds.
        assertTrue(sweet.claim(bruno, document).isEmpty());
        assertTrue(sweet.release(bruno, document).isEmpty());
        // Publish starts from Curation, so it is refused for a Draft document even with the claim,
        // and the state stays Draft.
        assertTrue(sweet.transition(alice, document, EIEntity.create(repo("Publish"), "")).isEmpty());
        assertTrue(inState(alice, document.get(0), "Draft"));
        assertEquals(document, sweet.transition(alice, document, toCuration));
        assertTrue(inState(alice, document.get(0), "Curation"));
        // the transition released the claim
        assertEquals(document, sweet.claim(bruno, document));
        assertEquals(document, sweet.transition(bruno, document, EIEntity.create(repo("ReturnToDraft"), "")));
        assertTrue(inState(alice, document.get(0), "Draft"));
    }

    /**
     * Keeps the listing's order, so callers can rely on get(0).
     */
    private static List<EIURI> uris(List<EIInstanceMinimal> instances) {
        List<EIURI> uris = new ArrayList<EIURI>();
        for (EIInstanceMinimal instance : instances) {
            uris.add(instance.getInstanceURI());
        }
        return uris;
    }
}
