package org.dorrorix.services.repository;

/**
 * The HTTP addresses of one node's repository: its base URL (the node's URL) and the full URL of
 * each of its services.
 */
public class RepositoryHttpConfig {

    /**
     * The repository's services, each at a path under the base URL.
     */
    public enum RepositoryLocale {
        /** Who the basic-authentication user is: answers the user's name and URI, 401 if refused. */
        WHOAMI_URL("repository/whoami"),
        /** Ends the user's repository session. */
        LOGOUT_URL("repository/logout"),
        /** SPARQL over every graph the user may read (basic authentication). */
        SPARQL_URL("repository/sparql"),
        /** SPARQL without login; the view parameter "published" limits it to published resources. */
        PUBLIC_SPARQLER("sparqler/sparql"),
        /**
         * The published resources of a harvest view ("published-resources" without login,
         * "locally-published-resources" with basic authentication) as N-Triples.
         */
        HARVEST_URL("repository/harvest"),
        /** New resource URIs ({@code count}), one a line. */
        NEW_IDS_URL("repository/new"),
        /** Create, update (with the resource's edit token) or delete a resource ({@code action}, {@code uri}). */
        UPDATE_URL("repository/update"),
        /** Claim, release or transition resources ({@code action}, {@code uris}); answers those changed. */
        WORKFLOW_URL("repository/workflow");

        private final String path;

        RepositoryLocale(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    private final String baseURL;

    /**
     * @param nodeUrl the node's URL; a missing trailing "/" is added
     */
    public RepositoryHttpConfig(String nodeUrl) {
        this.baseURL = nodeUrl.endsWith("/") ? nodeUrl : nodeUrl + "/";
    }

    /**
     * The form the security servlets use for the login and logout calls; those calls reach the
     * same URLs as any other, so the flag changes nothing.
     */
    public RepositoryHttpConfig(String nodeUrl, boolean forLogin) {
        this(nodeUrl);
    }

    /** The node's URL, ending in "/". */
    public String getBaseURL() {
        return baseURL;
    }

    public String getFullRepositoryUrl(RepositoryLocale locale) {
        return baseURL + locale.getPath();
    }
}
