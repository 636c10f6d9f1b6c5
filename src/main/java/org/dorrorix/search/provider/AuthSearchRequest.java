package org.dorrorix.search.provider;

/**
 * A search request made by a signed-in user of the data tool, listing the resources the user may
 * see.
 */
public class AuthSearchRequest extends SearchRequest {

    private static final long serialVersionUID = 1L;

    public AuthSearchRequest() {
    }
}
