package org.dorrorix.ui.gwt.suggest;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestOracle;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.ui.gwt.suggest.rpc.SuggestServiceRemote;
import org.dorrorix.ui.gwt.suggest.rpc.SuggestServiceRemoteAsync;
import org.dorrorix.ui.gwt.widgets.SearchHandler;

/**
 * The search term box: suggests labels of the harvested data (the data suggest service) and hands
 * the typed text on Enter, or the picked suggestion with its URI, to its search handlers. Until it
 * gets the focus it shows a hint, which {@link #getText()} reads as empty.
 */
public class DataSuggestBox extends SuggestBox {

    private static final SuggestServiceRemoteAsync suggestService = GWT.create(SuggestServiceRemote.class);

    private final String defaultText;
    private final List<SearchHandler> searchHandlers = new ArrayList<SearchHandler>();
    private boolean showsDefaultText;
    /** Set while the key stroke that picked a suggestion is handled, so it does not search twice. */
    private boolean picked;

    /**
     * @param allCollections whether the search covers all collections (central search), which the
     *                       hint says
     */
    public DataSuggestBox(boolean allCollections) {
        super(new DataSuggestOracle());
        defaultText = allCollections ? "Search all collections" : "Search resources";
        getValueBox().addFocusHandler(event -> {
            if (showsDefaultText) {
                setText("");
            }
        });
        addSelectionHandler(event -> {
            picked = true;
            Scheduler.get().scheduleDeferred(() -> picked = false);
            SearchSuggestion suggestion = (SearchSuggestion) event.getSelectedItem();
            for (SearchHandler handler : searchHandlers) {
                handler.performSearch(suggestion.getReplacementString(), suggestion.getURI(), true);
            }
        });
        addKeyDownHandler(event -> {
            if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER && !picked) {
                for (SearchHandler handler : searchHandlers) {
                    handler.performSearch(getText(), null, false);
                }
            }
        });
    }

    public void addSearchHandler(SearchHandler handler) {
        searchHandlers.add(handler);
    }

    public void setDefaultText() {
        super.setText(defaultText);
        showsDefaultText = true;
        addStyleName("defaultText");
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        showsDefaultText = false;
        removeStyleName("defaultText");
    }

    @Override
    public String getText() {
        return showsDefaultText ? "" : super.getText();
    }

    /** Asks the data suggest service for the suggestions of the text typed so far. */
    private static class DataSuggestOracle extends SuggestOracle {

        @Override
        public boolean isDisplayStringHTML() {
            return true;
        }

        @Override
        public void requestSuggestions(final Request request, final Callback callback) {
            suggestService.getDataSuggestions(request.getQuery(), new AsyncCallback<List<SearchSuggestion>>() {
                public void onFailure(Throwable caught) {
                    callback.onSuggestionsReady(request, new Response());
                }

                public void onSuccess(List<SearchSuggestion> suggestions) {
                    callback.onSuggestionsReady(request, new Response(
                            suggestions == null ? new ArrayList<SearchSuggestion>() : suggestions));
                }
            });
        }
    }
}
