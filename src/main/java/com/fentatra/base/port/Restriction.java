package com.fentatra.base.port;

/**
 * Who may connect to a port; a port without restriction is open to all.
 */
public enum Restriction {
    /**
     * Only the IP address of the user who started the instance.
     */
    OWN_IP
}
