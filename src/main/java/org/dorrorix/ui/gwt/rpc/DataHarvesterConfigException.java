/*
 * Checked exception that GWT RPC can carry back to the client, because IsSerializable marks it as
 * serializable by GWT.
 */
package org.dorrorix.ui.gwt.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when the data harvester is configured incorrectly.
 */
public class DataHarvesterConfigException extends Exception implements IsSerializable {

    private static final long serialVersionUID = -2636197307901855598L;

    /**
     * Gives a generic message when the exception is created without any detail.
     */
    public DataHarvesterConfigException(){
        this("An unexpected error occurred");
    }

    public DataHarvesterConfigException(String message){
        super(message);
    }

    public DataHarvesterConfigException(Exception e) {
        super(e);
    }
}
