package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.utils.TagAccess;

/**
 * A tag holding a reference value and a primitive value.
 */
@Inaccessible
public final class Tag {

  /** A generic reference value. */
  public volatile Object reference;
  /** A generic primitive value. */
  public volatile long value;
  @Deprecated
  public TagAccess accessType;
  @Deprecated
  public Tag nextTag;

  @Override
  public String toString() {
    // hashCode is not overridden, so this is the identity hash. reference and value are read
    // separately, not as one snapshot.
    return "Tag@" + Integer.toHexString(this.hashCode()) + "{r=" + reference + ",v=" + value + "}";
  }
}
