/*
 * Search box with suggestions and a search button, both of which build a SearchRequest and pass it
 * to SearchApplicationContext.search. Each path copies the context's current request through its
 * URL parameters, so filters and paging carry over, then replaces only the term. The widget
 * registers as a context listener, and the box follows the current request's query except during
 * page requests.
 */
package org.dorrorix.ui.gwt.search.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.uibinder.client.UiFactory;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

import java.util.logging.Logger;

import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;
import org.dorrorix.ui.gwt.search.SearchContextChangeListener;
import org.dorrorix.ui.gwt.suggest.DataSuggestBox;
import org.dorrorix.ui.gwt.widgets.SearchHandler;

public class SearchBarWidget extends Composite implements SearchContextChangeListener {

	interface MyUiBinder extends UiBinder<Widget, SearchBarWidget> { }

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	private static Logger log = Logger.getLogger("SearchBarWidget");

	protected SearchHandler searchHandler = null;

	@UiField protected DataSuggestBox termBox;

	@UiField protected Button searchButton;

	protected final SearchApplicationContext context;

	/**
	 * Constructor
	 */
	@UiConstructor
	public SearchBarWidget() {

		initWidget(uiBinder.createAndBindUi(this));

		this.context = SearchApplicationContext.getInstance();

		searchButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				SearchRequest currentRequest = (context != null) ? context.getCurrentRequest() : null;

				// Builds a separate copy instead of changing the context's current request, so
				// that request stays unchanged until search runs.
				SearchRequest request = (currentRequest == null) ? new SearchRequest() :
					new SearchRequest(currentRequest.toURLParams());
				// The button path trims the box text. The suggestion path below uses the query
				// exactly as it receives it.
				String query = termBox.getText().trim();
				SearchRequest.Term term = new SearchRequest.Term(query);
				request.setTerm(term);

				executeSearch(request);
			}
		});

		searchHandler = new SearchHandler() {
			@Override
			public void performSearch(String query, String uri, boolean isSuggestSelect) {
				final SearchRequest currentRequest =
					(context != null) ? context.getCurrentRequest() : null;
					final SearchRequest request = (currentRequest == null) ? new SearchRequest() :
						new SearchRequest(currentRequest.toURLParams());
					SearchRequest.Term term = new SearchRequest.Term(query);
					request.setTerm(term);

					// Adds the suggestion's type URI as a binding only when the search came from
					// picking a suggestion and the copied request has no binding yet. An existing
					// binding is kept.
					if (request.getBinding() == null && isSuggestSelect) {
						request.setBinding(new SearchRequest.TypeBinding(EIURI.create(uri)));
					}
					// The analytics flag is set before the search starts, so the search sees
					// whether a suggestion was picked.
					SearchApplicationContext.getInstance().setAnalyticsAutoSuggest(isSuggestSelect);
					executeSearch(request);
			}

		};
		termBox.addSearchHandler(searchHandler);

		termBox.setDefaultText();

		// Show the current request's query and register this object as a new SearchContextChangeListener.
		if (SearchApplicationContext.getInstance().getCurrentRequest() != null) {
			// Shows the query of a request that is already active before this widget starts
			// listening for changes.
			setSearchRequest(SearchApplicationContext.getInstance().getCurrentRequest());
		}
		SearchApplicationContext.getInstance().addSearchContextListener(this);
	}

	@UiFactory
	DataSuggestBox initDataSuggestBox() {
		// UiBinder builds the suggest box through this factory. The flag passed in is the inverse
		// of institution mode.
		return new DataSuggestBox(!SearchApplicationContext.getInstance().isInstitution());
	}

	public String getQueryString() {
		return termBox.getText().trim();
	}

	public void reset() {
		termBox.setDefaultText();
	}

	private void executeSearch(SearchRequest request) {
		SearchApplicationContext.getInstance().search(request);
	}

	protected void setSearchRequest(SearchRequest request) {
		// Shows the default text for a null request, a missing term or an empty query. A query of
		// " " is not empty and is shown as is.
		if (request == null || request.getTerm() == null || 
				"".equals(request.getTerm().getQuery())) {
			termBox.setDefaultText();
		} else {
			termBox.setText(request.getTerm().getQuery());
		}
	}

	public void onContextChange() {
		// Page requests leave the box text as it is.
		if (SearchApplicationContext.getInstance().isPageRequest()) {
			return;
		}

		setSearchRequest(SearchApplicationContext.getInstance().getCurrentRequest());
	}

	public void onFailure(SearchRequest request, String msg) { /* No Operation */ }
}
