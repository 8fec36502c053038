/*
 * Defines the query model a data source is asked to run: which fields to return (projection),
 * which entries match (filter), their order (sorting), how they are grouped, plus an optional
 * limit and page size. Field types are always given as `Field` subclasses, and fluent builders
 * assemble each part into a value object that holds a list of them. Every part converts to and
 * from `JSONObject` through the shared `DTOFactory`. It looks up each field type's serializer by
 * class or by name, so a query can be written as JSON and rebuilt elsewhere. `Query` bundles the
 * parts and hashes through its text form.
 */
package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Function;
import std.HashCalculator;
import std.Hashable;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOFactory;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Field;
import std.datasource.cts.Capabilities;

/**
 * Contract a data source offers for reading: it reports what it supports and runs a `Query`
 * against its entries.
 */
public interface DSQuery {
    Result<Capabilities, DSErr> getCapabilities();

    <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> f);

    /**
     * Static entry points for building a `Projection`: either all at once through `select`, or
     * step by step through `declare()` followed by chained `select` calls and `finish()`.
     */
    class ProjectionBuilder {
        /**
         * Shared empty projection returned by `all()`, so every call yields the same instance.
         */
        private static final Projection ALL = new Projection(Collections.<Class<? extends Field>>emptyList());

        private ProjectionBuilder() {
        }

        /**
         * Specify a list of fields that should be included in every result entry.
         */
        @SafeVarargs
        public static Projection select(final Class<? extends Field>... projections) {
            // Copies the varargs array into a new list, so later changes to the caller's array do
            // not reach the projection.
            List<Class<? extends Field>> tmp = new ArrayList<>(projections.length);
            for (Class<? extends Field> t : projections) {
                tmp.add(t);
            }
            return new Projection(std.Collections.unmodifiableList(tmp));
        }


        /**
         * Starts a chained projection; the first `select` returns an `EndClause`, which is the
         * only type that offers `finish()`, so a chained projection names at least one field.
         */
        public static SelectionClause declare() {
            return new SelectionClause();
        }

        public static Projection all() {
            return ALL;
        }

        /**
         * Holds the growing field list for a chained projection; its `EndClause` children append
         * to this same list.
         */
        public static class SelectionClause {
            private final List<Class<? extends Field>> mProjections;

            private SelectionClause() {
                mProjections = new ArrayList<>();
            }

            public EndClause select(final Class<? extends Field> type) {
                mProjections.add(type);
                // Each call on the `SelectionClause` returns a fresh `EndClause`, but all of them
                // write into this one `mProjections` list.
                return new EndClause(this);
            }
        }

        /**
         * Continuation of a chained projection that appends to the parent's list and can close it
         * with `finish()`.
         */
        public static class EndClause {
            private final SelectionClause mParent;

            private EndClause(SelectionClause parent) {
                mParent = parent;
            }

            public EndClause select(final Class<? extends Field> type) {
                mParent.mProjections.add(type);
                return this;
            }

            public Projection finish() {
                // Copies the shared list before wrapping it. `finish()` can then be called more
                // than once, and later `select` calls do not change a `Projection` already
                // returned.
                return new Projection(Collections.unmodifiableList(new ArrayList<>(mParent.mProjections)));
            }
        }

    }

    /**
     * Ordered list of field types a query should return for each entry; created only by
     * `ProjectionBuilder` or `parse`.
     */
    class Projection {
        private List<Class<? extends Field>> mProjections;

        private Projection(List<Class<? extends Field>> projections) {
            mProjections = projections;
        }

        public List<Class<? extends Field>> getProjections() {
            return mProjections;
        }

        @Override
        public String toString() {
            return "Projection{" +
                    "mProjections=" + mProjections +
                    '}';
        }

        /**
         * Writes the serializer field name of each selected type into a `projections` array. It
         * returns null instead of an object as soon as one type has no registered serializer.
         */
        JSONObject toJson() {
            DTOFactory factory = DTOFactory.getFactory();
            JSONObject r = new JSONObject();
            JSONArray names = new JSONArray();
            for (Class<? extends Field> cls : mProjections) {
                Optional<DTOFactory.DTOJSONSerializer> ser = factory.getSerializer((Class) cls);
                if (!ser.isPresent()) {
                    return null;
                }
                names.put(ser.get().getFieldName());
            }

            r.put("projections", names);
            return r;
        }

        /**
         * Rebuilds a projection from the `projections` array by looking up a serializer for each
         * string and taking its type. A missing array, a null entry or an unknown name makes the
         * whole result `none`.
         */
        static Optional<Projection> parse(JSONObject js) {
            DTOFactory f = DTOFactory.getFactory();
            JSONArray projections = js.optJSONArray("projections");
            if (projections == null) {
                return Optional.none();
            }

            List<Class<? extends Field>> tmp = new ArrayList<>(projections.length());
            for (int i = 0; i < projections.length(); i++) {
                String className = projections.optString(i);
                if (className == null) {
                    return Optional.none();
                }
                Optional<DTOFactory.DTOJSONSerializer> ser = (Optional) f.getSerializer(className);
                if (!ser.isPresent()) {
                    return Optional.none();
                }
                tmp.add(ser.get().getType());
            }
            // The parsed list is passed in as-is, not wrapped like the builder's lists.
            return Optional.some(new Projection(tmp));
        }
    }

    /**
     * Mutable builder that collects sort directives in call order; the earlier directive is the
     * primary sort key.
     */
    class SortingBuilder {
        private List<SortingDirective> mDirectives;
        /**
         * Shared empty sorting returned by `none()`.
         */
        private static final Sorting NONE = new Sorting(Collections.<SortingDirective>emptyList());

        public SortingBuilder() {
            mDirectives = new ArrayList<>();
        }

        public static SortingBuilder declare() {
            return new SortingBuilder();
        }

        /**
         * Returns the same builder so calls chain, for example `declare().sortBy(A,
         * Ascending).sortBy(B, Descending).finish()` yields the directives A then B.
         */
        public SortingBuilder sortBy(final Class<? extends Field> type, final SortingDirection direction) {
            mDirectives.add(new SortingDirective(type, direction));
            return this;
        }

        public Sorting finish() {
            return new Sorting(Collections.unmodifiableList(mDirectives));
        }

        public static Sorting none() {
            return NONE;
        }
    }

    /**
     * One sort key: a field type together with a direction.
     */
    class SortingDirective {
        private final SortingDirection mDirection;
        private final Class<? extends Field> mType;

        private SortingDirective(Class<? extends Field> type, SortingDirection direction) {
            mDirection = direction;
            mType = type;
        }

        public static SortingDirective create(Class<? extends Field> type, SortingDirection direction) {
            return new SortingDirective(type, direction);
        }


        public Class<? extends Field> getType() {
            return mType;
        }


        public SortingDirection getDirection() {
            return mDirection;
        }

        @Override
        public String toString() {
            return "SortingDirective{" +
                    "mDirection=" + mDirection +
                    ", mType=" + mType +
                    '}';
        }

        /**
         * Two directives are equal when they name the same field class and the same direction; the
         * enum is compared by identity.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SortingDirective that = (SortingDirective) o;

            if (!mType.equals(that.mType)) return false;
            return mDirection == that.mDirection;

        }

        @Override
        public int hashCode() {
            // Combines the type hash `h` and the direction hash `d` as `31 * h + d`, matching the
            // fields used by `equals`.
            int result = mType.hashCode();
            result = 31 * result + mDirection.hashCode();
            return result;
        }


        /**
         * Writes the direction as its enum constant name, such as "Ascending", and the field as
         * the name its registered serializer reports.
         */
        public JSONObject toJson() {
            JSONObject js = new JSONObject();
            js.put("direction", mDirection.name());
            js.put("field", DTOFactory.getFactory().getSerializer(mType).get().getFieldName());
            return js;
        }

        /**
         * Inverse of `toJson`: it resolves the serializer by the stored field name and the
         * direction by constant name. Any exception on the way, including a missing key or an
         * unknown constant, becomes `none`.
         */
        public static Optional<SortingDirective> parse(JSONObject js) {
            try {
                return Optional.some(new SortingDirective(DTOFactory.getFactory().getSerializer(js.getString("field"))
                        .get().getType(), DSQuery.SortingDirection.valueOf(js.getString("direction"))));
            } catch (Exception e) {
                return Optional.none();
            }
        }
    }

    /**
     * Direction of one sort key; `SortingDirective` stores it in JSON by its constant name.
     */
    enum SortingDirection {
        Ascending,
        Descending
    }

    /**
     * Ordered list of sort directives that a query applies; the list is kept as given, so the
     * builder's order is preserved.
     */
    class Sorting {
        private final List<SortingDirective> mSortingDirectives;

        public Sorting(List<SortingDirective> sortingDirectives) {
            mSortingDirectives = sortingDirectives;
        }

        public List<SortingDirective> getSortings() {
            return mSortingDirectives;
        }

        @Override
        public String toString() {
            return "Sorting{" +
                    "mSortingDirectives=" + mSortingDirectives +
                    '}';
        }

        /**
         * Serializes each directive in order into a `directives` array.
         */
        JSONObject toJson() {
            JSONObject js = new JSONObject();
            JSONArray directives = new JSONArray();
            for (SortingDirective d : mSortingDirectives) {
                directives.put(d.toJson());
            }
            js.put("directives", directives);
            return js;
        }

        /**
         * Rebuilds every directive from the `directives` array. An exception anywhere, such as a
         * missing array, is printed and turned into `none` for the whole sorting.
         */
        static Optional<Sorting> parse(JSONObject js) {
            try {
                JSONArray directives = js.getJSONArray("directives");
                List<SortingDirective> tmp = new ArrayList<>(directives.length());
                for (int i = 0; i < directives.length(); i++) {
                    JSONObject js2 = directives.optJSONObject(i);
                    tmp.add(SortingDirective.parse(js2).get());
                }
                return Optional.some(new Sorting(tmp));
            } catch (Exception e) {
                e.printStackTrace();
                return Optional.none();
            }
        }
    }

    /**
     * How one filter directive compares a field against its value; the name travels as text in the
     * JSON form.
     */
    enum FilterComparator {
        Is,
        IsNot,
        IsLargerThan,
        IsSmallerThan
    }


    /**
     * Links a filter directive to the one after it; the last directive built by `FilterBuilder`
     * carries `Finish`.
     */
    enum FilterConnector {
        And,
        Or,
        AndNot,
        Finish
    }

    /**
     * Fluent filter builder whose clause objects all point back to one instance and append to its
     * directive list. The call order runs `declare()`, then `where`, a comparison, and a
     * connector, and repeats until `finish()`.
     */
    class FilterBuilder {
        private List<FilterDirective<?>> mDirectives;
        /**
         * Shared empty filter returned by `none()`; `BoolConnector.concat` checks against this
         * exact instance.
         */
        private static final Filter NONE = new Filter(Collections.<FilterDirective<?>>emptyList());

        private FilterBuilder() {
            mDirectives = new ArrayList<>();
        }

        public static WhereClause declare() {
            FilterBuilder builder = new FilterBuilder();
            return new WhereClause(builder);
        }

        public static Filter none() {
            return NONE;
        }

        /**
         * Step that chooses the field for the next directive; each connector returns a new one
         * tied to the same builder.
         */
        public static class WhereClause {

            private Class<? extends Field<?>> mField;
            private final FilterBuilder mParent;

            private WhereClause(FilterBuilder parent) {
                mParent = parent;
            }

            /**
             * The type parameter ties the comparison value to the field's value type, so
             * `where(F).is(v)` requires `v` to match `F`.
             */
            public <T> IsClause<T> where(final Class<? extends Field<T>> type) {
                mField = type;
                return new IsClause<T>(this);
            }
        }

        /**
         * Step that records the comparison operator and value of the directive being built.
         */
        public static class IsClause<T> {
            private final WhereClause mParent;
            private FilterComparator mComparator;
            private T mValue;

            private IsClause(WhereClause parent) {
                mParent = parent;
            }

            /**
             * Stores the value and operator; the directive itself is only added once a connector
             * method is called on the returned `BoolConnector`.
             */
            public BoolConnector is(final T value) {
                mValue = value;
                mComparator = FilterComparator.Is;
                return new BoolConnector(this);
            }

            public BoolConnector isNot(final T value) {
                mValue = value;
                mComparator = FilterComparator.IsNot;
                return new BoolConnector(this);
            }

            public BoolConnector isLargerThan(final T value) {
                mValue = value;
                mComparator = FilterComparator.IsLargerThan;
                return new BoolConnector(this);
            }

            public BoolConnector isSmallerThan(final T value) {
                mValue = value;
                mComparator = FilterComparator.IsSmallerThan;
                return new BoolConnector(this);
            }

        }

        /**
         * Last step of one directive. Calling a connector appends the pending directive, with that
         * connector, to the shared builder list.
         */
        public static class BoolConnector {
            private final IsClause<?> mParent;
            private FilterConnector mConnector;

            private BoolConnector(IsClause<?> parent) {
                mParent = parent;
            }

            public WhereClause and() {
                mConnector = FilterConnector.And;
                // Reaches from `BoolConnector` through `IsClause` and `WhereClause` to the
                // `FilterBuilder` and appends the directive. For example,
                // `where(A).is(1).and().where(B).is(2).finish()` yields [A Is 1 And, B Is 2
                // Finish].
                mParent.mParent.mParent.mDirectives.add(new FilterDirective(mParent.mComparator, mParent.mParent.mField, mParent.mValue, mConnector));
                // The new `WhereClause` shares the builder, so the following directive lands in
                // the same list.
                return new WhereClause(mParent.mParent.mParent);
            }

            public WhereClause or() {
                mConnector = FilterConnector.Or;
                mParent.mParent.mParent.mDirectives.add(new FilterDirective(mParent.mComparator, mParent.mParent.mField, mParent.mValue, mConnector));
                return new WhereClause(mParent.mParent.mParent);
            }

            public WhereClause andNot() {
                mConnector = FilterConnector.AndNot;
                mParent.mParent.mParent.mDirectives.add(new FilterDirective(mParent.mComparator, mParent.mParent.mField, mParent.mValue, mConnector));
                return new WhereClause(mParent.mParent.mParent);
            }


            public Filter finish() {
                mConnector = FilterConnector.Finish;
                mParent.mParent.mParent.mDirectives.add(new FilterDirective(mParent.mComparator, mParent.mParent.mField, mParent.mValue, mConnector));
                // Copies the builder's list before wrapping it, so the returned `Filter` does not
                // change if the builder is touched later.
                return new Filter(Collections.unmodifiableList(new ArrayList<>(mParent.mParent.mParent.mDirectives)));
            }

            /**
             * Appends the other filter's directives straight into the builder list. Because this
             * clause's own directive is only added by the later connector call, it ends up after
             * them: with [X Finish] concatenated inside `where(A).is(1).concat(f).finish()`, the
             * result is [X Finish, A Is 1 Finish].
             */
            public BoolConnector concat(Filter other) {
                // Reference comparison with the shared empty instance; a different empty filter
                // passes through to `addAll`, which adds nothing.
                if (other == FilterBuilder.NONE) {
                    return this;
                }
                mParent.mParent.mParent.mDirectives.addAll(other.mDirectives);
                return this;
            }
        }
    }

    /**
     * One filter condition: the field type, the comparison, the value compared against, and the
     * connector to the next directive.
     */
    class FilterDirective<T> {
        private final FilterComparator mComparator;
        private final Class<? extends Field<?>> mType;
        private final T mValue;
        private final FilterConnector mConnector;

        private FilterDirective(FilterComparator comparator, Class<? extends Field<?>> type, T value, FilterConnector connector) {
            mComparator = comparator;
            mType = type;
            mValue = value;
            mConnector = connector;
        }

        public FilterConnector getConnector() {
            return mConnector;
        }

        public FilterComparator getComparator() {
            return mComparator;
        }

        public Class<? extends Field<?>> getType() {
            return mType;
        }

        public T getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return "FilterDirective{" +
                    "mComparator=" + mComparator +
                    ", mType=" + mType +
                    ", mValue=" + mValue +
                    ", mConnector=" + mConnector +
                    '}';
        }

        /**
         * Copies the directive with a new value and leaves this one unchanged; `Filter.replaceAll`
         * relies on this.
         */
        private FilterDirective<T> setValue(T value) {
            return new FilterDirective<T>(mComparator, mType, value, mConnector);
        }

        /**
         * Serializes the value by having the field type's serializer build a `Field` from it and
         * write that into a nested `field` object. The comparator and connector are stored as
         * constant names, and any exception becomes an error `Result`.
         */
        Result<JSONObject, DSErr> toJson() {
            try {
                JSONObject r = new JSONObject();
                JSONObject v = new JSONObject();
                DTOFactory.DTOJSONSerializer<Field<T>> s = (DTOFactory.DTOJSONSerializer<Field<T>>) DTOFactory.getFactory().getSerializer(mType).get();
                Field field = (Field) s.getFactory().apply(mValue);
                s.write(field, v);
                r.put("field", v);
                r.put("comparator", mComparator.name());
                r.put("connector", mConnector.name());
                return Result.ok(r);
            } catch (Exception e) {
                return Result.err(DSErr.auto(e));
            }
        }

        static Optional<FilterDirective> parse(JSONObject js) {
            try {
                JSONObject v = js.getJSONObject("field");

                // the first serializer able to read the value determines the field type
                Field<?> f = null;
                Class type = null;
                // Tries each registered serializer in the factory's iteration order until one
                // returns a non-null `Field`, so the first match in that order decides the field
                // type.
                for (DTOFactory.DTOJSONSerializer s : DTOFactory.getFactory().getSerializers()) {
                    f = s.read(v);
                    if (f != null) {
                        type = s.getType();
                        break;
                    }
                }
                if (f == null) {
                    return Optional.none();
                }
                // The directive keeps the raw value taken from the parsed `Field`, not the `Field`
                // itself, to match what the builder stores.
                return Optional.some(new FilterDirective(FilterComparator.valueOf(js.getString("comparator")),
                        type, f.getValue(), FilterConnector.valueOf(js.getString("connector"))));
            } catch (Exception e) {
                e.printStackTrace();
                return Optional.none();
            }
        }
    }

    /**
     * Ordered list of filter directives that a query applies, with each directive's connector
     * linking it to the next.
     */
    class Filter {
        private final List<FilterDirective<?>> mDirectives;

        private Filter(List<FilterDirective<?>> directives) {
            mDirectives = directives;
        }

        public List<FilterDirective<?>> getDirectives() {
            return mDirectives;
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "mDirectives=" + mDirectives +
                    '}';
        }

        /**
         * Returns a new `Filter` in which every directive whose field class is exactly `what` has
         * its value passed through `replacement`. Other directives are reused, and the original
         * filter is unchanged.
         */
        public <T, F extends Field<T>> Filter replaceAll(Class<F> what, std.Function<T, T> replacement) {
            List<FilterDirective<?>> directives = new ArrayList<>(mDirectives.size());
            for (FilterDirective<?> directive : mDirectives) {
                // Compares class objects by reference, so only directives of that exact class
                // change; subclasses do not match.
                if (directive.getType() == what) {
                    T value = (T) directive.getValue();
                    T newValue = replacement.apply(value);
                    directives.add(((FilterDirective<T>) directive).setValue(newValue));
                } else {
                    directives.add(directive);
                }
            }

            return new Filter(directives);
        }

        /**
         * Serializes directives in order and stops at the first one that fails, returning that
         * directive's error.
         */
        Result<JSONObject, DSErr> toJson() {
            JSONObject r = new JSONObject();
            JSONArray array = new JSONArray();
            for (FilterDirective<?> e : mDirectives) {
                Result<JSONObject, DSErr> fdr = e.toJson();
                if (fdr.hasErr()) {
                    return Result.err(fdr.getErr());
                }
                array.put(fdr.get());
            }
            r.put("directives", array);
            return Result.ok(r);
        }

        /**
         * Rebuilds each directive from the `directives` array in order; if one directive cannot be
         * parsed, the whole filter is `none`.
         */
        public static Optional<Filter> parse(JSONObject js) {
            JSONArray array = js.getJSONArray("directives");
            List<FilterDirective<?>> directives = new ArrayList<>(array.length());

            for (int i = 0; i < array.length(); i++) {
                Optional<FilterDirective> fdo = FilterDirective.parse(array.getJSONObject(i));
                if (!fdo.isPresent()) {
                    return Optional.none();
                }
                directives.add(fdo.get());
            }

            return Optional.some(new Filter(directives));
        }
    }

    /**
     * Entry point for groupings; its instance field is not read by the static methods shown here.
     */
    class GroupingBuilder {
        private List<Class<? extends Field>> mFields;
        private static final Grouping NONE = new Grouping(Collections.<Class<? extends Field>>emptyList());

        public GroupingBuilder() {
            mFields = new ArrayList<>();
        }

        public static Grouping none() {
            return NONE;
        }

        @SafeVarargs
        public static Grouping groupBy(Class<? extends Field<?>>... fieldTypes) {
            List<Class<? extends Field>> groupings = new ArrayList<>(fieldTypes.length);
            for (Class c : fieldTypes) {
                groupings.add(c);
            }

            return new Grouping(Collections.unmodifiableList(groupings));
        }
    }

    /**
     * Ordered list of the field types a query groups by.
     */
    class Grouping {
        private final List<Class<? extends Field>> mGroupings;

        private Grouping(List<Class<? extends Field>> groupings) {
            mGroupings = groupings;
        }

        public List<Class<? extends Field>> getGroupingFields() {
            return mGroupings;
        }

        @Override
        public String toString() {
            return "Grouping{" +
                    "mGroupings=" + mGroupings +
                    '}';
        }

        /**
         * Writes each grouping type's serializer field name; an exception, such as a type with no
         * serializer, becomes an error `Result`.
         */
        Result<JSONObject, DSErr> toJson() {
            try {
                DTOFactory f = DTOFactory.getFactory();
                JSONObject js = new JSONObject();
                JSONArray groupings = new JSONArray();

                for (Class<? extends Field> e : mGroupings) {
                    groupings.put(f.getSerializer(e).get().getFieldName());
                }
                js.put("groupings", groupings);
                return Result.ok(js);
            } catch (Exception e) {
                return Result.err(DSErr.auto(e));
            }
        }

        /**
         * Looks up each stored name's serializer to get back the field class; any exception is
         * printed and turns into `none`.
         */
        public static Optional<Grouping> parse(JSONObject js) {
            try {
                DTOFactory f = DTOFactory.getFactory();
                JSONArray groupings = js.getJSONArray("groupings");
                List<Class<? extends Field>> tmp = new ArrayList<>(groupings.length());
                for (int i = 0; i < groupings.length(); i++) {
                    tmp.add(f.getSerializer(groupings.getString(i)).get().getType());
                }
                return Optional.some(new Grouping(tmp));
            } catch (Exception e) {
                e.printStackTrace();
                return Optional.none();
            }
        }
    }

    /**
     * Complete query, immutable apart from `setPageSize`, which returns a copy. Its text form
     * doubles as the input for hashing.
     */
    class Query implements Hashable {
        private final Projection mProjection;
        private final Filter mFilter;
        private final Sorting mSorting;
        private final Grouping mGrouping;
        private final Optional<Long> mLimit;
        private final Optional<Long> mPageSize;
        /**
         * Reported by every query through `getVersion()` and included in its text form, and so in
         * its hash.
         */
        public static int API_VERSION_1 = 1;

        Query(Projection projection, Filter filter, Sorting sorting, Grouping grouping, Optional<Long> limit, Optional<Long> pageSize) {
            mProjection = projection;
            mFilter = filter;
            mSorting = sorting;
            mGrouping = grouping;
            mLimit = limit;
            mPageSize = pageSize;

        }

        public static Query create(Projection projection, Filter filter, Sorting sorting) {
            // The short form uses no grouping, no limit and no page size.
            return create(projection, filter, sorting, GroupingBuilder.none(), Optional.<Long>none(), Optional.<Long>none());
        }

        public static Query create(Projection projection, Filter filter, Sorting sorting, Grouping grouping, Optional<Long> limit, Optional<Long> pageSize) {
            return new Query(projection, filter, sorting, grouping, limit, pageSize);
        }

        public Projection getProjection() {
            return mProjection;
        }

        public Filter getFilter() {
            return mFilter;
        }

        public Sorting getSorting() {
            return mSorting;
        }

        public Grouping getGrouping() {
            return mGrouping;
        }

        public Optional<Long> getLimit() {
            return mLimit;
        }

        public Optional<Long> getPageSize() {
            return mPageSize;
        }

        public int getVersion() {
            return API_VERSION_1;
        }

        /**
         * Returns a copy with only the page size changed; all other parts are shared with this
         * query.
         */
        public Query setPageSize(Optional<Long> pageSize) {
            return new Query(mProjection, mFilter, mSorting, mGrouping, mLimit, pageSize);
        }

        @Override
        public String toString() {
            // Includes every part and the version, so two queries whose parts print the same
            // produce the same hash.
            return "SELECT (" + getProjection() + ") WHERE (" + getFilter() + ") ORDER BY (" + getSorting() + ") GROUP BY (" + getGrouping() + ") LIMIT (" + getLimit() + ") PAGESIZE (" + getPageSize() + ") VERSION (" + getVersion() + ")";
        }

        /**
         * Feeds the text from `toString()` to the calculator, so the hash depends on each part's
         * `toString`, including filter values.
         */
        @Override
        public void hash(HashCalculator k) {
            k.update(toString());
        }


        /**
         * Builds one JSON object with a key for each part. An exception while doing so is returned
         * as an error `Result`.
         */
        public Result<JSONObject, DSErr> toJson() {
            try {
                JSONObject js = new JSONObject();
                js.put("projection", mProjection.toJson());
                js.put("filter", mFilter.toJson().get());
                js.put("sorting", mSorting.toJson());
                js.put("grouping", mGrouping.toJson().get());
                // Limit and page size are written only when present, so `parse` can tell they were
                // absent.
                if (mLimit.isPresent()) {
                    js.put("limit", mLimit.get());
                }
                if (mPageSize.isPresent()) {
                    js.put("pagesize", mPageSize.get());
                }
                return Result.ok(js);
            } catch (Exception e) {
                return Result.err(DSErr.auto(e));
            }
        }

        /**
         * Requires the `projection`, `filter`, `sorting` and `grouping` objects. An exception from
         * a missing key or from a part that failed to parse is printed and turns into `none`.
         */
        public static Optional<Query> parse(JSONObject js) {
            try {
                // Uses -1 when the key is absent, and any value below zero counts as absent; for
                // example, a stored limit of 50 yields 50, while a missing one yields null inside
                // the `Optional`.
                long limit = js.optLong("limit", -1);
                long pageSize = js.optLong("pagesize", -1);

                Query query = new Query(Projection.parse(js.getJSONObject("projection")).get(), Filter.parse(js.getJSONObject("filter")).get(),
                        Sorting.parse(js.getJSONObject("sorting")).get(), Grouping.parse(js.getJSONObject("grouping")).get(),
                        Optional.some(limit >= 0 ? limit : null), Optional.some(pageSize >= 0 ? pageSize : null));

                return Optional.some(query);
            } catch (Exception e) {
                e.printStackTrace();
                return Optional.none();
            }
        }
    }
}
