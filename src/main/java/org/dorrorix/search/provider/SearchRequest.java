package org.dorrorix.search.provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIURI;

/**
 * A search as the client asks it: a term, a type binding, the institution and resource provider
 * filters, the data set, the page (start index and size) and the sort order. It travels over GWT
 * RPC and as the parameters of the results page's history token ({@link #toURLParams()} and
 * {@link #SearchRequest(String)}).
 */
public class SearchRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_MAX_RESULTS = 10;

    // URL parameter names
    private static final String TERM_PARAM = "q";
    private static final String TERM_URI_PARAM = "qURI";
    private static final String TYPE_PARAM = "type";
    private static final String INSTITUTIONS_PARAM = "inst";
    private static final String PROVIDER_PARAM = "provider";
    private static final String DATASET_PARAM = "dataset";
    private static final String SORT_PARAM = "sort";
    private static final String START_PARAM = "start";
    private static final String MAX_PARAM = "max";

    /** The characters escaped in parameter values: those that separate parameters and lists. */
    private static final String ESCAPED = "%&=,# +";

    /** A search term: the text typed, and the URI of the entity it was picked from, if any. */
    public static class Term implements Serializable {
        private static final long serialVersionUID = 1L;

        private String query;
        private EIURI uri;

        protected Term() {
        }

        public Term(String query) {
            this(query, null);
        }

        public Term(String query, EIURI uri) {
            this.query = query;
            this.uri = uri;
        }

        public String getQuery() {
            return query;
        }

        /** The entity the term names; null when it is free text. */
        public EIURI getURI() {
            return uri;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Term)) {
                return false;
            }
            Term other = (Term) o;
            return same(query, other.query) && same(uri, other.uri);
        }

        @Override
        public int hashCode() {
            return query == null ? 0 : query.hashCode();
        }

        @Override
        public String toString() {
            return query;
        }
    }

    /** Binds the search to a class: only resources of that class or its subclasses match. */
    public static class TypeBinding implements Serializable {
        private static final long serialVersionUID = 1L;

        private EIURI type;

        protected TypeBinding() {
        }

        public TypeBinding(EIURI type) {
            this.type = type;
        }

        public EIURI getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TypeBinding && same(type, ((TypeBinding) o).type);
        }

        @Override
        public int hashCode() {
            return type == null ? 0 : type.hashCode();
        }

        @Override
        public String toString() {
            return String.valueOf(type);
        }
    }

    /** The data sets an institution searches, each through its own provider. */
    public enum DataSet {
        EI_RESOURCES, NIF_RESOURCES, PUBS, GENES
    }

    /** The orders a result list can take: a label for the selector and the field sorted on. */
    public enum SearchSortOrder {
        RELEVANCE("Relevance", "relevance"),
        LABEL("Name", "label"),
        TYPE("Type", "type"),
        INSTITUTION("Collection", "institution");

        private final String label;
        private final String fieldName;

        SearchSortOrder(String label, String fieldName) {
            this.label = label;
            this.fieldName = fieldName;
        }

        public String getLabel() {
            return label;
        }

        public String getFieldName() {
            return fieldName;
        }

        /** The order sorting on the given field (case ignored); RELEVANCE for an unknown one. */
        public static SearchSortOrder getSortOrder(String fieldName) {
            for (SearchSortOrder order : values()) {
                if (order.fieldName.equalsIgnoreCase(fieldName)) {
                    return order;
                }
            }
            return RELEVANCE;
        }
    }

    private Term term;
    private TypeBinding binding;
    private List<EIURI> providerInstitutionList;
    private EIURI providerURI;
    private DataSet dataSet = DataSet.EI_RESOURCES;
    private SearchSortOrder sortOrder = SearchSortOrder.RELEVANCE;
    private int startIndex = 0;
    private int maxResults = DEFAULT_MAX_RESULTS;

    public SearchRequest() {
    }

    public SearchRequest(Term term) {
        this.term = term;
    }

    /**
     * Builds the request that {@link #toURLParams()} wrote. Unknown parameters (the history token
     * may carry others) and malformed numbers are ignored.
     */
    public SearchRequest(String urlParams) {
        if (urlParams == null) {
            return;
        }
        String termQuery = null;
        EIURI termURI = null;
        for (String param : urlParams.split("&")) {
            int eq = param.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = param.substring(0, eq);
            String value = param.substring(eq + 1);
            if (TERM_PARAM.equals(name)) {
                termQuery = unescape(value);
            } else if (TERM_URI_PARAM.equals(name)) {
                termURI = EIURI.create(unescape(value));
            } else if (TYPE_PARAM.equals(name)) {
                binding = new TypeBinding(EIURI.create(unescape(value)));
            } else if (INSTITUTIONS_PARAM.equals(name)) {
                providerInstitutionList = new ArrayList<EIURI>();
                for (String uri : value.split(",")) {
                    if (uri.length() > 0) {
                        providerInstitutionList.add(EIURI.create(unescape(uri)));
                    }
                }
            } else if (PROVIDER_PARAM.equals(name)) {
                providerURI = EIURI.create(unescape(value));
            } else if (DATASET_PARAM.equals(name)) {
                for (DataSet ds : DataSet.values()) {
                    if (ds.name().equals(value)) {
                        dataSet = ds;
                    }
                }
            } else if (SORT_PARAM.equals(name)) {
                sortOrder = SearchSortOrder.getSortOrder(value);
            } else if (START_PARAM.equals(name)) {
                startIndex = parseInt(value, startIndex);
            } else if (MAX_PARAM.equals(name)) {
                maxResults = parseInt(value, maxResults);
            }
        }
        if (termQuery != null) {
            term = new Term(termQuery, termURI);
        }
    }

    /** The request as URL parameters, e.g. {@code q=cell%20line&type=...&start=0&max=10}. */
    public String toURLParams() {
        StringBuilder buf = new StringBuilder();
        if (term != null && term.getQuery() != null) {
            append(buf, TERM_PARAM, escape(term.getQuery()));
            if (term.getURI() != null) {
                append(buf, TERM_URI_PARAM, escape(term.getURI().toString()));
            }
        }
        if (binding != null && binding.getType() != null) {
            append(buf, TYPE_PARAM, escape(binding.getType().toString()));
        }
        if (providerInstitutionList != null) {
            StringBuilder list = new StringBuilder();
            for (EIURI uri : providerInstitutionList) {
                if (list.length() > 0) {
                    list.append(',');
                }
                list.append(escape(uri.toString()));
            }
            append(buf, INSTITUTIONS_PARAM, list.toString());
        }
        if (providerURI != null) {
            append(buf, PROVIDER_PARAM, escape(providerURI.toString()));
        }
        append(buf, DATASET_PARAM, dataSet.name());
        append(buf, SORT_PARAM, sortOrder.getFieldName());
        append(buf, START_PARAM, String.valueOf(startIndex));
        append(buf, MAX_PARAM, String.valueOf(maxResults));
        return buf.toString();
    }

    private static void append(StringBuilder buf, String name, String value) {
        if (buf.length() > 0) {
            buf.append('&');
        }
        buf.append(name).append('=').append(value);
    }

    /** Escapes the separator characters as %XX (all of them ASCII); other characters stay. */
    private static String escape(String value) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (ESCAPED.indexOf(c) >= 0) {
                String hex = Integer.toHexString(c).toUpperCase();
                buf.append('%').append(hex.length() < 2 ? "0" + hex : hex);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private static String unescape(String value) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()) {
                int code = parseHex(value.substring(i + 1, i + 3));
                if (code >= 0) {
                    buf.append((char) code);
                    i += 2;
                    continue;
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }

    private static int parseHex(String hex) {
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public Term getTerm() {
        return term;
    }

    public void setTerm(Term term) {
        this.term = term;
    }

    /** True when there is a term with some text. */
    public boolean hasTerm() {
        return term != null && term.getQuery() != null && term.getQuery().length() > 0;
    }

    public TypeBinding getBinding() {
        return binding;
    }

    public void setBinding(TypeBinding binding) {
        this.binding = binding;
    }

    /** The URI of the bound type; null without a binding. */
    public EIURI getBindingType() {
        return binding == null ? null : binding.getType();
    }

    /** The institutions searched; null for all of them. */
    public List<EIURI> getProviderInstitutionList() {
        return providerInstitutionList;
    }

    public void setProviderInstitutionList(List<EIURI> providerInstitutionList) {
        this.providerInstitutionList =
                providerInstitutionList == null ? null : new ArrayList<EIURI>(providerInstitutionList);
    }

    /** Drops one institution from the filter; the last one dropped leaves no filter. */
    public void removeProviderInstitutionURI(EIURI institutionURI) {
        if (providerInstitutionList != null) {
            providerInstitutionList.remove(institutionURI);
            if (providerInstitutionList.isEmpty()) {
                providerInstitutionList = null;
            }
        }
    }

    /** The resource provider (lab) searched; null for all. */
    public EIURI getProviderURI() {
        return providerURI;
    }

    public void setProviderURI(EIURI providerURI) {
        this.providerURI = providerURI;
    }

    public boolean hasProviderURI() {
        return providerURI != null && !providerURI.isNullEIURI();
    }

    /** True when a type binding, an institution list or a provider narrows the search. */
    public boolean hasFilters() {
        return getBindingType() != null
                || (providerInstitutionList != null && !providerInstitutionList.isEmpty())
                || hasProviderURI();
    }

    /** Drops the type binding, institution list and provider; the term stays. Returns this. */
    public SearchRequest clearFilters() {
        binding = null;
        providerInstitutionList = null;
        providerURI = null;
        return this;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SearchSortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SearchSortOrder sortOrder) {
        this.sortOrder = sortOrder == null ? SearchSortOrder.RELEVANCE : sortOrder;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchRequest && equals((SearchRequest) o, false);
    }

    /**
     * Compares two requests; with ignorePaging the start index and page size are left out, so two
     * pages of one search are equal.
     */
    public boolean equals(SearchRequest other, boolean ignorePaging) {
        if (other == null) {
            return false;
        }
        if (!ignorePaging && (startIndex != other.startIndex || maxResults != other.maxResults)) {
            return false;
        }
        return same(term, other.term) && same(binding, other.binding)
                && same(providerInstitutionList, other.providerInstitutionList)
                && same(providerURI, other.providerURI) && dataSet == other.dataSet
                && sortOrder == other.sortOrder;
    }

    @Override
    public int hashCode() {
        return toURLParams().hashCode();
    }

    @Override
    public String toString() {
        return toURLParams();
    }
}
