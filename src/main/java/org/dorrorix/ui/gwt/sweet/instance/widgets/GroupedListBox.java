package org.dorrorix.ui.gwt.sweet.instance.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.OptGroupElement;
import com.google.gwt.dom.client.OptionElement;
import com.google.gwt.user.client.ui.ListBox;

import java.util.HashMap;
import java.util.Map;

/**
 * A list box whose items may stand in named groups (option groups) after its plain items.
 */
public class GroupedListBox extends ListBox {

    private final Map<String, OptGroupElement> groups = new HashMap<String, OptGroupElement>();

    /** Adds an empty group at the end. */
    public void addGroup(String name) {
        OptGroupElement group = Document.get().createOptGroupElement();
        group.setLabel(name);
        getElement().appendChild(group);
        groups.put(name, group);
    }

    /** An item for {@link #addGroupItem}. */
    public OptionElement newOption(String text, String value) {
        OptionElement option = Document.get().createOptionElement();
        option.setText(text);
        option.setValue(value);
        return option;
    }

    public void addGroupItem(String group, OptionElement option) {
        groups.get(group).appendChild(option);
    }

    /** True for a group without items and for a group that is not there. */
    public boolean isGroupEmpty(String name) {
        return !groups.containsKey(name) || groups.get(name).getChildCount() == 0;
    }

    public void removeGroup(String name) {
        OptGroupElement group = groups.remove(name);
        if (group != null) {
            group.removeFromParent();
        }
    }

    /** Puts the group's items at the end of the list, without the group. */
    public void collapseGroup(String name) {
        OptGroupElement group = groups.get(name);
        if (group != null) {
            while (group.getFirstChildElement() != null) {
                getElement().appendChild(group.getFirstChildElement());
            }
            removeGroup(name);
        }
    }

    /** Selects the "&lt;create new&gt;" item, the second one. */
    public void selectCreateNewItem() {
        setSelectedIndex(1);
    }

    /** Removes the groups too. */
    @Override
    public void clear() {
        super.clear();
        for (String name : groups.keySet().toArray(new String[0])) {
            removeGroup(name);
        }
    }
}
