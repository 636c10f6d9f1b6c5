package org.dorrorix.ui.gwt.search.stemcell.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.dorrorix.ModeWebApp;
import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.stubs.RepositoryStandIn;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSparqlResult;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The stem cell search of institution-web.xml over the repository stand-in, mails to GreenMail. */
public class NodeStemCellSearchServletTest {

    static final String ERO = "http://dorrorix.org/ontology/ero#";
    private static RepositoryStandIn repository;
    private static GreenMail smtp;
    private static ModeWebApp app;
    private static NodeStemCellSearchServlet servlet;

    @BeforeClass
    public static void start() throws Exception {
        repository = RepositoryStandIn.start(0);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        app = new ModeWebApp("institution", Map.of(
                EIAppsPropertyKeys.LOCAL_NODE_FILE, copy("local-node.xml", repository, repository),
                EIAppsPropertyKeys.EMAIL_PORT, String.valueOf(port)));
        servlet = (NodeStemCellSearchServlet) app.servlet("/stemcell/stemcellsearch");
    }

    @AfterClass
    public static void stop() {
        app.close();
        smtp.stop();
        repository.stop();
    }

    /** A copy of the shipped file whose nodes on 8090 and 8091 are the given stand-ins. */
    static String copy(String resource, RepositoryStandIn on8090, RepositoryStandIn on8091) throws Exception {
        String xml = new String(NodeStemCellSearchServletTest.class.getResourceAsStream("/" + resource).readAllBytes(),
                StandardCharsets.UTF_8);
        Path file = Files.createTempFile("stemcell", resource);
        file.toFile().deleteOnExit();
        Files.writeString(file, xml.replace("http://127.0.0.1:8090/", on8090.getBaseUrl())
                .replace("http://127.0.0.1:8091/", on8091.getBaseUrl()));
        return file.toString();
    }

    private static List<String> subjects(String query) {
        List<String> names = new ArrayList<String>();
        for (StemCellSparqlResult row : servlet.search(new StemCellSearchRequest(query, false)).getResultList()) {
            names.add(row.getHumanSubjectName());
        }
        return names;
    }

    private static List<String> labels(List<EIInstanceMinimal> instances) {
        List<String> labels = new ArrayList<String>();
        for (EIInstanceMinimal instance : instances) {
            labels.add(instance.getInstanceLabel() + " <" + instance.getInstanceType().getLabel() + ">");
        }
        return labels;
    }

    @Test
    public void withoutRestrictionFindsThePublishedCellLinesBySubject() {
        List<StemCellSparqlResult> rows = servlet.search(new StemCellSearchRequest()).getResultList();
        assertEquals(3, rows.size());
        StemCellSparqlResult donor1 = rows.get(0);
        assertEquals("Donor 1", donor1.getHumanSubjectName());
        assertEquals("Stem Cell Core", donor1.getLocation().getLabel());
        assertEquals("male", donor1.getGender());
        assertEquals(List.of("Hispanic or Latino"), donor1.getEthnicityList());
        assertEquals(List.of("Parkinson disease (62)"), donor1.getDiagnosisList());
        assertEquals(List.of("LRRK2 G2019S"), donor1.getMutationList());
        assertEquals(1, donor1.getIpsCellLineCount());
        assertEquals(1, rows.get(2).getPrimaryCellLineCount());
        assertEquals("North Research Institute", donor1.getInstitutionName());
    }

    @Test
    public void bySex() {
        assertEquals(List.of("Donor 2", "Donor 3"), subjects("sex=" + ERO + "Female"));
    }

    @Test
    public void byAgeInterval() {
        assertEquals(List.of("Donor 2"), subjects("age=40-59"));
    }

    @Test
    public void byGeneticAlteration() {
        assertEquals(List.of("Donor 1"), subjects("ga=LRRK2 G2019S"));
    }

    @Test
    public void byCollection() {
        assertEquals(List.of("Donor 3"), subjects("collection=" + repository.getBaseUrl() + "i/collection-t1d"));
    }

    @Test
    public void dropdownsListTheRepositorysCollectionsAndGeneticAlterations() {
        assertEquals(List.of("Diabetes cell line collection <Collection>", "Parkinson cell line collection <Collection>"),
                labels(servlet.listCollections(new StemCellSearchRequest())));
        assertEquals(List.of("LRRK2 G2019S <Genetic Alteration>", "SNCA triplication <Genetic Alteration>"),
                labels(servlet.listGeneticAlterations(new StemCellSearchRequest())));
    }

    @Test
    public void csvDownloadOfTheSearch() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/stemcell/stemcellsearch");
        request.setQueryString("node=" + repository.getBaseUrl().replace(":", "%3A") + "&sex=" + ERO.replace("#", "%23") + "Female");
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doGet(request, response);
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename=\"query-results-"));
        String[] lines = response.getContentAsString().split("\r\n");
        assertEquals("Search criteria: Sex: Female", lines[0]);
        assertEquals("Results limited to North Research Institute", lines[1]);
        assertTrue(lines[2].startsWith("Cell Line Provider,Human Subject Label,"));
        assertEquals("Stem Cell Core,Donor 2," + repository.getBaseUrl() + "i/donor-2,female,not Hispanic or Latino,"
                + "Parkinson disease (48),SNCA triplication,iPS Cell Line,NU-iPS-PD2," + repository.getBaseUrl() + "i/cellline-pd2",
                lines[3]);
        assertEquals(5, lines.length);
    }

    private static int mailsAfter(String to) throws Exception {
        int before = smtp.getReceivedMessages().length;
        servlet.sendEmail(null, to, "Cell lines", "Results");
        MimeMessage[] received = smtp.getReceivedMessages();
        assertTrue(received[received.length - 1].getFrom()[0].toString().contains("postmaster@127.0.0.1"));
        return received.length - before;
    }

    @Test
    public void mailToOneAddress() throws Exception {
        assertEquals(1, mailsAfter("alice@127.0.0.1"));
    }

    @Test
    public void mailToTwoCommaSeparatedAddresses() throws Exception {
        assertEquals(2, mailsAfter("alice@127.0.0.1, bruno@127.0.0.1"));
    }

    @Test
    public void illFormedAddressIsRefused() {
        int before = smtp.getReceivedMessages().length;
        try {
            servlet.sendEmail(null, "alice@127.0.0.1, not an address@", "Cell lines", "Results");
            fail();
        } catch (ExternalServiceException e) {
            assertEquals(before, smtp.getReceivedMessages().length);
        }
    }
}
