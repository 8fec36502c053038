/*
 * Describes the shape of one filter directive, a comparator, a field class and a connector, copied
 * from a directive or given directly, with value equality over those three parts so shapes can be
 * compared or hashed.
 */
package std.datasource.cts;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

public class PrototypeFiltering<T extends Field> {
  private final DSQuery.FilterComparator mComparator;
  private final Class<T> mType;
  private final DSQuery.FilterConnector mConnector;

  public PrototypeFiltering(DSQuery.FilterComparator mComparator, Class<T> mType, DSQuery.FilterConnector mConnector) {
    this.mComparator = mComparator;
    this.mType = mType;
    this.mConnector = mConnector;
  }

  /**
   * Takes only comparator, type and connector from the directive; nothing else it holds is kept.
   */
  PrototypeFiltering(DSQuery.FilterDirective directive) {
    this(directive.getComparator(),
        directive.getType(),
        directive.getConnector());
  }

  public DSQuery.FilterComparator getComparator() {
    return mComparator;
  }

  public DSQuery.FilterConnector getConnector() {
    return mConnector;
  }

  public Class<T> getType() {
    return mType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PrototypeFiltering<?> that = (PrototypeFiltering<?>) o;

    // The type is compared with equals and may be null on both sides; comparator and connector are
    // compared by reference.
    if (mType != null ? !mType.equals(that.mType) : that.mType != null) return false;
    if (mComparator != that.mComparator) return false;
    return mConnector == that.mConnector;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields as equals, each null counting as 0, so equal prototypes hash
    // alike.
    int result = mType != null ? mType.hashCode() : 0;
    result = 31 * result + (mComparator != null ? mComparator.hashCode() : 0);
    result = 31 * result + (mConnector != null ? mConnector.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "PrototypeFiltering{" +
        "mComparator=" + mComparator +
        ", mType=" + mType +
        ", mConnector=" + mConnector +
        '}';
  }
}
