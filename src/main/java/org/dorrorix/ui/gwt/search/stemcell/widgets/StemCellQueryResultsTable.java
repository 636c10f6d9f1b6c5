/*
 * Builds a GWT CellTable of StemCellSparqlResult rows backed by a ListDataProvider, with one
 * column per result attribute and a client-side sort handler for each column. The constructor
 * links the provider to the table, then adds the columns in a fixed order. The institution column
 * comes first and is added only when the application state reports central search. addData
 * replaces or appends rows in the provider list and widens the visible range so every row is
 * shown. Each sort handler is built over that same list, so a header click reorders the rows in
 * place. Linked cells get their URLs from getLink and render through SimpleCellTemplates anchors
 * that open in a new window.
 */
package org.dorrorix.ui.gwt.search.stemcell.widgets;

import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortEvent.ListHandler;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.view.client.ListDataProvider;

import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchApplicationState;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchHelper;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSparqlResult;

public class StemCellQueryResultsTable
{
    private static Logger log = Logger.getLogger("StemCellQueryResultsTable");

    /* Anchor cell template */
    final static SimpleCellTemplates cell = GWT.create(SimpleCellTemplates.class);
    /**
     * This style name is set on the columns whose cells can hold several lines: the ethnicity,
     * diagnosis, genetic alteration and cell line count columns.
     */
    private static final String MULTILINE_CELL_STYLE = "multiLineCell";

    private CellTable<StemCellSparqlResult> resultsTable;
    /**
     * The list inside this provider is the single row store: addData writes to it, and every sort
     * handler reorders it.
     */
    private ListDataProvider<StemCellSparqlResult> tableDataProvider;

    
    /**
     * Constructor for resultsTable.
     */
    public StemCellQueryResultsTable()
    {
        this.resultsTable = new CellTable<StemCellSparqlResult>();
        this.tableDataProvider = new ListDataProvider<StemCellSparqlResult>();
        // Registering the table as a display makes changes to the provider list show up in the
        // table.
        this.tableDataProvider.addDataDisplay(this.resultsTable);
        initColumns();
    }

    public void addData(List<StemCellSparqlResult> stemCellQueryResults) {
        // The default call replaces the current rows instead of appending to them.
        addData(stemCellQueryResults, true);
    }
    
    protected void addData(List<StemCellSparqlResult> stemCellQueryResults, boolean clearData) {
        List<StemCellSparqlResult> dataList = this.tableDataProvider.getList();
        //Clear the data before adding the new info
        if (clearData) {
            // When clearData is false, the new rows are appended after the existing ones.
            dataList.clear();
        }
        for (StemCellSparqlResult dataRow : stemCellQueryResults) {
            dataList.add(dataRow);
        }
        // Setting the visible range to the full list size turns off paging, so all rows are
        // rendered at once. For example, 40 rows give the range 0 to 40, and an empty list gives a
        // range of length 0.
        this.resultsTable.setVisibleRange(0, dataList.size());
    }
    
    
    
    /**
     * 
     * @return CellTable object containing query results.
     */
    public CellTable<StemCellSparqlResult> getTable()
    {
        return this.resultsTable;
    }

    public int getRowCount() {
        // This is the number of rows held by the provider, which is also the number of rows shown,
        // because addData widens the visible range to cover all of them.
        return this.tableDataProvider.getList().size();
    }
    
    /**
     * Initialize columns
     */
    private void initColumns()
    {
        //Central search shows institution names, provider search does not
        if (StemCellSearchApplicationState.getInstance().isCentral()) {
            // The institution column appears only in central mode, and it is the first column when
            // it appears.
            initInstitutionCol(false);
        }
        
        initProviderCol(false);
        // Only the human subject column is passed true, so it becomes the initial sort column.
        initHumanSubjectCol(true);
        initSexCol(false);
        initEthnicityCol(false);
        initDiagnosisCol(false);
        initGeneticAltCol(false);
        initCellLineCol(false);
    }

    
    
    /** Initialize Institution name col */
    private void initInstitutionCol(boolean isDefaultSortCol) {
        
        // TextColumn renders its value as escaped plain text.
        TextColumn<StemCellSparqlResult> institutionCol = new TextColumn<StemCellSparqlResult>()
        {
            @Override
            public String getValue(StemCellSparqlResult resultRow) {
                return resultRow.getInstitutionName();
            }
        };

        // Add sorting ability to column
        ListHandler<StemCellSparqlResult> institutionNameSortHandler = 
                new ColumnSortEvent.ListHandler<StemCellSparqlResult>(
                        this.tableDataProvider.getList());
        
        // Identical references compare as equal, and a null row sorts before a non-null one. Other
        // rows compare by institution name ignoring case, so "apple" sorts before "Banana".
        institutionNameSortHandler.setComparator(institutionCol,
            new Comparator<StemCellSparqlResult>() {
            
            @Override
            public int compare(StemCellSparqlResult o1, StemCellSparqlResult o2) {
                if (o1 == o2) {
                    return 0; }
                if (o1 != null)
                {
                    return (o2 != null) ? o1.getInstitutionName().compareToIgnoreCase(o2.getInstitutionName()) : 1;
                }     
                return -1;
            }
        });

        // Whether the column can be sorted, and its header label, both come from the matching
        // ResultsHeaders entry.
        institutionCol.setSortable(ResultsHeaders.institutionName.isSortable());
        this.resultsTable.addColumn(institutionCol, ResultsHeaders.institutionName.getLabel());
        // Each column gets its own handler over the same list. A ListHandler ignores sort events
        // for columns it has no comparator for, so only the matching handler acts on a header
        // click.
        this.resultsTable.addColumnSortHandler(institutionNameSortHandler);
                
        if (isDefaultSortCol) {
            // Pushing the column onto the sort list marks it as the current sort column. This does
            // not fire a ColumnSortEvent by itself.
            this.resultsTable.getColumnSortList().push(institutionCol);
        }
    }
    
    
    /** Initialize Provider name col */
    private void initProviderCol(boolean isDefaultSortCol) {
               
        Column<StemCellSparqlResult, SafeHtml> providerCol = 
                new Column<StemCellSparqlResult, SafeHtml>(new SafeHtmlCell())
        {
            @Override
            public SafeHtml getValue(StemCellSparqlResult resultRow) { 
                // The link target is built from the location URI. The label is passed as a String,
                // so the template escapes it.
                SafeUri href = getLink(resultRow.getLocation().getURI().toString());
                return cell.anchor(href, resultRow.getLocation().getLabel());
            }
        };

        // Add sorting ability to column
        ListHandler<StemCellSparqlResult> locationSortHandler = 
                new ColumnSortEvent.ListHandler<StemCellSparqlResult>(
                        this.tableDataProvider.getList());
        
        // Rows sort by location label, the same text the anchor shows, ignoring case. Null rows go
        // first.
        locationSortHandler.setComparator(providerCol,
            new Comparator<StemCellSparqlResult>() {
            
            @Override
            public int compare(final StemCellSparqlResult o1, final StemCellSparqlResult o2) {
                if (o1 == o2) {
                    return 0; }
                if (o1 != null)
                {
                    return (o2 != null) ? o1.getLocation().getLabel().compareToIgnoreCase(o2.getLocation().getLabel()) : 1;
                }     
                return -1;
            }
        });

        providerCol.setSortable(ResultsHeaders.cellLineProvider.isSortable());
        this.resultsTable.addColumn(providerCol, ResultsHeaders.cellLineProvider.getLabel());
        this.resultsTable.addColumnSortHandler(locationSortHandler);
                
        if (isDefaultSortCol) {
            this.resultsTable.getColumnSortList().push(providerCol);
        }
    }
    
    /**
     * Initialize human subject col
     */
    private void initHumanSubjectCol(boolean isDefaultSortCol)
    {
        Column<StemCellSparqlResult, SafeHtml> humanSubjCol =
                new Column<StemCellSparqlResult, SafeHtml>(new SafeHtmlCell())
        {

            @Override
            public SafeHtml getValue(StemCellSparqlResult resultRow)
            {
                // The link points at the human subject URI, and the anchor text is the subject
                // name.
                SafeUri href = getLink(resultRow.getHumanSubjectURI().toString());
                return cell.anchor(href, resultRow.getHumanSubjectName());
            }
        };

        // Add sorting ability to column
        ListHandler<StemCellSparqlResult> humanSubjectSortHandler = 
                new ColumnSortEvent.ListHandler<StemCellSparqlResult>(
                        this.tableDataProvider.getList());
        
        humanSubjectSortHandler.setComparator(humanSubjCol,
            new Comparator<StemCellSparqlResult>() {
            
            @Override
            public int compare(final StemCellSparqlResult o1, final StemCellSparqlResult o2) {
                if (o1 == o2) {
                    return 0; }
                if (o1 != null)
                {
                    // Sorting uses the label of getHumanSubject(), ignoring case, rather than the
                    // getHumanSubjectName value that the cell displays.
                    return (o2 != null) ? o1.getHumanSubject().getLabel().compareToIgnoreCase(o2.getHumanSubject().getLabel()) : 1;
                }     
                return -1;
            }
        });

        humanSubjCol.setSortable(ResultsHeaders.humanSubject.isSortable());
        this.resultsTable.addColumn(humanSubjCol, ResultsHeaders.humanSubject.getLabel());
        this.resultsTable.addColumnSortHandler(humanSubjectSortHandler);
        
        
        if (isDefaultSortCol) {
            this.resultsTable.getColumnSortList().push(humanSubjCol);
        }
    }

    /**
     * Initialize sex column
     */
    private void initSexCol(boolean isDefaultSortCol)
    {
        TextColumn<StemCellSparqlResult> sexCol = new TextColumn<StemCellSparqlResult>()
        {

            @Override
            public String getValue(StemCellSparqlResult resultRow)
            {
                // The gender string is shown as plain text.
                return resultRow.getGender();
            }
        };
        
        // Add sorting ability to column
        ListHandler<StemCellSparqlResult> sexSortHandler = 
                new ColumnSortEvent.ListHandler<StemCellSparqlResult>(
                        this.tableDataProvider.getList());
        
        sexSortHandler.setComparator(sexCol,
            new Comparator<StemCellSparqlResult>() {
            
            @Override
            public int compare(final StemCellSparqlResult o1, final StemCellSparqlResult o2) {
                if (o1 == o2) {
                    return 0; }
                if (o1 != null)
                {
                    // Rows compare by gender string ignoring case, and null rows sort first.
                    return (o2 != null) ? o1.getGender().compareToIgnoreCase(o2.getGender()) : 1;
                }     
                return -1;
            }
        });
        
        sexCol.setSortable(ResultsHeaders.sex.isSortable());
        this.resultsTable.addColumn(sexCol, ResultsHeaders.sex.getLabel());
        this.resultsTable.addColumnSortHandler(sexSortHandler);
                
        if (isDefaultSortCol) {
            this.resultsTable.getColumnSortList().push(sexCol);
        }
    }

    /**
     * Initialize the ethnicity column. Sorting uses only the first
     * ethnicity.
     */
    private void initEthnicityCol(boolean isDefaultSortCol)
    {
        Column<StemCellSparqlResult, SafeHtml> ethnicityCol =
                new Column<StemCellSparqlResult, SafeHtml>(new SafeHtmlCell())
        {
            @Override
            public SafeHtml getValue(StemCellSparqlResult resultRow) {
                // Each entry is escaped and followed by a break only while entries remain. For
                // example, with ["A","B","C"] the counter goes 3→2 (break), 2→1 (break), 1→0 (no
                // break), giving "A<br>B<br>C". A null list gives an empty cell.
                List<String> values = resultRow.getEthnicityList();

                SafeHtmlBuilder sb = new SafeHtmlBuilder();
                if (values != null) {
                    int counter = values.size();
                    for (String value : values) {
                        sb.appendEscaped(value);
                        if (--counter > 0) {
                            sb.appendHtmlConstant("<br>");
                        }
                    }
                }
                // Setting the style here applies it to the whole column, not to this one cell.
                this.setCellStyleNames(MULTILINE_CELL_STYLE);
                return sb.toSafeHtml();
            }
         };
        
         // Add sorting ability to column
         ListHandler<StemCellSparqlResult> ethnicitySortHandler = 
                 new ColumnSortEvent.ListHandler<StemCellSparqlResult>(
                         this.tableDataProvider.getList());
         
        ethnicitySortHandler.setComparator(ethnicityCol,
            new Comparator<StemCellSparqlResult>() {
            
            public int compare(final StemCellSparqlResult o1, final StemCellSparqlResult o2) {
                if (o1 == o2) {
                    return 0; }
                if (o1 != null)
                {
                    if (o2 != null)
                    {
                        // Rows with an empty list sort before rows with entries, and two empty
                        // lists compare as equal. Otherwise only the first entries are compared,
                        // ignoring case, so ["b","a"] sorts after ["a","z"].
                        List<String> list1 = o1.getEthnicityList();
                        if (list1.isEmpty()) {
                            return o2.getEthnicityList().isEmpty() ? 0 : -1;
                        }
                        List<String> list2 = o2.getEthnicityList();
                        if (list2.isEmpty()) {
                            return 1;
                        }
                        return list1.get(0).compareToIgnoreCase(list2.get(0));
                    }
                    else
                    {
                        return 1;
                    }
                }
                return -1;
            }
        });
        
        
        ethnicityCol.setSortable(ResultsHeaders.ethnicity.isSortable());
        this.resultsTable.addColumn(ethnicityCol, ResultsHeaders.ethnicity.getLabel());
        this.resultsTable.addColumnSortHandler(ethnicitySortHandler);
                
        if (isDefaultSortCol) {
            this.resultsTable.getColumnSortList().push(ethnicityCol);
        }
    }

    /**
     * Initialize the diagnosis column. Sorting uses only the first
     * diagnosis.
     */
    private void initDiagnosisCol(boolean isDefaultSortCol)
    {
        Column<StemCellSparqlResult, SafeHtml> diagnosisCol =
                new Column<StemCellSparqlResult, SafeHtml>(new SafeHtmlCell())
        {

            @Override
            public SafeHtml getValue(StemCellSparqlResult resultRow) {
                // The diagnosis entries are joined the same way as ethnicity: each one escaped,
                // with a break between entries and none after the last.
                List<String> values = resultRow.getDiagnosisList();

                SafeHtmlBuilder sb = new SafeHtmlBuilder();
                if (values != null) {
                    int counter = values.size();
                    for (String value : values) {
                        sb.appendEscaped(value);
                        if (--counter > 0) {
                            sb.appendHtmlConstant("<br/>");
                        }
                    }
                }
                this.setCellStyleNames(MULTILINE_CELL_STYLE);
                return sb.toSafeHtml();
            }
         };
        
         // Add sorting ability to column
         ListHandler<StemCellSparqlResult> diagnosisSortHandler = 
                 new ColumnSortEvent.ListHandler<StemCellSparqlResult>(
                         this.tableDataProvider.getList());
         
         diagnosisSortHandler.setComparator(diagnosisCol,
            new Comparator<StemCellSparqlResult>() {
            
            public int compare(final StemCellSparqlResult o1, final StemCellSparqlResult o2) {
                if (o1 == o2) {
                    return 0; }
                if (o1 != null)
                {
                    if (o2 != null)
                    {
                        // Sort rule: an empty list sorts first, and otherwise the first diagnoses
                        // are compared ignoring case.
                        List<String> list1 = o1.getDiagnosisList();
                        if (list1.isEmpty()) {
                            return o2.getDiagnosisList().isEmpty() ? 0 : -1;
                        }
                        List<String> list2 = o2.getDiagnosisList();
                        if (list2.isEmpty()) {
                            return 1;
                        }
                        return list1.get(0).compareToIgnoreCase(list2.get(0));
                    }
                    else
                    {
                        return 1;
                    }
                }
                return -1;
            }
        });
         
        diagnosisCol.setSortable(ResultsHeaders.diagnosis.isSortable());
        this.resultsTable.addColumn(diagnosisCol, ResultsHeaders.diagnosis.getLabel());
        this.resultsTable.addColumnSortHandler(diagnosisSortHandler);
                
        if (isDefaultSortCol) {
            this.resultsTable.getColumnSortList().push(diagnosisCol);
        }
    }

    /**
     * Initialize genetic alteration column.
     */
    private void initGeneticAltCol(boolean isDefaultSortCol)
    {
        Column<StemCellSparqlResult, SafeHtml> geneticAltCol =
                new Column<StemCellSparqlResult, SafeHtml>(new SafeHtmlCell())
        {
            @Override
            public SafeHtml getValue(StemCellSparqlResult resultRow) {
                // Genetic alterations come from the mutation list and are joined the same way as
                // the other list columns.
                List<String> values = resultRow.getMutationList();

                SafeHtmlBuilder sb = new SafeHtmlBuilder();
                if (values != null) {
                    int counter = values.size();
                    for (String value : values) {
                        sb.appendEscaped(value);
                        if (--counter > 0) {
                            sb.appendHtmlConstant("<br/>");
                        }
                    }
                }
                this.setCellStyleNames(MULTILINE_CELL_STYLE);
                return sb.toSafeHtml();
            }
         };
        
         // Add sorting ability to column
         ListHandler<StemCellSparqlResult> geneticAltSortHandler = 
                 new ColumnSortEvent.ListHandler<StemCellSparqlResult>(
                         this.tableDataProvider.getList());
         
         geneticAltSortHandler.setComparator(geneticAltCol,
            new Comparator<StemCellSparqlResult>() {
            
            public int compare(final StemCellSparqlResult o1, final StemCellSparqlResult o2) {
                if (o1 == o2) {
                    return 0; }
                if (o1 != null)
                {
                    if (o2 != null)
                    {
                        // Sort rule: an empty mutation list sorts first, and otherwise the first
                        // mutations are compared ignoring case.
                        List<String> list1 = o1.getMutationList();
                        if (list1.isEmpty()) {
                            return o2.getMutationList().isEmpty() ? 0 : -1;
                        }
                        List<String> list2 = o2.getMutationList();
                        if (list2.isEmpty()) {
                            return 1;
                        }
                        return list1.get(0).compareToIgnoreCase(list2.get(0));
                    }
                    else
                    {
                        return 1;
                    }
                }   
                return -1;
            }
        });
         
        geneticAltCol.setSortable(ResultsHeaders.geneticAlteration.isSortable());
        this.resultsTable.addColumn(geneticAltCol, ResultsHeaders.geneticAlteration.getLabel());
        this.resultsTable.addColumnSortHandler(geneticAltSortHandler);
        
        if (isDefaultSortCol) {
            this.resultsTable.getColumnSortList().push(geneticAltCol);
        }
    }

    /**
     * Initialize cell line counts.
     */
    private void initCellLineCol(boolean isDefaultSortCol)
    {
        Column<StemCellSparqlResult, SafeHtml> cellLineCol =
                new Column<StemCellSparqlResult, SafeHtml>(new SafeHtmlCell())
        {

            @Override
            public SafeHtml getValue(StemCellSparqlResult resultRow) {
                // The cell shows both counts and links to the same human subject page as the
                // subject column.
                int primaryCellCount = resultRow.getPrimaryCellLineCount();
                int ipsCount = resultRow.getIpsCellLineCount();
                
                SafeHtmlBuilder sb = getCellLineCount(primaryCellCount, ipsCount);
                this.setCellStyleNames(MULTILINE_CELL_STYLE);
                
                SafeUri href = getLink(resultRow.getHumanSubjectURI().toString());
                 
                // The SafeHtml overload inserts the builder's markup without escaping it a second
                // time.
                return cell.anchor(href, sb.toSafeHtml());
            }
         };
        
         // Add sorting ability to column
         ListHandler<StemCellSparqlResult> cellLineSortHandler = 
                 new ColumnSortEvent.ListHandler<StemCellSparqlResult>(
                     this.tableDataProvider.getList());
         
        cellLineSortHandler.setComparator(cellLineCol,
            new Comparator<StemCellSparqlResult>() {
            
            public int compare(final StemCellSparqlResult o1, final StemCellSparqlResult o2) {
                if (o1 == o2) {
                    return 0; }
                
                if (o1 != null)
                {
                    if (o2 != null)
                    {
                        int primaries1 = o1.getPrimaryCellLineCount();
                        int primaries2 = o2.getPrimaryCellLineCount();
                    
                        int ips1 = o1.getIpsCellLineCount();
                        int ips2 = o2.getIpsCellLineCount();
                    
                        // Rows sort by total cell lines. For example, 2 primary plus 1 iPS gives
                        // 3, which sorts before 0 plus 4, which gives 4.
                        int total1 = primaries1 + ips1;
                        int total2 = primaries2 + ips2;
                    
                        // Comparing boxed Integers returns the sign of the difference without
                        // subtracting the two totals.
                        return Integer.valueOf(total1).compareTo(total2);
                    }
                    else
                    {
                        return 1;
                    }
                }
                return -1;
            }
        });  
                
                
        cellLineCol.setSortable(ResultsHeaders.numberOfCellLines.isSortable());
        this.resultsTable.addColumn(cellLineCol, ResultsHeaders.numberOfCellLines.getLabel());
        this.resultsTable.addColumnSortHandler(cellLineSortHandler);
                 
        if (isDefaultSortCol) {
            this.resultsTable.getColumnSortList().push(cellLineCol);
        }
    }

    /**
     * Builds a link to the central search from the base link held in application state and the
     * given resource URI, wrapped as a SafeUri.
     */
    private SafeUri getLink(String uri)
    {
        return UriUtils.fromString(StemCellSearchHelper
                .makeCentralSearchLink(StemCellSearchApplicationState.getInstance()
                        .getCentralSearchLink(), uri));
    }

    /**
     * The iPS count comes first, followed by a break, and then the primary count; a zero count is
     * left out. For example, (2, 1) gives "1 iPS cell line(s)<br/>2 primary cell line(s)". With
     * both counts zero the anchor is empty, and with only iPS lines present the output ends in a
     * break.
     */
    private SafeHtmlBuilder getCellLineCount(int primaryCellCount, int ipsCount)
    {
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        if (ipsCount > 0)
        {
            sb.append(ipsCount);
            sb.appendEscaped(" iPS cell line(s)");
            sb.appendHtmlConstant("<br/>");
        }
        if (primaryCellCount > 0)
        {
            sb.append(primaryCellCount);
            sb.appendEscaped(" primary cell line(s)");

        }
        return sb;
    }

    /**
     * Both templates produce an anchor that opens in a new window. With the SafeHtml overload the
     * content is inserted as-is, while the String overload escapes the text.
     */
    public interface SimpleCellTemplates extends SafeHtmlTemplates
    {
        @Template("<a href=\"{0}\" target=\"_blank\">{1}</a>")
        SafeHtml anchor(SafeUri href, SafeHtml content);
        
        @Template("<a href=\"{0}\" target=\"_blank\">{1}</a>")
        SafeHtml anchor(SafeUri href, String text);
    }
}
