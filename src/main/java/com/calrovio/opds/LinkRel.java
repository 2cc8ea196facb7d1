package com.calrovio.opds;

/**
 * A link relation of a feed link. The enums that implement it are compared by identity.
 */
public interface LinkRel {
}
