/*
 * Fills the dropdown of AbstractResourceListWidget from the data tool's service and writes the
 * user's choice into the instance's object property. The list is fetched for the range class and
 * narrowed to the provider held in ApplicationState when isOnlyFromThisProvider is set. A selected
 * value missing from that list triggers a second fetch without the narrowing. On change, item 0
 * leaves the property empty, item 1 asks the service for an empty instance of the range, reports
 * it to the listener as a stub and shows a widget for it, and any later item sets that resource
 * directly.
 */
package org.dorrorix.ui.gwt.sweet.instance.widgets;

import com.google.gwt.user.client.ui.ListBox;

import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.ui.gwt.sweet.ApplicationState;
import org.dorrorix.ui.gwt.sweet.ClientSweetProxy;
import org.dorrorix.ui.gwt.sweet.RootAsyncCallback;
import org.dorrorix.ui.gwt.sweet.listener.NewInnerInstanceListener;
import org.dorrorix.ui.gwt.widgets.EditWidget;

/**
 * Dropdown of the repository's resources of the range class, for a value of an object property;
 * "&lt;create new&gt;" makes a stub of the range.
 */
public class ResourceListWidget extends AbstractResourceListWidget {

    /**
     * Kept so that getDuplicate can build a copy with the same arguments.
     */
    private final String propertyDefinition;
    private final boolean isRequired;

    public ResourceListWidget(EIInstance instance, EIEntity propertyEntity, String propertyDefinition, boolean isRequired,
                              EIClass rangeClass, EIEntity selectedEntity, boolean shouldShowLabel,
                              NewInnerInstanceListener listener) {
        super(instance, propertyEntity, propertyDefinition, isRequired, rangeClass, selectedEntity, shouldShowLabel, false,
              listener);
        this.propertyDefinition = propertyDefinition;
        this.isRequired = isRequired;
    }

    @Override
    protected void fillListBoxWithResources(final EIEntity selectedEntity) {
        // The provider is read each time the list is filled, so it is the one set by the latest
        // ApplicationState update. When no provider is set, the null entity's URI is sent.
        final EIURI provider = ApplicationState.getInstance().getResourceProviderEntity().getURI();
        list(provider, isOnlyFromThisProvider, new RootAsyncCallback<List<EIInstanceMinimal>>() {
            public void onSuccess(List<EIInstanceMinimal> result) {
                processListResult(result, selectedEntity, provider);
            }
        });
    }

    @Override
    protected void oldValueNotInProviderListCallback(EIURI providerEIURI, final EIEntity selectedEntity) {
        // Asks again without narrowing to the provider, so a value held from another provider can
        // still be listed.
        list(providerEIURI, false, new RootAsyncCallback<List<EIInstanceMinimal>>() {
            public void onSuccess(List<EIInstanceMinimal> result) {
                processResultOfValueNotInProvider(result, selectedEntity);
            }
        });
    }

    private void list(EIURI provider, boolean onlyProvider, RootAsyncCallback<List<EIInstanceMinimal>> callback) {
        // Every fetch is for the range class URI; only the provider and its flag vary.
        ClientSweetProxy.getInstance().listResourcesForObjectPropertyValue(range.getEntity().getURI(), provider, onlyProvider,
                                                                          callback);
    }

    /** Sets the chosen resource as the value; "&lt;create new&gt;" a new stub of the range. */
    @Override
    protected void doOnChange(EIInstance eiInstance, final EIClass rangeClass, final EIEntity propertyEntity, String oldValue,
                              ListBox list) {
        // The index is saved before removeValue and set back after it, so the user's choice stays
        // selected.
        int index = list.getSelectedIndex();
        removeValue();
        // A stub widget from an earlier "<create new>" is dropped, and the provider toggle is
        // turned back on.
        if (stubWidget != null) {
            stubWidget = null;
            enableAllProvidersToggle(true);
        }
        list.setSelectedIndex(index);
        // Index 1 is the "<create new>" item, the same index that
        // GroupedListBox.selectCreateNewItem selects.
        if (index == 1) {
            ClientSweetProxy.getInstance().getEmptyEIInstance(rangeClass.getEntity().getURI(), new RootAsyncCallback<EIInstance>() {
                public void onSuccess(EIInstance stub) {
                    listener.onInstanceAdded(stub);
                    setValue(stub.getEntity());
                    addStubWidget(rangeClass, propertyEntity, stub);
                }
            });
        } else if (index > 1) {
            // The option's value is the resource URI and its text is the label; both are rebuilt
            // into an entity.
            setValue(EIEntity.create(list.getValue(index), list.getItemText(index)));
        }
    }

    private void setValue(EIEntity value) {
        // With no old URI given, the entity is put in as a value, and updateOldValue then records
        // its URI.
        eiInstance.replaceObjectPropertyValue(propertyEntity, null, value);
        updateOldValue(value.getURI());
    }

    @Override
    protected EditWidget getDuplicate() {
        // The duplicate starts with no selection and without its label.
        return new ResourceListWidget(eiInstance, propertyEntity, propertyDefinition, isRequired, range, EIEntity.NULL_ENTITY,
                                      false, listener);
    }
}
