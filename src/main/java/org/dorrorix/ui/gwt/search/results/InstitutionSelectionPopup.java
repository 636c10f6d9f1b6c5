package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;

/**
 * Dialog for choosing the institutions (collections) to search, grouped in a tree.
 */
public class InstitutionSelectionPopup extends DialogBox {

	//
	//  Constants.
	//
	protected static final String CANCEL_BTN_LBL = "Cancel";
	protected static final String OK_BTN_LBL = "OK";
	protected static final String REMOVE_ALL_BTN_LBL = "Remove All";
	protected static final String REMOVE_BTN_LBL = "Remove Selected";
	protected static final String ADD_BTN_LBL = "Add Selected";
	protected static final String SELECTED_PANEL_STYLE = "selectedPanel";
	protected static final String INSTITUTION_ITEM_STYLE = "institutionItem";
	protected static final String GROUP_ITEM_STYLE = "institutionGroupItem";
	protected static final String GROUP_TREE_STYLE = "institutionGroupTree";
	protected static final String SELECTION_PANEL_STYLE = "innerSelectionPanel";
	protected static final String RIGHT_PANEL_STYLE = "rightSelectionPanel";
	protected static final String BUTTON_PANEL_STYLE = "buttonSelectionPanel";
	protected static final String LEFT_PANEL_STYLE = "leftSelectionPanel";
	protected static final String MAIN_PANEL_STYLE = "institutionSelectionPopup";
	protected static final String MAIN_STYLE = "institutionSelectionWindow";
	protected static final String SELECTED_TREE_ITEM = "selectedTreeItem";
	protected static final String SELECTED_TREE_GROUP_ITEM = "selectedTree";

	private static Logger log = Logger.getLogger("InstitutionSelectionPopup");


	//
	//  Base institution map of <URI> to <Labels>.  Used for display and sorting.
	//
	protected Map<EIURI, String> institutionUriMap;
	protected Map<String, EIURI> institutionLabelMap;
	
	// The individual areas of the widget.
	protected final FlowPanel mainPanel;
	protected final FlowPanel selectionPanel;
	protected final ListBox	selectedPanel;
	protected final FlowPanel confirmationPanel;

	// The buttons that make the selection screen work.
	protected final Button addButton;
	protected final Button removeButton;
	protected final Button okButton;
	protected final Button cancelButton;
	protected final Button removeAllButton;


	// Tree containing groups and institution nodes.
	protected final Tree groupTree;
	protected TreeItem selectedTreeItem;

	// Variables for holding our current institution selection list.
	protected List<EIURI> requestedInstitutions;
	protected List<EIURI> selectedInstitutions;
	protected List<EIURI> currentInstitutions;
	protected List<String> currentGroups;

	// Pull out all the individual groups for processing.
	protected final HashMap<String, Set<EIURI>> decomposedGroups;


	// Pull the application context for use in some of our actions.
	protected final SearchApplicationContext context = SearchApplicationContext
			.getInstance();

	/**
	 * Constructor for our Dialog box.
	 *
	 * @param caption CaptionImpl instance to be used here.
	 */
	public InstitutionSelectionPopup(CaptionImpl caption) {
		//  Make this a modal popup that does not auto-hide.
		super(false,true,caption);
		
		// Place a style name on the dialog so we can style it as desired.
		this.setStyleName(MAIN_STYLE);

		// Labels come from the context's URI-to-label map, and setSelected maps a clicked label
		// back to its URI through the reverse map, so each label should name one URI.
		institutionUriMap = context.getUriToInstitutionLabelMap();
		institutionLabelMap = context.getLabelToUriInstitutionMap();

		//  Initialize the currentInstitutions list of pending tree selections.
		currentInstitutions = new ArrayList<EIURI>();

		/**
		 * Area 1 - Fill with a mainPanel FlowPanel
		 */
		mainPanel = new FlowPanel();
		mainPanel.setStyleName(MAIN_PANEL_STYLE);
		this.add(mainPanel);

		FlowPanel leftPanel = new FlowPanel();
		leftPanel.addStyleName(LEFT_PANEL_STYLE);
		FlowPanel buttonPanel = new FlowPanel();
		buttonPanel.addStyleName(BUTTON_PANEL_STYLE);
		FlowPanel rightPanel = new FlowPanel();
		rightPanel.addStyleName(RIGHT_PANEL_STYLE);
		mainPanel.add(leftPanel);
		mainPanel.add(buttonPanel);
		mainPanel.add(rightPanel);

		/**
		 * Area 2 - Initialize the Flow Panel containing the content.
		 */
		selectionPanel = new FlowPanel();
		selectionPanel.addStyleName(SELECTION_PANEL_STYLE);
		leftPanel.add(selectionPanel);

		// Handle the tree.
		groupTree = new Tree();
		groupTree.setStyleName(GROUP_TREE_STYLE);
		selectionPanel.add(groupTree);

		List<InstitutionGroupConfig> groups = context.getInstitutionGroupConfigs();
		// Keyed by group display name, and only groups with at least one named institution are
		// stored.
		decomposedGroups = new HashMap<String, Set<EIURI>>(groups.size());

		// Process each group - add a TREE_ITEM and child items as appropriate.
		TreeItem allGroupItem = null;
		TreeItem groupItem;
		for (InstitutionGroupConfig group : groups) {
			String displayName = group.getDisplayName();
			// Output the area.
			if (log.isLoggable(Level.FINEST)) {
				log.finest("Processing group: " + displayName);
			}
			groupItem = new TreeItem(new GroupWidget(group));
			groupItem.setStyleName(GROUP_ITEM_STYLE);
			Set<EIURI> groupUris = group.getInstitutionURIs();

			// Pull just the institution names into a list and remove empty or missing
			// names.
			List<String> institutionNames = new ArrayList<String>();
			// An explicit iterator is used so unnamed URIs can be removed while walking the set
			// without a ConcurrentModificationException.
			Iterator<EIURI> groupUrisIter = groupUris.iterator();
			while (groupUrisIter.hasNext()) {
				EIURI institutionUri = groupUrisIter.next();
				String institutionName = institutionUriMap.get(institutionUri);
				if ((institutionName == null) || (institutionName.isEmpty())) {
					if (log.isLoggable(Level.FINEST)) {
						log.finest("Null name for institution uri: " + institutionUri + ", removing from group: " + displayName);
					}
					//  Remove this one from the group.
					groupUrisIter.remove();
				} else {
					institutionNames.add(institutionName);
				}
			}
			// Sort the set of names.
			Collections.sort(institutionNames, String.CASE_INSENSITIVE_ORDER);

			// Now add each display name as a TreeItem under the area.

			for (String institutionName : institutionNames) {
				if (log.isLoggable(Level.FINEST)) {
					log.finest("Processing institution: " + institutionName);
				}

				// Show the label in an InstitutionWidget.
				InstitutionWidget iw = new InstitutionWidget(institutionName);
				TreeItem institutionItem = new TreeItem(iw);
				institutionItem.setStyleName(INSTITUTION_ITEM_STYLE);
				groupItem.addItem(institutionItem);
			}
			// Only show it in the tree if it has a non-zero size.
			if (groupItem.getChildCount() > 0) {
				//  Show the groups with the "All Collections" name last.
				if (!displayName.equals("All Collections")) {
					groupTree.addItem(groupItem);
				} else {
					groupItem.setState(true);
					allGroupItem = groupItem;
				}
				decomposedGroups.put(displayName, groupUris);
			} else {
				// Dump a message to the log about creation failure.
				log.fine("O size for group: " + displayName + ", ignoring group.");
			}
		}

		// "All Collections" is added to the end of the list.
		if (allGroupItem != null) {
			groupTree.addItem(allGroupItem);
		}

		// The selected choices go to the right side panel.
		selectedPanel = new ListBox(true);
		selectedPanel.addStyleName(SELECTED_PANEL_STYLE);
		rightPanel.add(selectedPanel);

		/**
		 * Area 3 - Buttons to allow user to add institution to the selection
		 */
		// ADD button.
		addButton = new Button(ADD_BTN_LBL);
		// Moves the pending tree picks into the selection, clears them, and redraws without
		// re-merging the request's list.
		addButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Add the pending institutions to the selection; show() removes duplicates.
				selectedInstitutions.addAll(currentInstitutions);
				sortUnduplicate(selectedInstitutions, institutionUriMap);
				currentInstitutions.clear();
				show(false);
			}
		});
		buttonPanel.add(addButton);

		// REMOVE button.
		removeButton = new Button(REMOVE_BTN_LBL);
		// Each list box value is the URI string written by show(), so it can be parsed back with
		// EIURI.create.
		removeButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Need to remove the uris that are selected from the
				// list.
				// Loop the entire list of institutions.  Any that are selected
				// should be removed from the display.
				for(int i = 0; i < selectedPanel.getItemCount(); i++) {
					if (selectedPanel.isItemSelected(i)) {
						EIURI uri = EIURI.create(selectedPanel.getValue(i));
						selectedInstitutions.remove(uri);
					}
				}
				removeButton.setEnabled(false);
				if(selectedPanel.getItemCount() == 0) {
					removeAllButton.setEnabled(false);
				}
				// The redraw rebuilds the list box and sets both remove buttons again from the new
				// selection size.
				show(false);
			}
		});
		buttonPanel.add(removeButton);

		// REMOVE ALL button.
		removeAllButton = new Button(REMOVE_ALL_BTN_LBL);
		// Empties both the chosen and pending lists; the redraw then disables both remove buttons.
		removeAllButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Need to remove all uris.
				selectedInstitutions.clear();
				currentInstitutions.clear();
				show(false);
			}
		});
		buttonPanel.add(removeAllButton);

		/**
		 * Area 4 - FlowPanel for OK/Cancel buttons.
		 */
		confirmationPanel = new FlowPanel();
		confirmationPanel
				.addStyleName("institutionSelectionConfirmationPanel");
		mainPanel.add(confirmationPanel);

		// Do our OK/CANCEL stuff.
		okButton = new Button(OK_BTN_LBL);
		// Add handlers for OK.
		okButton.addClickHandler(new ClickHandler() {
			// The new request is copied from the current request's URL parameters, so only the
			// institution list changes.
			public void onClick(ClickEvent event) {
				// Apply the currently selected state to the app context's
				// Request
				// object and perform the search.
				SearchRequest currentRequest = context.getCurrentRequest();
				SearchRequest newRequest = new SearchRequest(
						currentRequest.toURLParams());
				newRequest.setProviderInstitutionList(selectedInstitutions);
				currentInstitutions.clear();
				hide();
				context.search(newRequest);
			}
		});
		confirmationPanel.add(okButton);
		
		// Add handler for cancel.
		cancelButton = new Button(CANCEL_BTN_LBL);
		// Pending picks are dropped and the selection is reset from the current request,
		// discarding unconfirmed edits.
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				if(currentInstitutions != null)
					currentInstitutions.clear();
				updateInstitutions();
				hide();
			}
		});
		confirmationPanel.add(cancelButton);
	}

	/**
	 * Reloads the selection from the current request. The existing list object is cleared and
	 * refilled, not replaced, and a null request list leaves it empty.
	 */
	void updateInstitutions() {
		requestedInstitutions = context.getCurrentRequest()
				.getProviderInstitutionList();
		if (selectedInstitutions == null) {
			selectedInstitutions = new ArrayList<EIURI>();
		}
		selectedInstitutions.clear();
		if (requestedInstitutions != null) {
			selectedInstitutions.addAll(requestedInstitutions);
		}
		if(currentInstitutions == null) {
		  currentInstitutions = new ArrayList<EIURI>();
		}
	}

	@Override
	public void show() {
		// Opening with no argument merges the request's institutions into the selection.
		show(true);
	}

	/**
	 * Pass false when redrawing after an edit so removed institutions are not merged back from the
	 * request.
	 */
	public void show(boolean includeRequested) {
		// Reset the display and show the dialog.
		selectedPanel.clear();

		// Merge the requested institutions into the selected list if included.
		requestedInstitutions = context.getCurrentRequest()
				.getProviderInstitutionList();
		// A null list means no filter ("All Collections") and is treated as empty.
		if (requestedInstitutions == null) {
			// Setup for "All Collections" choice if no institutions chosen.
			requestedInstitutions = new ArrayList<EIURI>();
		}
		if (selectedInstitutions == null) {
			// Setup for "All Collections" choice if no institutions chosen.
			if (includeRequested) {
				selectedInstitutions = new ArrayList<EIURI>(
						requestedInstitutions);
			} else {
				selectedInstitutions = new ArrayList<EIURI>();
			}
		} else if (includeRequested) {
			selectedInstitutions.addAll(requestedInstitutions);
		}

		//  Sort and unduplicate the lists before display.
		currentInstitutions = sortUnduplicate(currentInstitutions, institutionUriMap);
		selectedInstitutions = sortUnduplicate(selectedInstitutions, institutionUriMap);
		requestedInstitutions = sortUnduplicate(requestedInstitutions, institutionUriMap);
		
		if (selectedInstitutions.size() > 0) {
			for(final EIURI institutionUri : selectedInstitutions) {
				// Text is the label, value is the URI string read back by the remove handler.
				selectedPanel.addItem(institutionUriMap.get(institutionUri), institutionUri.toString());
			}
			removeButton.setEnabled(true);
			removeAllButton.setEnabled(true);
		} else {
			removeButton.setEnabled(false);
			removeAllButton.setEnabled(false);
		}
		//  Unselect all tree items and disable the add button.
		clearTreeSelection();
		addButton.setEnabled(false);
		super.show();
	}
	
	/**
	 * Static utility method to sort and unduplicate a List<EIURI> from a set.
	 * 
	 * @param myList
	 *            The original list of duplicated URIs.
	 * @param uriToName
	 *            Map of URI to display label used for sorting.
	 * @return A List<EIURI> with each list element occurring once.
	 */
	public static List<EIURI> sortUnduplicate(List<EIURI> myList, final Map<EIURI, String> uriToName) {
		// Create a set to hold the items.
		if((myList == null) || (myList.size() == 0))
				return new ArrayList<EIURI>();
		// Going through a HashSet drops duplicates and loses order, so the sort below is what
		// fixes the order.
		Set<EIURI> mySet = new HashSet<EIURI>(myList);
		List<EIURI> newList = new ArrayList<EIURI>(mySet);
		// Sort the list by the display label.
		Collections.sort(newList, new Comparator<EIURI> () {
		 @Override
			public int compare(EIURI o1, EIURI o2) {
			  // A URI without a label sorts by the URI itself.
			  String n1 = uriToName.get(o1) != null ? uriToName.get(o1) : o1.toString();
			  String n2 = uriToName.get(o2) != null ? uriToName.get(o2) : o2.toString();
			  return n1.compareTo(n2);
			}		 
		});
		return newList;
	}

	/**
	 * The tree iterator visits group and institution nodes alike. Every node widget is an
	 * InstitutionWidget or a GroupWidget, so the cast holds.
	 */
	private void clearTreeSelection() {
		//  Clear the rest of the selected items.
		Iterator<TreeItem> it = groupTree.treeItemIterator();
		while(it.hasNext()) {
			TreeItem item = it.next();
			if(item.getWidget() != null) {
				InstitutionWidget iw = (InstitutionWidget)item.getWidget();
				// Toggling only selected items leaves every node deselected. A group toggle also
				// forces its children off.
				if(iw.isSelected) {
					iw.toggleSelected();
				}
			}
		}
		
	}

	/**
	 * Inner class InstitutionWidget.  This class represents our institution item in the
	 * list of elements.  Each node will contain the title for that item.  Clicking on
	 * the node will toggle the selection indicator.
	 *
	 */
	public class InstitutionWidget extends FlowPanel {

		// Indicate selected status.
		protected boolean isSelected = false;
		
		// A simple label
		protected final Label label;
		// The name of the object
		protected final String name;

		/**
		 * Constructor for our Institution Widget.
		 * 
		 * @param institutionName
		 *            The displayed name of the institution.
		 */
		public InstitutionWidget(final String institutionName) {
			// name of this institution.
			this.name = institutionName;
			// create label and add click handler.  Just flip the isSelected indicator.
			label = new Label(name);
			label.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					toggleSelected();
				}
			});
			//  Set the styles.
			setStyle();
			this.add(label);
		}

		/**
		 * Flip the select state of this item.
		 */
		void toggleSelected() {
     //  Call setSelected with the toggled state.
			setSelected(!isSelected);
		}

		/**
		 * Set selected status to the given value.
		 * 
		 * @param select
		 *            <code>true</code> if the item is to be selected,
		 *            <code>false</code> otherwise.
		 */
		void setSelected(boolean select) {
			// The selection state is updated before the pending list and the add button.
			this.isSelected = select;
			// Handle adding/remove method of our label.
			if (!isSelected) {
				// Remove our uri from the currentInstitutions list.
				currentInstitutions.remove(institutionLabelMap.get(name));
				// The add button stays enabled while any pending pick remains.
				if (currentInstitutions.size() == 0) {
					// disable ADD button.
					addButton.setEnabled(false);
				}
			} else {
				// Add our uri to the currentInstitutions.
				isSelected = true;
				// The URI is looked up from the label, so the label must be present in the
				// label-to-URI map.
				currentInstitutions.add(institutionLabelMap.get(name));
				// Enable ADD button.
				addButton.setEnabled(true);
			}
			currentInstitutions = sortUnduplicate(currentInstitutions, institutionUriMap);
	
			
			// Set the style according to whether it is selected or not.
			setStyle();
		}
		
		/**
		 * The two style names are swapped so that exactly one of them is present at a time.
		 */
		void setStyle() {
			if (isSelected) {
				label.removeStyleName(INSTITUTION_ITEM_STYLE);
				label.addStyleName(SELECTED_TREE_ITEM);
			} else {
				label.removeStyleName(SELECTED_TREE_ITEM);
				label.addStyleName(INSTITUTION_ITEM_STYLE);
			}
		}
		
	}

	/**
	 * Class to define a group widget for us to toggle all items in the group.
	 * 
	 *
	 */
	public class GroupWidget extends InstitutionWidget {

		/**
		 * Constructor for our Group Widget
		 * 
		 * @param group
		 *            InstitutionGroupConfig defining the group names and URIs.
		 */
		public GroupWidget(InstitutionGroupConfig group) {
			super(group.getDisplayName());
		}

		/**
		 * Toggle all of the child items.
		 */
		@Override
		void toggleSelected() {
			// Children are set to the group's new state, not toggled one by one, so mixed children
			// all end up matching the group.
			isSelected = !isSelected;
			// A null result means the group is not a top-level tree node, and then only the
			// group's own style changes.
			TreeItem groupItem = findGroupItem(name);
			if (groupItem != null) {
				TreeItem institutionItem;
				InstitutionWidget institutionWidget;
				// Loop the children and set to current selection state.
				for (int i = 0; i < groupItem.getChildCount(); i++) {
					institutionItem = groupItem.getChild(i);
					institutionWidget = (InstitutionWidget)institutionItem.getWidget();
					institutionWidget.setSelected(isSelected);
				}
			}
			setStyle();
		}

		
		/**
		 * Set the label style to indicate selectivity.
		 */
		@Override
		void setStyle() {
			if (isSelected) {
				label.removeStyleName(GROUP_ITEM_STYLE);
				label.addStyleName(SELECTED_TREE_GROUP_ITEM);
			} else {
				label.removeStyleName(SELECTED_TREE_GROUP_ITEM);
				label.addStyleName(GROUP_ITEM_STYLE);
			}
		}
}

	/**
	 * Convenience method to find a group name in the tree.
	 * 
	 * @param groupName
	 *            Display name of the group.
	 * 
	 * @return TreeItem representing the requested name, null if not found.
	 */
	TreeItem findGroupItem(String groupName) {
		// Only top-level nodes are searched. Each was built with a GroupWidget, so the cast holds.
		// The first name match wins.
		for (int i = 0; i < groupTree.getItemCount(); i++) {
			TreeItem groupItem = groupTree.getItem(i);
			if (((GroupWidget)groupItem.getWidget()).name.equals(groupName)) {
				return groupItem;
			}
		}
		return null;
	}

}
