/*
 * Wraps a ProjectProcessor so that it runs only while the project's stored version is below the
 * migration's version, and then records that version in the same transaction. Versions are longs
 * built from a date and time, so later timestamps give larger numbers. For example, 2018-02-12
 * 01:04 with zero seconds becomes 20180212010400. Ordering, equality and hashing look only at the
 * version, so two migrations with the same timestamp count as the same migration whatever their
 * delegate or comment.
 */
package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Delivers a proxy implementation to make the given {@link ProjectProcessor} pre-prefixed with a version check.
 * Multiple migrations must be consecutively sorted.
 */
public final class Migration implements ProjectProcessor<None>, Comparable<Migration> {
    private final String mComment;
    private final long mVersion;
    private final ProjectProcessor<?> mDelegate;


    /**
     * This is an internal constructor, which must not be used directly, because the given version number must be proven to be legit
     */
    private Migration(ProjectProcessor<?> delegate, long version, String comment) {
        mComment = comment;
        mVersion = version;
        mDelegate = delegate;
    }

    /**
     * Skips the date checks that create performs, so the caller chooses the version number
     * directly.
     */
    public static Migration createFromExplicitVersion(ProjectProcessor<?> delegate, long version, String comment) {
        return new Migration(delegate, version, comment);
    }

    /**
     * Create a migration with the given simple date-time series.
     *
     * @param shortYear 0 to 9999, e.g. 2018
     * @param month     1 to 12, e.g. 02
     * @param day       1 to 31, e.g. 12
     * @param hour      0 to 23, e.g. 01
     * @param minutes   0 to 59, e.g. 04
     */
    public static Migration create(ProjectProcessor<?> delegate, int shortYear, int month, int day, int hour, int minutes, String comment) {
        return new Migration(delegate, toFixedLong(shortYear, month, day, hour, minutes, 0), comment);
    }

    public static long toFixedLong(int shortYear, int month, int day, int hour, int minutes, int seconds) {
        StringBuilder sb = new StringBuilder();

        if (shortYear < 0 || shortYear > 9999) {
            throw new IllegalArgumentException("misformed year " + shortYear);
        }

        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("misformed month " + month);
        }

        if (day < 1 || day > 31) {
            throw new IllegalArgumentException("misformed day " + day);
        }

        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("misformed hours " + hour);
        }

        if (minutes < 0 || minutes > 59) {
            throw new IllegalArgumentException("misformed minutes " + minutes);
        }

        // Each field after the year is zero-padded to two digits. For example, 2018, 2, 12, 1, 4,
        // 0 appends 2018, 02, 12, 01, 04 and 00, giving 20180212010400.
        sb.append(shortYear);
        if (month < 10) {
            sb.append(0).append(month);
        } else {
            sb.append(month);
        }

        if (day < 10) {
            sb.append(0).append(day);
        } else {
            sb.append(day);
        }

        if (hour < 10) {
            sb.append(0).append(hour);
        } else {
            sb.append(hour);
        }

        if (minutes < 10) {
            sb.append(0).append(minutes);
        } else {
            sb.append(minutes);
        }

        if (seconds < 10) {
            sb.append(0).append(seconds);
        } else {
            sb.append(seconds);
        }

        return Long.parseLong(sb.toString());
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        return Scrapers.readProjectVersion(tx)
                .ifOk(version -> {
                    // Only a project that is older than this migration runs the delegate. A
                    // project at or past this version returns none untouched, so applying the same
                    // migration again does nothing.
                    if (version < mVersion) {

                        // The delegate's value is wrapped and then ignored; only whether it
                        // succeeded decides the next step.
                        Result<?, DSErr> res = mDelegate.apply(tx)
                                .ifOk(value -> Result.ok(Optional.some(value)));

                        if (res.isOk()) {
                            // The new version is written only after the delegate succeeds, so a
                            // failing delegate leaves the stored version below mVersion.
                            Result<None, DSErr> r2 = Scrapers.writeProjectVersion(tx, mVersion);
                            if (r2.hasErr()) {
                                return Result.castErr(r2);
                            }

                            return Result.none();
                        }

                        // castErr re-types the delegate's error so it fits the Result<None, DSErr>
                        // return type.
                        return Result.castErr(res);
                    } else {
                        return Result.none();
                    }
                });
    }

    /**
     * Nests the delegate's own description and class name, so a tag shows what the migration
     * wraps.
     */
    @Override
    public JSONObject describe() {
        JSONObject obj = new JSONObject();
        obj.put("type", "migration");
        obj.put("comment", mComment);
        obj.put("version", mVersion);
        obj.put("desc", mDelegate.describe());
        obj.put("procType", mDelegate.getClass().getName());
        return obj;
    }

    /**
     * This agrees with equals because both compare mVersion alone.
     */
    @Override
    public int compareTo(Migration o) {
        if (mVersion < o.mVersion) {
            return -1;
        } else if (mVersion == o.mVersion) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Migration migration = (Migration) o;

        return mVersion == migration.mVersion;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit version into an int by XOR-ing its high and low halves.
        return (int) (mVersion ^ (mVersion >>> 32));
    }

    public long getVersion() {
        return mVersion;
    }
}
