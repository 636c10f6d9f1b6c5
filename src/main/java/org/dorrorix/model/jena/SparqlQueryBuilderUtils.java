package org.dorrorix.model.jena;

import org.dorrorix.model.EIURI;

/**
 * Builders of SPARQL query fragments: variables, URIs, literals, triple patterns and SERVICE
 * clauses.
 */
public final class SparqlQueryBuilderUtils {

    private SparqlQueryBuilderUtils() {
    }

    /** "?name". */
    public static String getVarFragment(String name) {
        return "?" + name;
    }

    /** "&lt;uri&gt;". */
    public static String getUriFragment(String uri) {
        return "<" + uri + ">";
    }

    public static String getUriFragment(EIURI uri) {
        return getUriFragment(uri.toString());
    }

    /** The value as a quoted string literal, its quotes, backslashes and line breaks escaped. */
    public static String getLiteralFragment(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** "subject predicate object . ". */
    public static String getTriplePattern(String subject, String predicate, String object) {
        return subject + " " + predicate + " " + object + " . ";
    }

    /** "SERVICE &lt;url&gt;", to which the caller appends the group pattern. */
    public static StringBuffer getServiceFragment(String url) {
        return new StringBuffer("SERVICE ").append(getUriFragment(url));
    }

    /** Appends a line break when asked to, so queries stay readable in logs. */
    public static void newLine(boolean newLine, StringBuffer sb) {
        if (newLine) {
            sb.append('\n');
        }
    }
}
