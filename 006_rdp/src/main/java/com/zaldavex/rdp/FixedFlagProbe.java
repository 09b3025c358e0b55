/*
 * An RdpOrder built from a fixed constant that always reports itself invalid.
 */
package com.zaldavex.rdp;

final class FixedFlagProbe extends RdpOrder {
  FixedFlagProbe() {
    super(1229278788);
  }
  protected boolean isValid() {
    return false;
  }
}
