/*
 * Shows a line naming the institution that search results are limited to, based on a search
 * request. setSearchRequest asks the search proxy for the institution name of the request's node,
 * but only when no resource provider is set. The callback then either hides the widget or fills it
 * with the escaped name.
 */
package org.dorrorix.ui.gwt.search.stemcell.widgets;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;

import org.dorrorix.model.EIURI;
import org.dorrorix.ui.gwt.GWTLogger;
import org.dorrorix.ui.gwt.search.RootAsyncCallback;
import org.dorrorix.ui.gwt.search.stemcell.ClientStemCellSearchProxy;
import org.dorrorix.ui.gwt.search.stemcell.StemCellSearchRequest;

public class InstitutionNameWidget extends HTML {
	
	private static final GWTLogger log = GWTLogger.getLogger("InstitutionNameWidget");
	
	private static final String INSTITUTION_NAME_PRELUDE = "Results limited to <strong>";
	private static final String INSTITUTION_NAME_POSTLUDE = "</strong>.";
	
	@SuppressWarnings("unused")
	private InstitutionNameWidget() {
	}
	
	public InstitutionNameWidget(StemCellSearchRequest request) {
		setSearchRequest(request);
	}
	
	public void setSearchRequest(StemCellSearchRequest request) {
		String nodeUriString = request.getNode();
		EIURI rpuUri = request.getResourceProvider();
		// A provider counts as set only when it is non-null, is not the null URI and has a
		// non-empty id.
		String rpuUriString = (rpuUri != null && !rpuUri.isNullEIURI() && rpuUri.getId().length() != 0) ? rpuUri.toString() : null;
		// When this condition fails, no call is made and the widget keeps the text and visibility
		// it already had.
		if (nodeUriString != null && rpuUriString == null) {
			ClientStemCellSearchProxy.getInstance().getInstitutionNameFromUrl(nodeUriString, new RootAsyncCallback<String>() {
				@Override
				public void onSuccess(String result) {
					if (result == null || result.length() <= 0) {
						setVisible(false);
					} else {
						StringBuilder sb = new StringBuilder(INSTITUTION_NAME_PRELUDE);
						// The name is escaped before it is joined to the fixed markup, so it
						// displays as plain text inside the strong tags.
						sb.append(SafeHtmlUtils.htmlEscape(result));
						sb.append(INSTITUTION_NAME_POSTLUDE);
						setHTML(sb.toString());
						setVisible(true);
					}
				}
			});
		}
	}
}
