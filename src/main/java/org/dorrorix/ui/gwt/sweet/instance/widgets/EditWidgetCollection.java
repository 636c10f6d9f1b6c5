/*
 * Stacks several edit widgets for one property as rows, each row decorated with reset, delete and
 * add icons. Each row is a panel that holds its widget, then the reset, delete and add panels in
 * that order. Only the last row carries the add icon. addWidget moves the icon down when a row is
 * appended, and the delete handler moves it back up when the last row is removed. The first row
 * shows the label and never gets a delete icon, so at least one row always stays.
 */
package org.dorrorix.ui.gwt.sweet.instance.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.ui.gwt.widgets.EditWidget;

/**
 * Collection of EditWidgets
 */
public class EditWidgetCollection extends Composite {

    /**
     * Position of the add panel inside a row, given the add order in addWidget: widget 0, reset 1,
     * delete 2, add 3.
     */
    private static final int ADD_ICON_INDEX = 3;

    protected FlowPanel widgetPanel = new FlowPanel();
    protected List<EditWidget> editWidgets = new ArrayList<EditWidget>();

    protected EIInstance eiInstance;
    protected EIEntity propertyEntity;

    public EditWidgetCollection(EIInstance eiInstance, EIEntity propertyEntity) {
        initWidget(widgetPanel);
        widgetPanel.setStyleName("formPanelRow");
        this.eiInstance = eiInstance;
        this.propertyEntity = propertyEntity;
    }

    public EditWidgetCollection(EIInstance eiInstance, EIEntity propertyEntity, EditWidget original) {
        this(eiInstance, propertyEntity);
        addWidget(original);
    }

    public void addWidget(EditWidget newWidget) {
        addWidget(newWidget, false, false);
    }

    public void addWidget(EditWidget newWidget, boolean skipReset, boolean skipPlusMinus) {
        final FlowPanel widgetWithDecorator = new FlowPanel();
        widgetWithDecorator.setStyleName("formPanelSubRow");

        FlowPanel addPanel = new FlowPanel();
        FlowPanel resetPanel = new FlowPanel();
        FlowPanel deletePanel = new FlowPanel();

        addPanel.setStyleName("formPanelRowIcon");
        resetPanel.setStyleName("formPanelRowIcon");
        deletePanel.setStyleName("formPanelRowIcon");

        // The widget is added to the list before the size checks, so the first widget sees a size
        // of 1.
        editWidgets.add(newWidget);
        widgetWithDecorator.add(newWidget);
        widgetWithDecorator.add(resetPanel);
        widgetWithDecorator.add(deletePanel);
        widgetWithDecorator.add(addPanel);

        if (editWidgets.size() == 1) {
            newWidget.setShouldShowLabel(true);

            widgetWithDecorator.addStyleName("formPanelFirstSubRow");
        } else {
            newWidget.setShouldShowLabel(false);
        }

        if (!skipReset) {
            resetPanel.add(makeResetIcon(newWidget));
        }
        if (!skipPlusMinus) {
            Image addIcon = makeAddIcon(newWidget);
            if (editWidgets.size() > 1) {
                deletePanel.add(makeDeleteIcon(newWidget, widgetWithDecorator, addIcon));
            }

            // The add panel of the previous last row is cleared before this row is appended, so
            // only one add icon exists.
            if (widgetPanel.getWidgetCount() > 0) {
                removeAddIconFromRow(widgetPanel.getWidgetCount() - 1);
            }

            addPanel.add(addIcon);
        }
        widgetPanel.add(widgetWithDecorator);
    }

    private Image makeDeleteIcon(final EditWidget newWidget, final FlowPanel widgetWithDecorator, final Image addIcon) {
        final Image icon = getPlusMinusWithStyle("images/remove-field.png", "Delete this field.");
         icon.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    newWidget.removeValue();
                    // When the deleted row is last, its add icon goes to the row above it; that
                    // row exists because the first row has no delete icon.
                    if (widgetPanel.getWidgetIndex(widgetWithDecorator) == widgetPanel.getWidgetCount() -1) {
                        FlowPanel lastRow = (FlowPanel) widgetPanel.getWidget(widgetPanel.getWidgetCount() - 2);
                        ((FlowPanel) lastRow.getWidget(ADD_ICON_INDEX)).add(addIcon);
                    }
                    widgetPanel.remove(widgetWithDecorator);
                    editWidgets.remove(newWidget);
                    icon.removeFromParent();
                }
         });
         return icon;
    }

    private Image makeResetIcon(final EditWidget newWidget) {
        final Image icon = getPlusMinusWithStyle("images/clear-field.png", "Clear/reset this field.");
        icon.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                newWidget.removeValue();
            }
        });

        return icon;
    }

    private Image makeAddIcon(final EditWidget newWidget) {
        final Image icon = getPlusMinusWithStyle("images/add-field.png", "Add one field like this.");
        icon.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Appends a blank copy of the clicked row's widget with the default reset and
                // plus/minus icons.
                addWidget(newWidget.duplicateBlank());
            }
        });

        return icon;
    }

    private Image getPlusMinusWithStyle(String image, String tooltip) {
        Image operatorWidget = new Image(image);
        operatorWidget.setStyleName("plusMinus");
        operatorWidget.setTitle(tooltip);

        return operatorWidget;
    }

    private void removeAddIconFromRow(int index) {
        FlowPanel row = (FlowPanel) widgetPanel.getWidget(index);
        FlowPanel addIconPanel = (FlowPanel) row.getWidget(ADD_ICON_INDEX);

        addIconPanel.clear();
    }

    /**
     * Gets the designated widget of this collection.
     *
     * @param index index into collection
     * @return <code>EditWidget</code> reference at <code>index</code>, or null if the index is out of bounds.
     */
    public EditWidget getWidgetAt(int index) {
        // Returns null for an index past the end, including any index on an empty collection.
        if (editWidgets.isEmpty()) {
            return null;
        }
        if (index>=editWidgets.size()) {
            return null;
        }
        return editWidgets.get(index);
    }
}
