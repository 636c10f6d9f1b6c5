package org.dorrorix.search.datagen;

/**
 * What test data to generate: the institution the resources belong to, and whether each resource
 * also states every superclass of its class as a type.
 */
public class DataGenParams {

    /** The resources generated of each class. */
    public static final int INSTANCES_PER_CLASS = 3;

    private final String institutionURI;
    private final String institutionLabel;
    private boolean materializeHierarchy;

    private DataGenParams(String institutionURI, String institutionLabel) {
        this.institutionURI = institutionURI;
        this.institutionLabel = institutionLabel;
    }

    /** Parameters of the data of one institution, its URI being the namespace of the resources. */
    public static DataGenParams createForOneInstitution(String institutionURI, String institutionLabel) {
        return new DataGenParams(institutionURI, institutionLabel);
    }

    public String getInstitutionURI() {
        return institutionURI;
    }

    public String getInstitutionLabel() {
        return institutionLabel;
    }

    public boolean isMaterializeHierarchy() {
        return materializeHierarchy;
    }

    /** With true, each resource is stated to be of its class and of every superclass of it. */
    public void setMaterializeHierarchy(boolean materializeHierarchy) {
        this.materializeHierarchy = materializeHierarchy;
    }
}
