/*
 * Builds a dropdown control made of an ontology icon and an arrow button, whose popup holds a tree
 * of classes under a root class; subclasses fill the tree and handle clicks. init lays out the
 * visible panel at once but creates the popup, scroll panel and tree in a deferred command, so
 * those fields are null until it has run. Clicking a tree item passes its class to the one
 * selection listener and hides the popup. Opening a branch either asks the subclass to load its
 * children or refits the popup's height and shows it again.
 */
package org.dorrorix.suggest.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DeferredCommand;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

import java.util.List;

import org.dorrorix.model.EIClass;

public abstract class OntologyDropdownBase extends Composite 
								           implements ClickHandler, MouseOverHandler, MouseOutHandler {

	protected final HorizontalPanel panel = new HorizontalPanel();
	protected final Image image = new Image("images/ontology.png");
	protected final PushButton button = new PushButton(new Image("images/drop_arrow.png"));
	/**
	 * Created only in the deferred command in init; like scroll and tree, it is null until that
	 * command runs.
	 */
	protected PopupPanel popup;
	protected ScrollPanel scroll;
	protected Tree tree;
	protected EIClass rootClass;
	/**
	 * Set by setResource when the root class has subclasses; nothing in this class clears it.
	 */
	protected boolean rootListLoading;
	/**
	 * Only one listener is kept, and a later call replaces it; it must be set before any item is
	 * clicked, since handleSelection calls it without a null check.
	 */
	protected SelectionListener listener;
	/**
	 * The last item the mouse entered; mouse-out removes the style but leaves this field set, so
	 * handlePopupClose can still reach it.
	 */
	protected ResourceTreeWidget currentItemHover;
	
	/**
	 * The open handler casts each opened item's widget to this type, so every tree item that can
	 * open must hold one.
	 */
	protected class ResourceTreeWidget 
				  extends Composite implements MouseOverHandler, MouseOutHandler, ClickHandler {
		EIClass resource;
		Label label;
		/**
		 * When true, opening this item asks the subclass to load its children instead of only
		 * refitting the popup; nothing in this class sets it.
		 */
		public boolean childListLoading;
		
		public ResourceTreeWidget(EIClass resource) {
			this.resource = resource;
			this.label = new Label(resource.getEntity().getLabel());
			if(resource.isInferred()) {
				label.setStyleName("InferredResourceTreeItem");
			} else {
				label.setStyleName("ResourceTreeItem");
			}
			label.addMouseOverHandler(this);
			label.addMouseOutHandler(this);
			label.addClickHandler(this);
			initWidget(label);
		}
		
		public void onMouseOver(MouseOverEvent event) {
			label.addStyleDependentName("hovering");
			currentItemHover = this;
		}
		
		public void onMouseOut(MouseOutEvent event) {
			label.removeStyleDependentName("hovering");			
		}
		
		public void onClick(ClickEvent event) {
			handleSelection(resource);
		}
		
		public EIClass getResource() {
			return resource;
		}
	}
	
	protected abstract void populateChildList(TreeItem item);
	protected abstract void populateChildList(TreeItem item, ResourceTreeWidget rtw, List<EIClass> resources);
	protected abstract void doOnClick(ClickEvent event);
	
	protected void init() {
		panel.setStyleName("OntologyDropdown");
		image.setStyleName("OntologyDropdown-Image");
		image.addMouseOverHandler(this);
		image.addMouseOutHandler(this);
		panel.add(image);
		panel.setCellWidth(image, "100%");
		button.setStyleName("OntologyDropdown-DropButton");
		button.addMouseOverHandler(this);
		button.addMouseOutHandler(this);
		panel.add(button);
		initWidget(panel);
		
		// Runs after the current browser event finishes, so setResource has to check tree for
		// null, and clicks on the icon or arrow before then have no handler.
		DeferredCommand.addCommand(new Command() {
			@Override
			public void execute() {
				popup = new PopupPanel(true);
				popup.setStyleName("OntologyDropdown-PopupPanel");
				scroll = new ScrollPanel();
				tree = new Tree();
				tree.setAnimationEnabled(true);
				tree.addOpenHandler(new OpenHandler<TreeItem>() {
					public void onOpen(OpenEvent<TreeItem> event) {
						ResourceTreeWidget w = (ResourceTreeWidget) event.getTarget().getWidget();
						// Loads children only for a class that has subclasses and whose flag is
						// still set; otherwise the branch is already filled and only the height
						// needs refitting.
						if(w.getResource().hasSubClass() && w.childListLoading) {
							populateChildList(event.getTarget());
						} else {
							setPopupHeight();
						}
					}
				});
				tree.addCloseHandler(new CloseHandler<TreeItem>() {
					public void onClose(CloseEvent<TreeItem> event) {
						setPopupHeight();
					}
				});
				scroll.setWidget(tree);
				popup.setWidget(scroll);
				// Clicks on the icon or arrow are not treated as outside clicks, so they do not
				// auto-hide the popup.
				popup.addAutoHidePartner(image.getElement());
				popup.addAutoHidePartner(button.getElement());
				popup.addCloseHandler(new CloseHandler<PopupPanel>() {
					public void onClose(CloseEvent<PopupPanel> event) {
						handlePopupClose();
					}					
				});
				image.addClickHandler(OntologyDropdownBase.this);
				button.addClickHandler(OntologyDropdownBase.this);
			}
		});
		
	}

	public void onClick(ClickEvent event) {
		doOnClick(event);
	}

	public void addSelectionListener(SelectionListener listener) {
		this.listener = listener;
	}

	private void handleSelection(EIClass resource) {
		listener.onSelection(resource);
		popup.hide();
	}

	public void onMouseOver(MouseOverEvent e) {
	}

	public void onMouseOut(MouseOutEvent event) {
	}
	
	/**
	 * Removes the hover style from the last hovered item when the popup closes, in case no
	 * mouse-out event reached it.
	 */
	private void handlePopupClose() {
		if(currentItemHover != null) {
			currentItemHover.label.removeStyleDependentName("hovering");				
		}
	}
	
	/**
	 * Clears the tree and any fixed scroll height, then either flags the root list for loading or
	 * adds a placeholder text item when the root has no subclasses.
	 */
	public void setResource(EIClass resource) {
		rootClass = resource;		
		if(tree != null) {
			tree.clear();
			scroll.getElement().getStyle().clearHeight();
		}
		if(rootClass.hasSubClass()) {
			if(tree != null) {
			}
			rootListLoading = true;
		} else {	
			if(tree != null) {
				tree.addTextItem("No types are available");
			}
		}
	}
	
	/**
	 * Deferred so the tree is measured after the browser lays out the opened or closed branch; the
	 * scroll panel gets a fixed height only when the tree is taller than the computed limit.
	 */
	private void setPopupHeight() {
		DeferredCommand.addCommand(new Command() {
			@Override
			public void execute() {
				int h = tree.getOffsetHeight();
				int maxHeight = computeMaxHeight();							
				if(h > maxHeight) {
					scroll.setHeight(maxHeight + "px");
				} else {
					scroll.getElement().getStyle().clearHeight();
				}
				popup.showRelativeTo(panel);				
			}
			
		});		
	}
	
	/**
	 * With panel top 500, scroll top 0, client height 800 and panel height 30, the room below is
	 * 270, which is over 200, so the result is 260; with 150 below and 180 above, neither passes
	 * 200, so the larger space wins and the result is 170.
	 */
	private int computeMaxHeight() {
		int top = panel.getAbsoluteTop();
		int windowTop = Window.getScrollTop();
		int windowBottom = Window.getScrollTop() + Window.getClientHeight();
		int distanceFromWindowTop = top - windowTop;
		int distanceToWindowBottom = windowBottom - (top + panel.getOffsetHeight());
		if(distanceToWindowBottom > 200) { // if there's lots of room below, make it as large as possible
			return distanceToWindowBottom - 10; // fudge factor just in case
		}
		if(distanceFromWindowTop > 200) { // if there's lots of room above, make it as large as possible
			return distanceFromWindowTop - 10; // fudge factor just in case
		}
		// There isn't lots of room either above or below.  If there's more room below, go down, else go up.
		return distanceToWindowBottom > distanceFromWindowTop ? distanceToWindowBottom - 10 : distanceFromWindowTop - 10;
	}

}
