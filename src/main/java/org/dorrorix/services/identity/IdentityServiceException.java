package org.dorrorix.services.identity;

import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;

/**
 * The identity service (the sign-in service of the central search) refused a user or could not be
 * reached; its type is UNAUTHORIZED.
 */
public class IdentityServiceException extends ExternalServiceException {

    private static final long serialVersionUID = 1L;

    public IdentityServiceException() {
    }

    public IdentityServiceException(String message, Throwable cause) {
        super(message, cause, ExternalServiceExceptionType.UNAUTHORIZED);
    }
}
