package org.dorrorix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for two outside search services: NCBI's E-utilities (the taxonomy, pubmed, gene, mesh
 * and probe databases) and NIF's search of research resources. An HTTP server on 127.0.0.1 over
 * the entries of {@code ncbi-nif-standin/data.txt}; a search finds the entries of its database
 * holding every word of its term (case ignored), in the file's order. It answers:
 * <ul>
 * <li>{@code entrez/eutils/esearch.fcgi?db=&term=&retstart=&retmax=}: an {@code eSearchResult} with
 * the count of matches and the ids of the page asked for.</li>
 * <li>{@code entrez/eutils/esummary.fcgi?db=&id=} (ids comma-separated): an {@code eSummaryResult}
 * with a {@code DocSum} of each known id, its items as {@code Item} elements.</li>
 * <li>{@code nif/search?q=&offset=&count=}: a {@code resultSet} with the count of matches as
 * {@code total} and a {@code result} of each entry of the page, its items as elements named by the
 * item in lower case.</li>
 * </ul>
 * Start: {@code main [port]} (default {@value #DEFAULT_PORT}).
 */
public final class NCBINIFStandIn {

    public static final int DEFAULT_PORT = 8094;

    private final HttpServer server;
    /** Entries by database, in the file's order: id, then the items by name. */
    private final Map<String, Map<String, Map<String, String>>> data = new HashMap<String, Map<String, Map<String, String>>>();

    private NCBINIFStandIn(int port) throws IOException {
        readData();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/entrez/eutils/esearch.fcgi", exchange -> {
            Map<String, String> params = params(exchange);
            List<String> ids = search(params.get("db"), params.get("term"));
            StringBuilder xml = new StringBuilder("<eSearchResult><Count>" + ids.size() + "</Count><IdList>");
            for (String id : page(ids, params.get("retstart"), params.get("retmax"))) {
                xml.append("<Id>").append(id).append("</Id>");
            }
            send(exchange, xml.append("</IdList></eSearchResult>"));
        });
        server.createContext("/entrez/eutils/esummary.fcgi", exchange -> {
            Map<String, String> params = params(exchange);
            Map<String, Map<String, String>> entries = entries(params.get("db"));
            StringBuilder xml = new StringBuilder("<eSummaryResult>");
            for (String id : String.valueOf(params.get("id")).split(",")) {
                Map<String, String> items = entries.get(id.trim());
                if (items != null) {
                    xml.append("<DocSum><Id>").append(escape(id.trim())).append("</Id>");
                    for (Map.Entry<String, String> item : items.entrySet()) {
                        xml.append("<Item Name=\"").append(item.getKey()).append("\" Type=\"String\">")
                           .append(escape(item.getValue())).append("</Item>");
                    }
                    xml.append("</DocSum>");
                }
            }
            send(exchange, xml.append("</eSummaryResult>"));
        });
        server.createContext("/nif/search", exchange -> {
            Map<String, String> params = params(exchange);
            List<String> ids = search("nif", params.get("q"));
            StringBuilder xml = new StringBuilder("<resultSet total=\"" + ids.size() + "\">");
            for (String id : page(ids, params.get("offset"), params.get("count"))) {
                xml.append("<result id=\"").append(escape(id)).append("\">");
                for (Map.Entry<String, String> item : entries("nif").get(id).entrySet()) {
                    String name = item.getKey().toLowerCase(Locale.ROOT);
                    xml.append('<').append(name).append('>').append(escape(item.getValue())).append("</").append(name).append('>');
                }
                xml.append("</result>");
            }
            send(exchange, xml.append("</resultSet>"));
        });
    }

    /** Starts a stand-in on 127.0.0.1 at the port, or at a free one for 0. */
    public static NCBINIFStandIn start(int port) throws IOException {
        NCBINIFStandIn standIn = new NCBINIFStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        NCBINIFStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("NCBI and NIF stand-in at " + standIn.getBaseUrl());
    }

    /** The server's address, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void readData() throws IOException {
        String text;
        try (InputStream in = NCBINIFStandIn.class.getResourceAsStream("/ncbi-nif-standin/data.txt")) {
            if (in == null) {
                throw new IOException("Missing resource ncbi-nif-standin/data.txt");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String line : text.split("\n")) {
            String[] fields = line.split("\t");
            if (fields.length < 3 || line.startsWith("#")) {
                continue;
            }
            Map<String, String> items = new LinkedHashMap<String, String>();
            for (int i = 2; i < fields.length; i++) {
                int eq = fields[i].indexOf('=');
                items.put(fields[i].substring(0, eq), fields[i].substring(eq + 1).trim());
            }
            data.computeIfAbsent(fields[0], db -> new LinkedHashMap<String, Map<String, String>>()).put(fields[1], items);
        }
    }

    private Map<String, Map<String, String>> entries(String db) {
        Map<String, Map<String, String>> entries = data.get(db);
        return entries == null ? new HashMap<String, Map<String, String>>() : entries;
    }

    /** The ids of the database's entries whose items hold every word of the term. */
    private List<String> search(String db, String term) {
        List<String> ids = new ArrayList<String>();
        Set<String> wanted = words(term == null ? "" : term);
        for (Map.Entry<String, Map<String, String>> entry : entries(db).entrySet()) {
            if (!wanted.isEmpty() && words(String.join(" ", entry.getValue().values())).containsAll(wanted)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<String>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static List<String> page(List<String> ids, String start, String max) {
        int from = Math.min(ids.size(), start == null ? 0 : Integer.parseInt(start));
        int to = max == null ? ids.size() : Math.min(ids.size(), from + Integer.parseInt(max));
        return ids.subList(from, to);
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                           URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, StringBuilder xml) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
