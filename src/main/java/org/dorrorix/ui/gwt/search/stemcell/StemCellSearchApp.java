/*
 * Builds the stem cell search page in two steps: onModuleLoad first asks the service whether it
 * runs centrally, and only in that reply stores the mode and the search link in the shared state
 * and builds the form. The form's widgets edit the request, which was parsed from the page's query
 * string, and the search button sends it. The reply rebuilds the results area with a count, a CSV
 * link made from the same request, an e-mail form and the table. The diagnosis instance lives
 * outside the request and is reattached on each search.
 */
package org.dorrorix.ui.gwt.search.stemcell;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIProperty;
import org.dorrorix.ui.gwt.search.RootAsyncCallback;
import org.dorrorix.ui.gwt.search.stemcell.widgets.AgeIntervalWidget;
import org.dorrorix.ui.gwt.search.stemcell.widgets.CollectionWidget;
import org.dorrorix.ui.gwt.search.stemcell.widgets.GeneticAlterationWidget;
import org.dorrorix.ui.gwt.search.stemcell.widgets.InstitutionNameWidget;
import org.dorrorix.ui.gwt.search.stemcell.widgets.SexWidget;
import org.dorrorix.ui.gwt.search.stemcell.widgets.StemCellQueryResultsTable;
import org.dorrorix.ui.gwt.sweet.instance.widgets.EditWidgetCollection;

/**
 * GWT entry point of the stem cell search page (host page stemcell/index.html; its query string,
 * such as ?node=..., limits the search): the search form, the results table, the CSV download
 * link and the e-mail form.
 */
public class StemCellSearchApp implements EntryPoint {

    /**
     * Parsed once from the decoded query string at page load; the widgets then edit this same
     * object, so each search sends what the form shows.
     */
    private final StemCellSearchRequest request = new StemCellSearchRequest(URL.decodeQueryString(Window.Location.getQueryString()), true);
    /**
     * Kept apart from the request so the age widget can edit it while the subject carries no
     * diagnosis; search embeds it only when an age is chosen.
     */
    private final EIInstance diagnosis = EIInstance.create(Vocabulary.diagnosisType.getEntity(), EIEntity.create("urn:diagnosis", ""));
    private final FlowPanel results = new FlowPanel();
    /**
     * Set in show and read by search; the button that calls search only exists after show.
     */
    private AgeIntervalWidget ageWidget;

    public void onModuleLoad() {
        ClientStemCellSearchProxy.getInstance().isCentral(new RootAsyncCallback<Boolean>() {
            public void onSuccess(Boolean central) {
                StemCellSearchApplicationState.getInstance().setCentral(central);
                // Resolved against the host page, so the link points to the search directory
                // beside this page's directory.
                StemCellSearchApplicationState.getInstance().setCentralSearchLink(GWT.getHostPageBaseURL() + "../search/");
                // The form is built only after the mode is known.
                show();
            }
        });
    }

    /**
     * Wraps the vocabulary term as a property in the form the edit widgets take.
     */
    private static EIProperty property(Vocabulary property) {
        return new EIProperty(property.getEntity(), "");
    }

    private void show() {
        EIInstance subject = request.getHumanSubject();
        FlowPanel form = new FlowPanel();
        form.add(new InstitutionNameWidget(request));
        form.add(new SexWidget(subject, property(Vocabulary.sexProperty), null));
        // The age widget gets the shared diagnosis, plus an edit widget collection over its
        // disease property.
        ageWidget = AgeIntervalWidget.makeWidget(diagnosis, property(Vocabulary.ageProperty), null,
                new EditWidgetCollection(diagnosis, Vocabulary.diseaseProperty.getEntity()));
        form.add(ageWidget);
        form.add(new GeneticAlterationWidget(subject, property(Vocabulary.geneticAlterationProperty), null, request));
        form.add(new CollectionWidget(request.getCellLine(), property(Vocabulary.inCollectionProperty), null, request));
        Button search = new Button("Search", new ClickHandler() {
            public void onClick(ClickEvent event) {
                search();
            }
        });
        search.getElement().setId("search");
        form.add(search);
        // The host page must hold elements with the ids form_container and results_container;
        // RootPanel.get looks them up.
        RootPanel.get("form_container").add(form);
        RootPanel.get("results_container").add(results);
    }

    private void search() {
        // Every diagnosis value is removed first, so a diagnosis from the query string or an
        // earlier search does not pile up with the new one.
        request.getHumanSubject().replaceObjectPropertyAllValues(Vocabulary.diagnosisProperty.getEntity(), null);
        // Only an age choice attaches the diagnosis; with no age the subject carries none and the
        // query string gets no age pair.
        if (ageWidget.hasWidgetValue()) {
            request.getHumanSubject().addEmbeddedInstance(Vocabulary.diagnosisProperty.getEntity(), diagnosis);
        }
        ClientStemCellSearchProxy.getInstance().search(request, new RootAsyncCallback<StemCellSearchResult>() {
            public void onSuccess(StemCellSearchResult result) {
                showResults(result);
            }
        });
    }

    private void showResults(final StemCellSearchResult result) {
        // Each search replaces the previous results area completely.
        results.clear();
        // The same request as the search, written as a query string and URL-encoded, sent to the
        // stemcellsearch servlet under the module base; for example node n1 with the 18 to 39
        // interval gives node=n1&age=18-39 before encoding.
        final String csvUrl = GWT.getModuleBaseURL() + "stemcellsearch?" + URL.encodeQueryString(request.toQueryString());
        results.add(new Label(result.getResultList().size() + " human subject(s). Search criteria: " + result.getSearchCriteria(", ")));
        Anchor csv = new Anchor("Download as CSV", csvUrl);
        csv.getElement().setId("csv");
        results.add(csv);

        final TextBox to = new TextBox();
        to.getElement().setId("mailTo");
        final Label mailStatus = new Label();
        mailStatus.getElement().setId("mailStatus");
        Button send = new Button("E-mail the search", new ClickHandler() {
            public void onClick(ClickEvent event) {
                // The mail holds the criteria and the CSV link, not the rows; the recipients are
                // sent exactly as typed in the box.
                String message = "Search criteria: " + result.getSearchCriteria(", ") + "\nResults (CSV): " + csvUrl;
                ClientStemCellSearchProxy.getInstance().sendEmail(null, to.getText(), "Stem cell search", message,
                        new AsyncCallback<Void>() {
                    public void onSuccess(Void nothing) {
                        mailStatus.setText("Sent to " + to.getText());
                    }

                    public void onFailure(Throwable caught) {
                        // Every failure gets this same message, whatever the cause.
                        mailStatus.setText("Not sent: check the addresses");
                    }
                });
            }
        });
        send.getElement().setId("mailSend");
        FlowPanel mail = new FlowPanel();
        mail.add(new Label("E-mail to (comma-separated):"));
        mail.add(to);
        mail.add(send);
        mail.add(mailStatus);
        results.add(mail);

        // The table is filled from the result list and added last, below the mail form.
        StemCellQueryResultsTable table = new StemCellQueryResultsTable();
        table.addData(result.getResultList());
        table.getTable().getElement().setId("results");
        results.add(table.getTable());
    }
}
