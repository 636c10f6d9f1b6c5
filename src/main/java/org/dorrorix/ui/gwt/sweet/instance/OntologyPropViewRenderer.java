/*
 * Renders a read-only view of an instance's ontology properties as GWT widgets by overriding the
 * drawing hooks of the base properties renderer. Data property values become plain text, web
 * links, or links built from an identifier prefix for four known properties. Object property
 * values become embedded-resource widgets or anchors that open the model tree in a new window,
 * link out to another namespace, or navigate in place by fetching the target instance and updating
 * application state. fetchConstants makes sure the embedded class list is in the model cache
 * before it calls finishSetup. The namespace captured at construction decides which references
 * count as local.
 */
package org.dorrorix.ui.gwt.sweet.instance;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.gwt.rpc.ClientModelManager;
import org.dorrorix.model.gwt.rpc.ModelRootAsyncCallback;
import org.dorrorix.ui.gwt.ModelCache;
import org.dorrorix.ui.gwt.instance.InstanceUIConstants;
import org.dorrorix.ui.gwt.instance.OntologyPropertiesRenderer;
import org.dorrorix.ui.gwt.sweet.ApplicationState;
import org.dorrorix.ui.gwt.sweet.ClientSweetProxy;
import org.dorrorix.ui.gwt.sweet.QueryTokenObject;
import org.dorrorix.ui.gwt.sweet.ResourceProvider;
import org.dorrorix.ui.gwt.sweet.RootAsyncCallback;
import org.dorrorix.ui.gwt.sweet.WidgetUtils;
import org.dorrorix.ui.gwt.sweet.instance.widgets.EmbeddedResourceViewWidget;
import org.dorrorix.ui.gwt.widgets.InstanceWidgetUtils;
import org.dorrorix.ui.gwt.widgets.OntFieldLabelContentWidget;

public class OntologyPropViewRenderer extends OntologyPropertiesRenderer {
	/**
	 * Namespace of the rendered instance's URI, set once in the constructor and compared in
	 * isPropertyValueInDifferentNamespace, whose comparison also accepts null.
	 */
	private final String eiInstanceNamespace;

	public OntologyPropViewRenderer(EIInstance eiInstance, FlowPanel ontologyPanel) {
		super(eiInstance, ontologyPanel);
		this.eiInstanceNamespace = eiInstance.getInstanceURI().getNamespace();
	}

	@Override
	protected void drawDataProperty(EIEntity propertyEntity, String propertyDefinition, boolean isRequired, Set<String> propertyValues, FlowPanel sectionPanel) {
		// The label widget is added before any value is filled in, so it stays visible even when
		// propertyValues is empty.
		final OntFieldLabelContentWidget widget = new OntFieldLabelContentWidget(propertyEntity, propertyDefinition, isRequired);

		sectionPanel.add(widget);

		// Determine whether there's special handling for URL display.
		boolean isPubmedProp = false;
		boolean isEntrezProp = false;
		boolean isUniprotProp = false;
		boolean isClinvarProp = false;

		// At most one flag is set, because the property URI is matched against the four constants
		// in turn.
		if (InstanceUIConstants.HAS_PUBMED_ID.equals(propertyEntity.getURI())){
			isPubmedProp = true;
		} else if (InstanceUIConstants.HAS_ENTREZ_GENE_ID.equals(propertyEntity.getURI())) {
			isEntrezProp = true;
		} else if (InstanceUIConstants.HAS_UNIPROT_ID.equals(propertyEntity.getURI())) {
			isUniprotProp = true;
		} else if (InstanceUIConstants.HAS_CLINVAR_ID.equals(propertyEntity.getURI())) {
			isClinvarProp = true;
		}

		// For example, a PubMed property with value 12345 becomes a new-tab anchor to the PubMed
		// prefix plus 12345, while a value starting with http skips the prefix branches and is
		// linked as it stands by handleReadOnlyTextProperty.
		for (String value : propertyValues) {
			if (isPubmedProp && !value.startsWith("http")) {
				// http-prefixed values fall through to plain handling
				widget.add(generateLinkFromLabel("http://www.ncbi.nlm.nih.gov/pubmed/", value));
				continue;

			} else if (isEntrezProp && !value.startsWith("http")) {
				widget.add(generateLinkFromLabel("http://www.ncbi.nlm.nih.gov/gene/", value));
				continue;

			} else if (isUniprotProp && !value.startsWith("http")) {
				widget.add(generateLinkFromLabel("http://www.uniprot.org/uniprot/", value));
				continue;

			} else if (isClinvarProp && !value.startsWith("http")) {
				widget.add(generateLinkFromLabel("http://www.ncbi.nlm.nih.gov/clinvar/variation/", value));
				continue;

			} else {
				widget.add(handleReadOnlyTextProperty(value));
			}
		}
	}

	/**
	 * Overload used by the three-argument drawObjectProperty and by addTypeProperty.
	 */
	protected void drawObjectProperty(EIEntity propertyEntity, String propertyDefinition,
			boolean isRequired, Set<EIEntity> propertyValues, FlowPanel sectionPanel) {
		// Each embedded value gets its own widget, added straight to the section, with no shared
		// label widget.
		if (eiInstance.isPropertyValueAnEmbeddedInstance(propertyEntity)) {
			// special display for embedded instances
			for (EIEntity propertyValue : propertyValues) {
				// Values are skipped when null, when they are the NULL_ENTITY reference, or when
				// their label equals NULL_ENTITY's label.
				if ((propertyValue != null) && (propertyValue != EIEntity.NULL_ENTITY)) {
					if (!propertyValue.getLabel().equals(EIEntity.NULL_ENTITY.getLabel())) {
						final EmbeddedResourceViewWidget embeddedWidget =
								new EmbeddedResourceViewWidget(eiInstance.getEmbeddedInstance(propertyValue), propertyEntity, propertyDefinition);
						sectionPanel.add(embeddedWidget);
					}
				}
			}
		} else {
			//  Not an embedded resource.

			final OntFieldLabelContentWidget widget = new OntFieldLabelContentWidget(propertyEntity, propertyDefinition, isRequired);	

			sectionPanel.add(widget);

			// Records whether any anchor was added, so that a property whose values were all
			// skipped does not leave a bare label behind.
			boolean hadValue = false;
			for (final EIEntity propertyValue : propertyValues) {
				if ((propertyValue != null) && (propertyValue != EIEntity.NULL_ENTITY)) {
					if (!propertyValue.getLabel().equals(EIEntity.NULL_ENTITY.getLabel())) {
						hadValue = true;
						Anchor propertyValueAnchor;
						// Membership in the inherited cacheOfTerms decides whether the value is
						// treated as a class term or as a resource.
						if (cacheOfTerms.contains(propertyValue)) { 
							// Class reference: redirect to navTree

							String url = ApplicationState.getInstance().getModelURL() + "#t=" + propertyValue.getURI().toString();

							propertyValueAnchor = new Anchor(InstanceWidgetUtils.formatText(propertyValue.getLabel()), true, url);

						} else { // A resource reference
							// A value from another namespace gets an escaped label and a sanitized
							// URI that opens in a new tab. A value from the same namespace gets a
							// history-token href.
							if (isPropertyValueInDifferentNamespace(propertyValue.getURI())) {
								propertyValueAnchor = generateLink(propertyValue.getURI().toString(), propertyValue.getLabel());
							} else {
								String historyToken = ApplicationState.getInstance().getHistoryTokenString(QueryTokenObject.Mode.view,
										propertyValue, null, null);
								propertyValueAnchor = new Anchor(InstanceWidgetUtils.formatText(propertyValue.getLabel()), true, "#" + historyToken);
							}
						}
						if (eiInstance.isPropertyValueAStub(propertyEntity, propertyValue)) {
							propertyValueAnchor.addStyleName("Stub");
						}
						widget.add(propertyValueAnchor);
						// For class terms the click suppresses the default action and opens a new
						// window, inserting a slash before #t= unless the model URL ends in a
						// slash or .html. For example, a URL ending in /model becomes /model/#t=
						// plus the URI, while one ending in index.html becomes index.html#t= plus
						// the URI. For same-namespace resources clicked without modifier keys, the
						// default action is suppressed and the instance is fetched instead. Other
						// clicks keep the browser's default navigation.
						propertyValueAnchor.addClickHandler(new ClickHandler() {
							public void onClick(ClickEvent event) {
								if (cacheOfTerms.contains(propertyValue)) {
									event.preventDefault();
									boolean addSlash = !(ApplicationState.getInstance().getModelURL().endsWith("/") || ApplicationState.getInstance()
											.getModelURL().endsWith(".html"));
									// open in a new window
									Window.open(ApplicationState.getInstance().getModelURL() + (addSlash ? "/#t=" : "#t=") + 
											propertyValue.getURI().toString(), "", "");
								} else if (!isPropertyValueInDifferentNamespace(propertyValue.getURI()) &&
										!WidgetUtils.clickHasModifiers(event)) {
									event.preventDefault();
									// Fetch the EIInstance and use it to update the application state.
									getInstanceByURI(propertyValue);
								}	
							}
						});
					}
				}
			}
			if (!hadValue) {
				sectionPanel.remove(widget); 
			}
		}
	}


	/**
	 * Generates a link from the property label, with a prepended URL.
	 * @param urlPrePend URL prefix.
	 * @param label the label, also appended to the URL.
	 * @return Anchor.
	 */
	protected Widget generateLinkFromLabel(String urlPrePend, String label){
		// The label is formatted once for display and again as the URL suffix, so the gene prefix
		// with label 672 yields a link to that prefix followed by 672.
		return new Anchor(InstanceWidgetUtils.formatText(label), true, urlPrePend + InstanceWidgetUtils.formatText(label), "_blank");
	}

	/**
	 * Generates a link opening in a new window.
	 * @param linkUrl link target.
	 * @param linkLabel display text for the link.
	 * @return Anchor.
	 */
	protected Anchor generateLink(String linkUrl, String linkLabel){
		return new Anchor(SafeHtmlUtils.htmlEscape(linkLabel), true, UriUtils.sanitizeUri(linkUrl), "_blank");
	}

	@Override
	protected Widget handleReadOnlyTextProperty(String value) {
		if ((value.startsWith("www")) || (value.startsWith("http"))) {
			// A value without a scheme links as http.
			return new Anchor(InstanceWidgetUtils.formatText(value), (value.startsWith("www") ? "http://" : "") + InstanceWidgetUtils.formatText(value), "_blank");
		} else {
			String humanReadableValue = InstanceWidgetUtils.convertBooleanToHumanReadable(value);

			final HTML valueField = new HTML(InstanceWidgetUtils.formatText(InstanceWidgetUtils
					.insertBreaks(humanReadableValue)));
			valueField.setStyleName("formLabelValue");
			return valueField;
		}
	}

	/**
	 * Runs asynchronously. On success with a real instance it switches the application to view
	 * that instance, together with its type and its resource provider entity. A null or
	 * NULL_INSTANCE result leaves the state as it was.
	 */
	private void getInstanceByURI(final EIEntity entity) {
		ClientSweetProxy.getInstance().getInstance(entity.getURI(), new RootAsyncCallback<EIInstance>() {
			@Override
			public void onSuccess(EIInstance eiInstance) {
				if ((eiInstance != null) && (! EIInstance.NULL_INSTANCE.equals(eiInstance))) {
					final EIEntity providerEntity = ResourceProvider.getProperResourceProviderEntity(eiInstance); 
					ApplicationState.getInstance().updateApplicationState(QueryTokenObject.Mode.view, eiInstance.getEntity(),
							eiInstance.getInstanceType(), providerEntity);
				}
			}
		});
	}

	@Override
	public Collection<EIEntity> getDataTypeEntities() {
		return eiInstance.getDatatypeProperties().keySet();
	}

	@Override
	public Collection<EIEntity> getObjectTypeEntities() {
		return eiInstance.getObjectProperties().keySet();
	}

	@Override
	public void addFormTitle(String type) {
		// Embedded instances get no message. Because hasStubs is checked before isStub, an
		// instance matching both shows only the first message.
		if (eiInstance.isEmbeddedInstance()) {
			return;
		}
		HTML stubsMessage = null;
		if (eiInstance.hasStubs()) { 
			stubsMessage = new HTML(" Please complete resource stubs.");
		} else if (eiInstance.isStub()) {
			stubsMessage = new HTML(" This resource is a stub. Please complete and save.");
		}
		if (stubsMessage != null) {
			stubsMessage.setStyleName("StubMessage");
			ontologyPanel.add(stubsMessage);
		}
	}

	@Override
	public void fetchConstants() {
		// A null cache means the embedded classes are not loaded yet. In that case finishSetup
		// runs inside the callback, so on both paths it runs only after the cache has been filled.
		if (ModelCache.getInstance().getEmbeddedClasses() == null) {
			ClientModelManager.INSTANCE.getClassesInGroup(
					EIOntConstants.CG_EMBEDDED_RESOURCE_TYPE, new ModelRootAsyncCallback<List<EIClass>>(){
						@Override
						public void onSuccess(final List<EIClass> result) {
							ModelCache.getInstance().setEmbeddedClassList(result);
							finishSetup();
						}

					});
		} else {
			finishSetup();
		}
	}

	@Override
	protected void addNameProperty(String labelPrefix) {
		// Draws the instance label as a required data property under rdfs:label with a prefixed
		// label and an empty definition, placed directly on ontologyPanel rather than in a
		// section.
		EIEntity namePropEntity = EIEntity.create(InstanceUIConstants.RDFS_LABEL_ENTITY
				.getURI(), InstanceWidgetUtils.getExtendedPropertyLabel(labelPrefix,
						InstanceUIConstants.RDFS_LABEL_ENTITY.getLabel(), true));
		drawDataProperty(namePropEntity, "", true, makeSetFromSingle(eiInstance.getInstanceLabel()),
				ontologyPanel);
	}

	@Override
	protected void addTypeProperty(String labelPrefix) {
		EIEntity typePropEntity = EIEntity.create(InstanceUIConstants.RDF_TYPE_ENTITY
				.getURI(), InstanceWidgetUtils.getExtendedPropertyLabel(labelPrefix,
						InstanceUIConstants.RDF_TYPE_ENTITY.getLabel(), true));
		// Draws the instance type the same way, as a required rdf:type object property on
		// ontologyPanel.
		drawObjectProperty(typePropEntity, "", true, makeSetFromSingleEntity(eiInstance.getInstanceType()),
				ontologyPanel);
	}

	@Override
	protected void drawObjectProperty(EIProperty property, Set<EIEntity> propertyValues,
			FlowPanel sectionPanel) {
		// The property counts as required exactly when it carries a value restriction.
		drawObjectProperty(property.getEntity(), property.getDefinition(), 
				property.getValueRestriction() != null, propertyValues, sectionPanel);
	}

	@Override
	protected void decorateSection(String sectionTitle, FlowPanel sectionPanel, EIEntity instanceEntity) {
		final FlowPanel titlePanel = new FlowPanel();
		final Label title = new Label();
		title.setStyleName("contactSectionTitle");
		titlePanel.add(title);
		titlePanel.addStyleName("contactSectionHeader");

		// Only a section titled exactly Institution Specific gets a header. In that case the later
		// setStyleName replaces the contactSectionTitle style with annotationTitle.
		if (sectionTitle.equals("Institution Specific")) {
			title.setText("Institution specific annotations");
			title.setTitle("This section contains annotations that are specific to your institution. " + 
					"For help with fields in this section, please contact your system administrator.");
			title.setStyleName("annotationTitle");			
			sectionPanel.add(titlePanel);		
		}
	} 

	@Override
	protected void addContactButton(FlowPanel sectionPanel, EIEntity instanceEntity) {
		// not shown in view mode
	}

	private boolean isPropertyValueInDifferentNamespace(final EIURI propertyValue){
		final boolean differentNamespace;

		String valueNamespace = propertyValue.getNamespace();
		if (eiInstanceNamespace == null ? valueNamespace != null : !eiInstanceNamespace.equals(valueNamespace)) {
			// show as an external link. Different namespaces.
			differentNamespace = true; 
		} else {
			// Same namespace: show as a link that views the instance in place.
			differentNamespace = false; 
		}
		return differentNamespace;
	}
}
