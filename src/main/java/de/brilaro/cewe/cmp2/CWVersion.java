/*
 * Holds a client version made of a number, a build date, a build id and a device category, and
 * converts it to and from text of the form Major.minor.micro-yyyyMMdd-buildId-category. parse
 * splits the text on '-' and hands each part to the parser of the matching nested type, and
 * toString rebuilds the same layout. For example, createTest prints as
 * "3.3.1-00010101-unitTest-tablet", and parsing that text gives back the same values. Every
 * failure in parsing surfaces as an IllegalArgumentException.
 */
package de.brilaro.cewe.cmp2;

import de.brilaro.core.text.UtilText;

import java.text.DecimalFormat;

public class CWVersion {
    private final VersionNumber mNumber;
    private final VersionDate mDate;
    private final String mBuildId;
    private final DeviceCategory mDeviceCategory;

    public CWVersion(final VersionNumber number, final VersionDate date, final String buildId, final DeviceCategory deviceCategory) {
        mNumber = number;
        mDate = date;
        mBuildId = buildId;
        mDeviceCategory = deviceCategory;
    }

    public VersionNumber getNumber() {
        return mNumber;
    }

    public VersionDate getDate() {
        return mDate;
    }

    public String getBuildId() {
        return mBuildId;
    }

    public DeviceCategory getDeviceCategory() {
        return mDeviceCategory;
    }

    public static CWVersion createTest() {
        return new CWVersion(new VersionNumber(3, 3, 1), new VersionDate(1, 1, 1), "unitTest", DeviceCategory.TABLET);
    }

    /**
     * Parses a CW version text.
     */
    public static CWVersion parse(final String versionText) throws IllegalArgumentException {
        // Format is: Major.minor.Micro-YearMonthDay-BuildID-deviceCategoryCode

        if (null == versionText) {
            // Null is rejected first, and text longer than 32 characters is rejected before any
            // splitting is done.
            throw new IllegalArgumentException("version may not be null");
        } else if (versionText.length() > 32) {
            throw new IllegalArgumentException("the version is too long, max 32 chars are allowed: " + versionText);
        } else {
            // At least four parts are required, and parts after the fourth are ignored; a build id
            // that itself contains '-' moves the category to a later part, so the fourth part is
            // then read as the category.
            String[] temp = UtilText.split(versionText, '-');
            if (temp.length < 4) {
                throw new IllegalArgumentException("expected at least 4 parts separated by -: " + versionText);
            } else {
                VersionNumber number = VersionNumber.parse(temp[0]);
                VersionDate date = VersionDate.parse(temp[1]);
                String buildId = temp[2];
                DeviceCategory deviceCategory = DeviceCategory.fromString(temp[3]);
                // fromString signals an unknown code with null, which is turned into an exception
                // here.
                if (deviceCategory == null) {
                    throw new IllegalArgumentException("cannot assign category " + temp[3]);
                }

                return new CWVersion(number, date, buildId, deviceCategory);
            }
        }
    }

    @Override
    public String toString() {
        // Uses the nested types' toString methods, so the output has the same layout that parse
        // reads.
        return mNumber + "-" + mDate + "-" + mBuildId + "-" + getDeviceCategory();
    }

    public enum DeviceCategory {
        TABLET("tablet"),
        PHONE("phone");

        private final String mType;

        DeviceCategory(String type) {
            mType = type;
        }

        /**
         * Scans the constants and compares their codes exactly and case-sensitively; "Tablet" or a
         * null text finds no match and returns null.
         */
        public static DeviceCategory fromString(String text) {
            DeviceCategory[] values = DeviceCategory.values();
            int length = values.length;

            DeviceCategory value;
            for (int i = 0; i < length; ++i) {
                value = values[i];
                if (value.mType.equals(text)) {
                    return value;
                }
            }

            return null;
        }

        /**
         * Returns the lower-case code, so the output can be read back by fromString.
         */
        public String toString() {
            return mType;
        }
    }

    public static class VersionDate {
        private final int mYear;
        private final int mMonth;
        private final int mDay;
        @SuppressWarnings("WeakerAccess")
        public VersionDate(int year, int month, int day) {
            mYear = year;
            mMonth = month;
            mDay = day;
        }

        public int getYear() {
            return mYear;
        }

        public int getMonth() {
            return mMonth;
        }

        public int getDay() {
            return mDay;
        }

        /**
         * Needs exactly eight characters read as yyyyMMdd; month and day are not range-checked, so
         * "00011399" is accepted as year 1, month 13, day 99.
         */
        public static VersionDate parse(final String versionDateString) throws IllegalArgumentException {
            if (versionDateString != null && versionDateString.length() == 8) {
                try {
                    int year = Integer.parseInt(versionDateString.substring(0, 4));
                    int month = Integer.parseInt(versionDateString.substring(4, 6));
                    int day = Integer.parseInt(versionDateString.substring(6, 8));
                    return new VersionDate(year, month, day);
                } catch (NumberFormatException e) {
                    // A non-numeric part is wrapped so that callers only have to handle
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("failed to parse date: " + versionDateString, e);
                }
            } else {
                throw new IllegalArgumentException("date string is invalid " + versionDateString);
            }
        }

        /**
         * Zero-pads the fields, so year 1, month 1 and day 1 give "00010101", which parse reads
         * back as long as the year has at most four digits.
         */
        public String toString() {
            DecimalFormat year = new DecimalFormat("0000");
            DecimalFormat dd = new DecimalFormat("00");
            return year.format(this.mYear) + dd.format(this.mMonth) + dd.format(this.mDay);
        }
    }

    public static class VersionNumber {
        private final int mMajor;
        private final int mMinor;
        private final int mMicro;

        @SuppressWarnings("WeakerAccess")
        public VersionNumber(int major, int minor, int micro) {
            mMajor = major;
            mMinor = minor;
            mMicro = micro;
        }

        public int getMajor() {
            return mMajor;
        }

        public int getMinor() {
            return mMinor;
        }

        public int getMicro() {
            return mMicro;
        }

        /**
         * Missing parts default to zero, so "3" gives 3.0.0 and "3.3" gives 3.3.0; parts after the
         * third are ignored.
         */
        public static VersionNumber parse(final String versionNumber) throws IllegalArgumentException {
            if (versionNumber != null && versionNumber.length() != 0) {
                try {
                    String[] temp = UtilText.split(versionNumber, '.');
                    int major = temp.length >= 1 ? Integer.parseInt(temp[0]) : 0;
                    int minor = temp.length >= 2 ? Integer.parseInt(temp[1]) : 0;
                    int micro = temp.length >= 3 ? Integer.parseInt(temp[2]) : 0;
                    return new VersionNumber(major, minor, micro);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("failed to parse " + versionNumber, e);
                }
            } else {
                throw new IllegalArgumentException("string may not be empty: " + versionNumber);
            }
        }

        /**
         * Always prints three parts, so a version parsed from "3" prints as "3.0.0".
         */
        public String toString() {
            return mMajor + "." + mMinor + "." + mMicro;
        }
    }
}
