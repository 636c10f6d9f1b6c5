package org.dorrorix.common.util.exception;

/**
 * Why a call to an outside service failed; the client picks its message by it.
 */
public enum ExternalServiceExceptionType {
    BAD_LOGIN,
    UNAUTHORIZED,
    INVALID_SESSION,
    UNCLAIMABLE,
    FAILED_ACTION
}
