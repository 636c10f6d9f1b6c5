/*
 * Answers requests that have a term by calling the NIF search service over HTTP and turning each
 * result element into a result of the root resource class. The request's start index and max
 * results pass straight through as offset and count. The total comes from the root element. A
 * request without a term returns an empty set without any call, and both count methods give null.
 */
package org.dorrorix.search.provider.nif;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchProvider;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.services.InstitutionRegistry;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Searches NIF's registry of research resources by term (the configuration's NIF_SEARCH_URL with
 * {@code q}, {@code offset} and {@code count}; the answer is a {@code resultSet} of {@code result}
 * elements with their {@code name}, {@code url} and {@code description}). Results are typed as the
 * root resource class: name as label, description as highlight.
 */
public class NIFSearchProvider implements SearchProvider {

    /**
     * Every result shares this one location entity.
     */
    private static final EIEntity LOCATION = EIEntity.create("http://neuinfo.org/", "NIF");

    /**
     * Resolved once at construction, so the ontology must hold the resource class when the
     * provider is built.
     */
    private final EIEntity type;

    /** The registry is not read: the results belong to no institution. */
    public NIFSearchProvider(EIOntModel dorrorixOntModel, InstitutionRegistry registry) {
        type = dorrorixOntModel.getClass(EIURI.create(ERO.resource.getURI())).getEntity();
    }

    public SearchResultSet query(SearchRequest request) throws IOException {
        SearchResultSet results = new SearchResultSet(request);
        // Set before the term check, so even an empty answer reports the requested offset.
        results.setStartIndex(request.getStartIndex());
        if (!request.hasTerm()) {
            return results;
        }
        String url;
        try {
            url = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration()
                    .getConfigurationProperty(EIAppsPropertyKeys.NIF_SEARCH_URL);
        } catch (EIAppsConfigurationException e) {
            throw new IOException(e);
        }
        // Only the term needs encoding: "mouse brain" with start 0 and max 20 gives
        // "?q=mouse+brain&offset=0&count=20".
        url += "?q=" + URLEncoder.encode(request.getTerm().getQuery(), StandardCharsets.UTF_8) + "&offset="
                + request.getStartIndex() + "&count=" + request.getMaxResults();
        Document doc;
        try (InputStream in = new URL(url).openStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("NIF search failed", e);
        }
        // A missing total attribute reads as an empty string, and parseInt then throws
        // NumberFormatException.
        results.setTotalCount(Integer.parseInt(doc.getDocumentElement().getAttribute("total")));
        // Searches the whole document in document order, so result elements are found at any
        // depth.
        NodeList found = doc.getElementsByTagName("result");
        for (int i = 0; i < found.getLength(); i++) {
            Element result = (Element) found.item(i);
            // The URL serves as both the entity's URI and its link.
            String resultUrl = text(result, "url");
            SearchResult searchResult = new SearchResult(EIEntity.create(resultUrl, text(result, "name")), type, null, LOCATION);
            searchResult.setURL(resultUrl);
            searchResult.setHighlight(text(result, "description"));
            results.getResults().add(searchResult);
        }
        return results;
    }

    private static String text(Element element, String child) {
        NodeList nodes = element.getElementsByTagName(child);
        // Takes the first descendant of that name, trimmed; null when there is none.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Null means this provider gives no class counts.
     */
    public ClassCountResult getResourceCount(SearchRequest request) {
        return null;
    }

    public ClassCountResult getProviderTypeCount(SearchRequest request) {
        return null;
    }
}
