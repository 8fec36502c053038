package de.brilaro.cewe.xtci;

import de.brilaro.core.net.UtilNetwork;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

/**
 * CREF is a tracking parameter object consisting of 5 or 6 underscore separated parts: agency, campaign type, channel, creative info,
 * keyaccount and an optional click id.
 */
public class CREF {

    private static final int PART_IDX_AGENCY = 0;
    private static final int PART_IDX_CAMPAIGNTYPE = 1;
    private static final int PART_IDX_CHANNEL = 2;
    private static final int PART_IDX_CREATIVEINFO = 3;
    private static final int PART_IDX_KEYACC = 4;
    private static final int PART_IDX_CLICKID = 5;

    private static final String UTM_TERM = "utm_term";
    private String[] mCref;

    private CREF(String cref) {
        // The split must match the one in checkFormat, because the getters index this array by the
        // PART_IDX constants and rely on it having 5 or 6 entries.
        mCref = cref.split("_");
    }

    /**
     * A trailing suffix after whitespace still counts toward the 256-character limit. The text is
     * then cut at the first whitespace, and the part count is checked on what remains.
     */
    private static String checkFormat(final String cref) throws IllegalArgumentException {
        if (cref == null) {
            throw new IllegalArgumentException("cref is null");
        } else if (cref.length() > 256) {
            throw new IllegalArgumentException("cref is longer than 256 characters: " + cref);
        } else {
            final String[] parts = cref.split("\\s+");
            // only the part before the first whitespace is the cref
            final String head = parts.length > 1 ? parts[0] : cref;
            final int numParts = head.split("_").length;
            // Counts parts as String.split does, which drops trailing empty strings. For example
            // "a_b_c_d_" yields 4 parts and is rejected, while "a__c_d_e" yields 5 and passes with
            // an empty campaign type.
            if (numParts < 5 || numParts > 6) {
                throw new IllegalArgumentException("cref does not consist of 5 or 6 parts: " + cref);
            } else {
                // A leading whitespace makes parts[0] empty, so such input fails the part count above.
                return head;
            }
        }
    }

    /**
     * Tries a real URL first. If the text is not accepted as one, everything after the first
     * "utm_term=" is used, or the whole string if that marker is absent. For example
     * "x?utm_term=a_b_c_d_e" gives "a_b_c_d_e". Further query parameters after it stay attached
     * and end up in the last part.
     */
    public static CREF fromString(final String url) throws IllegalArgumentException {
        if (UtilNetwork.isURL(url)) {
            try {
                return fromURL(new URL(url));
            } catch (final MalformedURLException e) {
                // okay try the other way
            }
        }

        final String crefStr;
        // Throws NullPointerException on null input rather than IllegalArgumentException, because
        // this line dereferences the string before checkFormat runs.
        if (url.contains(UTM_TERM + "=")) {
            crefStr = url.substring(url.indexOf(UTM_TERM + "=") + UTM_TERM.length() + 1);
        } else {
            crefStr = url;
        }

        final String cref = checkFormat(crefStr);
        return new CREF(cref);
    }

    public static CREF fromURI(final URI url) throws IllegalArgumentException {
        final String crefStr = UtilNetwork.getQueryParameters(url).get(UTM_TERM);
        final String cref = checkFormat(crefStr);
        return new CREF(cref);
    }

    public static CREF fromURL(final URL url) throws IllegalArgumentException {
        // When utm_term is absent, the value is looked for inside a "referrer" parameter, which is
        // parsed as a query string behind a dummy host.
        String crefStr = UtilNetwork.getQueryParameters(url).get(UTM_TERM);
        if (crefStr == null) {
            // extract the cref param from the referrer
            final String ref = UtilNetwork.getQueryParameters(url).get("referrer");
            if (ref == null) {
                throw new IllegalArgumentException("not a valid cref url " + url);
            } else {
                try {
                    // Wrapping the referrer into a URI can fail on characters that URI does not
                    // accept. Such failures surface as RuntimeException, not
                    // IllegalArgumentException.
                    crefStr = UtilNetwork.getQueryParameters(new URI("http://blub/?" + ref)).get(UTM_TERM);
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        final String cref = checkFormat(crefStr);
        return new CREF(cref);
    }

    public String getAgency() {
        return mCref[PART_IDX_AGENCY];
    }

    public String getCampaignType() {
        return mCref[PART_IDX_CAMPAIGNTYPE];
    }

    public String getChannel() {
        return mCref[PART_IDX_CHANNEL];
    }

    public String getCreativeInfo() {
        return mCref[PART_IDX_CREATIVEINFO];
    }

    /**
     * @return the keyaccountId or null if this cref does not declare a keyaccountId
     */
    public Integer getKeyaccount() {
        try {
            return Integer.parseInt(mCref[PART_IDX_KEYACC]);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * A 5-part cref has no click id and yields "", so callers cannot tell an absent click id from
     * an empty one.
     */
    public String getClickId() {
        if (mCref.length == 6) {
            return mCref[PART_IDX_CLICKID];
        } else return "";
    }

    @Override
    public String toString() {
        // An empty click id is omitted along with its underscore, so a 5-part cref prints back as
        // 5 parts.
        final String clickIdPart;
        if (getClickId().length() == 0) {
            clickIdPart = "";
        } else {
            clickIdPart = "_" + getClickId();
        }

        return mCref[PART_IDX_AGENCY] + '_' + mCref[PART_IDX_CAMPAIGNTYPE] + '_' + mCref[PART_IDX_CHANNEL] + '_' + mCref[PART_IDX_CREATIVEINFO] + '_'
                + mCref[PART_IDX_KEYACC] + clickIdPart;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        CREF cref = (CREF) o;

        // Equality and hash are based on the split parts, not the original string, so text cut off
        // after whitespace does not affect them.
        if (!Arrays.equals(mCref, cref.mCref)) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mCref);
    }
}
