package org.dorrorix.common.util.exception;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A failure of an outside service (repository, registry, mail), carried to the GWT client with its
 * type. Unchecked: servlets throw it from methods that do not declare it.
 */
public class ExternalServiceException extends RuntimeException implements IsSerializable {

    private static final long serialVersionUID = 1L;

    private ExternalServiceExceptionType exceptionType;

    public ExternalServiceException() {
    }

    public ExternalServiceException(Throwable cause, ExternalServiceExceptionType exceptionType) {
        super(cause);
        this.exceptionType = exceptionType;
    }

    public ExternalServiceException(String message, Throwable cause, ExternalServiceExceptionType exceptionType) {
        super(message, cause);
        this.exceptionType = exceptionType;
    }

    public ExternalServiceExceptionType getExceptionType() {
        return exceptionType;
    }
}
