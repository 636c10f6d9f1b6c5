package org.dorrorix.model.webapp.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestOracle.Suggestion;
import com.google.gwt.user.client.ui.TreeItem;

import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.gwt.rpc.ClientModelManager;
import org.dorrorix.model.gwt.rpc.ModelRootAsyncCallback;
import org.dorrorix.suggest.client.OntologyDropdownBase;
import org.dorrorix.suggest.client.SearchSuggestOracle;
import org.dorrorix.suggest.client.SearchSuggestion;
import org.dorrorix.suggest.client.SelectionListener;
import org.dorrorix.ui.gwt.suggest.rpc.SuggestServiceConstants;

/**
 * The glossary's body: a suggest box and a class tree dropdown to find a term, the chosen term's
 * label, definition and superclasses, and the list of all terms with their definitions. The
 * history token "t=" followed by a class URI names the term shown, so links can open the glossary
 * at a term.
 */
public class GlossaryPageWrapper extends Composite {

	private static final String TERM_TOKEN = "t=";

	private final FlowPanel termPanel = new FlowPanel();
	private final FlexTable termList = new FlexTable();

	public GlossaryPageWrapper() {
		FlowPanel page = new FlowPanel();
		page.setStyleName("glossaryPage");
		Label title = new Label("Glossary");
		title.setStyleName("glossaryTitle");
		page.add(title);

		HorizontalPanel find = new HorizontalPanel();
		find.setStyleName("glossaryFind");
		find.add(new Label("Find a term:"));
		// The oracle appends "suggest" to the base it is given.
		String suggestPath = SuggestServiceConstants.GLOSSARY_SUGGEST_PATH;
		SuggestBox suggestBox = new SuggestBox(new SearchSuggestOracle(suggestPath.substring(0,
				suggestPath.length() - SuggestServiceConstants.SUGGEST_RELATIVE_PATH.length())));
		suggestBox.addSelectionHandler(new SelectionHandler<Suggestion>() {
			public void onSelection(SelectionEvent<Suggestion> event) {
				chooseTerm(EIURI.create(((SearchSuggestion) event.getSelectedItem()).getURI()));
			}
		});
		find.add(suggestBox);
		final ClassTreeDropdown dropdown = new ClassTreeDropdown();
		dropdown.addSelectionListener(new SelectionListener() {
			public void onSelection(EIClass resource) {
				chooseTerm(resource.getEntity().getURI());
			}
		});
		find.add(dropdown);
		page.add(find);

		termPanel.setStyleName("glossaryTerm");
		page.add(termPanel);
		termList.setStyleName("glossaryTermList");
		page.add(termList);
		initWidget(page);

		History.addValueChangeHandler(new ValueChangeHandler<String>() {
			public void onValueChange(ValueChangeEvent<String> event) {
				showToken(event.getValue());
			}
		});
		showToken(History.getToken());

		ClientModelManager.INSTANCE.getClasses(new ModelRootAsyncCallback<List<EIClass>>() {
			public void onSuccess(List<EIClass> result) {
				listTerms(result);
			}
		});
		ClientModelManager.INSTANCE.getEIClass(EIOntConstants.RESOURCE_URI, new ModelRootAsyncCallback<EIClass>() {
			public void onSuccess(EIClass result) {
				dropdown.setResource(result);
			}
		});
	}

	/** Names the term in the history token; the token's change shows it. */
	private void chooseTerm(EIURI classUri) {
		History.newItem(TERM_TOKEN + classUri);
	}

	private void showToken(String token) {
		if (token != null && token.startsWith(TERM_TOKEN)) {
			showTerm(EIURI.create(token.substring(TERM_TOKEN.length())));
		}
	}

	private void showTerm(EIURI classUri) {
		ClientModelManager.INSTANCE.getPath(classUri, new ModelRootAsyncCallback<List<EIClass>>() {
			public void onSuccess(List<EIClass> path) {
				termPanel.clear();
				if (path.isEmpty()) {
					termPanel.add(new Label("No such term."));
					return;
				}
				// The path runs from the top of the hierarchy down to the term itself.
				EIClass term = path.get(path.size() - 1);
				Label label = new Label(term.getEntity().getLabel());
				label.setStyleName("glossaryTermLabel");
				termPanel.add(label);
				Label definition = new Label(term.getDefinition());
				definition.setStyleName("glossaryTermDefinition");
				termPanel.add(definition);
				if (path.size() > 1) {
					StringBuilder supers = new StringBuilder("Superclasses: ");
					for (int i = 0; i < path.size() - 1; i++) {
						supers.append(i > 0 ? " > " : "").append(path.get(i).getEntity().getLabel());
					}
					Label superClasses = new Label(supers.toString());
					superClasses.setStyleName("glossaryTermSuperClasses");
					termPanel.add(superClasses);
				}
				termPanel.getElement().scrollIntoView();
			}
		});
	}

	private void listTerms(List<EIClass> classes) {
		termList.removeAllRows();
		for (int row = 0; row < classes.size(); row++) {
			EIClass term = classes.get(row);
			termList.setWidget(row, 0, new Hyperlink(term.getEntity().getLabel(), TERM_TOKEN + term.getEntity().getURI()));
			termList.setText(row, 1, term.getDefinition());
		}
	}

	/**
	 * The class tree below the top class: the top's subclasses are fetched on the first click, a
	 * class's subclasses when its item is first opened.
	 */
	private static class ClassTreeDropdown extends OntologyDropdownBase {

		ClassTreeDropdown() {
			init();
		}

		@Override
		protected void doOnClick(ClickEvent event) {
			if (popup.isShowing()) {
				popup.hide();
			} else if (rootListLoading) {
				rootListLoading = false;
				ClientModelManager.INSTANCE.getSubClasses(rootClass.getEntity().getURI(),
						new ModelRootAsyncCallback<List<EIClass>>() {
					public void onSuccess(List<EIClass> result) {
						populateChildList(null, null, result);
						popup.showRelativeTo(panel);
					}
				});
			} else {
				popup.showRelativeTo(panel);
			}
		}

		@Override
		protected void populateChildList(final TreeItem item) {
			final ResourceTreeWidget rtw = (ResourceTreeWidget) item.getWidget();
			// Cleared now, so opening the item again before the answer comes does not ask twice.
			rtw.childListLoading = false;
			ClientModelManager.INSTANCE.getSubClasses(rtw.getResource().getEntity().getURI(),
					new ModelRootAsyncCallback<List<EIClass>>() {
				public void onSuccess(List<EIClass> result) {
					populateChildList(item, rtw, result);
				}
			});
		}

		/** Adds the classes below the item, or at the top of the tree when the item is null. */
		@Override
		protected void populateChildList(TreeItem item, ResourceTreeWidget rtw, List<EIClass> resources) {
			if (item != null) {
				item.removeItems();
			}
			for (EIClass resource : resources) {
				ResourceTreeWidget child = new ResourceTreeWidget(resource);
				TreeItem childItem = new TreeItem(child);
				if (resource.hasSubClass()) {
					// A placeholder makes the item openable; opening it loads the subclasses.
					childItem.addTextItem("Loading...");
					child.childListLoading = true;
				}
				if (item == null) {
					tree.addItem(childItem);
				} else {
					item.addItem(childItem);
				}
			}
		}
	}
}
