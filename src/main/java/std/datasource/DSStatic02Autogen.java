/*
 * Reads typed Field values from a DataSource and returns them as fixed-size typed lists wrapped in
 * Result<..., DSErr>. getAbstractions opens a transaction, at a chosen isolation level or the
 * default one, and passes one abstraction to a callback. getIdElement and getPathElement each
 * build one Query that projects the requested classes and filters on DTId or DTPath. They run it
 * through the inherited query with DSStatic09Get::getNextEntry and check the classes in argument
 * order, so the first failing class supplies the error. getPathChildren filters on DTParentPath
 * plus an extra filter, applies a sorting, skips offset rows with move, and hands the rest through
 * a DrainingIterator to the caller's andThen; consumePathChildren repeats the ten-class row
 * handling with a loop.
 */
package std.datasource;

import java.util.ArrayList;

import std.Function;
import std.Functions.Function1;
import std.Result;
import std.TypedList;
import std.TypedList.TList10;
import std.TypedList.TList2;
import std.TypedList.TList3;
import std.TypedList.TList4;
import std.TypedList.TList5;
import std.TypedList.TList6;
import std.TypedList.TList7;
import std.TypedList.TList8;
import std.TypedList.TList9;
import std.datasource.DataSource.IsolationLevel;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery.Filter;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.ProjectionBuilder;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.Sorting;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;

/**
 * Extends DSStatic01Query so the unqualified query(source, query, handler) calls below resolve to
 * it. The class declares no fields, so each method depends only on its arguments and on the static
 * helpers it calls.
 */
class DSStatic02Autogen extends DSStatic01Query {
    /**
     * Runs and inside a transaction opened on source at the given level. Inside the lambda, the
     * transaction handle is asked for its T0 abstraction, and the callback runs only when that
     * lookup succeeds. The lambda's Result goes to DS.executeTransaction, whose return value this
     * method returns unchanged. Unlike the other helpers here, T0 is not bounded by Field.
     */
    public static <R, T0>
    Result<R, DSErr> getAbstractions(DataSource source, IsolationLevel level, Class<T0> t0, Function1<Result<R, DSErr>, T0> and) {
        // matchR sends an ok abstraction to and and turns an error into Result.err carrying the
        // same DSErr. A failed lookup therefore never reaches the callback, and the transaction's
        // lambda still returns a Result of the caller's type R.
        return DS.executeTransaction(source, level, it ->
                it.getAbstraction(t0).matchR(abstraction -> and.apply(abstraction), Result::err)
        );
    }
    /**
     * Same as the overload above, but the isolation level is fixed to IsolationLevel.Default for
     * callers that do not pick one.
     */
    public static <R, T0>
    Result<R, DSErr> getAbstractions(DataSource source, Class<T0> t0, Function1<Result<R, DSErr>, T0> and) {
        // The body matches the explicit-level overload except for the level argument, so a change
        // to the lookup or error forwarding has to be made in both.
        return DS.executeTransaction(source, IsolationLevel.Default, it ->
                it.getAbstraction(t0).matchR(abstraction -> and.apply(abstraction), Result::err)
        );
    }

    /**
     * Fetches one field of the entry whose DTId equals id and returns it as a one-element TList1.
     * Every getIdElement and getPathElement overload follows this shape; only the number of
     * selected classes and the filtered column change. A DSErr from the query, from the handler or
     * from the field lookup becomes the method's error.
     */
    public static <T0 extends Field>
    Result<TypedList.TList1<T0>, DSErr> getIdElement(
            DataSource source,
            Id id,
            Class<T0> t0) {
        // The query projects only t0, filters where DTId is id and sets no sorting.
        // DSStatic09Get::getNextEntry is passed as the handler, and its outcome is matched: an ok
        // value is read through getAbstraction(t0), and an error is forwarded by Result::err.
        // getAbstraction(t0) is evaluated again for getErr or get, so the lookup runs twice on
        // either branch.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTId.class)
                                .is(id)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : Result.ok(TypedList.create(
                            it.getAbstraction(t0).get()
                        )),
                Result::err
        );
    }
    /**
     * Two-field form of the DTId lookup. It selects t0 and then t1, and the returned TList2 holds
     * the T0 value first and the T1 value second.
     */
    public static <T0 extends Field, T1 extends Field>
    Result<TypedList.TList2<T0, T1>, DSErr> getIdElement(
            DataSource source,
            Id id,
            Class<T0> t0, Class<T1> t1) {
        // The classes are checked left to right in nested conditionals. If t0 fails, its error is
        // returned and t1 is never looked up; TypedList.create runs only when both succeed.
        // Example: t0 ok and t1 failing with error E gives Result.err(E).
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTId.class)
                                .is(id)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get()
                        ))))
                ,
                Result::err
        );
    }
    /**
     * Three-field form of the DTId lookup. The order of values in the TList3 follows the argument
     * order t0, t1, t2.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field>
    Result<TypedList.TList3<T0, T1, T2>, DSErr> getIdElement(
            DataSource source,
            Id id,
            Class<T0> t0, Class<T1> t1, Class<T2> t2) {
        // The nesting is three deep. An error from t2 is reported only when t0 and t1 both
        // succeeded, so the returned error always belongs to the first failing class in argument
        // order.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTId.class)
                                .is(id)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get()
                        )))))
                ,
                Result::err
        );
    }
    /**
     * Four-field form, the widest getIdElement overload in this class; lookups by id with more
     * fields have no overload here.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field>
    Result<TypedList.TList4<T0, T1, T2, T3>, DSErr> getIdElement(
            DataSource source,
            Id id,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3) {
        // The projection list and the read-back chain are written separately and must name the
        // same classes in the same order. A change to one of the four select calls needs the
        // matching change in the conditional chain and the create call.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .select(t3)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTId.class)
                                .is(id)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : (it.getAbstraction(t3).hasErr()
                                    ? Result.err(it.getAbstraction(t3).getErr())
                                    : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get(), 
                        it.getAbstraction(t3).get()
                        ))))))
                ,
                Result::err
        );
    }

    /**
     * Same as the one-field getIdElement, but the filter is DTPath equal to path, so the entry is
     * chosen by its path instead of its id.
     */
    public static <T0 extends Field>
    Result<TypedList.TList1<T0>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0) {
        // The only difference from getIdElement is the filter column,
        // where(DTPath.class).is(path). SortingBuilder.none() adds no ordering.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : Result.ok(TypedList.create(
                            it.getAbstraction(t0).get()
                        )),
                Result::err
        );
    }
    /**
     * Two-field path lookup returning TList2<T0, T1>. A DSErr from the query itself passes through
     * Result::err before any field is read.
     */
    public static <T0 extends Field, T1 extends Field>
    Result<TypedList.TList2<T0, T1>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1) {
        // Example trace: the query succeeds, getAbstraction(t0) is ok and getAbstraction(t1) has
        // an error. The second conditional returns Result.err with t1's DSErr, and the list is
        // never built.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get()
                        ))))
                ,
                Result::err
        );
    }
    /**
     * Three-field path lookup. It behaves like the three-field getIdElement except that it filters
     * on DTPath.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field>
    Result<TypedList.TList3<T0, T1, T2>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2) {
        // The projection order t0, t1, t2 matches both the check order and the order of values in
        // the returned TList3.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get()
                        )))))
                ,
                Result::err
        );
    }
    /**
     * Four-field path lookup returning TList4. It is the largest arity that getIdElement and
     * getPathElement share.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field>
    Result<TypedList.TList4<T0, T1, T2, T3>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3) {
        // All four classes are read from the same matched value it, so the values in the TList4
        // describe a single entry. They are not gathered from separate queries.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .select(t3)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : (it.getAbstraction(t3).hasErr()
                                    ? Result.err(it.getAbstraction(t3).getErr())
                                    : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get(), 
                        it.getAbstraction(t3).get()
                        ))))))
                ,
                Result::err
        );
    }
    /**
     * Five-field path lookup returning TList5. From five fields up, only getPathElement has
     * overloads; getIdElement stops at four.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field>
    Result<TypedList.TList5<T0, T1, T2, T3, T4>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4) {
        // Five checks run before TypedList.create. On success that makes ten getAbstraction calls:
        // five in the hasErr tests and five more in the create arguments.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .select(t3)
                                .select(t4)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : (it.getAbstraction(t3).hasErr()
                                    ? Result.err(it.getAbstraction(t3).getErr())
                                    : (it.getAbstraction(t4).hasErr()
                                        ? Result.err(it.getAbstraction(t4).getErr())
                                        : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get(), 
                        it.getAbstraction(t3).get(), 
                        it.getAbstraction(t4).get()
                        )))))))
                ,
                Result::err
        );
    }
    /**
     * Six-field path lookup returning TList6 in argument order.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field>
    Result<TypedList.TList6<T0, T1, T2, T3, T4, T5>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5) {
        // Error precedence example: if t2 and t4 both fail, t2's error is returned. The chain
        // stops at t2, so t4 is never looked up.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .select(t3)
                                .select(t4)
                                .select(t5)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : (it.getAbstraction(t3).hasErr()
                                    ? Result.err(it.getAbstraction(t3).getErr())
                                    : (it.getAbstraction(t4).hasErr()
                                        ? Result.err(it.getAbstraction(t4).getErr())
                                        : (it.getAbstraction(t5).hasErr()
                                            ? Result.err(it.getAbstraction(t5).getErr())
                                            : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get(), 
                        it.getAbstraction(t3).get(), 
                        it.getAbstraction(t4).get(), 
                        it.getAbstraction(t5).get()
                        ))))))))
                ,
                Result::err
        );
    }
    /**
     * Seven-field path lookup returning TList7.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field>
    Result<TypedList.TList7<T0, T1, T2, T3, T4, T5, T6>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6) {
        // One query projects all seven classes. Filtering on DTPath keeps the read to the entry at
        // path instead of scanning the source.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .select(t3)
                                .select(t4)
                                .select(t5)
                                .select(t6)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : (it.getAbstraction(t3).hasErr()
                                    ? Result.err(it.getAbstraction(t3).getErr())
                                    : (it.getAbstraction(t4).hasErr()
                                        ? Result.err(it.getAbstraction(t4).getErr())
                                        : (it.getAbstraction(t5).hasErr()
                                            ? Result.err(it.getAbstraction(t5).getErr())
                                            : (it.getAbstraction(t6).hasErr()
                                                ? Result.err(it.getAbstraction(t6).getErr())
                                                : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get(), 
                        it.getAbstraction(t3).get(), 
                        it.getAbstraction(t4).get(), 
                        it.getAbstraction(t5).get(), 
                        it.getAbstraction(t6).get()
                        )))))))))
                ,
                Result::err
        );
    }
    /**
     * Eight-field path lookup returning TList8.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field>
    Result<TypedList.TList8<T0, T1, T2, T3, T4, T5, T6, T7>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6, Class<T7> t7) {
        // The eight select calls must stay in step with the eight conditional checks and the eight
        // create arguments. Dropping a class from one of the three places would mismatch the type
        // parameters or leave a class unread.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .select(t3)
                                .select(t4)
                                .select(t5)
                                .select(t6)
                                .select(t7)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : (it.getAbstraction(t3).hasErr()
                                    ? Result.err(it.getAbstraction(t3).getErr())
                                    : (it.getAbstraction(t4).hasErr()
                                        ? Result.err(it.getAbstraction(t4).getErr())
                                        : (it.getAbstraction(t5).hasErr()
                                            ? Result.err(it.getAbstraction(t5).getErr())
                                            : (it.getAbstraction(t6).hasErr()
                                                ? Result.err(it.getAbstraction(t6).getErr())
                                                : (it.getAbstraction(t7).hasErr()
                                                    ? Result.err(it.getAbstraction(t7).getErr())
                                                    : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get(), 
                        it.getAbstraction(t3).get(), 
                        it.getAbstraction(t4).get(), 
                        it.getAbstraction(t5).get(), 
                        it.getAbstraction(t6).get(), 
                        it.getAbstraction(t7).get()
                        ))))))))))
                ,
                Result::err
        );
    }
    /**
     * Nine-field path lookup returning TList9.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field>
    Result<TypedList.TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6, Class<T7> t7, Class<T8> t8) {
        // If every class succeeds, the result is Result.ok holding a TList9 in argument order. If
        // any fails, the result is the first failure's DSErr, and no partial list is ever
        // returned.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .select(t3)
                                .select(t4)
                                .select(t5)
                                .select(t6)
                                .select(t7)
                                .select(t8)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : (it.getAbstraction(t3).hasErr()
                                    ? Result.err(it.getAbstraction(t3).getErr())
                                    : (it.getAbstraction(t4).hasErr()
                                        ? Result.err(it.getAbstraction(t4).getErr())
                                        : (it.getAbstraction(t5).hasErr()
                                            ? Result.err(it.getAbstraction(t5).getErr())
                                            : (it.getAbstraction(t6).hasErr()
                                                ? Result.err(it.getAbstraction(t6).getErr())
                                                : (it.getAbstraction(t7).hasErr()
                                                    ? Result.err(it.getAbstraction(t7).getErr())
                                                    : (it.getAbstraction(t8).hasErr()
                                                        ? Result.err(it.getAbstraction(t8).getErr())
                                                        : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get(), 
                        it.getAbstraction(t3).get(), 
                        it.getAbstraction(t4).get(), 
                        it.getAbstraction(t5).get(), 
                        it.getAbstraction(t6).get(), 
                        it.getAbstraction(t7).get(), 
                        it.getAbstraction(t8).get()
                        )))))))))))
                ,
                Result::err
        );
    }
    /**
     * Ten-field path lookup returning TList10, the largest arity for getPathElement in this class.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field, T9 extends Field>
    Result<TypedList.TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9>, DSErr> getPathElement(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6, Class<T7> t7, Class<T8> t8, Class<T9> t9) {
        // The ten-deep chain follows the same rule as the smaller overloads. For example, if only
        // t9 fails, all nine earlier classes are looked up twice each in checks and the call ends
        // with t9's error.
        return query(
                source,
                Query.create(
                        ProjectionBuilder.declare()
                                .select(t0)
                                .select(t1)
                                .select(t2)
                                .select(t3)
                                .select(t4)
                                .select(t5)
                                .select(t6)
                                .select(t7)
                                .select(t8)
                                .select(t9)
                                .finish(),
                        FilterBuilder.declare()
                                .where(DTPath.class)
                                .is(path)
                                .finish(),
                        SortingBuilder.none()
                ),
                DSStatic09Get::getNextEntry
        ).matchR(
                it -> (it.getAbstraction(t0).hasErr()
                        ? Result.err(it.getAbstraction(t0).getErr())
                        : (it.getAbstraction(t1).hasErr()
                            ? Result.err(it.getAbstraction(t1).getErr())
                            : (it.getAbstraction(t2).hasErr()
                                ? Result.err(it.getAbstraction(t2).getErr())
                                : (it.getAbstraction(t3).hasErr()
                                    ? Result.err(it.getAbstraction(t3).getErr())
                                    : (it.getAbstraction(t4).hasErr()
                                        ? Result.err(it.getAbstraction(t4).getErr())
                                        : (it.getAbstraction(t5).hasErr()
                                            ? Result.err(it.getAbstraction(t5).getErr())
                                            : (it.getAbstraction(t6).hasErr()
                                                ? Result.err(it.getAbstraction(t6).getErr())
                                                : (it.getAbstraction(t7).hasErr()
                                                    ? Result.err(it.getAbstraction(t7).getErr())
                                                    : (it.getAbstraction(t8).hasErr()
                                                        ? Result.err(it.getAbstraction(t8).getErr())
                                                        : (it.getAbstraction(t9).hasErr()
                                                            ? Result.err(it.getAbstraction(t9).getErr())
                                                            : Result.ok(TypedList.create(
                        it.getAbstraction(t0).get(), 
                        it.getAbstraction(t1).get(), 
                        it.getAbstraction(t2).get(), 
                        it.getAbstraction(t3).get(), 
                        it.getAbstraction(t4).get(), 
                        it.getAbstraction(t5).get(), 
                        it.getAbstraction(t6).get(), 
                        it.getAbstraction(t7).get(), 
                        it.getAbstraction(t8).get(), 
                        it.getAbstraction(t9).get()
                        ))))))))))))
                ,
                Result::err
        );
    }
    /**
     * Two-field convenience form. It delegates with WhenError.fail(), offset 0,
     * FilterBuilder.none() as the extra filter and SortingBuilder.none(). As a result, it covers
     * every entry whose DTParentPath is path, with no requested order.
     */
    public static <R, T0 extends Field, T1 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1,
            Function<Result<R, DSErr>, Iterable<TList2<T0, T1>>> andThen
    ) {
        // The argument order must match the full overload: source, whenError, offset, extra
        // filter, sorting, then path, the classes and andThen.
        return getPathChildren(
                source,
                WhenError.fail(),
                0,
                FilterBuilder.none(),
                SortingBuilder.none(),
                path,
                t0, t1,
                andThen
        );
    }
    /**
     * Reads the entries whose DTParentPath equals path and that also satisfy pre, ordered by
     * sorting. It skips offset of them and gives the rest to andThen as TList2 rows. andThen
     * receives an empty list when too few rows exist or when whenError tolerates a move error; a
     * move error that whenError rejects is returned instead.
     */
    public static <R, T0 extends Field, T1 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            WhenError whenError,
            long offset,
            Filter pre,
            Sorting sorting,
            Path path,
            Class<T0> t0, Class<T1> t1,
            Function<Result<R, DSErr>, Iterable<TList2<T0, T1>>> andThen
    ) {
        // The query is built before query is called, so the lambda only has to deal with rows. pre
        // is concatenated after the parent-path condition, so FilterBuilder.none() leaves that
        // condition alone. sorting is used as given, so offset skips rows in that order.
        Query query = Query.create(
                ProjectionBuilder
                        .declare()
                        .select(t0)
                        .select(t1)
                        .finish(),
                FilterBuilder
                        .declare()
                        .where(DTParentPath.class)
                        .is(path)
                        .concat(pre)
                        .finish(),
                sorting
        );
        // The lambda receives the row iterator for the query, and whatever Result it returns
        // becomes this method's result through query.
        return query(
                source,
                query,
                it -> {
                    // skip the first offset rows; fewer rows than that leaves nothing to return
                    var move = it.move(offset);
                    // move yields either a count of rows it moved past or a DSErr. The two cases
                    // are handled separately below.
                    if (move.isOk()) {
                        // Example: with offset 5 and at least 5 matching rows, move yields 5 and
                        // the remaining rows are drained. With only 3 rows it yields 3, this test
                        // fails and andThen gets an empty list. With offset 0, the drain runs when
                        // move reports 0.
                        if (move.get() == offset) {
                            // For each row, the mapper checks t0 and then t1 and produces
                            // Ok(TList2) or the first failing class's DSErr. DrainingIterator
                            // wraps the row iterator with that mapper and with whenError, and
                            // drain receives andThen together with that wrapper; its Result is
                            // returned from the lambda.
                            return DrainingIterator.drain(andThen,
                                    new DrainingIterator<>(
                                            whenError,
                                            it,
                                            row -> (row.getAbstraction(t0).hasErr()
                                                    ? Result.err(row.getAbstraction(t0).getErr())
                                                    : (row.getAbstraction(t1).hasErr()
                                                    ? Result.err(row.getAbstraction(t1).getErr())
                                                    : Result.ok(TypedList.create(row.getAbstraction(t0).get(),
                                                                                                                                row.getAbstraction(t1).get()
                                            ))))
                                    )
                            );
                        } else {
                            // An empty ArrayList with capacity 0 is passed, not null, so andThen
                            // always gets an Iterable it can loop over.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    } else {
                        // whenError decides from the error's type alone whether to stop. Other
                        // details of the DSErr do not affect the choice.
                        if (whenError.needToFail(move.getErr().getType())) {
                            // Failing returns the move error itself, and andThen is not called on
                            // this path.
                            return Result.err(move.getErr());
                        } else {
                            // A tolerated move error is treated like having no rows: andThen still
                            // runs, with an empty list, and its Result is returned.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }
    /**
     * Three-field convenience form. It fixes WhenError.fail(), offset 0, no extra filter and no
     * sorting, then defers to the full overload below.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2,
            Function<Result<R, DSErr>, Iterable<TList3<T0, T1, T2>>> andThen
    ) {
        // The literal 0 is widened to the long offset parameter. With it, move is asked to skip
        // nothing before draining.
        return getPathChildren(
                source,
                WhenError.fail(),
                0,
                FilterBuilder.none(),
                SortingBuilder.none(),
                path,
                t0, t1, t2,
                andThen
        );
    }
    /**
     * Three-field form of the child listing. It has the same query shape and offset handling as
     * the two-field form, and rows arrive at andThen as TList3<T0, T1, T2>.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            WhenError whenError,
            long offset,
            Filter pre,
            Sorting sorting,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2,
            Function<Result<R, DSErr>, Iterable<TList3<T0, T1, T2>>> andThen
    ) {
        // The projection lists t0, t1 and t2. The filter is DTParentPath equal to path followed by
        // pre, and sorting fixes the order that offset is counted in.
        Query query = Query.create(
                ProjectionBuilder
                        .declare()
                        .select(t0)
                        .select(t1)
                        .select(t2)
                        .finish(),
                FilterBuilder
                        .declare()
                        .where(DTParentPath.class)
                        .is(path)
                        .concat(pre)
                        .finish(),
                sorting
        );
        // The handler lambda captures offset, whenError, the three classes and andThen. It does
        // not capture query or source, so the iterator it is given is its only link to the data.
        return query(
                source,
                query,
                it -> {
                    // skip the first offset rows; fewer rows than that leaves nothing to return
                    var move = it.move(offset);
                    // When move succeeds, the count it reports decides between draining and an
                    // empty result.
                    if (move.isOk()) {
                        // Example: offset 2 with 10 children gives 2, so children 3 to 10 are
                        // drained. Offset 12 with 10 children gives 10, so andThen sees no rows.
                        if (move.get() == offset) {
                            // The row mapper nests three checks. A row with t1 failing yields that
                            // DSErr even if t2 would also fail, since t2 is never reached.
                            return DrainingIterator.drain(andThen,
                                    new DrainingIterator<>(
                                            whenError,
                                            it,
                                            row -> (row.getAbstraction(t0).hasErr()
                                                    ? Result.err(row.getAbstraction(t0).getErr())
                                                    : (row.getAbstraction(t1).hasErr()
                                                    ? Result.err(row.getAbstraction(t1).getErr())
                                                    : (row.getAbstraction(t2).hasErr()
                                                    ? Result.err(row.getAbstraction(t2).getErr())
                                                    : Result.ok(TypedList.create(row.getAbstraction(t0).get(),
                                                                                                                                row.getAbstraction(t1).get(),
                                                                                                                                row.getAbstraction(t2).get()
                                            )))))
                                    )
                            );
                        } else {
                            // Fewer rows than offset is not an error here: the caller's callback
                            // still runs, with an empty list.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    } else {
                        // Only move errors reach this branch; errors from individual rows are
                        // handled by the DrainingIterator, which also receives whenError.
                        if (whenError.needToFail(move.getErr().getType())) {
                            // The DSErr is returned as produced by move, not wrapped or
                            // translated.
                            return Result.err(move.getErr());
                        } else {
                            // Ignoring the error keeps the callback contract: andThen is called
                            // once, here with no rows.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }
    /**
     * Four-field convenience form, with the same fixed defaults as the smaller convenience
     * overloads.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3,
            Function<Result<R, DSErr>, Iterable<TList4<T0, T1, T2, T3>>> andThen
    ) {
        // WhenError.fail() is the policy handed to the full overload; whether a given error type
        // then stops the call is decided by its needToFail.
        return getPathChildren(
                source,
                WhenError.fail(),
                0,
                FilterBuilder.none(),
                SortingBuilder.none(),
                path,
                t0, t1, t2, t3,
                andThen
        );
    }
    /**
     * Four-field form of the child listing, delivering TList4 rows to andThen after skipping
     * offset matching entries.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            WhenError whenError,
            long offset,
            Filter pre,
            Sorting sorting,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3,
            Function<Result<R, DSErr>, Iterable<TList4<T0, T1, T2, T3>>> andThen
    ) {
        // pre can narrow the children further. For example, a filter on another column,
        // concatenated after the DTParentPath condition, reduces the rows that move and the drain
        // see.
        Query query = Query.create(
                ProjectionBuilder
                        .declare()
                        .select(t0)
                        .select(t1)
                        .select(t2)
                        .select(t3)
                        .finish(),
                FilterBuilder
                        .declare()
                        .where(DTParentPath.class)
                        .is(path)
                        .concat(pre)
                        .finish(),
                sorting
        );
        // Everything after the query is built happens inside this lambda, so the offset skip and
        // the draining both work on the same iterator.
        return query(
                source,
                query,
                it -> {
                    // skip the first offset rows; fewer rows than that leaves nothing to return
                    var move = it.move(offset);
                    // The ok branch is tested first, so move.get() is only read when move really
                    // holds a count.
                    if (move.isOk()) {
                        // Comparing the count with offset tells a full skip from running out of
                        // rows. Example: offset 4 with 4 children gives 4, the drain runs over
                        // zero remaining rows, and what andThen then receives is left to drain.
                        if (move.get() == offset) {
                            // This mapper adds a fourth check for t3 before TypedList.create. A
                            // row whose four lookups all succeed becomes Ok(TList4) in argument
                            // order.
                            return DrainingIterator.drain(andThen,
                                    new DrainingIterator<>(
                                            whenError,
                                            it,
                                            row -> (row.getAbstraction(t0).hasErr()
                                                    ? Result.err(row.getAbstraction(t0).getErr())
                                                    : (row.getAbstraction(t1).hasErr()
                                                    ? Result.err(row.getAbstraction(t1).getErr())
                                                    : (row.getAbstraction(t2).hasErr()
                                                    ? Result.err(row.getAbstraction(t2).getErr())
                                                    : (row.getAbstraction(t3).hasErr()
                                                    ? Result.err(row.getAbstraction(t3).getErr())
                                                    : Result.ok(TypedList.create(row.getAbstraction(t0).get(),
                                                                                                                                row.getAbstraction(t1).get(),
                                                                                                                                row.getAbstraction(t2).get(),
                                                                                                                                row.getAbstraction(t3).get()
                                            ))))))
                                    )
                            );
                        } else {
                            // This branch is reached when the source holds fewer matching rows
                            // than offset, as in offset 7 with 5 children.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    } else {
                        // getType() is what whenError judges. Two errors of the same type get the
                        // same treatment.
                        if (whenError.needToFail(move.getErr().getType())) {
                            // Returning here ends the call without running andThen, so any work
                            // the callback would do is skipped.
                            return Result.err(move.getErr());
                        } else {
                            // Mirrors the short-result branch above: a tolerated move error and
                            // too few rows look the same to andThen.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }
    /**
     * Five-field convenience form. It fills in the four defaulted arguments and forwards path, the
     * five classes and andThen.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4,
            Function<Result<R, DSErr>, Iterable<TList5<T0, T1, T2, T3, T4>>> andThen
    ) {
        // Passing FilterBuilder.none() as pre leaves the parent-path condition as the only filter
        // in the full overload.
        return getPathChildren(
                source,
                WhenError.fail(),
                0,
                FilterBuilder.none(),
                SortingBuilder.none(),
                path,
                t0, t1, t2, t3, t4,
                andThen
        );
    }
    /**
     * Five-field form of the child listing; andThen receives TList5 rows built from each row left
     * after the offset skip.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            WhenError whenError,
            long offset,
            Filter pre,
            Sorting sorting,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4,
            Function<Result<R, DSErr>, Iterable<TList5<T0, T1, T2, T3, T4>>> andThen
    ) {
        // The five select calls set the projection, and the same five classes are read back per
        // row by the mapper below, in that order.
        Query query = Query.create(
                ProjectionBuilder
                        .declare()
                        .select(t0)
                        .select(t1)
                        .select(t2)
                        .select(t3)
                        .select(t4)
                        .finish(),
                FilterBuilder
                        .declare()
                        .where(DTParentPath.class)
                        .is(path)
                        .concat(pre)
                        .finish(),
                sorting
        );
        // query runs this lambda with the iterator over matching rows, and its return value passes
        // back through query as this method's Result.
        return query(
                source,
                query,
                it -> {
                    // skip the first offset rows; fewer rows than that leaves nothing to return
                    var move = it.move(offset);
                    // A count from move means the skip itself worked; it may still have stopped
                    // short of offset.
                    if (move.isOk()) {
                        // Example: offset 0 with no children gives 0, so the drain runs on an
                        // empty iterator rather than taking the short-result branch.
                        if (move.get() == offset) {
                            // Five nested checks per row mean a row fails on the earliest of t0 to
                            // t4 that has an error; when all pass, TypedList.create gets the five
                            // values.
                            return DrainingIterator.drain(andThen,
                                    new DrainingIterator<>(
                                            whenError,
                                            it,
                                            row -> (row.getAbstraction(t0).hasErr()
                                                    ? Result.err(row.getAbstraction(t0).getErr())
                                                    : (row.getAbstraction(t1).hasErr()
                                                    ? Result.err(row.getAbstraction(t1).getErr())
                                                    : (row.getAbstraction(t2).hasErr()
                                                    ? Result.err(row.getAbstraction(t2).getErr())
                                                    : (row.getAbstraction(t3).hasErr()
                                                    ? Result.err(row.getAbstraction(t3).getErr())
                                                    : (row.getAbstraction(t4).hasErr()
                                                    ? Result.err(row.getAbstraction(t4).getErr())
                                                    : Result.ok(TypedList.create(row.getAbstraction(t0).get(),
                                                                                                                                row.getAbstraction(t1).get(),
                                                                                                                                row.getAbstraction(t2).get(),
                                                                                                                                row.getAbstraction(t3).get(),
                                                                                                                                row.getAbstraction(t4).get()
                                            )))))))
                                    )
                            );
                        } else {
                            // An empty ArrayList stands for no rows, so the callback's type stays
                            // Iterable<TList5<...>> in all branches.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    } else {
                        // The policy check keys on the DSErr type from move, so the same WhenError
                        // can be reused across overloads of any arity.
                        if (whenError.needToFail(move.getErr().getType())) {
                            // The move error is returned as is, not folded into an empty result.
                            return Result.err(move.getErr());
                        } else {
                            // andThen runs with no rows, and its Result becomes the method's
                            // result.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }
    /**
     * Six-field convenience form, with the same defaults: fail policy, zero offset, no extra
     * filter and no sorting.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5,
            Function<Result<R, DSErr>, Iterable<TList6<T0, T1, T2, T3, T4, T5>>> andThen
    ) {
        // Delegation keeps the defaults in one place per arity. The full overload below does all
        // the work.
        return getPathChildren(
                source,
                WhenError.fail(),
                0,
                FilterBuilder.none(),
                SortingBuilder.none(),
                path,
                t0, t1, t2, t3, t4, t5,
                andThen
        );
    }
    /**
     * Six-field form of the child listing; rows reach andThen as TList6<T0, T1, T2, T3, T4, T5>.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            WhenError whenError,
            long offset,
            Filter pre,
            Sorting sorting,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5,
            Function<Result<R, DSErr>, Iterable<TList6<T0, T1, T2, T3, T4, T5>>> andThen
    ) {
        // The parent path is the first filter condition and pre follows it, the same order every
        // full getPathChildren overload uses.
        Query query = Query.create(
                ProjectionBuilder
                        .declare()
                        .select(t0)
                        .select(t1)
                        .select(t2)
                        .select(t3)
                        .select(t4)
                        .select(t5)
                        .finish(),
                FilterBuilder
                        .declare()
                        .where(DTParentPath.class)
                        .is(path)
                        .concat(pre)
                        .finish(),
                sorting
        );
        // The iterator passed into this lambda is used twice: first by move for the offset, then
        // by the DrainingIterator for the rows.
        return query(
                source,
                query,
                it -> {
                    // skip the first offset rows; fewer rows than that leaves nothing to return
                    var move = it.move(offset);
                    // move is called once per query. Its single Result decides the branch for the
                    // whole listing, not per row.
                    if (move.isOk()) {
                        // Example: offset 3 with 3 children gives 3, which equals offset, so
                        // draining begins at the end of the rows.
                        if (move.get() == offset) {
                            // Each row runs six checks. On success that is twelve getAbstraction
                            // calls per row, six in the checks and six in the create arguments.
                            return DrainingIterator.drain(andThen,
                                    new DrainingIterator<>(
                                            whenError,
                                            it,
                                            row -> (row.getAbstraction(t0).hasErr()
                                                    ? Result.err(row.getAbstraction(t0).getErr())
                                                    : (row.getAbstraction(t1).hasErr()
                                                    ? Result.err(row.getAbstraction(t1).getErr())
                                                    : (row.getAbstraction(t2).hasErr()
                                                    ? Result.err(row.getAbstraction(t2).getErr())
                                                    : (row.getAbstraction(t3).hasErr()
                                                    ? Result.err(row.getAbstraction(t3).getErr())
                                                    : (row.getAbstraction(t4).hasErr()
                                                    ? Result.err(row.getAbstraction(t4).getErr())
                                                    : (row.getAbstraction(t5).hasErr()
                                                    ? Result.err(row.getAbstraction(t5).getErr())
                                                    : Result.ok(TypedList.create(row.getAbstraction(t0).get(),
                                                                                                                                row.getAbstraction(t1).get(),
                                                                                                                                row.getAbstraction(t2).get(),
                                                                                                                                row.getAbstraction(t3).get(),
                                                                                                                                row.getAbstraction(t4).get(),
                                                                                                                                row.getAbstraction(t5).get()
                                            ))))))))
                                    )
                            );
                        } else {
                            // Too few rows leads to an empty list for andThen, with no error.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    } else {
                        // The WhenError chosen by the caller, or WhenError.fail() from the
                        // convenience form, is consulted here.
                        if (whenError.needToFail(move.getErr().getType())) {
                            // The DSErr from move ends the listing.
                            return Result.err(move.getErr());
                        } else {
                            // The error is tolerated, and the callback runs on an empty list.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }
    /**
     * Seven-field convenience form, which forwards the seven classes with the standard defaults.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6,
            Function<Result<R, DSErr>, Iterable<TList7<T0, T1, T2, T3, T4, T5, T6>>> andThen
    ) {
        // Only the class list grows with arity. The four defaulted arguments are the same as in
        // every other convenience overload.
        return getPathChildren(
                source,
                WhenError.fail(),
                0,
                FilterBuilder.none(),
                SortingBuilder.none(),
                path,
                t0, t1, t2, t3, t4, t5, t6,
                andThen
        );
    }
    /**
     * Seven-field form of the child listing, delivering TList7 rows to andThen.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            WhenError whenError,
            long offset,
            Filter pre,
            Sorting sorting,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6,
            Function<Result<R, DSErr>, Iterable<TList7<T0, T1, T2, T3, T4, T5, T6>>> andThen
    ) {
        // Seven classes are projected in one query. The mapper later reads them in the same order
        // for each child row.
        Query query = Query.create(
                ProjectionBuilder
                        .declare()
                        .select(t0)
                        .select(t1)
                        .select(t2)
                        .select(t3)
                        .select(t4)
                        .select(t5)
                        .select(t6)
                        .finish(),
                FilterBuilder
                        .declare()
                        .where(DTParentPath.class)
                        .is(path)
                        .concat(pre)
                        .finish(),
                sorting
        );
        // The lambda's outcome is one of three: a move error, andThen on an empty list, or drain's
        // Result.
        return query(
                source,
                query,
                it -> {
                    // skip the first offset rows; fewer rows than that leaves nothing to return
                    var move = it.move(offset);
                    // move is asked for exactly offset rows, and the outcome is checked before any
                    // row is read.
                    if (move.isOk()) {
                        // Example: offset 10 with 25 children gives 10, and the remaining 15 rows
                        // go through the DrainingIterator.
                        if (move.get() == offset) {
                            // The mapper checks t0 through t6 in order. A row with several failing
                            // classes reports only the first, so later failures stay hidden until
                            // the earlier one is fixed.
                            return DrainingIterator.drain(andThen,
                                    new DrainingIterator<>(
                                            whenError,
                                            it,
                                            row -> (row.getAbstraction(t0).hasErr()
                                                    ? Result.err(row.getAbstraction(t0).getErr())
                                                    : (row.getAbstraction(t1).hasErr()
                                                    ? Result.err(row.getAbstraction(t1).getErr())
                                                    : (row.getAbstraction(t2).hasErr()
                                                    ? Result.err(row.getAbstraction(t2).getErr())
                                                    : (row.getAbstraction(t3).hasErr()
                                                    ? Result.err(row.getAbstraction(t3).getErr())
                                                    : (row.getAbstraction(t4).hasErr()
                                                    ? Result.err(row.getAbstraction(t4).getErr())
                                                    : (row.getAbstraction(t5).hasErr()
                                                    ? Result.err(row.getAbstraction(t5).getErr())
                                                    : (row.getAbstraction(t6).hasErr()
                                                    ? Result.err(row.getAbstraction(t6).getErr())
                                                    : Result.ok(TypedList.create(row.getAbstraction(t0).get(),
                                                                                                                                row.getAbstraction(t1).get(),
                                                                                                                                row.getAbstraction(t2).get(),
                                                                                                                                row.getAbstraction(t3).get(),
                                                                                                                                row.getAbstraction(t4).get(),
                                                                                                                                row.getAbstraction(t5).get(),
                                                                                                                                row.getAbstraction(t6).get()
                                            )))))))))
                                    )
                            );
                        } else {
                            // With fewer children than offset, nothing is drained and the callback
                            // sees an empty Iterable.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    } else {
                        // needToFail sees only the error type, so the caller's policy has to be
                        // expressed per type.
                        if (whenError.needToFail(move.getErr().getType())) {
                            // Under a failing policy, andThen is not called and the move error is
                            // returned.
                            return Result.err(move.getErr());
                        } else {
                            // Otherwise, the listing continues as if no rows matched.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }
    /**
     * Eight-field convenience form with the standard defaults.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6, Class<T7> t7,
            Function<Result<R, DSErr>, Iterable<TList8<T0, T1, T2, T3, T4, T5, T6, T7>>> andThen
    ) {
        // The eight classes are passed through in order, so the TList8 positions match the
        // caller's argument order.
        return getPathChildren(
                source,
                WhenError.fail(),
                0,
                FilterBuilder.none(),
                SortingBuilder.none(),
                path,
                t0, t1, t2, t3, t4, t5, t6, t7,
                andThen
        );
    }
    /**
     * Eight-field form of the child listing; andThen receives TList8 rows.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            WhenError whenError,
            long offset,
            Filter pre,
            Sorting sorting,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6, Class<T7> t7,
            Function<Result<R, DSErr>, Iterable<TList8<T0, T1, T2, T3, T4, T5, T6, T7>>> andThen
    ) {
        // The query has eight projected classes, the DTParentPath condition plus pre, and the
        // caller's sorting.
        Query query = Query.create(
                ProjectionBuilder
                        .declare()
                        .select(t0)
                        .select(t1)
                        .select(t2)
                        .select(t3)
                        .select(t4)
                        .select(t5)
                        .select(t6)
                        .select(t7)
                        .finish(),
                FilterBuilder
                        .declare()
                        .where(DTParentPath.class)
                        .is(path)
                        .concat(pre)
                        .finish(),
                sorting
        );
        // The handler converts the row iterator into either an error or the callback's Result. No
        // rows are read outside it.
        return query(
                source,
                query,
                it -> {
                    // skip the first offset rows; fewer rows than that leaves nothing to return
                    var move = it.move(offset);
                    // The offset skip happens before the DrainingIterator exists, so it never sees
                    // the skipped rows.
                    if (move.isOk()) {
                        // Example: offset 1 with 1 child gives 1, which equals offset, so draining
                        // starts with no rows left.
                        if (move.get() == offset) {
                            // Eight checks per row come before the TList8 is created. The first
                            // class with an error decides the row's DSErr.
                            return DrainingIterator.drain(andThen,
                                    new DrainingIterator<>(
                                            whenError,
                                            it,
                                            row -> (row.getAbstraction(t0).hasErr()
                                                    ? Result.err(row.getAbstraction(t0).getErr())
                                                    : (row.getAbstraction(t1).hasErr()
                                                    ? Result.err(row.getAbstraction(t1).getErr())
                                                    : (row.getAbstraction(t2).hasErr()
                                                    ? Result.err(row.getAbstraction(t2).getErr())
                                                    : (row.getAbstraction(t3).hasErr()
                                                    ? Result.err(row.getAbstraction(t3).getErr())
                                                    : (row.getAbstraction(t4).hasErr()
                                                    ? Result.err(row.getAbstraction(t4).getErr())
                                                    : (row.getAbstraction(t5).hasErr()
                                                    ? Result.err(row.getAbstraction(t5).getErr())
                                                    : (row.getAbstraction(t6).hasErr()
                                                    ? Result.err(row.getAbstraction(t6).getErr())
                                                    : (row.getAbstraction(t7).hasErr()
                                                    ? Result.err(row.getAbstraction(t7).getErr())
                                                    : Result.ok(TypedList.create(row.getAbstraction(t0).get(),
                                                                                                                                row.getAbstraction(t1).get(),
                                                                                                                                row.getAbstraction(t2).get(),
                                                                                                                                row.getAbstraction(t3).get(),
                                                                                                                                row.getAbstraction(t4).get(),
                                                                                                                                row.getAbstraction(t5).get(),
                                                                                                                                row.getAbstraction(t6).get(),
                                                                                                                                row.getAbstraction(t7).get()
                                            ))))))))))
                                    )
                            );
                        } else {
                            // Too few rows after the skip gives andThen an empty list, and its
                            // Result is returned.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    } else {
                        // A move error is weighed by type against the caller's WhenError.
                        if (whenError.needToFail(move.getErr().getType())) {
                            // The error goes back unchanged, and andThen does not run.
                            return Result.err(move.getErr());
                        } else {
                            // The tolerated error is treated as no rows, and andThen runs with an
                            // empty list.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }
    /**
     * Nine-field convenience form, forwarding the nine classes with the standard defaults.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6, Class<T7> t7, Class<T8> t8,
            Function<Result<R, DSErr>, Iterable<TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8>>> andThen
    ) {
        // No extra filter and no sorting means the full overload lists all children of path in
        // whatever order the query yields.
        return getPathChildren(
                source,
                WhenError.fail(),
                0,
                FilterBuilder.none(),
                SortingBuilder.none(),
                path,
                t0, t1, t2, t3, t4, t5, t6, t7, t8,
                andThen
        );
    }
    /**
     * Nine-field form of the child listing, delivering TList9 rows to andThen.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            WhenError whenError,
            long offset,
            Filter pre,
            Sorting sorting,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6, Class<T7> t7, Class<T8> t8,
            Function<Result<R, DSErr>, Iterable<TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8>>> andThen
    ) {
        // Nine classes are selected in argument order. The filter starts with DTParentPath equal
        // to path, and pre comes after it.
        Query query = Query.create(
                ProjectionBuilder
                        .declare()
                        .select(t0)
                        .select(t1)
                        .select(t2)
                        .select(t3)
                        .select(t4)
                        .select(t5)
                        .select(t6)
                        .select(t7)
                        .select(t8)
                        .finish(),
                FilterBuilder
                        .declare()
                        .where(DTParentPath.class)
                        .is(path)
                        .concat(pre)
                        .finish(),
                sorting
        );
        // This lambda is the only row handler for the query; query returns whatever it produces.
        return query(
                source,
                query,
                it -> {
                    // skip the first offset rows; fewer rows than that leaves nothing to return
                    var move = it.move(offset);
                    // The branch taken depends on whether move holds a count or a DSErr.
                    if (move.isOk()) {
                        // Example: offset 6 with 4 children gives 4, which differs from 6, so the
                        // empty-list branch runs.
                        if (move.get() == offset) {
                            // The mapper checks nine classes in order and returns Ok(TList9) only
                            // when all nine lookups succeed.
                            return DrainingIterator.drain(andThen,
                                    new DrainingIterator<>(
                                            whenError,
                                            it,
                                            row -> (row.getAbstraction(t0).hasErr()
                                                    ? Result.err(row.getAbstraction(t0).getErr())
                                                    : (row.getAbstraction(t1).hasErr()
                                                    ? Result.err(row.getAbstraction(t1).getErr())
                                                    : (row.getAbstraction(t2).hasErr()
                                                    ? Result.err(row.getAbstraction(t2).getErr())
                                                    : (row.getAbstraction(t3).hasErr()
                                                    ? Result.err(row.getAbstraction(t3).getErr())
                                                    : (row.getAbstraction(t4).hasErr()
                                                    ? Result.err(row.getAbstraction(t4).getErr())
                                                    : (row.getAbstraction(t5).hasErr()
                                                    ? Result.err(row.getAbstraction(t5).getErr())
                                                    : (row.getAbstraction(t6).hasErr()
                                                    ? Result.err(row.getAbstraction(t6).getErr())
                                                    : (row.getAbstraction(t7).hasErr()
                                                    ? Result.err(row.getAbstraction(t7).getErr())
                                                    : (row.getAbstraction(t8).hasErr()
                                                    ? Result.err(row.getAbstraction(t8).getErr())
                                                    : Result.ok(TypedList.create(row.getAbstraction(t0).get(),
                                                                                                                                row.getAbstraction(t1).get(),
                                                                                                                                row.getAbstraction(t2).get(),
                                                                                                                                row.getAbstraction(t3).get(),
                                                                                                                                row.getAbstraction(t4).get(),
                                                                                                                                row.getAbstraction(t5).get(),
                                                                                                                                row.getAbstraction(t6).get(),
                                                                                                                                row.getAbstraction(t7).get(),
                                                                                                                                row.getAbstraction(t8).get()
                                            )))))))))))
                                    )
                            );
                        } else {
                            // An empty list stands for no rows after the offset.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    } else {
                        // whenError receives the type of the move error to decide between stopping
                        // and continuing.
                        if (whenError.needToFail(move.getErr().getType())) {
                            // Stopping returns the DSErr without calling andThen.
                            return Result.err(move.getErr());
                        } else {
                            // Continuing calls andThen with an empty list, so the call completes
                            // normally.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }
    /**
     * Ten-field convenience form, the largest getPathChildren arity, with the standard defaults.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field, T9 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6, Class<T7> t7, Class<T8> t8, Class<T9> t9,
            Function<Result<R, DSErr>, Iterable<TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9>>> andThen
    ) {
        // The defaults match the smaller convenience overloads, so a listing behaves the same
        // apart from how many classes it reads.
        return getPathChildren(
                source,
                WhenError.fail(),
                0,
                FilterBuilder.none(),
                SortingBuilder.none(),
                path,
                t0, t1, t2, t3, t4, t5, t6, t7, t8, t9,
                andThen
        );
    }
    /**
     * Ten-field form of the child listing; andThen receives TList10 rows. consumePathChildren
     * follows the same logic with a loop.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field, T9 extends Field>
    Result<R, DSErr> getPathChildren(
            DataSource source,
            WhenError whenError,
            long offset,
            Filter pre,
            Sorting sorting,
            Path path,
            Class<T0> t0, Class<T1> t1, Class<T2> t2, Class<T3> t3, Class<T4> t4, Class<T5> t5, Class<T6> t6, Class<T7> t7, Class<T8> t8, Class<T9> t9,
            Function<Result<R, DSErr>, Iterable<TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9>>> andThen
    ) {
        // Ten classes are projected, and the parent-path condition is followed by pre. sorting
        // decides which rows the offset skips.
        Query query = Query.create(
                ProjectionBuilder
                        .declare()
                        .select(t0)
                        .select(t1)
                        .select(t2)
                        .select(t3)
                        .select(t4)
                        .select(t5)
                        .select(t6)
                        .select(t7)
                        .select(t8)
                        .select(t9)
                        .finish(),
                FilterBuilder
                        .declare()
                        .where(DTParentPath.class)
                        .is(path)
                        .concat(pre)
                        .finish(),
                sorting
        );
        // The handler applies the offset and then either drains, returns an empty result or
        // returns the move error.
        return query(
                source,
                query,
                it -> {
                    // skip the first offset rows; fewer rows than that leaves nothing to return
                    var move = it.move(offset);
                    // Only a successful move leads to the count comparison below.
                    if (move.isOk()) {
                        // Example: offset 20 with 50 children gives 20, which equals offset, so 30
                        // rows are drained as TList10 values.
                        if (move.get() == offset) {
                            // Ten nested checks per row; on success that is twenty getAbstraction
                            // calls per row, ten in the checks and ten in the create arguments.
                            return DrainingIterator.drain(andThen,
                                    new DrainingIterator<>(
                                            whenError,
                                            it,
                                            row -> (row.getAbstraction(t0).hasErr()
                                                    ? Result.err(row.getAbstraction(t0).getErr())
                                                    : (row.getAbstraction(t1).hasErr()
                                                    ? Result.err(row.getAbstraction(t1).getErr())
                                                    : (row.getAbstraction(t2).hasErr()
                                                    ? Result.err(row.getAbstraction(t2).getErr())
                                                    : (row.getAbstraction(t3).hasErr()
                                                    ? Result.err(row.getAbstraction(t3).getErr())
                                                    : (row.getAbstraction(t4).hasErr()
                                                    ? Result.err(row.getAbstraction(t4).getErr())
                                                    : (row.getAbstraction(t5).hasErr()
                                                    ? Result.err(row.getAbstraction(t5).getErr())
                                                    : (row.getAbstraction(t6).hasErr()
                                                    ? Result.err(row.getAbstraction(t6).getErr())
                                                    : (row.getAbstraction(t7).hasErr()
                                                    ? Result.err(row.getAbstraction(t7).getErr())
                                                    : (row.getAbstraction(t8).hasErr()
                                                    ? Result.err(row.getAbstraction(t8).getErr())
                                                    : (row.getAbstraction(t9).hasErr()
                                                    ? Result.err(row.getAbstraction(t9).getErr())
                                                    : Result.ok(TypedList.create(row.getAbstraction(t0).get(),
                                                                                                                                row.getAbstraction(t1).get(),
                                                                                                                                row.getAbstraction(t2).get(),
                                                                                                                                row.getAbstraction(t3).get(),
                                                                                                                                row.getAbstraction(t4).get(),
                                                                                                                                row.getAbstraction(t5).get(),
                                                                                                                                row.getAbstraction(t6).get(),
                                                                                                                                row.getAbstraction(t7).get(),
                                                                                                                                row.getAbstraction(t8).get(),
                                                                                                                                row.getAbstraction(t9).get()
                                            ))))))))))))
                                    )
                            );
                        } else {
                            // With fewer rows than offset, andThen gets an empty list.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    } else {
                        // The caller's WhenError judges the move error by its type.
                        if (whenError.needToFail(move.getErr().getType())) {
                            // A failing policy returns the move error, and andThen is skipped.
                            return Result.err(move.getErr());
                        } else {
                            // A tolerated error is treated as no rows, and andThen runs with an
                            // empty list.
                            return andThen.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }

    /**
     * Body of the ten-field getPathChildren row lambda as a static method, for
     * PathChildrenLambda: skips offset rows, then hands the rows as TList10 to andThen.
     */
    static Result consumePathChildren(long offset, Function andThen, WhenError whenError,
                                      Class t0, Class t1, Class t2, Class t3, Class t4,
                                      Class t5, Class t6, Class t7, Class t8, Class t9, Iterator it) {
        // Putting the ten classes in an array lets one loop replace the ten nested checks of the
        // typed overload. Index i in types matches position i in the created TList10.
        final Class[] types = {t0, t1, t2, t3, t4, t5, t6, t7, t8, t9};
        // move runs before anything else, so the iterator is already past offset rows when the
        // DrainingIterator starts reading it.
        Result<Long, DSErr> move = it.move(offset);
        // The error case is tested first and the count second. The typed overloads test isOk
        // first, but both orders lead to the same three outcomes.
        if (move.hasErr()) {
            // As in the typed overloads, the decision depends only on the error's type.
            if (whenError.needToFail(move.getErr().getType())) {
                // The move error is returned, and andThen is not called.
                return Result.err(move.getErr());
            }
            // The cast to Result is needed because andThen is a raw Function here; the value it
            // returns is passed back unchanged.
            return (Result) andThen.apply(new ArrayList<>(0));
        }
        // Example: offset 10 with only 7 rows gives 7, which differs from 10, so andThen gets an
        // empty list.
        if (move.get() != offset) {
            return (Result) andThen.apply(new ArrayList<>(0));
        }
        // The raw iterator is cast to Iterator<DTO> and the DrainingIterator is typed Object and
        // DTO, so the raw arguments fit the generic drain call. Rows then go through the lambda
        // below.
        return (Result) DrainingIterator.drain(andThen, new DrainingIterator<Object, DTO>(whenError, (Iterator<DTO>) it, row -> {
            // A new array is made for each row, so values from one row never carry over into the
            // next TList10.
            Object[] values = new Object[types.length];
            // The loop walks types in order 0 to 9, which gives the same error precedence as the
            // nested conditionals.
            for (int i = 0; i < types.length; i++) {
                // Each class is looked up once and its Result kept in v. The success path
                // therefore makes ten getAbstraction calls per row instead of the typed overload's
                // twenty.
                Result<? extends Field, DSErr> v = row.getAbstraction(types[i]);
                // The first failing class ends the row with its DSErr, and the classes after it
                // are not looked up.
                if (v.hasErr()) {
                    return Result.err(v.getErr());
                }
                // Slot i receives the value for types[i], which keeps positions aligned with the
                // t0 to t9 parameters.
                values[i] = v.get();
            }
            // This line is reached only when all ten lookups succeeded, so every slot holds a
            // value. TypedList.create then builds the TList10 in parameter order.
            return Result.ok(TypedList.create(values[0], values[1], values[2], values[3], values[4],
                    values[5], values[6], values[7], values[8], values[9]));
        }));
    }
}
