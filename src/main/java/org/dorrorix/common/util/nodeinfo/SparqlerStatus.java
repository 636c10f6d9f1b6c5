package org.dorrorix.common.util.nodeinfo;

/**
 * The status of a node's SPARQL endpoint, as the registry last recorded it.
 */
public enum SparqlerStatus {
    SPARQLER_STATUS_OK,
    SPARQLER_STATUS_UNKNOWN
}
