/*
 * Parses a page position into one int. -1 marks any page, -2 the next-undefined case, and zero or
 * more a distance to the last page; the predicates and the getter read that int back.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Where a page definition of a design style applies: to any page ("defined", the default), to
 * the first pages before any particular page ("next"), or to one particular page given by its
 * distance to the last page ("last-2", or just "2").
 */
public class PagePosition {
    private static final int UNDEFINED = -1;
    private static final int NEXT_UNDEFINED = -2;

    private final int mOffsetToLastPage;

    private PagePosition(int offsetToLastPage) {
        mOffsetToLastPage = offsetToLastPage;
    }

    public static PagePosition fromXML(String xml, String defaultValue) throws UnknownEnumException {
        // A missing or blank value falls back to defaultValue, which then must not be null, since
        // it is trimmed.
        String s = (xml == null || xml.trim().isEmpty() ? defaultValue : xml).trim();
        if (s.equals("defined") || s.equals("undefined")) {
            return new PagePosition(UNDEFINED);
        }
        if (s.equals("next") || s.equals("nextUndefined")) {
            return new PagePosition(NEXT_UNDEFINED);
        }
        // For example, "last-2" and "last 2" give 2, "last" alone gives 0, and "2" gives 2; a
        // non-number throws UnknownEnumException with the whole value.
        String n = s.startsWith("last") ? s.substring(4).replace("-", "").trim() : s;
        try {
            return new PagePosition(n.isEmpty() ? 0 : Integer.parseInt(n));
        } catch (NumberFormatException e) {
            throw new UnknownEnumException("page position " + s);
        }
    }

    public boolean isUndefinedPage() {
        return mOffsetToLastPage == UNDEFINED;
    }

    public boolean isNextUndefinedPage() {
        return mOffsetToLastPage == NEXT_UNDEFINED;
    }

    /**
     * The distance to the last page of a particular page.
     */
    public int getOffsetToLastPage() {
        return mOffsetToLastPage;
    }
}
