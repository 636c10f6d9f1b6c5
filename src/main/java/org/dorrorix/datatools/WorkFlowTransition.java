package org.dorrorix.datatools;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.dorrorix.model.EIEntity;

/**
 * A workflow transition of the repository: its entity, and the states it moves a resource from
 * and to.
 */
public class WorkFlowTransition implements IsSerializable {

    private EIEntity entity;
    private EIEntity fromState;
    private EIEntity toState;

    public WorkFlowTransition() {
    }

    public WorkFlowTransition(EIEntity entity, EIEntity fromState, EIEntity toState) {
        this.entity = entity;
        this.fromState = fromState;
        this.toState = toState;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public EIEntity getFromState() {
        return fromState;
    }

    public EIEntity getToState() {
        return toState;
    }
}
