/*
 * Holds one parsed holiday: its style, name and type, and the DayTemplate that computes its date
 * and length for a given calendar. Also supplies the case-insensitive enum lookup used by the
 * parser's keyword enums, the keyword mapping for holiday types, and an ordering by type and then
 * by an assignable sort index.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

public class HolidayTemplate implements Comparable<HolidayTemplate> {
    public enum Type {
        WEEKEND, CUSTOM, IMAGE, MINOR;
        
        /**
         * "red" is a synonym for WEEKEND and "nameday" for MINOR; an unknown word gives null,
         * which the parser treats as no type keyword.
         */
        public static Type fromString(String text) {
            if("weekend".equalsIgnoreCase(text) || "red".equalsIgnoreCase(text))
                return WEEKEND;
            if("custom".equalsIgnoreCase(text))
                return CUSTOM;
            if("image".equalsIgnoreCase(text))
                return IMAGE;
            if("minor".equalsIgnoreCase(text) || "nameday".equalsIgnoreCase(text))
                return MINOR;
            return null;
        }
    }

    /**
     * Upper-cases the text and looks up the constant; null text or an unknown name makes the
     * lookup throw, and that becomes null.
     */
    public static <T extends Enum<T>> T match(Class<T> clazz, String text) {
        try {
            return Enum.<T>valueOf(clazz, text.toUpperCase());
        } catch(Exception e) {
            return null;
        }
    }

    private Style style;
    private String name;
    private Type type;
    private DayTemplate template;
    private int sortIndex;
    
    public HolidayTemplate(Style style, String name, Type type, DayTemplate template) {
        this.style = style;
        this.name = name;
        this.type = type;
        this.template = template;
    }

    public Calendar getInstance(Calendar calendar) {
        return template.getInstance(calendar);
    }

    public int getLength() {
        return template.getLength();
    }

    public String getName() {
        return name;
    }

    public Style getStyle() {
        return style;
    }

    public Type getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setType(Type type) {
        this.type = type;
    }
    
    public String toString(Calendar calendar) {
        String length = getLength() > 1 ? getLength() + " days" : "";
        // Prints the day without a leading zero and the month with two digits, so 3 October with
        // length 1 gives 3.10.: "Name"  WEEKEND style.
        return String.format("%1$te.%<tm.: \"%2$s\" %3$s %4$s %5$s",
                getInstance(calendar),
                getName(),
                length,
                getType(),
                getStyle());
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex  = sortIndex;
    }

    @Override
    public int compareTo(HolidayTemplate o) {
        // When the types differ, CUSTOM returns -1, WEEKEND returns 1 only against CUSTOM, IMAGE
        // and MINOR return 1, and a null type returns -1 only against IMAGE.
        int result = -1;
        if(o.type == type) {
            if(o.sortIndex == sortIndex)
                result = equals(o) ? 0 : this.hashCode() - o.hashCode();
            else
                result = sortIndex - o.sortIndex;
        } else if(type == null)
            result = o.type == Type.IMAGE ? -1 : 1;
        else
            switch(type) {
            case CUSTOM:
                break;
            case WEEKEND:
                if(o.type == Type.CUSTOM)
                    result = 1;
                break;
            default:
                result = 1;
            }
        return result;
    }

    public String toString() {
        return name + "@" + type;
    }

    public static final class Style {
        private final String style;

        public static Style fromString(String text) {
            // Null or empty text yields no style.
            return text == null || text.isEmpty() ? null : new Style(text);
        }
        
        private Style(String style) {
            this.style = style;
        }
        
        public String toString() {
            return style;
        }
    }
}
