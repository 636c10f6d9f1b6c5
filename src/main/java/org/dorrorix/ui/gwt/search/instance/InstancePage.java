/*
 * Shows one repository resource read-only. setPageParams accepts only a "uri=..." parameter and
 * fetches that instance. show then adds two panels and starts two independent calls: one fetches
 * the tooltips and then builds a Renderer over the properties panel, the other lists the resources
 * that reference this one. The Renderer is driven by its superclass; it draws the title, the
 * sections and the values, and remembers the first value of a property annotated as the resource
 * provider. addContactButton then builds a contact form for that provider, or for the instance
 * itself when none was remembered.
 */
package org.dorrorix.ui.gwt.search.instance;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TextBoxBase;

import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.ContactBean;
import org.dorrorix.ui.gwt.ApplicationPage;
import org.dorrorix.ui.gwt.instance.InstanceUIConstants;
import org.dorrorix.ui.gwt.instance.OntologyPropertiesRenderer;
import org.dorrorix.ui.gwt.instance.rpc.ContactServiceRemote;
import org.dorrorix.ui.gwt.instance.rpc.ContactServiceRemoteAsync;
import org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemote;
import org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemoteAsync;
import org.dorrorix.ui.gwt.search.RootAsyncCallback;
import org.dorrorix.ui.gwt.search.SearchApplicationContext;
import org.dorrorix.ui.gwt.search.SessionContext;
import org.dorrorix.ui.gwt.widgets.OntFieldLabelContentWidget;

/**
 * The instance page of the search (token "inst?uri=..."): the instance's name and type, its
 * properties in sections with their definitions as tooltips, links to the related resources and to
 * the resources that link to it, and a contact form when the resource's provider has a contact.
 */
class InstancePage extends Composite implements ApplicationPage {

    /**
     * Both RPC proxies are static, so every page and Renderer shares the same stubs, created once
     * through GWT.create.
     */
    private static final InstanceServiceRemoteAsync instanceService = GWT.create(InstanceServiceRemote.class);
    private static final ContactServiceRemoteAsync contactService = GWT.create(ContactServiceRemote.class);

    /**
     * Root panel of the page; every call to setPageParams clears and refills it.
     */
    private final FlowPanel page = new FlowPanel();

    InstancePage() {
        page.setStyleName("instancePage");
        initWidget(page);
    }

    public void setPageParams(String pageParams) {
        // Cleared first, so that even a rejected parameter leaves an empty page rather than the
        // previous resource.
        page.clear();
        // Only the "uri=" form is accepted; any other parameter, including an empty string, clears
        // the history instead of loading anything.
        if (!pageParams.startsWith("uri=")) {
            // alerts and goes back
            SearchApplicationContext.getInstance().clearHistory();
            return;
        }
        instanceService.getEIInstance(SessionContext.getSessionId(), EIURI.create(pageParams.substring(4)),
                new RootAsyncCallback<EIInstance>() {
                    public void onSuccess(EIInstance instance) {
                        // Both a null reply and the model's NULL_INSTANCE marker count as an
                        // unknown resource: the user is alerted and the browser steps back in
                        // history.
                        if (instance == null || EIInstance.NULL_INSTANCE.equals(instance)) {
                            Window.alert("Invalid URL, cannot display resource.");
                            History.back();
                        } else {
                            show(instance);
                        }
                    }
                });
    }

    private void show(final EIInstance instance) {
        final FlowPanel properties = new FlowPanel();
        final FlowPanel referencing = new FlowPanel();
        referencing.setStyleName("referencingResources");
        // Both panels are added before either request returns, so properties always sit above the
        // referencing links whichever reply arrives first.
        page.add(properties);
        page.add(referencing);
        // The Renderer is built only once the tooltips arrive, because its draw methods look each
        // property's definition up in this map.
        instanceService.getToolTips(SessionContext.getSessionId(), instance, new RootAsyncCallback<Map<EIURI, String>>() {
            public void onSuccess(Map<EIURI, String> toolTips) {
                new Renderer(instance, properties, toolTips);
            }
        });
        // Runs concurrently with the tooltip call and fills only the referencing panel, so the two
        // replies may arrive in either order.
        instanceService.setReferencingResources(SessionContext.getSessionId(), instance, new RootAsyncCallback<EIInstance>() {
            public void onSuccess(EIInstance withReferences) {
                // The heading appears only when at least one resource links here; with an empty
                // list the panel stays empty.
                if (!withReferences.getReferencedBy().isEmpty()) {
                    referencing.add(sectionTitle("Resources that link here"));
                }
                for (EIInstanceMinimal resource : withReferences.getReferencedBy()) {
                    referencing.add(instanceLink(resource.getEntity()));
                }
            }
        });
    }

    private static Label sectionTitle(String title) {
        Label label = new Label(title);
        label.setStyleName("sectionTitle");
        return label;
    }

    /**
     * The Hyperlink target is a history token (the instance page token followed by the URI), so
     * clicking it navigates inside the application.
     */
    private static Hyperlink instanceLink(EIEntity resource) {
        return new Hyperlink(resource.getLabel(), SearchApplicationContext.PageMode.instance.getToken() + resource.getURI());
    }

    /** The contact form of the provider, if the provider has a contact. */
    private static void addContactForm(final FlowPanel panel, final EIEntity resource, final EIInstance provider) {
        // When the provider has no contact object property, nothing is added to the panel.
        if (provider.getObjectProperty(InstanceUIConstants.HAS_CONTACT_ENTITY) == null) {
            return;
        }
        final FlowPanel form = new FlowPanel();
        form.setStyleName("contactForm");
        form.add(sectionTitle("Contact " + provider.getInstanceLabel()));
        // field returns the concrete widget, so the click handler can read each one's text later.
        final TextBox name = field(new TextBox(), "Your name", form);
        final TextBox email = field(new TextBox(), "Your e-mail address", form);
        final TextArea message = field(new TextArea(), "Your message", form);
        form.add(new Button("Send", new ClickHandler() {
            public void onClick(ClickEvent event) {
                // The ContactBean is built at click time, so it carries whatever the user typed at
                // that moment.
                final ContactBean contact = new ContactBean(resource, provider.getEntity(), name.getText(),
                        email.getText(), message.getText());
                contactService.contactMessage(SessionContext.getSessionId(), contact, new RootAsyncCallback<Boolean>() {
                    public void onSuccess(Boolean sent) {
                        // A false reply means the input was incomplete. The form is left as typed,
                        // so the user can correct it and click again.
                        if (!sent) {
                            Window.alert("Please enter your e-mail address and a message.");
                            return;
                        }
                        // Once the message is accepted, its content is fetched and replaces the
                        // whole form, which also removes the Send button.
                        contactService.getMessageContent(SessionContext.getSessionId(), contact, true,
                                new RootAsyncCallback<String>() {
                                    public void onSuccess(String content) {
                                        form.clear();
                                        form.add(sectionTitle("Message sent"));
                                        form.add(new HTML(content));
                                    }
                                });
                    }
                });
            }
        }));
        panel.add(form);
    }

    /**
     * Generic, so that TextBox and TextArea each come back as their own type. The placeholder is
     * set as a raw DOM attribute.
     */
    private static <T extends TextBoxBase> T field(T field, String placeholder, FlowPanel form) {
        field.getElement().setAttribute("placeholder", placeholder);
        field.setStyleName("contactField");
        form.add(field);
        return field;
    }

    /** Draws the sections; values in the instance's namespace link to their own instance pages. */
    private static class Renderer extends OntologyPropertiesRenderer {

        /**
         * Keyed by property URI; a property without a definition gets null from get.
         */
        private final Map<EIURI, String> toolTips;
        /**
         * Set at most once, by drawObjectProperty, and read by addContactButton to choose whose
         * contact form to show.
         */
        private EIEntity provider;

        Renderer(EIInstance eiInstance, FlowPanel ontologyPanel, Map<EIURI, String> toolTips) {
            super(eiInstance, ontologyPanel);
            this.toolTips = toolTips;
        }

        @Override
        public void addFormTitle(String type) {
            // The instance label becomes the title, and the type string goes on its own label
            // below it.
            Label title = new Label(eiInstance.getInstanceLabel());
            title.setStyleName("instanceTitle");
            ontologyPanel.add(title);
            ontologyPanel.add(new Label(type));
        }

        /**
         * Left empty because addFormTitle already shows the name, so it is not repeated as a
         * property row.
         */
        @Override
        protected void addNameProperty(String labelPrefix) {
            // the title
        }

        /**
         * Left empty because addFormTitle already shows the type.
         */
        @Override
        protected void addTypeProperty(String labelPrefix) {
            // under the title
        }

        @Override
        protected void decorateSection(String sectionTitle, FlowPanel sectionPanel, EIEntity instanceEntity) {
            // A section gets only its title label, styled like the other section titles of the
            // page.
            sectionPanel.add(sectionTitle(sectionTitle));
        }

        @Override
        protected void drawDataProperty(EIEntity propertyEntity, String propertyDefinition, boolean isRequired,
                                        Set<String> propertyValues, FlowPanel sectionPanel) {
            // One labelled field per property, with each value in its own read-only text widget
            // inside it.
            OntFieldLabelContentWidget field = new OntFieldLabelContentWidget(propertyEntity,
                    toolTips.get(propertyEntity.getURI()), false);
            for (String value : propertyValues) {
                field.add(handleReadOnlyTextProperty(value));
            }
            sectionPanel.add(field);
        }

        @Override
        protected void drawObjectProperty(EIProperty property, Set<EIEntity> propertyValues, FlowPanel sectionPanel) {
            OntFieldLabelContentWidget field = new OntFieldLabelContentWidget(property.getEntity(),
                    toolTips.get(property.getEntity().getURI()), false);
            String namespace = eiInstance.getInstanceURI().getNamespace();
            for (EIEntity value : propertyValues) {
                // Only the first value of the first provider-annotated property is kept, because
                // provider is no longer null after that.
                if (provider == null && property.getAnnotations().contains(EIOntConstants.PG_RESOURCE_PROVIDER)) {
                    provider = value;
                }
                field.add(value.getURI().toString().startsWith(namespace) ? instanceLink(value) : new Label(value.getLabel()));
            }
            sectionPanel.add(field);
        }

        @Override
        protected void addContactButton(final FlowPanel sectionPanel, final EIEntity instanceEntity) {
            // With no provider remembered, the instance itself is checked for a contact. Otherwise
            // the provider's instance is fetched first, so its form appears only after that reply.
            if (provider == null) {
                addContactForm(sectionPanel, instanceEntity, eiInstance);
                return;
            }
            instanceService.getEIInstance(SessionContext.getSessionId(), provider.getURI(), new RootAsyncCallback<EIInstance>() {
                public void onSuccess(EIInstance providerInstance) {
                    addContactForm(sectionPanel, instanceEntity, providerInstance);
                }
            });
        }
    }
}
