package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiTemplate;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;
import java.util.logging.Logger;

import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;

/**
 * This widget lets a user choose the collections from which they want to search.
 */
public class InstitutionsFilterWidget extends Composite {

    private static Logger log = Logger.getLogger("InstitutionsFilterWidget");
    /**
     * GWT.create resolves the UiBinder implementation generated for the template below.
     */
    private static final Binder binder = GWT.create(Binder.class);

    // Private constants.
    private static final String HEADER_STYLE = "filterTitle";
    private static final String HEADER_TEXT = "Collection Filters";
    
    // A reference to the SearchApplicationContext, as we will need it.
    protected final SearchApplicationContext context;
    
    // The centralized display for this dialog.
    protected InstitutionSelectionPopup selectionPopup;
    
    @UiField
    protected Label collectionsFilterHeader;

    @UiField
    protected ListBox institutionListBox;

    /**
     * Initializes the widget.
     *
     */
    public InstitutionsFilterWidget() {

        // This must be called first, it connects our XML definition up to the body of this class.
        initWidget(binder.createAndBindUi(this));

        setStyleName("resourceList");

        // We will need access to the search app context.
        this.context = SearchApplicationContext.getInstance();

        // Build the static HTML for the widget here.
        collectionsFilterHeader.setText(HEADER_TEXT);
        collectionsFilterHeader.setStyleName(HEADER_STYLE);
        institutionListBox.setStyleName("value");
        institutionListBox.addStyleName("valueListBox");
        institutionListBox.addStyleName("institutionListBox");
        // addItem with one argument uses the text as the value, so the change handler compares
        // these labels. Index 0 is "All Collections", index 1 is "Choose Collections...", and
        // update() may append "Selected Collections" as index 2.
        institutionListBox.addItem("All Collections");
        institutionListBox.addItem("Choose Collections...");
        institutionListBox.setSelectedIndex(0);

        // Add a change listener to the select box to handle the searching when the user
        // changes the selected value.
        institutionListBox.addChangeHandler(new ChangeHandler() {
			
			public void onChange(ChangeEvent event) {
				String selectedValue = institutionListBox.getValue(institutionListBox.getSelectedIndex());
				SearchRequest currentRequest = context.getCurrentRequest();
				// Do stuff dependent on the selected value.
				if (selectedValue.equals("All Collections")) {
					// Perform the search here, clear the selection list.
					SearchRequest newRequest = new SearchRequest(currentRequest.toURLParams());
					// A null list is how "All Collections" is requested; the popup also reads null
					// as no selection.
					newRequest.setProviderInstitutionList(null);
					context.search(newRequest);
				} else if (selectedValue.equals("Choose Collections...")) {
				  // Update the box so that the user can alter it if they cancel this dialog.
				  if((currentRequest.getProviderInstitutionList() != null) && (currentRequest.getProviderInstitutionList().size() > 0)) {
					  institutionListBox.setSelectedIndex(institutionListBox.getItemCount() - 1);
				  } else {
					  institutionListBox.setSelectedIndex(0);
				  }
					// Show the dialog box here.
					selectionPopup.updateInstitutions();
					selectionPopup.show();
				}
			}
		});

        // Initialize our centralized dialog for display.
		DialogBox.CaptionImpl caption = new DialogBox.CaptionImpl();
		caption.setText("Select Collection(s)");
		// One popup is built here and reused for every opening.
		selectionPopup = new InstitutionSelectionPopup(caption);

    }

    /**
     * Called to update the state of the widget from the current search request.
     */
    public void update() {
        SearchRequest request = context.getCurrentRequest();

        if (!context.isInstitution()) {
            List<EIURI> institutionUriList = request.getProviderInstitutionList();
            if (institutionUriList != null && institutionUriList.size()>0) {
                // If the listbox current doesn't have three items, add the third one explicitly on the fly.
                if (institutionListBox.getItemCount() < 3) {
                    institutionListBox.addItem("Selected Collections");
                }
            	institutionListBox.setSelectedIndex(institutionListBox.getItemCount() - 1);
            }
            // Only if the last item says "Selected Collections"...
            else if (institutionListBox.getValue(institutionListBox.getItemCount() - 1).equals("Selected Collections")) {
            	institutionListBox.removeItem(institutionListBox.getItemCount() - 1);
            	institutionListBox.setSelectedIndex(0);
            }
        }

    }

    /**
     * The UI definer for this widget.
     */
    @UiTemplate("InstitutionsFilterWidget.ui.xml")
    interface Binder extends UiBinder<Widget, InstitutionsFilterWidget> {
    }
}
