/*
 * Pairs the capabilities a profile requires with a check that runs a data source against it and
 * returns a CTSReport.
 */
package std.datasource.cts;

import std.datasource.DataSource;
import std.datasource.cts.CompatibilityTestSuite.CTSReport;

/**
 * A compatibility profile: the capabilities it needs and a check of a data source against it.
 */
public interface Profile {
    Capabilities getCapabilities();

    CTSReport validate(DataSource ds);
}
