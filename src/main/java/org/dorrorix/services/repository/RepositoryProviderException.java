package org.dorrorix.services.repository;

import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;

/**
 * A failed call to a node's repository, with the type the client picks its message by
 * (UNAUTHORIZED for refused credentials, INVALID_SESSION, FAILED_ACTION, ...).
 */
public class RepositoryProviderException extends ExternalServiceException {

    private static final long serialVersionUID = 1L;

    public RepositoryProviderException() {
    }

    public RepositoryProviderException(ExternalServiceExceptionType exceptionType) {
        super(null, null, exceptionType);
    }

    public RepositoryProviderException(String message, ExternalServiceExceptionType exceptionType) {
        super(message, null, exceptionType);
    }

    public RepositoryProviderException(String message, Throwable cause, ExternalServiceExceptionType exceptionType) {
        super(message, cause, exceptionType);
    }
}
