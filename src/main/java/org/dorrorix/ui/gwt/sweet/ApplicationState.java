package org.dorrorix.ui.gwt.sweet;

import com.google.gwt.user.client.History;

import org.dorrorix.model.EIEntity;

/**
 * The state of the data tool's page: the mode, and the resource provider of the instance shown. A
 * change of state is a new history token, which the page follows.
 */
public class ApplicationState {

    private static final ApplicationState INSTANCE = new ApplicationState();
    /** The glossary page, which shows the model's terms. */
    private static final String MODEL_URL = "/glossary.html";

    private QueryTokenObject.Mode mode = QueryTokenObject.Mode.view;
    private EIEntity resourceProviderEntity = EIEntity.NULL_ENTITY;

    public static ApplicationState getInstance() {
        return INSTANCE;
    }

    public String getModelURL() {
        return MODEL_URL;
    }

    public QueryTokenObject.Mode getMode() {
        return mode;
    }

    public boolean hasResourceProvider() {
        return !EIEntity.NULL_ENTITY.equals(resourceProviderEntity);
    }

    public EIEntity getResourceProviderEntity() {
        return resourceProviderEntity;
    }

    /**
     * The token of the instance in the mode; the type and the provider are not part of it (the page
     * reads them with the instance).
     */
    public String getHistoryTokenString(QueryTokenObject.Mode mode, EIEntity instanceEntity, EIEntity typeEntity,
                                        EIEntity providerEntity) {
        return new QueryTokenObject(mode, instanceEntity.getURI()).toString();
    }

    /** Shows the instance in the mode, its provider (or none when null) the current one. */
    public void updateApplicationState(QueryTokenObject.Mode mode, EIEntity instanceEntity, EIEntity typeEntity,
                                       EIEntity providerEntity) {
        this.mode = mode;
        this.resourceProviderEntity = providerEntity == null ? EIEntity.NULL_ENTITY : providerEntity;
        History.newItem(getHistoryTokenString(mode, instanceEntity, typeEntity, providerEntity));
    }
}
