/*
 * Builds the data tool page as a GWT entry point. It shows a login form, and after login it fills
 * the main panel with a create form, the user's resource links and an instance panel. Navigation
 * runs through history tokens: resource links and ApplicationState write "view:uri" or "edit:uri",
 * and onValueChange parses the current token, fetches the instance through ClientSweetProxy, and
 * draws either the read-only view with workflow buttons or the edit form. Object-property widgets
 * in the edit form report new stub instances through the listener methods into the stubs list, and
 * save sends those stubs to the service with the edited instance.
 */
package org.dorrorix.ui.gwt.sweet;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.gwt.rpc.ClientModelManager;
import org.dorrorix.model.gwt.rpc.ModelRootAsyncCallback;
import org.dorrorix.ui.gwt.ModelCache;
import org.dorrorix.ui.gwt.sweet.QueryTokenObject.Mode;
import org.dorrorix.ui.gwt.sweet.instance.OntologyPropViewRenderer;
import org.dorrorix.ui.gwt.sweet.instance.widgets.EditWidgetCollection;
import org.dorrorix.ui.gwt.sweet.instance.widgets.EmbeddedResourceEditWidget;
import org.dorrorix.ui.gwt.sweet.instance.widgets.ResourceListWidget;
import org.dorrorix.ui.gwt.sweet.instance.widgets.TextEditWidget;
import org.dorrorix.ui.gwt.sweet.listener.NewInnerInstanceListener;

/**
 * The data tool's page (host page sweet/index.html): login at the node's repository; the user's
 * resources; a new resource of a chosen class; a resource (history token "view:uri") in
 * {@link OntologyPropViewRenderer} with its workflow, or ("edit:uri") in an edit form of the
 * part's widgets, saved through the data tool's service.
 */
public class SweetApp implements EntryPoint, ValueChangeHandler<String>, NewInnerInstanceListener {

    private final ClientSweetProxy proxy = ClientSweetProxy.getInstance();
    private final FlowPanel main = new FlowPanel();
    private final FlowPanel resources = new FlowPanel();
    private final FlowPanel instancePanel = new FlowPanel();
    private final Label status = new Label();
    /**
     * A single list box is shared by every view of an instance. It is filled once after login and
     * re-added to each new instance panel, which moves it there, so its selection carries over
     * from one instance to the next.
     */
    private final ListBox transitions = new ListBox();
    /**
     * Holds the instances made through "<create new>" in the current edit form. The list is
     * cleared each time an edit form is built and is sent along with the instance on save.
     */
    private final List<EIInstance> stubs = new ArrayList<EIInstance>();

    public void onModuleLoad() {
        final TextBox user = withId(new TextBox(), "user");
        final PasswordTextBox password = withId(new PasswordTextBox(), "password");
        final FlowPanel login = new FlowPanel();
        login.add(user);
        login.add(password);
        login.add(withId(new Button("Log in", (ClickHandler) event ->
                proxy.login(user.getValue(), password.getValue(), new AsyncCallback<User>() {
                    public void onSuccess(User result) {
                        login.setVisible(false);
                        status.setText("");
                        showMain(result);
                    }

                    public void onFailure(Throwable caught) {
                        status.setText("Login failed: " + caught.getMessage());
                    }
                })), "login"));
        RootPanel.get().add(login);
        RootPanel.get().add(withId(status, "status"));
        RootPanel.get().add(main);
        // The handler is registered before login, but onValueChange returns while main is empty,
        // so a token already in the URL is acted on only by the explicit call in showMain.
        History.addValueChangeHandler(this);
        // The embedded resource classes are cached at load, before login. rows reads this cache to
        // choose between an inline embedded editor and a dropdown.
        ClientModelManager.INSTANCE.getClassesInGroup(EIOntConstants.CG_EMBEDDED_RESOURCE_TYPE,
                new ModelRootAsyncCallback<List<EIClass>>() {
                    public void onSuccess(List<EIClass> result) {
                        ModelCache.getInstance().setEmbeddedClassList(result);
                    }
                });
    }

    private void showMain(User user) {
        main.add(new Label("Logged in as " + user.getUserName()));
        main.add(withId(new Button("Log out", (ClickHandler) event ->
                proxy.logout(new RootAsyncCallback<Void>() {
                    public void onSuccess(Void result) {
                        // Reloading after logout drops every widget and all client state, which
                        // brings back the login form.
                        com.google.gwt.user.client.Window.Location.reload();
                    }
                })), "logout"));
        final ListBox classes = withId(new ListBox(), "newClass");
        final TextBox name = withId(new TextBox(), "newName");
        ClientModelManager.INSTANCE.getClassesInGroup(EIOntConstants.CG_INSTANCE_CREATE, new ModelRootAsyncCallback<List<EIClass>>() {
            public void onSuccess(List<EIClass> result) {
                for (EIClass eiClass : result) {
                    // Each option's value is the class URI, which the Create button reads back.
                    classes.addItem(eiClass.getEntity().getLabel(), eiClass.getEntity().getURI().toString());
                }
            }
        });
        main.add(classes);
        main.add(name);
        main.add(withId(new Button("Create", (ClickHandler) event ->
                proxy.getEmptyEIInstance(EIURI.create(classes.getSelectedValue()), new RootAsyncCallback<EIInstance>() {
                    public void onSuccess(final EIInstance instance) {
                        // The typed name becomes the label of the empty instance. create=true
                        // makes save add the instance to this fresh empty list and create it in
                        // one call.
                        instance.getEntity().setLabel(name.getValue());
                        save(new ArrayList<EIInstance>(), instance, true);
                    }
                })), "create"));
        main.add(withId(resources, "resources"));
        main.add(withId(instancePanel, "instance"));
        proxy.listWorkFlowTransitions(new RootAsyncCallback<List<WorkFlowTransition>>() {
            public void onSuccess(List<WorkFlowTransition> result) {
                for (WorkFlowTransition transition : result) {
                    transitions.addItem(transition.getEntity().getLabel(), transition.getEntity().getURI().toString());
                }
            }
        });
        // The resource links are requested, and the current token is handled by hand now that main
        // has widgets. A token present at login, such as a bookmarked "view:uri", is therefore
        // shown at once.
        listResources();
        onValueChange(null);
    }

    private void listResources() {
        proxy.listResources(new RootAsyncCallback<List<EIInstanceMinimal>>() {
            public void onSuccess(List<EIInstanceMinimal> result) {
                resources.clear();
                for (EIInstanceMinimal resource : result) {
                    // Each link's href is "#view:uri". Clicking it changes the history token, and
                    // onValueChange then shows the resource.
                    resources.add(new Anchor(resource.getInstanceLabel(), "#" + new QueryTokenObject(Mode.view, resource.getInstanceURI())));
                }
            }
        });
    }

    /** Shows the instance of the history token. */
    public void onValueChange(ValueChangeEvent<String> event) {
        final QueryTokenObject token = QueryTokenObject.parse(History.getToken());
        // Returns for a token that does not parse, such as an empty one, and before login while
        // main has no widgets.
        if (token == null || main.getWidgetCount() == 0) {
            return;
        }
        // One callback serves both modes. It uses the token captured at request time, so the mode
        // that was asked for decides between the edit form and the view.
        RootAsyncCallback<EIInstance> show = new RootAsyncCallback<EIInstance>() {
            public void onSuccess(EIInstance instance) {
                instancePanel.clear();
                // The null instance means the service found no resource under the URI.
                if (EIInstance.NULL_INSTANCE.equals(instance)) {
                    status.setText("No resource " + token.getInstanceUri());
                } else if (token.getMode() == Mode.edit) {
                    showEdit(instance);
                } else {
                    showView(instance);
                }
            }
        };
        if (token.getMode() == Mode.edit) {
            proxy.getEditInstance(token.getInstanceUri(), show);
        } else {
            proxy.getInstance(token.getInstanceUri(), show);
        }
    }

    private void showView(final EIInstance instance) {
        final EIURI uri = instance.getInstanceURI();
        // Shared by Claim, Release and Apply: an empty result list is reported as "Not done" and
        // any other list as "Done".
        final RootAsyncCallback<List<EIURI>> changed = new RootAsyncCallback<List<EIURI>>() {
            public void onSuccess(List<EIURI> result) {
                status.setText(result.isEmpty() ? "Not done" : "Done");
            }
        };
        // Edit only writes an "edit:uri" token. The edit form is drawn later, when onValueChange
        // fetches the instance again in edit mode.
        instancePanel.add(withId(new Button("Edit", (ClickHandler) event ->
                ApplicationState.getInstance().updateApplicationState(Mode.edit, instance.getEntity(), instance.getInstanceType(),
                        ResourceProvider.getProperResourceProviderEntity(instance))), "edit"));
        instancePanel.add(withId(new Button("Delete", (ClickHandler) event ->
                proxy.deleteInstance(uri, new RootAsyncCallback<Void>() {
                    public void onSuccess(Void result) {
                        instancePanel.clear();
                        status.setText("Deleted");
                        listResources();
                    }
                })), "delete"));
        instancePanel.add(withId(new Button("Claim", (ClickHandler) event -> proxy.claim(uri, changed)), "claim"));
        instancePanel.add(withId(new Button("Release", (ClickHandler) event -> proxy.release(uri, changed)), "release"));
        instancePanel.add(withId(transitions, "transitions"));
        // The transition is named by the selected option's value, the transition URI, and is given
        // an empty label.
        instancePanel.add(withId(new Button("Apply", (ClickHandler) event -> proxy.transition(uri,
                EIEntity.create(transitions.getSelectedValue(), ""), changed)), "transition"));
        FlowPanel properties = withId(new FlowPanel(), "view");
        instancePanel.add(properties);
        // The renderer fills the given panel with the instance's properties, below the buttons
        // already added.
        new OntologyPropViewRenderer(instance, properties);
    }

    /** A form of the name and of a row collection for each property of the instance's class. */
    private void showEdit(final EIInstance instance) {
        stubs.clear();
        final FlowPanel form = withId(new FlowPanel(), "form");
        final TextBox name = withId(new TextBox(), "name");
        name.setValue(instance.getInstanceLabel());
        // The label is written on every change, so save sees the current name without reading the
        // box.
        name.addValueChangeHandler(event -> instance.getEntity().setLabel(event.getValue()));
        form.add(new Label("Name"));
        form.add(name);
        instancePanel.add(form);
        instancePanel.add(withId(new Button("Save", (ClickHandler) event ->
                save(stubs, instance, false)), "save"));
        // Property rows arrive after the name box and Save button are shown. A Save pressed before
        // they load sends the instance as it was fetched, with only its name changed.
        ClientModelManager.INSTANCE.getProperties(instance.getInstanceType().getURI(), new ModelRootAsyncCallback<List<EIProperty>>() {
            public void onSuccess(List<EIProperty> properties) {
                for (EIProperty property : properties) {
                    // Each row collection takes the id of its property's URI as its element id.
                    form.add(withId(rows(instance, property), property.getEntity().getURI().getId()));
                }
            }
        });
    }

    private EditWidgetCollection rows(EIInstance instance, EIProperty property) {
        EIEntity entity = property.getEntity();
        // A property counts as required when it has any value restriction at all.
        boolean required = property.getValueRestriction() != null;
        EditWidgetCollection rows = new EditWidgetCollection(instance, entity);
        if (!(property instanceof EIObjectProperty)) {
            Set<String> values = instance.getDatatypeProperty(entity);
            // With no values the property gets one empty text row; otherwise it gets one row per
            // value, in the order of a copied set.
            for (String value : values == null ? Collections.singleton("") : new HashSet<String>(values)) {
                rows.addWidget(new TextEditWidget(instance, entity, property.getDefinition(), required, value));
            }
            return rows;
        }
        List<EIClass> ranges = ((EIObjectProperty) property).getRangeList();
        // Only the first range class is used. With no range the null class is used, which fails
        // the embedded check below.
        EIClass range = ranges.isEmpty() ? EIClass.NULL_CLASS : ranges.get(0);
        Set<EIEntity> values = instance.getObjectProperty(entity);
        // With no values, one row is built for the null entity. For an embedded range this gives a
        // new embedded instance, and for other ranges a dropdown with nothing selected.
        for (EIEntity value : values == null ? Collections.singleton(EIEntity.NULL_ENTITY) : new HashSet<EIEntity>(values)) {
            List<EIClass> embeddedClasses = ModelCache.getInstance().getEmbeddedClasses();
            // Ranges in the cached embedded class list get an inline editor, and every other range
            // gets a dropdown of repository resources. While the cache is still null, every range
            // gets a dropdown.
            if (embeddedClasses != null && embeddedClasses.contains(range)) {
                EIInstance embedded = instance.getEmbeddedInstance(value);
                // A missing embedded instance is passed as the null instance, which makes the
                // widget ask for a new one.
                rows.addWidget(new EmbeddedResourceEditWidget(instance, embedded == null ? EIInstance.NULL_INSTANCE : embedded,
                        range.getEntity(), entity, property.getDefinition(), required, true, this));
            } else {
                rows.addWidget(new ResourceListWidget(instance, entity, property.getDefinition(), required, range, value, true, this));
            }
        }
        return rows;
    }

    /** Creates the new instances, then creates or updates the instance and shows it. */
    private void save(List<EIInstance> newInstances, final EIInstance instance, final boolean create) {
        // Before saving, any embedded value whose entity still has an empty label is taken out of
        // its property, so blank embedded forms are not sent. The loop walks a copy because the
        // removal changes the set.
        for (Map.Entry<EIEntity, Set<EIEntity>> property : instance.getObjectProperties().entrySet()) {
            for (EIEntity value : new ArrayList<EIEntity>(property.getValue())) {
                if (instance.getEmbeddedInstance(value) != null && value.getLabel().isEmpty()) {
                    instance.replaceObjectPropertyValue(property.getKey(), value.getURI(), null);
                }
            }
        }
        // After a successful save, the resource links are refreshed and the token switches to
        // "view:uri", which redraws the instance as saved.
        final RootAsyncCallback<Void> saved = new RootAsyncCallback<Void>() {
            public void onSuccess(Void result) {
                status.setText("Saved");
                listResources();
                ApplicationState.getInstance().updateApplicationState(Mode.view, instance.getEntity(), instance.getInstanceType(),
                        ResourceProvider.getProperResourceProviderEntity(instance));
            }
        };
        // A new instance goes out together with the stubs in a single createInstances call and is
        // finished. An existing instance first has its stubs created (the list may be empty) and
        // is updated only after that succeeds, so the stubs exist before the instance that refers
        // to them is saved.
        if (create) {
            newInstances.add(instance);
        }
        proxy.createInstances(newInstances, create ? saved : new RootAsyncCallback<Void>() {
            public void onSuccess(Void result) {
                proxy.updateInstance(instance, saved);
            }
        });
    }

    /**
     * The object-property widgets call these methods when they make or drop a stub. A stub in the
     * list goes out with the next save of this form.
     */
    public void onInstanceAdded(EIInstance instance) {
        stubs.add(instance);
    }

    public void onInstanceRemoved(EIInstance instance) {
        stubs.remove(instance);
    }

    public boolean isAddedInstanceEntity(EIEntity entity) {
        return getAddedInstance(entity) != null;
    }

    /**
     * Searches the stubs in order and returns the first one whose entity equals the given entity,
     * or null.
     */
    public EIInstance getAddedInstance(EIEntity entity) {
        for (EIInstance stub : stubs) {
            if (stub.getEntity().equals(entity)) {
                return stub;
            }
        }
        return null;
    }

    /**
     * Returns the same widget, so a widget can be given a DOM id and added in one expression.
     */
    private static <W extends Widget> W withId(W widget, String id) {
        widget.getElement().setId(id);
        return widget;
    }
}
