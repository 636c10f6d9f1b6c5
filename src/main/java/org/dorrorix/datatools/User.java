package org.dorrorix.datatools;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A user logged in to the data tool: the session id of the login and the user's name.
 */
public class User implements IsSerializable {

    private String sessionId;
    private String userName;

    public User() {
    }

    public User(String sessionId, String userName) {
        this.sessionId = sessionId;
        this.userName = userName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserName() {
        return userName;
    }
}
