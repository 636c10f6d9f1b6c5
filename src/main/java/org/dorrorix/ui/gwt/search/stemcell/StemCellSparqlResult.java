/*
 * Holds one result row of the stem cell search as sent over GWT RPC: a human subject entity, the
 * provider location and the institution name it came with, plus text lists and two cell-line
 * lists. Only the subject, location and institution are set at construction. Gender is set later,
 * and the lists start empty and are filled through their getters, which hand out the lists
 * themselves rather than copies. The two counts read the sizes of those same lists.
 */
package org.dorrorix.ui.gwt.search.stemcell;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * One row of the stem cell search's results: a human subject with what is known of it, and its
 * cell lines at one provider.
 */
public class StemCellSparqlResult implements IsSerializable {

    /**
     * Null after the no-argument constructor, which GWT serialization uses, until the fields are
     * filled in.
     */
    private EIEntity humanSubject;
    private EIEntity location;
    private String institutionName = "";
    private String gender = "";
    private List<String> ethnicityList = new ArrayList<String>();
    private List<String> diagnosisList = new ArrayList<String>();
    private List<String> mutationList = new ArrayList<String>();
    private List<EIEntity> ipsCellLines = new ArrayList<EIEntity>();
    private List<EIEntity> primaryCellLines = new ArrayList<EIEntity>();

    public StemCellSparqlResult() {
    }

    public StemCellSparqlResult(EIEntity humanSubject, EIEntity location, String institutionName) {
        this.humanSubject = humanSubject;
        this.location = location;
        // A null institution is kept as "", so callers such as the CSV writer can use it without a
        // null check.
        this.institutionName = institutionName == null ? "" : institutionName;
    }

    public EIEntity getHumanSubject() {
        return humanSubject;
    }

    /**
     * Needs a subject from the three-argument constructor; with a null subject the call throws a
     * NullPointerException.
     */
    public EIURI getHumanSubjectURI() {
        return humanSubject.getURI();
    }

    public String getHumanSubjectName() {
        return humanSubject.getLabel();
    }

    public EIEntity getLocation() {
        return location;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    /** The subject's sex, "" when unknown. */
    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public List<String> getEthnicityList() {
        return ethnicityList;
    }

    /** Each diagnosis as "disease (age)". */
    public List<String> getDiagnosisList() {
        return diagnosisList;
    }

    public List<String> getMutationList() {
        return mutationList;
    }

    /**
     * The live list, so a cell line added to it here also changes getIpsCellLineCount.
     */
    public List<EIEntity> getIpsCellLines() {
        return ipsCellLines;
    }

    public List<EIEntity> getPrimaryCellLines() {
        return primaryCellLines;
    }

    /**
     * Counts whatever has been added to the list from getIpsCellLines so far.
     */
    public int getIpsCellLineCount() {
        return ipsCellLines.size();
    }

    public int getPrimaryCellLineCount() {
        return primaryCellLines.size();
    }
}
