/*
 * Draws one resource class as a collapsible tree row: a plus, minus or spacer image, the class
 * label, and a hidden container of nested child panels keyed by class URI. Clicking plus or minus
 * either collapses the row or sends a count request for this class and passes the result to
 * update. update fills the shared TreeResourceClassNode for the primary class, which comes from
 * the application context, either from a batched sibling count request or directly from the root's
 * subclass counts. renderPanel then walks that node tree depth-first, creating or reusing child
 * panels and selecting the one for the chosen class.
 */
package org.dorrorix.ui.gwt.search.results;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.logging.Logger;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.CountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.ui.gwt.search.ClientSearchProxy;
import org.dorrorix.ui.gwt.search.RootAsyncCallback;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;
import org.dorrorix.ui.gwt.search.SessionContext;
import org.dorrorix.ui.gwt.search.rpc.TreeResourceClassNode;

final class TreeResourceClassPanel extends BaseResourceClassPanel {
	private static Logger log = Logger.getLogger("TreeResourceClassPanel"); //$NON-NLS-1$

	private static final String RESOURCE_WRAPPER = "resourceWrapper"; //$NON-NLS-1$
	private static final String RESOURCE_TREE_IMAGE = "resourceTreeImage"; //$NON-NLS-1$

	private static final String PLUS_IMAGE = "images/tree-plus.png"; //$NON-NLS-1$
	private static final String MINUS_IMAGE = "images/tree-minus.png"; //$NON-NLS-1$
	private static final String SPACER_IMAGE = "images/tree-spacer.png"; //$NON-NLS-1$

	private final FlowPanel childrenContainer;
	private final Image plusImage;
	private final Image minusImage;

	private final Image spacerImage;

	// Give our application context instance a protected view.
	protected static SearchApplicationContext context = SearchApplicationContext.getInstance();

	private boolean isClosed;

	private Map<EIURI, TreeResourceClassPanel> childrenPanels = null;

	/**
	 * Starts as this panel's own class URI, since field initializers run after the base
	 * constructor sets classURI. update replaces it with the primary class URI from the result,
	 * and renderPanel uses it to find the shared tree node.
	 */
	private EIURI primaryClassURI = classURI;

	public TreeResourceClassPanel(EIEntity entity) {
		this(entity, false);
	}

	public TreeResourceClassPanel(EIEntity entity, boolean isTopLevel) {
		super(entity, isTopLevel);

		// A new panel is closed, and the spacer stands in for the plus and minus images until
		// update or updatePanel reports subclasses.
		isClosed = true;
		// The class name label is re-added after the tree images.
		remove(classNameLabel);

		// The minus image is shown while open and the plus image while closed.
		minusImage = new Image(MINUS_IMAGE);
		minusImage.setStyleName(RESOURCE_TREE_IMAGE);
		// Both images get the same handler because it reads isClosed at click time to decide
		// whether to expand or collapse.
		minusImage.addClickHandler(getPlusMinusClickHandler(classURI));

		plusImage = new Image(PLUS_IMAGE);
		plusImage.setStyleName(RESOURCE_TREE_IMAGE);
		plusImage.addClickHandler(getPlusMinusClickHandler(classURI));

		spacerImage = new Image(SPACER_IMAGE);
		spacerImage.setStyleName(RESOURCE_TREE_IMAGE);

		minusImage.setVisible(false);
		plusImage.setVisible(false);

		spacerImage.setVisible(true);

		add(minusImage);
		add(plusImage);
		add(spacerImage);

		add(classNameLabel);

		childrenContainer = new FlowPanel();
		childrenContainer.setStyleName(RESOURCE_WRAPPER);

		// Hidden until setOpened runs while child panels exist.
		childrenContainer.setVisible(false);

		add(childrenContainer);

		childrenPanels = new HashMap<EIURI, TreeResourceClassPanel>();
	}

	@Override
	public void clear() {
		// Removing and re-adding the label after the base clear puts the label back after the
		// minus and plus images.
		super.clear();

		remove(classNameLabel);
		add(minusImage);
		add(plusImage);
		add(classNameLabel);
	}

	public boolean hasChildren() {
		// Counts child panels only, so a panel whose node has children that were never rendered
		// still reports none.
		return (!childrenPanels.isEmpty());
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void setClosed() {
		isClosed = true;
		// Toggle the controlling images.
		plusImage.setVisible(true);
		minusImage.setVisible(false);

		collapseExpandChildren();
	}

	public void setOpened() {
		isClosed = false;
		// Toggle the controlling images.
		plusImage.setVisible(false);
		minusImage.setVisible(true);

		collapseExpandChildren();
	}

	private void collapseExpandChildren() {
		// The container is shown or hidden only when child panels exist, but the toggle image
		// always replaces the spacer afterwards, even on a leaf.
		if (hasChildren())
			this.childrenContainer.setVisible(!isClosed);

		setOpenClosedImageVisible(true);
	}

	public void setOpenClosedImageVisible(boolean isVisible) {
		// true shows plus when closed or minus when open and hides the spacer; false hides both
		// toggles and shows the spacer in their place.
		if (isVisible) {
			plusImage.setVisible(isClosed);
			minusImage.setVisible(!isClosed);

			spacerImage.setVisible(false);
		} else {
			plusImage.setVisible(false);
			minusImage.setVisible(false);

			spacerImage.setVisible(true);
		}
	}

	/**
	 * Two paths. With a primary class count, sibling counts are fetched first and rendering waits
	 * for the reply. Without one, this panel is the root and its subclass counts become children
	 * directly. Example: class X with primary P and superclasses [P, A] sends requests for P, A
	 * and X in that order.
	 */
	private void update(ClassCountResult result, boolean showSubClasses) {
		CountResult primaryClassCount = result.getPrimaryClassCount();

		CountResult actualCountResult = result.getClassCount();
		if (actualCountResult == null) {
			// we don't have enough information to do anything.
			log.warning("No actual count result! " + result);
			// Returning here leaves count, images and tree unchanged.
			return;
		}
		final EIEntity actualEntity = actualCountResult.getEntity();
		if (actualEntity == null) {
			// we don't have enough information to do anything.
			log.warning("No entity for the actual count result! " + actualCountResult);
			return;
		}

		// Count and toggle visibility are set at once, before any asynchronous reply.
		setCount(actualCountResult.getCount());
		setOpenClosedImageVisible(actualCountResult.hasSubEntity());

		if (primaryClassCount != null) {
			EIEntity primaryClassEntity = primaryClassCount.getEntity();
			if (primaryClassEntity != null) {
				primaryClassURI = primaryClassEntity.getURI();

				// The node is fetched before the call so the callback updates the same node that
				// renderPanel later reads through primaryClassURI.
				final TreeResourceClassNode primaryRootNode = context.getPrimaryTreeNode(primaryClassURI);

				List<SearchRequest> siblingSearchRequests = getSiblingRequests(result);
				final EIURI actualURI = actualEntity.getURI();

				// The actual class goes last because TreeResourceClassNode.update adds the last
				// element's subclasses only when showSubClasses is true.
				siblingSearchRequests.add(updateSearchRequest(actualURI));

				ClientSearchProxy.getInstance().getResourceCounts(SessionContext.getSessionId(), siblingSearchRequests,
						new RootAsyncCallback<List<ClassCountResult>>() {

							public void onSuccess(List<ClassCountResult> siblingResults) {
								// Update the tree from the sibling results.
								primaryRootNode.update(siblingResults, showSubClasses);

								// Finally, render the siblings and the selected.
								TreeResourceClassPanel.this.renderPanel(actualURI, result);
							}
						});
			} else
				log.warning("Result has a primaryClassCount but no primary entity."); //$NON-NLS-1$

		} else {
			// No primary class count, so we are dealing with the root. Lets update the root panel.
			final TreeResourceClassNode primaryRootNode = context.getPrimaryTreeNode(classURI);
			// addChild keys nodes by URI in a HashMap, so repeating this replaces an existing
			// child node and drops its subtree.
			SortedSet<CountResult> subClassCountResults = result.getSubClassCounts();
			if (subClassCountResults != null && !subClassCountResults.isEmpty()) {
				for (CountResult count : subClassCountResults)
					primaryRootNode.addChild(count);
				setOpened();
			} else {
				setOpenClosedImageVisible(false);
			}

			final EIURI actualURI = actualEntity.getURI();

			// Finally, render the siblings and the selected.
			renderPanel(primaryRootNode, actualURI, this);
		}
	}

	public void update(ClassCountResult result) {
		// Callers outside this class never get the selected class's own subclasses added; only an
		// expand click passes true.
		update(result, false);
	}

	public void renderPanel() {
		// With no result, the descent is skipped and rendering starts at the primary class node
		// with nothing selected.
		renderPanel(null, null);
	}

	private void renderPanel(EIURI selectedURI, ClassCountResult result) {
		if (primaryClassURI == null) {
			log.warning("There is no primary class URI for this class panel, something is not right."); //$NON-NLS-1$
			return;
		}

		TreeResourceClassNode classPanelNode = context.getPrimaryTreeNode(primaryClassURI);

		// Descent is needed only when this panel is not the primary class. Example: with
		// superclasses [P, A, B] and actual class X, the walk goes P to A to B to X, and X's
		// children are rendered under this panel.
		if (!classPanelNode.getResourceClassURI().equals(classURI) && result != null) {
			List<CountResult> superClasses = result.getSuperClassCounts();

			if (superClasses != null) {
				// Index 0 is the primary class itself, which is already the starting node.
				for (int index = 1; index < superClasses.size(); index++) {
					CountResult countResult = superClasses.get(index);

					EIEntity countEntity = (countResult != null ? countResult.getEntity() : null);

					if (countEntity == null) {
						log.warning("There was no entity for the given super class [" + countResult + "]");
					} else {
						classPanelNode = classPanelNode.getChild(countEntity.getURI());
					}
				}
			}

			CountResult actualResult = result.getClassCount();

			EIEntity actualEntity = (actualResult != null ? actualResult.getEntity() : null);

			if (actualEntity == null) {
				log.warning("There is no URI for the actual result of the search " + actualResult);
				return;
			}

			classPanelNode = classPanelNode.getChild(actualEntity.getURI());
		}

		// We have a good class node so lets render it's kids.
		renderPanel(classPanelNode, selectedURI, this);
	}

	private void renderPanel(TreeResourceClassNode node, EIURI selectedURI, TreeResourceClassPanel panel) {
		if (node == null) {
			log.warning("There is no node for this class panel, something is wrong."); //$NON-NLS-1$
			return;
		}

		// Children are rendered in label order, since a HashMap keeps no order.
		List<TreeResourceClassNode> childrenNodes = sortNodes(node.getChildren().values());

		for (TreeResourceClassNode child : childrenNodes) {
			// The nested panel tree mirrors the node tree, because each child panel becomes the
			// parent for its own node's children in the recursive call below.
			TreeResourceClassPanel childPanel = updatePanel(child.getCountResult(), panel);

			// Highlight the resource class panel of the selected node (leaf).
			if (selectedURI != null && selectedURI.equals(child.getResourceClassURI()))
				childPanel.selected();

			// Render the children.
			renderPanel(child, selectedURI, childPanel);
		}
	}

	@Override
	public void addPanelStyle(String style) {
		// The style goes on the child container, not on this row.
		childrenContainer.addStyleName(style);
	}

	/**
	 * The parameter shadows the field and holds the URI captured at construction. Every expand
	 * sends a fresh request, while collapsing only hides the container.
	 */
	private ClickHandler getPlusMinusClickHandler(final EIURI classURI) {
		return new ClickHandler() {

			public void onClick(ClickEvent event) {
				if (TreeResourceClassPanel.this.isClosed) {
					SearchRequest newRequest = TreeResourceClassPanel.this.updateSearchRequest(classURI);

					ClientSearchProxy.getInstance().getResourceCounts(SessionContext.getSessionId(), newRequest,
							new RootAsyncCallback<ClassCountResult>() {

								public void onSuccess(final ClassCountResult result) {
									TreeResourceClassPanel.this.update(result, true);
									// Opening after update makes the minus image and the child
									// container visible even when update returned early.
									TreeResourceClassPanel.this.setOpened();
								}
							});
				} else {
					TreeResourceClassPanel.this.setClosed();
				}
			}
		};
	}

	private void addChild(TreeResourceClassPanel childPanel) {
		// The map lets updatePanel find an existing child panel by URI instead of creating a
		// duplicate.
		childrenPanels.put(childPanel.getTypeUri(), childPanel);
		childrenContainer.add(childPanel);
	}

	private SearchRequest updateSearchRequest(EIURI newTypeBinding) {
		SearchRequest currentRequest = context.getCurrentRequest();

		SearchRequest newRequest = null;
		if (currentRequest != null)
			newRequest = new SearchRequest(currentRequest.toURLParams());
		else
			newRequest = new SearchRequest();

		newRequest.setBinding(new SearchRequest.TypeBinding(newTypeBinding));
		return newRequest;
	}

	/**
	 * Builds one request per superclass, in the same order. Skipping a superclass without an
	 * entity shifts later positions in the list that TreeResourceClassNode.update reads by index.
	 * A null list yields an empty one, so only the actual class is requested.
	 */
	private List<SearchRequest> getSiblingRequests(ClassCountResult result) {
		List<CountResult> superClassCountResults = result.getSuperClassCounts();

		if (superClassCountResults != null) {
			// There is an entity for the super class, so we can ask for the children
			List<SearchRequest> siblingSearchRequests = new ArrayList<SearchRequest>(superClassCountResults.size());

			for (CountResult superClass : superClassCountResults) {

				EIEntity superEntity = superClass.getEntity();
				if (superEntity == null) {
					log.warning("No entity for given superclass: " + superClass);
					continue;
				}

				siblingSearchRequests.add(updateSearchRequest(superEntity.getURI()));
			}

			return siblingSearchRequests;
		}

		return new ArrayList<SearchRequest>();
	}

	private TreeResourceClassPanel updatePanel(CountResult countResult, TreeResourceClassPanel parentPanel) {
		int classCount = countResult.getCount();
		EIEntity classEntity = countResult.getEntity();
		EIURI classURI = classEntity.getURI();

		// An existing panel is reused, so repeated renders only update its count and images.
		TreeResourceClassPanel childPanel = parentPanel.hasChildren() ? parentPanel.childrenPanels.get(classURI) : null;

		if (childPanel == null) {
			// We need to add the child panel.
			childPanel = new TreeResourceClassPanel(classEntity);

			parentPanel.addChild(childPanel);
		}

		// Every child placed under a parent marks that parent open and shows its container.
		parentPanel.setOpened();

		childPanel.setCount(classCount);
		// If the count result entity has a sub entity then we should show
		// the open/close image.
		childPanel.setOpenClosedImageVisible(countResult.hasSubEntity());

		return childPanel;
	}

	private List<TreeResourceClassNode> sortNodes(Collection<TreeResourceClassNode> unsortedNodes) {
		TreeResourceClassNode[] unsortedArray = unsortedNodes.toArray(new TreeResourceClassNode[unsortedNodes.size()]);

		// Uses TreeResourceClassNode.compareTo, which orders by label with case-sensitive String
		// comparison.
		Arrays.sort(unsortedArray);

		return Arrays.asList(unsortedArray);
	}
}
