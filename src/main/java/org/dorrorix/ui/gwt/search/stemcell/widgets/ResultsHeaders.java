/*
 * Lists the results table columns in declaration order, each with its header label and a flag
 * saying whether it can be sorted.
 */
package org.dorrorix.ui.gwt.search.stemcell.widgets;

public enum ResultsHeaders {
	// header label				sortable
	institutionName						("Institution", true),
	cellLineProvider					("Cell Line Provider", true),
	humanSubject						("Human Subject", true),
		humanSubjectLabel				("Human Subject Label"),
		humanSubjectUrl					("Human Subject URL"),
	sex									("Sex", true),
	ethnicity							("Ethnicity", true),
	diagnosis							("Diagnosed Disease (Age at Diagnosis, in years)", true),
	geneticAlteration					("Genetic Alterations", true),
	numberOfCellLines					("Number of Cell Lines", true),
		cellLineType					("Cell Line Type"),
		cellLineLabel					("Cell Line Label"),
		cellLineUrl						("Cell Line URL")
	;
	
	private final String headerLabel;
	private final boolean isSortable;
	
	/**
	 * The indented entries use this constructor and so are not sortable; the other eight pass
	 * true.
	 */
	private ResultsHeaders(String headerLabel) {
		this(headerLabel, false);
	}
	
	private ResultsHeaders(String headerLabel, boolean isSortable) {
		this.headerLabel = headerLabel;
		this.isSortable = isSortable;
	}

	public String getLabel() {
		return headerLabel;
	}
	
	public boolean isSortable() {
		return isSortable;
	}
	
}
