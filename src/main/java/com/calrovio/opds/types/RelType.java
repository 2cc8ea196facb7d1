package com.calrovio.opds.types;

/**
 * Link relations that are not OPDS ones. UNDEFINED marks an item or request that follows no
 * relation.
 */
public enum RelType implements com.calrovio.opds.LinkRel {

  UNDEFINED
}
