package org.dorrorix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.compose.MultiUnion;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

/**
 * Stand-in for a node's data repository, the outside server that each node runs (and, for the
 * central search, its sign-in service). An HTTP server on 127.0.0.1 over an in-memory dataset
 * loaded from {@code repository-standin/data.trig} (Turtle with named graphs; relative IRIs are
 * resolved against the server's own address), with the users of {@code repository-standin/users.txt}.
 * It answers the calls of {@code RepositoryHttpConfig}'s services:
 * <ul>
 * <li>{@code repository/whoami}: with a known user's basic authentication, 200 and the user's
 * {@code username} and {@code uri} in Properties form; otherwise 401.</li>
 * <li>{@code repository/logout}: with a known user's basic authentication, 200; otherwise 401.</li>
 * <li>{@code repository/sparql} (basic authentication; every graph, or the published view with
 * {@code view=published}) and {@code sparqler/sparql} (no login; published view): SPARQL 1.1
 * select, ask, construct and describe, GET or form POST with {@code query}, answers by the Accept
 * header (SPARQL results XML or JSON; N-Triples, Turtle or RDF/XML).</li>
 * <li>{@code repository/harvest?view=published-resources} (no login) or
 * {@code view=locally-published-resources} (basic authentication): the statements of every typed
 * resource of the published graph, with the labels of the resources they name, as N-Triples;
 * drafts are never harvested.</li>
 * <li>{@code repository/new} (basic authentication, {@code count}): that many unused resource
 * URIs, one a line.</li>
 * <li>{@code repository/update} (basic authentication, {@code action}, {@code uri}): {@code create}
 * puts the N-Triples of {@code content} into the draft graph, in state Draft, created by the user;
 * {@code update} replaces the resource's statements (and those of its embedded resources: the
 * resources it names that have no record of their own) with {@code content}, only with the
 * resource's current {@code token}, else 409; {@code delete} removes them. 404 for an unknown
 * resource, 409 for a create of a known one.</li>
 * <li>{@code repository/workflow} (basic authentication, {@code action}, {@code uris}
 * blank-separated): {@code claim} (unclaimed or claimed by the user), {@code release} (claimed by
 * the user), {@code transition} (claimed by the user and in the {@code transition}'s from-state:
 * it moves to the to-state, into the published graph or out of it, and is released); answers the
 * URIs it changed, one a line.</li>
 * </ul>
 * The published view holds the published graph, the ontology graph and the inferred triples of
 * their resources; the draft graph is seen only through {@code repository/sparql}. The admin graph
 * ({@value #ADMIN_GRAPH}, also seen only through {@code repository/sparql}) holds the workflow: its
 * states and transitions, and a record of each resource ({@code repo:resource}) with its state,
 * creator, claimant ({@code repo:lockedBy}), last change and edit token.
 * Start: {@code main [port]} (default {@value #DEFAULT_PORT}).
 */
public final class RepositoryStandIn {

    public static final int DEFAULT_PORT = 8090;
    /** The graph of inferred triples, the same in every repository. */
    public static final String INFERRED_GRAPH = "http://dorrorix.org/ontology/repo#InferredGraph";
    /** The other graphs, under the stand-in's address. */
    public static final String PUBLISHED_GRAPH = "graph/published";
    public static final String DRAFT_GRAPH = "graph/draft";
    public static final String ONTOLOGY_GRAPH = "graph/ontology";
    /** The graph of the workflow and of the resources' records, the same in every repository. */
    public static final String ADMIN_GRAPH = "http://dorrorix.org/ontology/repo#AdminGraph";

    private static final String REPO = "http://dorrorix.org/ontology/repo#";
    private static final Property RESOURCE = ResourceFactory.createProperty(REPO + "resource");
    private static final Property STATE = ResourceFactory.createProperty(REPO + "hasWorkflowState");
    private static final Property CREATOR = ResourceFactory.createProperty(REPO + "hasCreator");
    private static final Property LOCKED_BY = ResourceFactory.createProperty(REPO + "lockedBy");
    private static final Property MODIFIED = ResourceFactory.createProperty(REPO + "modified");
    private static final Property TOKEN = ResourceFactory.createProperty(REPO + "editToken");
    private static final Property FROM = ResourceFactory.createProperty(REPO + "fromState");
    private static final Property TO = ResourceFactory.createProperty(REPO + "toState");
    private static final Resource DRAFT = ResourceFactory.createResource(REPO + "Draft");
    private static final Resource PUBLISHED = ResourceFactory.createResource(REPO + "Published");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    private final Dataset all;
    private final Dataset published;
    /** Users by name: password and URI. */
    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private final Set<String> signedIn = ConcurrentHashMap.newKeySet();
    private final Model admin;
    private final Model draft;
    private final Model publishedGraph;
    private int lastId;
    /** Queries and harvests read while no change is made. */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /** A held lock, unlocked at close. */
    private interface Held extends AutoCloseable {
        @Override
        void close();
    }

    private RepositoryStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        all = DatasetFactory.createMem();
        try (InputStream in = resource("data.trig")) {
            RDFDataMgr.read(all, in, baseUrl, Lang.TRIG);
        }
        all.setDefaultModel(union(all, baseUrl + PUBLISHED_GRAPH, baseUrl + DRAFT_GRAPH, baseUrl + ONTOLOGY_GRAPH,
                                  INFERRED_GRAPH));
        published = publishedView();
        admin = all.getNamedModel(ADMIN_GRAPH);
        draft = all.getNamedModel(baseUrl + DRAFT_GRAPH);
        publishedGraph = all.getNamedModel(baseUrl + PUBLISHED_GRAPH);
        for (Model graph : new Model[] {draft, publishedGraph}) {
            for (Resource resource : graph.listSubjectsWithProperty(RDF.type).toList()) {
                Resource record = record(resource);
                record = record != null ? record : admin.createResource().addProperty(RESOURCE, resource);
                record.addProperty(STATE, graph == draft ? DRAFT : PUBLISHED).addProperty(TOKEN, token());
            }
        }
        readUsers();
        server.createContext("/repository/whoami", exchange -> {
            String user = user(exchange);
            if (user == null) {
                return;
            }
            signedIn.add(user);
            send(exchange, 200, "text/plain; charset=UTF-8",
                 ("username=" + user + "\nuri=" + users.get(user)[1] + "\n").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/repository/logout", exchange -> {
            String user = user(exchange);
            if (user == null) {
                return;
            }
            signedIn.remove(user);
            send(exchange, 200, "text/plain; charset=UTF-8", new byte[0]);
        });
        server.createContext("/repository/sparql", exchange -> {
            if (user(exchange) != null) {
                Map<String, String> params = params(exchange);
                try (Held held = read()) {
                    query(exchange, params, "published".equals(params.get("view")) ? published : all);
                }
            }
        });
        server.createContext("/sparqler/sparql", exchange -> {
            Map<String, String> params = params(exchange);
            try (Held held = read()) {
                query(exchange, params, published);
            }
        });
        server.createContext("/repository/harvest", exchange -> {
            String view = params(exchange).get("view");
            if ("locally-published-resources".equals(view) ? user(exchange) != null
                                                            : "published-resources".equals(view)) {
                byte[] harvest;
                try (Held held = read()) {
                    harvest = harvest();
                }
                send(exchange, 200, "application/n-triples; charset=UTF-8", harvest);
            } else if (!"locally-published-resources".equals(view)) {
                send(exchange, 400, "text/plain", ("Unknown view " + view).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/repository/new", exchange -> {
            if (user(exchange) != null) {
                StringBuilder uris = new StringBuilder();
                try (Held held = write()) {
                    for (int i = Integer.parseInt(params(exchange).getOrDefault("count", "1")); i > 0; i--) {
                        String uri;
                        do {
                            uri = baseUrl + "i/r" + ++lastId;
                        } while (all.getDefaultModel().containsResource(ResourceFactory.createResource(uri)));
                        uris.append(uri).append('\n');
                    }
                }
                send(exchange, 200, "text/plain; charset=UTF-8", uris.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/repository/update", exchange -> {
            String user = user(exchange);
            if (user != null) {
                int status;
                try (Held held = write()) {
                    status = update(params(exchange), users.get(user)[1]);
                }
                send(exchange, status, "text/plain", new byte[0]);
            }
        });
        server.createContext("/repository/workflow", exchange -> {
            String user = user(exchange);
            if (user != null) {
                StringBuilder changed = new StringBuilder();
                try (Held held = write()) {
                    Map<String, String> params = params(exchange);
                    for (String uri : params.getOrDefault("uris", "").split("\\s+")) {
                        Resource record = uri.isEmpty() ? null : record(ResourceFactory.createResource(uri));
                        if (record != null && workflow(params, record, admin.createResource(users.get(user)[1]))) {
                            changed.append(uri).append('\n');
                        }
                    }
                }
                send(exchange, 200, "text/plain; charset=UTF-8", changed.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(executor);
    }

    /** Starts a stand-in on 127.0.0.1 at the port, or at a free one for 0. */
    public static RepositoryStandIn start(int port) throws IOException {
        RepositoryStandIn standIn = new RepositoryStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        RepositoryStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Repository stand-in at " + standIn.getBaseUrl());
    }

    /** The node URL of this repository, ending in "/". */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The users that logged in (whoami) and have not logged out. */
    public Set<String> getSignedInUsers() {
        return signedIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = RepositoryStandIn.class.getResourceAsStream("/repository-standin/" + name);
        if (in == null) {
            throw new IOException("Missing resource repository-standin/" + name);
        }
        return in;
    }

    /** The union of the graphs, as they change. */
    private static Model union(Dataset dataset, String... graphs) {
        MultiUnion union = new MultiUnion(new Graph[0]);
        for (String graph : graphs) {
            union.addGraph(dataset.getNamedModel(graph).getGraph());
        }
        return ModelFactory.createModelForGraph(union);
    }

    private Held read() {
        lock.readLock().lock();
        return lock.readLock()::unlock;
    }

    private Held write() {
        lock.writeLock().lock();
        return lock.writeLock()::unlock;
    }

    /** A create, update or delete; the HTTP status of its answer. */
    private int update(Map<String, String> params, String userUri) {
        Resource resource = ResourceFactory.createResource(params.get("uri"));
        Resource record = record(resource);
        String action = params.get("action");
        if ("create".equals(action)) {
            if (record != null) {
                return 409;
            }
            draft.read(new java.io.StringReader(params.getOrDefault("content", "")), null, "N-TRIPLE");
            touch(admin.createResource().addProperty(RESOURCE, resource).addProperty(STATE, DRAFT)
                    .addProperty(CREATOR, admin.createResource(userUri)));
            return 200;
        }
        if (record == null) {
            return 404;
        }
        Model graph = publishedGraph.contains(resource, null) ? publishedGraph : draft;
        if ("delete".equals(action)) {
            remove(graph, resource, null);
            record.removeProperties();
            return 200;
        }
        if (!"update".equals(action) || !record.getProperty(TOKEN).getString().equals(params.get("token"))) {
            return 409;
        }
        remove(graph, resource, null);
        graph.read(new java.io.StringReader(params.getOrDefault("content", "")), null, "N-TRIPLE");
        touch(record);
        return 200;
    }

    /** A claim, release or transition of one resource by the user; whether it was made. */
    private boolean workflow(Map<String, String> params, Resource record, Resource user) {
        Statement lock = record.getProperty(LOCKED_BY);
        String action = params.get("action");
        if ("claim".equals(action) && (lock == null || lock.getObject().equals(user))) {
            record.removeAll(LOCKED_BY).addProperty(LOCKED_BY, user);
            return true;
        }
        if (lock == null || !lock.getObject().equals(user)) {
            return false;
        }
        if ("release".equals(action)) {
            record.removeAll(LOCKED_BY);
            return true;
        }
        Resource transition = admin.createResource(params.get("transition"));
        if (!"transition".equals(action) || !admin.contains(transition, FROM, record.getProperty(STATE).getObject())) {
            return false;
        }
        Resource to = transition.getPropertyResourceValue(TO);
        Resource resource = record.getPropertyResourceValue(RESOURCE);
        Model from = publishedGraph.contains(resource, null) ? publishedGraph : draft;
        Model target = to.equals(PUBLISHED) ? publishedGraph : draft;
        if (from != target) {
            remove(from, resource, target);
        }
        record.removeAll(LOCKED_BY).removeAll(STATE).addProperty(STATE, to);
        touch(record);
        return true;
    }

    /**
     * Removes the statements of the resource and of its embedded resources (those it names that
     * have no record of their own) from the graph, into the target unless that is null.
     */
    private void remove(Model graph, Resource resource, Model target) {
        List<Statement> statements = new ArrayList<Statement>(graph.listStatements(resource, null, (RDFNode) null).toList());
        for (Statement statement : graph.listStatements(resource, null, (RDFNode) null).toList()) {
            if (statement.getObject().isURIResource() && record(statement.getResource()) == null) {
                statements.addAll(graph.listStatements(statement.getResource(), null, (RDFNode) null).toList());
            }
        }
        graph.remove(statements);
        if (target != null) {
            target.add(statements);
        }
    }

    /** The admin record of the resource, or null. */
    private Resource record(Resource resource) {
        List<Resource> records = admin.listSubjectsWithProperty(RESOURCE, resource).toList();
        return records.isEmpty() ? null : records.get(0);
    }

    /** Marks the record changed now, with a new edit token. */
    private void touch(Resource record) {
        record.removeAll(MODIFIED).removeAll(TOKEN).addProperty(TOKEN, token())
                .addLiteral(MODIFIED, admin.createTypedLiteral(Calendar.getInstance()));
    }

    private static String token() {
        return UUID.randomUUID().toString();
    }

    private Dataset publishedView() {
        Dataset view = DatasetFactory.createMem();
        Model publishedGraph = all.getNamedModel(baseUrl + PUBLISHED_GRAPH);
        Model ontology = all.getNamedModel(baseUrl + ONTOLOGY_GRAPH);
        Model inferred = ModelFactory.createDefaultModel();
        for (Iterator<Statement> it = all.getNamedModel(INFERRED_GRAPH).listStatements(); it.hasNext(); ) {
            Statement statement = it.next();
            if (publishedGraph.containsResource(statement.getSubject())
                    || ontology.containsResource(statement.getSubject())) {
                inferred.add(statement);
            }
        }
        view.addNamedModel(baseUrl + PUBLISHED_GRAPH, publishedGraph);
        view.addNamedModel(baseUrl + ONTOLOGY_GRAPH, ontology);
        view.addNamedModel(INFERRED_GRAPH, inferred);
        view.setDefaultModel(union(view, baseUrl + PUBLISHED_GRAPH, baseUrl + ONTOLOGY_GRAPH, INFERRED_GRAPH));
        return view;
    }

    /** The typed resources of the published graph with the labels of what they name, as N-Triples. */
    private byte[] harvest() {
        Model graph = published.getNamedModel(baseUrl + PUBLISHED_GRAPH);
        Model harvest = ModelFactory.createDefaultModel();
        for (Resource resource : graph.listSubjectsWithProperty(RDF.type).toList()) {
            for (Statement statement : resource.listProperties().toList()) {
                harvest.add(statement);
                if (statement.getObject().isURIResource()) {
                    harvest.add(published.getDefaultModel().listStatements(
                            statement.getObject().asResource(), RDFS.label, (RDFNode) null));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        harvest.write(out, "N-TRIPLE");
        return out.toByteArray();
    }

    /** Lines of name, password and URI (relative to the base URL), blank-separated; # comments. */
    private void readUsers() throws IOException {
        String text;
        try (InputStream in = resource("users.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String line : text.split("\n")) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !fields[0].startsWith("#")) {
                users.put(fields[0], new String[] {fields[1], baseUrl + fields[2]});
            }
        }
    }

    /** The user of the request's basic authentication, or null after answering 401. */
    private String user(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                                       StandardCharsets.UTF_8).split(":", 2);
            String[] user = users.get(pair[0]);
            if (pair.length == 2 && user != null && user[0].equals(pair[1])) {
                return pair[0];
            }
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"repository\"");
        send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        return null;
    }

    /** The parameters of the query string and of a form body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addParams(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParams(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                           URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void query(HttpExchange exchange, Map<String, String> params, Dataset dataset) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        accept = accept == null ? "" : accept;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String contentType;
        try {
            Query query = QueryFactory.create(params.get("query"), Syntax.syntaxSPARQL_11);
            try (QueryExecution execution = QueryExecutionFactory.create(query, dataset)) {
                boolean json = accept.contains("json") && !accept.contains("xml");
                if (query.isSelectType()) {
                    if (json) {
                        ResultSetFormatter.outputAsJSON(out, execution.execSelect());
                    } else {
                        ResultSetFormatter.outputAsXML(out, execution.execSelect());
                    }
                    contentType = json ? "application/sparql-results+json" : "application/sparql-results+xml";
                } else if (query.isAskType()) {
                    if (json) {
                        ResultSetFormatter.outputAsJSON(out, execution.execAsk());
                    } else {
                        ResultSetFormatter.outputAsXML(out, execution.execAsk());
                    }
                    contentType = json ? "application/sparql-results+json" : "application/sparql-results+xml";
                } else {
                    Model model = query.isConstructType() ? execution.execConstruct() : execution.execDescribe();
                    if (accept.contains("n-triples") || accept.contains("text/plain")) {
                        model.write(out, "N-TRIPLE");
                        contentType = "application/n-triples";
                    } else if (accept.contains("turtle")) {
                        model.write(out, "TURTLE");
                        contentType = "text/turtle";
                    } else {
                        model.write(out, "RDF/XML");
                        contentType = "application/rdf+xml";
                    }
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain; charset=UTF-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType + "; charset=UTF-8", out.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
