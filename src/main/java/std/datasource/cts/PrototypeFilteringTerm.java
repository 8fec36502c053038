/*
 * Holds an ordered list of filter prototypes as a template for query filters. Factories build it
 * from a list, a single prototype, a comparator and field class, or an existing DSQuery.Filter;
 * isPrototypeOf then checks that a filter matches the template directive by directive, ignoring
 * everything but comparator, connector and type.
 */
package std.datasource.cts;

import java.util.ArrayList;
import java.util.List;

import std.Collections;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

public class PrototypeFilteringTerm {
  private final List<PrototypeFiltering<?>> mFilterTerms;
  /**
   * Shared empty term; it matches only filters with no directives.
   */
  private static final PrototypeFilteringTerm NONE = new PrototypeFilteringTerm(Collections.<PrototypeFiltering<?>>emptyList());

  private PrototypeFilteringTerm(List<PrototypeFiltering<?>> filter) {
    // Copying into a new ArrayList keeps later changes to the caller's list out of this term.
    this.mFilterTerms = Collections.unmodifiableList(new ArrayList<PrototypeFiltering<?>>(filter));
  }

  public static PrototypeFilteringTerm none() {
    return NONE;
  }

  public static PrototypeFilteringTerm fromTerm(List<PrototypeFiltering<?>> filter) {
    return new PrototypeFilteringTerm(filter);
  }

  public static PrototypeFilteringTerm fromExpression(PrototypeFiltering<?> filter) {
    ArrayList<PrototypeFiltering<?>> filters = new ArrayList<PrototypeFiltering<?>>(1);
    filters.add(filter);
    return new PrototypeFilteringTerm(filters);
  }

  public static PrototypeFilteringTerm fromExpression(DSQuery.FilterComparator comp, Class<? extends Field<?>> type) {
    ArrayList<PrototypeFiltering<?>> filters = new ArrayList<PrototypeFiltering<?>>(1);
    // Builds a one-step term ending with the Finish connector; the raw Class cast fits the
    // wildcard type to Field<?>.
    filters.add(new PrototypeFiltering<Field<?>>(comp, (Class)type, DSQuery.FilterConnector.Finish));
    return new PrototypeFilteringTerm(filters);
  }

  public static PrototypeFilteringTerm fromExpression(DSQuery.Filter filter) {
    ArrayList<PrototypeFiltering<?>> filters = new ArrayList<PrototypeFiltering<?>>(filter.getDirectives().size());
    for (DSQuery.FilterDirective<?> directive : filter.getDirectives()) {
      filters.add(new PrototypeFiltering(directive));
    }
    return new PrototypeFilteringTerm(filters);
  }

  public boolean isPrototypeOf(DSQuery.Filter filter){
    // Lengths must match first, so a two-directive filter never matches a one-prototype term.
    if(filter.getDirectives().size() != mFilterTerms.size()){
      return false;
    }

    for(int i=0; i<mFilterTerms.size(); i++){
      DSQuery.FilterDirective<?> check = (DSQuery.FilterDirective<?>) filter.getDirectives().get(i);
      PrototypeFiltering<?> with = mFilterTerms.get(i);

      // Position i of the filter must have the same comparator, connector and type as prototype i,
      // each checked by reference.
      if(check.getComparator() != with.getComparator()){
        return false;
      }

      if(check.getConnector() != with.getConnector()){
        return false;
      }

      if(check.getType() != with.getType()){
        return false;
      }
    }

    return true;
  }
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PrototypeFilteringTerm that = (PrototypeFilteringTerm) o;

    // Delegates to List.equals, so two terms are equal only with equal prototypes in the same
    // order.
    return !(mFilterTerms != null ? !mFilterTerms.equals(that.mFilterTerms) : that.mFilterTerms != null);
  }

  @Override
  public int hashCode() {
    return mFilterTerms != null ? mFilterTerms.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "PrototypeFilteringExpression{" +
        "mFilterTerms=" + mFilterTerms +
        '}';
  }
}
