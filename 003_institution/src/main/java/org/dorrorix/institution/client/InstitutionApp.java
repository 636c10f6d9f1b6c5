package org.dorrorix.institution.client;

import com.google.gwt.core.client.EntryPoint;

import org.dorrorix.ui.gwt.ApplicationContext;

public class InstitutionApp implements EntryPoint {

	@Override
	public void onModuleLoad() {
		// GWT entry point; module load only creates the shared application context.
		ApplicationContext.createApplicationContext(true);
	}
	

}
