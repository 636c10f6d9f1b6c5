/*
 * Starts the client module by creating the search application context with the flag set to true.
 */
package org.dorrorix.institution.client;

import com.google.gwt.core.client.EntryPoint;

import org.dorrorix.ui.gwt.SearchApplicationContext;

public class InstitutionApp implements EntryPoint {



    public void onModuleLoad() {
        SearchApplicationContext.createApplicationContext(true);
    }

}
