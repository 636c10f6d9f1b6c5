/*
 * Finds a page of one NCBI database's documents with two HTTP calls. esearch gives the total count
 * and the ids of the page, then esummary fetches those ids' summaries, which are read into
 * ESummary. The count is copied onto the summary because esummary does not carry it. The base URL
 * is read again on every query.
 */
package org.dorrorix.search.provider.ncbi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Client of NCBI's E-utilities for one database: esearch by term for a page of ids, then esummary
 * of those ids. The base URL is the configuration's NCBI_EUTILS_URL.
 */
public class NCBIEUtilsClient {

    /**
     * Inserted into both request URLs without encoding.
     */
    private final String db;

    public NCBIEUtilsClient(String db) {
        this.db = db;
    }

    /** The summaries of the page of matches of the term, with the count of all matches. */
    public ESummary query(String term, int start, int max) throws IOException {
        String base = baseUrl();
        StringBuilder ids = new StringBuilder();
        int count;
        // The base URL is joined directly to the tool name, so it must end with the path
        // separator. retstart is a zero-based offset: start 20 with max 10 asks for the 21st to
        // 30th ids.
        try (InputStream in = new URL(base + "esearch.fcgi?db=" + db + "&term=" + encode(term) + "&retstart=" + start
                + "&retmax=" + max).openStream()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            XPath xpath = XPathFactory.newInstance().newXPath();
            // If the Count element is missing, XPath yields an empty string and parseInt throws
            // NumberFormatException.
            count = Integer.parseInt(xpath.evaluate("/eSearchResult/Count", doc).trim());
            NodeList idNodes = (NodeList) xpath.evaluate("/eSearchResult/IdList/Id", doc, XPathConstants.NODESET);
            for (int i = 0; i < idNodes.getLength(); i++) {
                // Joins the ids with commas, e.g. "101,102,103", which is the id list form
                // esummary takes.
                ids.append(i == 0 ? "" : ",").append(idNodes.item(i).getTextContent().trim());
            }
        } catch (ParserConfigurationException | SAXException | XPathExpressionException e) {
            throw new IOException("esearch of " + db + " failed", e);
        }
        ESummary summary = new ESummary();
        // With no ids (no matches, or a start past the end), esummary is skipped and an empty
        // summary carries only the count.
        if (ids.length() > 0) {
            try (InputStream in = new URL(base + "esummary.fcgi?db=" + db + "&id=" + ids).openStream()) {
                summary = ESummary.read(in);
            }
        }
        // Set after reading, because the count field is transient to JAXB.
        summary.setCount(count);
        return summary;
    }

    private static String baseUrl() throws IOException {
        try {
            return EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration()
                    .getConfigurationProperty(EIAppsPropertyKeys.NCBI_EUTILS_URL);
        } catch (EIAppsConfigurationException e) {
            throw new IOException(e);
        }
    }

    private static String encode(String value) {
        // UTF-8 form encoding, so a space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
