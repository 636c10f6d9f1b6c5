package org.dorrorix.common.util.nodeinfo;

/**
 * The status of a node in the registry. A node out of service is kept in the registry but neither
 * listed nor harvested.
 */
public enum NodeStatus {
    STATUS_OK,
    STATUS_UNKNOWN,
    STATUS_OUT_OF_SERVICE;

    /** True for a node in service: any status but out of service; false for null. */
    public static boolean isStatusGood(NodeStatus status) {
        return status != null && status != STATUS_OUT_OF_SERVICE;
    }
}
