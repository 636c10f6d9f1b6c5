/*
 * A base dropdown editor for a property whose value is another resource. The constructor fills the
 * list with placeholder items. It then asks the subclass's fillListBoxWithResources to fetch
 * resources, and the subclass hands the result to processListResult. If the current value is
 * missing from a list limited to the current provider, the list is fetched once more through
 * oldValueNotInProviderListCallback and then processResultOfValueNotInProvider. Each path ends in
 * setInstancesAndPickLists, which sorts the items into groups and reselects the old value. The
 * list box, oldValue and isOnlyFromThisProvider are shared by all of these steps and by the toggle
 * link that switches between this provider and all providers.
 */
package org.dorrorix.ui.gwt.sweet.instance.widgets;

import com.google.gwt.dom.client.OptionElement;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;

import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIURI;
import org.dorrorix.ui.gwt.GWTLogger;
import org.dorrorix.ui.gwt.sweet.ApplicationState;
import org.dorrorix.ui.gwt.sweet.QueryTokenObject;
import org.dorrorix.ui.gwt.sweet.SweetUIConstants;
import org.dorrorix.ui.gwt.sweet.listener.NewInnerInstanceListener;
import org.dorrorix.ui.gwt.widgets.EditWidget;

public abstract class AbstractResourceListWidget extends EditWidget {

    /**
     * Organization ranges, like organism and person ranges, are never limited to one provider; see
     * setup.
     */
    protected static final EIEntity organizationEntity = EIOntConstants.ORGANIZATION_ENTITY;
    private static final EIEntity organismEntity = EIOntConstants.ORGANISM_ENTITY;

    /**
     * After every fill, the first two items are the placeholders "Choose from dropdown" and
     * "<create new>", so index 0 means no value.
     */
    protected final GroupedListBox instances = new GroupedListBox();
    protected final EIClass range;
    private final boolean shouldHaveLabel;
    protected final boolean isPropertyProviderRelated;
    protected final NewInnerInstanceListener listener;

    protected final FlowPanel valuePanel;
    protected StubWidget stubWidget;
    protected Label stubMessage;
    private final Anchor changeProviderLink;
    /**
     * Set when the selected entity has no usable label; the list is then not fetched, and the raw
     * URI is shown instead.
     */
    private boolean isNonStandardLink = false;

    protected Anchor allProvidersToggle;
    /**
     * True means the list holds only resources of the current resource provider; setup sets the
     * starting value and the toggle link flips it.
     */
    protected boolean isOnlyFromThisProvider = true;
    protected List<EIInstanceMinimal> valuesForProvider;
    /**
     * Only read here, in getCorrectProviderEntity, which allows it to be null.
     */
    protected List<EIInstanceMinimal> valuesForAll;
    private static GWTLogger log = GWTLogger.getLogger("AbstractResourceListWidget");


    public AbstractResourceListWidget(EIInstance instance,
                                      EIEntity propertyEntity,
                                      String propertyDefinition,
                                      boolean isRequired,
                                      EIClass rangeClass,
                                      EIEntity selectedEntity,
                                      boolean shouldShowLabel,
                                      boolean isPropertyProviderRelated,
                                      NewInnerInstanceListener listener) {
        super(instance, propertyEntity, propertyDefinition, isRequired);
        this.range = rangeClass;
        this.listener = listener;

        // NULL_ENTITY is compared by identity, so only that shared instance counts as no
        // selection.
        if (selectedEntity != null && selectedEntity != EIEntity.NULL_ENTITY) {
            oldValue = selectedEntity.getURI().toString();

            // An empty label, the null entity's label or a label equal to the URI all count as
            // missing; the label is overwritten on the caller's entity object.
            if (selectedEntity.getLabel().equals("") || selectedEntity.getLabel().equals(EIEntity.NULL_ENTITY.getLabel()) ||
                    selectedEntity.getURI().toString().equals(selectedEntity.getLabel())) {
                isNonStandardLink = true;
                // a missing or bad label is shown as the uri
                selectedEntity.setLabel(selectedEntity.getURI().toString());
            }
        }
        shouldHaveLabel = shouldShowLabel;
        // Rows after the first in a collection hide the label that the EditWidget base class adds.
        if (!shouldHaveLabel) {
            widgetPanel.remove(label);
        }
        this.isPropertyProviderRelated = isPropertyProviderRelated;

        valuePanel = new FlowPanel();
        valuePanel.setStyleName("ResourceListPanel");
        widgetPanel.add(valuePanel);

        changeProviderLink = new Anchor("Change organization.");
        allProvidersToggle = (new Anchor());
        stubMessage = new Label("A resource stub will be created. It can be completed after saving.");
        stubMessage.setStyleName("commentOnComments");

        // setup must run first: it adds the list box to the panel and sets isOnlyFromThisProvider,
        // which processListResult reads once fetched results arrive.
        setup();
        intializeInstances(selectedEntity);
    }

    protected void setup() {
        instances.setName(propertyEntity.getURI().toString() + "_instances");
        valuePanel.add(instances);

        // Both branches refetch with NULL_ENTITY, so after a toggle the reselection depends only
        // on oldValue.
        allProvidersToggle.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                if (isOnlyFromThisProvider) {
                    toggleAllProvidersToggle(false);
                    fillListBoxWithResources(EIEntity.NULL_ENTITY);
                } else {
                    toggleAllProvidersToggle(true);
                    fillListBoxWithResources(EIEntity.NULL_ENTITY);
                }
            }
        });
        // Person ranges are matched by URI, while organization and organism ranges are matched by
        // entity. With no resource provider in the application state the list starts unlimited,
        // and otherwise it starts limited; the toggle link is shown in both cases.
        if (!organizationEntity.equals(range.getEntity()) && !EIOntConstants.PERSON_URI.equals(range.getEntity().getURI()) &&
                !organismEntity.equals(range.getEntity())) {        //orgs, persons and organisms are never limited
            if (!ApplicationState.getInstance().hasResourceProvider()) {
                isOnlyFromThisProvider = false;
                setAllProvidersToggle();
                valuePanel.add(allProvidersToggle);
            }
            else {
                //list only instances of this range from the provider
                isOnlyFromThisProvider = true;
                setAllProvidersToggle();
                valuePanel.add(allProvidersToggle);
            }
        } else {
            isOnlyFromThisProvider = false;    //no need to toggle
        }
    }


     /**
      * For a null range or a non-standard link nothing is fetched. The last placeholder
      * ("...loading...") is replaced by "[Non-standard link] <uri>" and selected. With no old
      * value the loading item simply stays.
      */
     private void intializeInstances(EIEntity selectedEntity) {
        instances.setStyleName("formDropdown");
        addDefaultInstanceValues();

        if (range.equals(EIClass.NULL_CLASS) || isNonStandardLink) {
            if (hasOldValue()) {
                instances.removeItem(instances.getItemCount() - 1);
                String probablyDeletedLabel = "[Non-standard link] " + getOldValueString();
                instances.addItem(probablyDeletedLabel, getOldValueString());
                instances.setSelectedIndex(instances.getItemCount() - 1);
            }
        } else {
            fillListBoxWithResources(selectedEntity);
        }

        instances.addChangeHandler(new ChangeHandler() {
            public void onChange(ChangeEvent event) {
                // oldValue is read when the event fires, not when the handler is registered, so a
                // later removeValue is seen here.
                doOnChange(eiInstance, range, propertyEntity, oldValue, instances);
            }
        });
    }

    /**
     * Implementations fetch the candidates and pass them to processListResult together with the
     * same selectedEntity.
     */
    protected abstract void fillListBoxWithResources(final EIEntity selectedEntity);

    protected void processListResult(List<EIInstanceMinimal> result, final EIEntity selectedEntity, EIURI providerEIURI) {
        // A second fetch happens only when all four conditions hold. There is a value, the list is
        // provider-limited, that value is absent, and it is not an instance newly created through
        // the listener, which would not be on the server yet.
        if (hasOldValue() && isOnlyFromThisProvider && oldValueMissingFromResult(result) && (listener == null || !listener.isAddedInstanceEntity(selectedEntity))) {
            log.debug("Old value is not in list. Will fetch list again");
            oldValueNotInProviderListCallback(providerEIURI, selectedEntity);
        } else {
            setInstancesAndPickLists(result, selectedEntity);
        }
    }

    protected abstract void oldValueNotInProviderListCallback(EIURI providerEIURI, final EIEntity selectedEntity);

    /**
     * Second-chance handling: if the old value is still absent, it is appended as "[Withdrawn]
     * label" with the range as its type, so the selection loop can find it. The provider limit is
     * then switched off and the toggle text is blanked.
     */
    protected void processResultOfValueNotInProvider(List<EIInstanceMinimal> result, EIEntity selectedEntity) {
        if (hasOldValue() && oldValueMissingFromResult(result)) {
            selectedEntity.setLabel("[Withdrawn] " + selectedEntity.getLabel());
            result.add(EIInstanceMinimal.create(range.getEntity(), selectedEntity));
        }
        isOnlyFromThisProvider = false;
        enableAllProvidersToggle(false);
        setInstancesAndPickLists(result, selectedEntity);
    }

    /**
     * Each result goes to exactly one group, checked in this order: global items, then items whose
     * lab equals the current provider, then all others. Empty groups are removed afterwards. If
     * only the "All Other Resources" group has items, it is collapsed.
     */
    protected void setInstancesAndPickLists(List<EIInstanceMinimal> result, EIEntity selectedEntity) {
        //regardless of providers.. push results to list box.
        //In multiple types must create groups in the GroupedListBox with these strings:
        instances.clear();
        instances.addItem("Choose from dropdown", (String) null);
        instances.addItem("<create new>", (String) null);
        instances.addGroup("Commonly Used Resources");
        instances.addGroup("This Organization's Resources");
        instances.addGroup("All Other Resources");
        String belongsTo = null;
        for (EIInstanceMinimal instance : result) {
            OptionElement item = instances.newOption(formatInstanceForListBox(instance), instance.getInstanceURI().toString());
            if (instance.isGlobal()) {
                belongsTo = "Commonly Used Resources";
            } else if (ApplicationState.getInstance().hasResourceProvider() && instance.getLab().equals(ApplicationState.getInstance().getResourceProviderEntity())) {
                belongsTo = "This Organization's Resources";
            } else {
                belongsTo = "All Other Resources";
            }
            instances.addGroupItem(belongsTo, item);
        }

        if (instances.isGroupEmpty("Commonly Used Resources")) {
            instances.removeGroup("Commonly Used Resources");
        }
        if (instances.isGroupEmpty("This Organization's Resources")) {
            instances.removeGroup("This Organization's Resources");
        }
        if (instances.isGroupEmpty("All Other Resources")) {
            instances.removeGroup("All Other Resources");
        }
        
        if (instances.isGroupEmpty("Commonly Used Resources") && instances.isGroupEmpty("This Organization's Resources")) {
            instances.collapseGroup("All Other Resources");
        }

        // The first item whose value equals oldValue is selected. When oldValue is null nothing
        // matches, because equals(null) is false.
        for (int i = 0; i < instances.getItemCount(); i++) {
            if (instances.getValue(i).equals(oldValue)) {
                instances.setSelectedIndex(i);
                break;
            }
        }

        log.debug("selected entity" + selectedEntity +"; selected index: " + instances.getSelectedIndex()
                + "; is added instance? " +
                (listener==null? "N/A":listener.isAddedInstanceEntity(selectedEntity)));
        // If nothing matched (index 0) and the listener created this entity in this session,
        // "<create new>" is selected and the unsaved instance is shown as a stub below the list.
        if (listener != null && instances.getSelectedIndex() == 0 && listener.isAddedInstanceEntity(selectedEntity)) {
            instances.selectCreateNewItem();
            addStubWidget(range, selectedEntity, listener.getAddedInstance(selectedEntity));
        }
    }

    /**
     * Compares instance URIs with oldValue turned into an EIURI; an empty list always reports the
     * value as missing.
     */
    private boolean oldValueMissingFromResult(final List<EIInstanceMinimal> fetchedInstances) {
        EIURI oldUri = EIURI.create(oldValue);
        for (EIInstanceMinimal instance: fetchedInstances){
            if (instance.getInstanceURI().equals(oldUri))
                return false;
        }
        log.debug("Old value missing from result: " + oldValue);
        return true;
    }


     /**
      * intializeInstances depends on "...loading..." being the last of these three items when it
      * replaces that item by position.
      */
     protected void addDefaultInstanceValues() {
        instances.addItem("Choose from dropdown", (String) null);
        instances.addItem("<create new>", (String) null);
        instances.addItem("...loading...", (String) null);
    }

    protected abstract void doOnChange(final EIInstance eiInstance, final EIClass rangeClass, final EIEntity propertyEntity,
                                       final String oldValue, final ListBox list);


    private boolean isSelectedEntityInValuesForProvider(EIEntity selectedEntity) {
        for(EIInstanceMinimal instance: valuesForProvider){
            if ( instance.getEntity().equals(selectedEntity)){
                return true;
            }
        }
        return false;
    }

    private void toggleAllProvidersToggle(boolean toggle) {
        isOnlyFromThisProvider = toggle;
        setAllProvidersToggle();
    }

     /**
      * The link text offers the other mode: while the list is limited it offers all providers, and
      * otherwise it offers only the current provider.
      */
     private void setAllProvidersToggle() {
        if (isOnlyFromThisProvider) {
            allProvidersToggle.setText(SweetUIConstants.FROM_ALL_PROVIDERS_LABEL);
        } else {
            allProvidersToggle.setText(SweetUIConstants.FROM_ONLY_CURRENT_PROVIDER);
        }
    }

    /**
     * Disabling only blanks the text; the anchor stays in the panel and keeps its click handler.
     */
    protected void enableAllProvidersToggle(boolean isEnabled) {
         if(isEnabled) {
             setAllProvidersToggle();
         } else {
             allProvidersToggle.setText("");
         }
    }

    /**
     * For example, label "Kit 7", type label "Reagent" and lab label "Lab A" give "Kit 7
     * <Reagent>, Lab A"; the lab part is dropped when the lab is NULL_ENTITY.
     */
    protected String formatInstanceForListBox(EIInstanceMinimal valueInstance) {
        return valueInstance.getInstanceLabel() + " <" + valueInstance.getInstanceType().getLabel() +
                ">" + (valueInstance.getLab().equals(EIEntity.NULL_ENTITY)? "" : ", " + valueInstance.getLab().getLabel());
    }

    public EditWidget duplicateBlank() {
        return getDuplicate();
    }

    protected abstract EditWidget getDuplicate();

    /**
     * Does nothing without an old value. Otherwise it resets the list to the placeholder and
     * detaches any stub, telling the listener its instance is gone. It then clears the property
     * value, and also the resource provider for provider-related properties.
     */
    public void removeValue() {
        if (hasOldValue()) {
            instances.setSelectedIndex(0);
            if (stubWidget != null) {
                valuePanel.remove(stubMessage);
                valuePanel.remove(stubWidget);
                listener.onInstanceRemoved(stubWidget.getEIInstance());
            }
            eiInstance.replaceObjectPropertyValue(propertyEntity, getOldValueEIURI(), null);
            if (isPropertyProviderRelated) {
                eiInstance.replaceResourceProvider(getOldValueEIURI(), null);
            }
            oldValue = null;
        }
    }

    /**
     * In duplicate mode the toggle is replaced by a "Change organization." link; clicking it
     * enables the list once and removes the link.
     */
    public void disableAsProviderProperty() {
        instances.setEnabled(false);
        enableAllProvidersToggle(false);
        if (ApplicationState.getInstance().getMode() == QueryTokenObject.Mode.duplicate) {
            valuePanel.remove(allProvidersToggle);
            valuePanel.add(changeProviderLink);
            changeProviderLink.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    instances.setEnabled(true);
                    valuePanel.remove(changeProviderLink);
                }
            });
        }
    }

    /**
     * The value is a new, unsaved instance, so the provider toggle is blanked while the stub is
     * shown.
     */
    protected void addStubWidget(EIClass range, EIEntity propertyEntity, EIInstance newInstance) {
        stubWidget = new StubWidget(newInstance, propertyEntity, range, "", true);
        enableAllProvidersToggle(false);
        valuePanel.add(stubMessage);
        valuePanel.add(stubWidget);
    }

     /**
      * Looks up the provider URI among all fetched values and returns NULL_ENTITY when
      * valuesForAll is null or holds no match.
      */
     protected final EIEntity getCorrectProviderEntity(EIURI providerUri) {
        if (valuesForAll != null) {
            for (EIInstanceMinimal instance : valuesForAll) {
                if (instance.getInstanceURI().equals(providerUri)) {
                    return instance.getEntity();
                }
            }
        }
        return EIEntity.NULL_ENTITY;
    }

    public boolean hasWidgetValue(){
        // Index 1, "<create new>", counts as having a value; only index 0 does not.
        return instances.getSelectedIndex() > 0;
    }
}
