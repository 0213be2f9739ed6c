/*
 * Categories that AddressClassifier assigns; ALLOWED is the result when no special-purpose range
 * matched.
 */
package app.solnorex.ads;

public enum AddressScope {
    ALLOWED,
    LOOPBACK,
    PRIVATE,
    LINK_LOCAL,
    MULTICAST,
    UNSPECIFIED,
    RESERVED,
    OWN_ADDRESS
}
