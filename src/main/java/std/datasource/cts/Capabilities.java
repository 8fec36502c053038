package std.datasource.cts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import std.Optional;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Field;
import std.datasource.cts.queries.Queries;

/**
 * Type representing a set of capabilities of a {@link
 * std.datasource.DataSource}. Potential capabilities called
 * Queries, are queries to retrieve files.
 * In an ideal world, every data source would have the same set of abilities.
 * However, this is not possible due to the inherent differences between
 * different storage mediums. A capability defines the specific features
 * that a given data source supports.
 */
public final class Capabilities {
  /**
   * The sets are held as given; built through CapabilitiesBuilder they are unmodifiable views.
   */
  private final Set<Cap<Class<?>>> mAbstractions;
  private final Set<Cap<Class<? extends std.datasource.abstractions.dao.Field<?>>>> mProjections;
  private final Set<Cap<? extends QueryMaster>> mQueries;
  private final Set<Cap<DataSource.IsolationLevel>> mIsolations;

  private Capabilities(Set<Cap<Class<?>>> abstractions, Set<Cap<Class<? extends std.datasource.abstractions.dao.Field<?>>>> projections, Set<Cap<? extends QueryMaster>> queries, Set<Cap<DataSource.IsolationLevel>>
      isolationLevels) {
    this.mAbstractions = abstractions;
    this.mProjections = projections;
    this.mQueries = queries;
    this.mIsolations = isolationLevels;
  }

  /**
   \return Set of the data projections of the supported capabilities
   */
  public Set<Cap<Class<? extends std.datasource.abstractions.dao.Field<?>>>> getProjections() {
    return this.mProjections;
  }

  /**
   \return Set of the queries of the supported capabilities
   */
  public Set<Cap<? extends QueryMaster>> getQueries() {
    return this.mQueries;
  }

  /**
   \return Set of the abstraction of the supported capabilities
   */
  public Set<Cap<Class<?>>> getDataSourceAbstractions() {
    return this.mAbstractions;
  }

  /**
   \return Set of isolation levels of the supported capabilities
   */
  public Set<Cap<DataSource.IsolationLevel>> getIsolationLevels() {
    return this.mIsolations;
  }

  /**
   * Tests if this capabilities type is completely implemented by
   * the given capabilities type.
   * <p>
   * This also means this type is a constraint and the given type an
   * implementation of it.
   */
  public boolean isSubSetOf(Capabilities implemented) {
    // Only projections, abstractions and queries are compared; isolation levels take no part in
    // the check.
    return CompatibilityTestSuite.subsetOf(this, implemented);
  }

  public boolean isSubSetOf(DataSource mediator) {
    // Throws if the data source reports no capabilities, since the optional value is read without
    // a check.
    return this.isSubSetOf(Capabilities.class.cast(DS.getCapabilities(mediator).get()));
  }

  /**
   * Tests if this capabilities type implements the given projection.
   */
  public boolean hasProjection(AvailabilityCategory cat, Class<? extends std.datasource.abstractions.dao.Field> concrete) {
    for (Cap<Class<? extends std.datasource.abstractions.dao.Field<?>>> el : this.mProjections) {
      // Classes are matched by identity and the availability category must match exactly, so a
      // Guaranteed entry does not satisfy a query for Optional.
      if (el.get() == concrete && el.getAvailability().equals(cat)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests if this capabilities type implements the given abstraction.
   */
  public boolean hasDataSourceAbstraction(AvailabilityCategory cat, Class<?> at) {
    for (Cap<Class<?>> el : this.mAbstractions) {
      if (el.get() == at && el.getAvailability().equals(cat)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests if this capabilities type implements the given query.
   */
  public boolean hasQuery(AvailabilityCategory cat, Class<? extends QueryMaster> mast) {
    // Queries are stored as master instances, so the class is first mapped to its master and then
    // compared by identity.
    QueryMaster master = Queries.getMaster(mast);
    for (Cap<? extends QueryMaster> el : this.mQueries) {
      if (el.get() == master && el.getAvailability().equals(cat)) {
        return true;
      }
    }
    return false;
  }

  public List<Class<? extends std.datasource.abstractions.dao.Field<?>>> getProjections(AvailabilityCategory cat) {
    List<Class<? extends std.datasource.abstractions.dao.Field<?>>> fields = new ArrayList<Class<? extends std.datasource
        .abstractions.dao.Field<?>>>();
    for (Cap<Class<? extends std.datasource.abstractions.dao.Field<?>>> el : mProjections) {
      // Only entries of exactly this category are returned, in set iteration order, which is
      // unspecified for a HashSet.
      if (el.getAvailability() == cat) {
        fields.add(el.get());
      }
    }
    return fields;
  }

  /**
   * The parameter order differs from the private constructor's; the arguments are reordered here.
   */
  public static Capabilities create(Set<Cap<Class<? extends std.datasource.abstractions.dao.Field<?>>>> projections,
      Set<Cap<? extends QueryMaster>> queries,
      Set<Cap<Class<?>>> abstractions,
      Set<Cap<DataSource.IsolationLevel>> isolationLevels) {
    return new Capabilities(abstractions, projections, queries, isolationLevels);
  }

  public enum AvailabilityCategory {
    /**
     * The capability is guaranteed to work.
     */
    Guaranteed,
    /**
     * The capability may as well not be supported by the underlying system.
     */
        Optional
  }

  /**
   * A capability is a specific feature that is available through a {@link
   * std.datasource.DataSource}.
   */
  public final static class Cap<T> {
    private final AvailabilityCategory mAvailability;
    private final Optional<String> mComment;
    private final T mValue;

    /**
     * The comment is none for guaranteed caps and some for optional caps, as the factories below
     * set it.
     */
    private Cap(AvailabilityCategory availability, Optional<String> comment, T value) {
      this.mAvailability = availability;
      this.mComment = comment;
      this.mValue = value;
    }

    public static <T> Cap<T> guaranteed(T value) {
      return new Cap<T>(AvailabilityCategory.Guaranteed, Optional.<String>none(), value);
    }

    public static <T> Cap<T> optional(T value, String comment) {
      return new Cap<T>(AvailabilityCategory.Optional, Optional.some(comment), value);
    }

    /**
     * Every capability has an availability category that represents the guarantee
     * the data source provides for it:
     * <p>
     * - Guaranteed: The feature should always work.
     * <p>
     * - Optional: The data source is possibly unable to satisfy this
     * capability due to inherent restrictions of it.
     */
    public AvailabilityCategory getAvailability() {
      return this.mAvailability;
    }

    /**
     * Optional capabilities come with a comment, explaining why they may not
     * work. Guaranteed capabilities have no comment.
     */
    public Optional<String> getComment() {
      return this.mComment;
    }

    /**
     * Returns the capability.
     */
    public T get() {
      return this.mValue;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Cap<?> cap = (Cap<?>) o;

      // The comment takes no part in equality, so caps differing only in comment are equal.
      if (mAvailability != cap.mAvailability) return false;
      return mValue.equals(cap.mValue);
    }

    @Override
    public int hashCode() {
      int result = mAvailability.hashCode();
      // The comment takes no part, as in equals, so caps differing only in comment hash alike.
      result = 31 * result + mValue.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "Cap{" +
          "mAvailability=" + mAvailability +
          ", mComment=" + mComment +
          ", mValue=" + mValue +
          '}';
    }
  }

  /**
   * Collects capabilities into mutable sets; create() hands them off and starts over with fresh
   * sets.
   */
  public static class CapabilitiesBuilder {
    private Set<Cap<Class<? extends std.datasource.abstractions.dao.Field<?>>>> mProjections;
    private Set<Cap<? extends QueryMaster>> mQueries;
    private Set<Cap<Class<?>>> mAbstractions;
    private Set<Cap<DataSource.IsolationLevel>> mIsolations;

    private CapabilitiesBuilder() {
      this.init();
    }

    private void init() {
      this.mProjections = new HashSet<Cap<Class<? extends std.datasource.abstractions.dao.Field<?>>>>();
      this.mQueries = new HashSet<Cap<? extends QueryMaster>>();
      this.mAbstractions = new HashSet<Cap<Class<?>>>();
      this.mIsolations = new HashSet<Cap<DataSource.IsolationLevel>>();
    }

    public static CapabilitiesBuilder declare() {
      return new CapabilitiesBuilder();
    }

    /**
     * Copies the entries of another Capabilities, so later additions do not affect the source.
     */
    public static CapabilitiesBuilder from(Capabilities other) {
      CapabilitiesBuilder copy = new CapabilitiesBuilder();
      copy.mProjections.addAll(other.getProjections());
      copy.mQueries.addAll(other.getQueries());
      copy.mAbstractions.addAll(other.getDataSourceAbstractions());
      copy.mIsolations.addAll(other.getIsolationLevels());
      return copy;
    }

    public CapabilitiesBuilder addProjection(Cap<Class<? extends std.datasource.abstractions.dao.Field<?>>> projection) {
      this.mProjections.add(projection);
      return this;
    }

    public CapabilitiesBuilder addQuery(Cap<? extends QueryMaster> query) {
      this.mQueries.add(query);
      return this;
    }

    public CapabilitiesBuilder addAbstraction(Cap<Class<?>> at) {
      this.mAbstractions.add(at);
      return this;
    }

    public CapabilitiesBuilder addIsolation(Cap<DataSource.IsolationLevel> isolation) {
      this.mIsolations.add(isolation);
      return this;
    }

    public Capabilities create() {
      Capabilities cap = Capabilities.create(wrap(mProjections),
              wrap(mQueries),
              wrap(mAbstractions),
              wrap(mIsolations));
      // Fresh sets are required because the created Capabilities wraps the old sets without
      // copying; reusing them would let later additions change it.
      init();
      return cap;
    }

    private <T> Set<T> wrap(Set<T> ro) {
      return Collections.unmodifiableSet(ro);
    }
  }

}
