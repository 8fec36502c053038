/*
 * Creates directories by id or by path in a data source. Handle-typed entry points unwrap
 * delegates and dispatch on the handle's runtime kind, and data source overloads open a
 * Default-isolation transaction. Each overload reaches a transaction, asks it for its DSIdMkDir or
 * DSPathMkDir abstraction, and calls createDirectory through flatMap. A transaction without the
 * abstraction returns that lookup's error and creates nothing.
 */
package std.datasource;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSPathMkDir;

class DSStatic05Mkdirs extends DSStatic04List {
    /**
     * Pools are handled for ids only. The path form below routes transactions and data sources,
     * direct or delegated, and returns unsupportedInstance for any other handle.
     */
    public static Result<None, DSErr> mkdirs(
            DSHandle handle,
            Id dir
    ) {
        return Lang.match(
                handle,
                Lang.unmatched(instance -> DSStatic04List.unsupportedInstance(handle)),
                Lang.is(DataSourceTransaction.class, instance -> {
                    return mkdirs(instance, dir);
                }),
                Lang.is(DelegateDataSourceTransaction.class, instance -> {
                    return mkdirs(instance.getDataSourceTransaction(), dir);
                }),
                Lang.is(DataSource.class, instance -> {
                    return mkdirs(instance, dir);
                }),
                Lang.is(DelegateDataSource.class, instance -> {
                    return mkdirs(instance.getDataSource(), dir);
                }),
                Lang.is(DataSourcePool.class, instance -> {
                    return mkdirs(instance, dir);
                }),
                Lang.is(DelegateDataSourcePool.class, instance -> {
                    return mkdirs(instance.getDataSourcePool(), dir);
                })
        );
    }


    public static Result<None, DSErr> mkdirs(
            DSHandleLocal handle,
            Path dir
    ) {
        return Lang.match(
                handle,
                Lang.unmatched(instance -> DSStatic04List.unsupportedInstance(handle)),
                Lang.is(DataSourceTransaction.class, instance -> {
                    return mkdirs(instance, dir);
                }),
                Lang.is(DelegateDataSourceTransaction.class, instance -> {
                    return mkdirs(instance.getDataSourceTransaction(), dir);
                }),
                Lang.is(DataSource.class, instance -> {
                    return mkdirs(instance, dir);
                }),
                Lang.is(DelegateDataSource.class, instance -> {
                    return mkdirs(instance.getDataSource(), dir);
                })
        );
    }


    /**
     * Opens a Default-isolation transaction for the single create call, and its result becomes the
     * transaction's result.
     */
    public static Result<None, DSErr> mkdirs(
            DataSource ds,
            Id dir
    ) {
        return DS.executeTransaction(
                ds,
                DataSource.IsolationLevel.Default,
                tx1 -> {
                    return tx1.getAbstraction(DSIdMkDir.class).flatMap(kind -> {
                        return kind.createDirectory(dir);
                    });
                }
        );
    }


    /**
     * Runs in the caller's transaction without opening a new one.
     */
    public static Result<None, DSErr> mkdirs(
            DataSourceTransaction tx,
            Id dir
    ) {
        return tx.getAbstraction(DSIdMkDir.class).flatMap(kind -> {
            return kind.createDirectory(dir);
        });
    }


    public static Result<None, DSErr> mkdirs(
            DataSourcePool pool,
            Id dir
    ) {
        // The pool runs a transaction on the data source that owns the directory id; when none
        // owns it, the result is ResourceNotFound.
        return pool.execute(dir, tx1 -> {
            return mkdirs(tx1, dir);
        });
    }


    /**
     * Path counterpart of the id overload, using the DSPathMkDir abstraction.
     */
    public static Result<None, DSErr> mkdirs(
            DataSource ds,
            Path dir
    ) {
        return DS.executeTransaction(
                ds,
                DataSource.IsolationLevel.Default,
                tx1 -> {
                    return tx1.getAbstraction(DSPathMkDir.class).flatMap(kind -> {
                        return kind.createDirectory(dir);
                    });
                }
        );
    }


    public static Result<None, DSErr> mkdirs(
            DataSourceTransaction tx,
            Path dir
    ) {
        return tx.getAbstraction(DSPathMkDir.class).flatMap(kind -> {
            return kind.createDirectory(dir);
        });
    }
}
