/*
 * Turns a UTF-8 holiday list into HolidayTemplate objects, read from a file, a URL, a class-path
 * resource or a reader. Each line that is not a comment holds a style, a quoted name and a day
 * specification of whitespace-separated words. parseLine splits the line and walks the words with
 * a DaySpec cursor, which every parse method advances as it consumes them. parseDayTemplate picks
 * the base day, and parseOffsetAndLength then applies plus, minus, length and shift modifiers
 * until the words run out. Errors are gathered per line with their line number and thrown together
 * once the whole input has been read.
 */
package de.torviria.xsvg.calendar.holiday;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HolidayFileParser {
    /**
     * May precede the day specification and is then skipped; it is matched case-sensitively.
     */
    private static final String KEYWORD_BEGIN_DAYSPEC = "on";
    private static final char UNICODE_MARKER_CHAR = '\ufeff';
    /**
     * Accepts a bare count or a count with a lowercase "day" or "days" suffix joined to it, as in
     * "3" or "3days"; group 1 holds the number.
     */
    private static final Pattern OFFSET_PATTERN = Pattern.compile("^(\\d+)(days?)?$");
    private static final Pattern DAY_OF_MONTH_PATTERN = Pattern.compile("^\\d{1,2}$");
    /**
     * Only a token of exactly four digits counts as a validity year after a date written with a
     * month name.
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("^\\d{4,4}$");
    /**
     * Day first, then month, with an optional trailing dot and year, as in "24.12." or
     * "24.12.2024"; group 4 is the year.
     */
    private static final Pattern GERMAN_DATE_PATTERN = Pattern.compile("^(\\d{1,2})\\.(\\d{1,2})(\\.(\\d{2,4})?)?$");
    /**
     * The first number is taken as the month and the second as the day, as in "12/25" or
     * "12/25/99"; group 4 is the year.
     */
    private static final Pattern BRITISH_DATE_PATTERN = Pattern.compile("^(\\d{1,2})/(\\d{1,2})(/(\\d{2,4})?)?$");

    private enum DayOfWeek {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;
        public static DayOfWeek fromString(String text) {
            return HolidayTemplate.match(DayOfWeek.class, text);
        }

        /**
         * Sunday maps to 1 through Saturday to 7, the same numbering as the java.util.Calendar
         * day-of-week constants.
         */
        public int getDay() {
            return ordinal() + 1;
        }
    }
    
    private enum Direction {
        BEFORE, AFTER;
        public static Direction fromString(String text) {
            return HolidayTemplate.match(Direction.class, text);
        }

        public String toString() {
            return name().toLowerCase();
        }
    }
    
    private enum Month {
        JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, 
            AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;
        public static Month fromString(String text) {
            return HolidayTemplate.match(Month.class, text);
        }

        /**
         * Zero-based, so January is 0 and December is 11, matching java.util.Calendar months.
         */
        public int getMonth() {
            return ordinal();
        }
    }

    private enum OffsetAndLength {
        MINUS, PLUS, LENGTH, SHIFT;
        public static OffsetAndLength fromString(String text) {
            return HolidayTemplate.match(OffsetAndLength.class, text);
        }
    }

    /**
     * getCount is zero-based for FIRST to FOURTH (0 to 3), while LAST overrides it to return -1.
     */
    private enum Ordinal {
        FIRST, SECOND, THIRD, FOURTH, LAST {
            public int getCount() {
                return -1;
            }
        };
        public static Ordinal fromString(String text) {
            return HolidayTemplate.match(Ordinal.class, text);
        }

        public int getCount() {
            return ordinal();
        }
    }

    public static Collection<HolidayTemplate> parseBuildInHolidays(BuildInHolidays holidays) 
            throws IOException, ParseException
    {
        // The resource path is the package directory plus the holiday set's suffix and locale
        // text, ending in a resource named "holiday".
        return  parseHolidaysFromResource("de/torviria/xsvg/calendar/holiday/" + holidays.getSuffix() 
                + holidays.getLocale().toString() + "/holiday");
    }

    /**
     * The first parser that returns a template wins and leaves the cursor after its tokens.
     * Running past the last token raises ArrayIndexOutOfBoundsException in DaySpec.getFirst, and
     * that is turned into a ParseException here.
     */
    private static DayTemplate parseDayTemplate(DaySpec spec) throws ParseException {
        DayTemplate template = null;
        try {
            if(spec.getFirst().equals(KEYWORD_BEGIN_DAYSPEC))
                spec.increase();
            // Easter is a keyword of its own, compared case-insensitively, and consumes no further
            // tokens.
            if(spec.getFirst().equalsIgnoreCase("easter") || spec.getFirst().equalsIgnoreCase("pascha")) {
                spec.increase();
                template = new EasterDayTemplate();
            }
            if(template == null) 
                template = parseFixedDay(spec);
            if(template == null) 
                template = parseWeekdayBasedDay(spec);
            if(template == null)
                template = parseWeekdayInMonth(spec);
            if(template == null)
                throw new ParseException("incomplete day specification");
            return template;
        } catch(ArrayIndexOutOfBoundsException e) {
            throw new ParseException("incomplete day specification");
        }
    }

    /**
     * Tries "December 25", then "25 December", then month/day, then day.month; the forms with a
     * month name may be followed by a four-digit year, and the numeric forms carry their own year.
     * Returns null when no form applies.
     */
    private static DayTemplate parseFixedDay(DaySpec spec) {
        Month month = Month.fromString(spec.getFirst());
        if(month != null) {
            spec.increase();
            if(DAY_OF_MONTH_PATTERN.matcher(spec.getFirst()).matches()) {
                String s = spec.getFirst();
                spec.increase();
                // The month word becomes a zero-based month, so "December 25" gives
                // FixedDayTemplate(11, 25).
                FixedDayTemplate template = new FixedDayTemplate(month.getMonth(), Integer.parseInt(s));
                parseValidityYear(spec, template);
                return template;
            }
        }
        // Day-first form: the current token must be a day number and the next one a month name,
        // and both are consumed, so "25 December" gives (11, 25); past the end getLookAhead
        // returns null, which match turns into null.
        month = Month.fromString(spec.getLookAhead(1));
        if(month != null && DAY_OF_MONTH_PATTERN.matcher(spec.getFirst()).matches()) {
            String s = spec.getFirst();
            spec.increase();
            spec.increase();
            FixedDayTemplate template = new FixedDayTemplate(month.getMonth(), Integer.parseInt(s));
            parseValidityYear(spec, template);
            return template;
        }
        Matcher matcher = BRITISH_DATE_PATTERN.matcher(spec.getFirst());
        if(matcher.matches()) {
            spec.increase();
            // Subtracting 1 turns the one-based month into a zero-based one, so "12/25" becomes
            // month 11, day 25.
            FixedDayTemplate template = new FixedDayTemplate(Integer.parseInt(matcher.group(1)) - 1,
                    Integer.parseInt(matcher.group(2)));
            // groupCount is always 4 for this pattern, so the year depends on group 4 alone, which
            // is null for "12/25" and "12/25/". For example, "1/1/05" yields 2005, "12/25/99"
            // yields 1999, and years of three or four digits are kept as written.
            if(matcher.groupCount() == 4 && matcher.group(4) != null) {
                int parseInt = Integer.parseInt(matcher.group(4));
                // two-digit years below 70 belong to the 2000s, the rest to the 1900s
                template.setValidityYear(parseInt < 100 ? parseInt + (parseInt < 70 ? 2000 : 1900) : parseInt);
            }
            return template;
        }
        matcher = GERMAN_DATE_PATTERN.matcher(spec.getFirst());
        if(matcher.matches()) {
            spec.increase();
            // Group 2 is the month and group 1 the day, so "24.12.2024" becomes
            // FixedDayTemplate(11, 24), valid for 2024; two-digit years use the same cut-off at 70
            // as above.
            FixedDayTemplate template = new FixedDayTemplate(Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(1)));
            if(matcher.groupCount() == 4 && matcher.group(4) != null) {
                int parseInt = Integer.parseInt(matcher.group(4));
                template.setValidityYear(parseInt < 100 ? parseInt + (parseInt < 70 ? 2000 : 1900) : parseInt);
            }
            return template;
        }
        return null;
    }
    
    /**
     * Consumes the next token as a validity year only when it is exactly four digits; any other
     * token is left for the modifier loop, and an exhausted cursor is left alone.
     */
    private static void parseValidityYear(DaySpec spec, DayTemplate template) {
        if(spec.hasMore()) {
            String s = spec.getFirst();
            if(YEAR_PATTERN.matcher(s).matches()) {
                template.setValidityYear(Integer.parseInt(s));
                spec.increase();
            }
        }
    }

    /**
     * parseHolidaysAndClose closes the reader whether parsing succeeds or throws.
     */
    public static Collection<HolidayTemplate> parseHolidays(File file) throws IOException, ParseException {
        FileInputStream inputStream = new FileInputStream(file);
        return parseHolidaysAndClose(new InputStreamReader(inputStream, "UTF-8"));
    }
    
    /**
     * The reader is wrapped but not closed here, so closing it is up to the caller.
     */
    public static Collection<HolidayTemplate> parseHolidays(InputStreamReader reader) 
            throws IOException, ParseException
    {
        Collection<HolidayTemplate> collection = new ArrayList<HolidayTemplate>();
        BufferedReader bufReader = new BufferedReader(reader);
        // Collects the ParseException of every failing line, so one run reports all bad lines
        // rather than only the first.
        ParseException errors = new ParseException("parse errors:");
        String line = bufReader.readLine();
        int i = 0;
        int lineCount = 0;
        while(line != null) {
            // skip a byte order mark at the start of the file
            if(i == 0 && line.length() > 0 && line.charAt(0) == UNICODE_MARKER_CHAR)
                line = line.substring(1);
            // lineCount is one-based and also counts comment and blank lines, so reported numbers
            // match the physical lines of the input.
            lineCount++;
            // lines starting with ':' are comments
            if(!line.startsWith(":")) {
                // The comment test above runs before trimming, so a line with blanks before its
                // ':' is parsed as a holiday rather than skipped.
                line = line.trim();
                if(!line.isEmpty()) 
                    try {
                        HolidayTemplate template = parseLine(line);
                        if (template != null)
                            collection.add(template);
                    } catch (ParseException e) {
                        e.setLineNumber(lineCount);
                        errors.addParseError(e);
                    }
            }
            line = bufReader.readLine();
            i++;
        }
        // Throws if even one line failed, and in that case none of the holidays that did parse are
        // returned.
        if(!errors.getParseErrors().isEmpty())
            throw errors;
        return collection;
    }

    /**
     * parseHolidaysAndClose closes the reader, and the finally block below closes the underlying
     * stream as well.
     */
    public static Collection<HolidayTemplate> parseHolidays(URL url) throws IOException, ParseException {
        InputStream inputStream = url.openStream();
        InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");
        try {
            return parseHolidaysAndClose(inputReader);
        } finally {
            inputStream.close();
        }
    }

    private static Collection<HolidayTemplate> parseHolidaysAndClose(InputStreamReader reader) 
            throws IOException, ParseException
    {
        try {
            return parseHolidays(reader);
        } finally {
            reader.close();
        }
    }

    public static Collection<HolidayTemplate> parseHolidaysFromResource(String name) 
            throws IOException, ParseException
    {
        // Resolves the name through this class's class loader, so it is a slash-separated
        // class-path name.
        return parseHolidays(HolidayFileParser.class.getClassLoader().getResource(name));
    }

    /**
     * Reads a day count such as "3", "3days" or "3 days", consuming the number and an optional
     * separate "day" or "days" word in any case. The count is never negative, so the caller
     * negates it for "minus".
     */
    private static int parseLength(DaySpec spec) throws ParseException {
        Matcher matcher = OFFSET_PATTERN.matcher(spec.getFirst());
        if(!matcher.matches())
            throw new ParseException(String.format("expected number of days but found '%s'", spec.getFirst()));
        int length = Integer.parseInt(matcher.group(1));
        spec.increase();
        if(spec.hasMore() && spec.getFirst().toLowerCase().matches("^days?$"))
            spec.increase();
        return length;
    }

    private static HolidayTemplate parseLine(String line) throws ParseException {
        // Splitting on double quotes must give exactly three parts: the style before the name, the
        // name, and the day specification. A line with nothing after the closing quote yields only
        // two parts, because split drops trailing empty strings, and is rejected.
        String[] strings = line.split("\"");
        if(strings.length != 3) 
            throw new ParseException("no holiday name found");
        // An empty prefix, as when the line starts with the quote, gives a null style.
        HolidayTemplate.Style style = HolidayTemplate.Style.fromString(strings[0].trim());
        String[] array = strings[2].trim().split("\\s+");
        DaySpec spec = new DaySpec(array, 0);
        // A leading type keyword such as "weekend" or "minor" is consumed; any other first token
        // is also dropped when the second token is "on", and parseDayTemplate then skips the "on".
        HolidayTemplate.Type type = HolidayTemplate.Type.fromString(spec.getFirst());
        if(type != null || KEYWORD_BEGIN_DAYSPEC.equals(spec.getLookAhead(1)))
            spec.increase();
        // Rejects a specification that holds nothing after the type word, such as "weekend" alone.
        if(!spec.hasMore())
            throw new ParseException("incorrect day specification");
        DayTemplate template = parseDayTemplate(spec);
        try {
            // Every remaining token must belong to a modifier. Each pass may replace the template,
            // because shift wraps it, so later modifiers apply to the wrapper; "easter plus 39
            // days" yields Easter with an offset of +39.
            while(spec.hasMore()) 
                template = parseOffsetAndLength(spec, template);
        } catch(ArrayIndexOutOfBoundsException e) {
            throw new ParseException("incomplete day specification");
        }
        return new HolidayTemplate(style, strings[1], type, template);
    }

    /**
     * Applies one modifier keyword, plus, minus, length or shift in any case, to the template; an
     * unknown word fails the whole line.
     */
    private static DayTemplate parseOffsetAndLength(DaySpec spec, DayTemplate template) 
            throws ParseException
    {
        OffsetAndLength temp = OffsetAndLength.fromString(spec.getFirst());
        if(temp == null)
            throw new ParseException(String.format("unexpected token '%s'", spec.getFirst()));
        spec.increase();
        switch (temp) {
        case MINUS:
            // "minus 2 days" adds an offset of -2.
            template.addOffset(-parseLength(spec));
            break;

        case PLUS:
            template.addOffset(parseLength(spec));
            break;
            
        case LENGTH:
            // Sets the span in days, for example "length 2 days", rather than shifting the date.
            template.setLength(parseLength(spec));
            break;
            
        case SHIFT:
            template = parseWeekdayShift(spec, template);
            break;
        }
        return template;
    }

    /**
     * Grammar "shift [to] <weekday> if <weekday>": "shift to monday if sunday" gives
     * WeekdayShift(template, 2, 1), with the previous template wrapped as the base.
     */
    private static DayTemplate parseWeekdayShift(DaySpec spec, DayTemplate template) 
            throws ParseException
    {
        if("to".equalsIgnoreCase(spec.getFirst()))
            spec.increase();
        DayOfWeek dayOfWeek = DayOfWeek.fromString(spec.getFirst());
        if(dayOfWeek == null) 
            throw new ParseException(String.format("unexpected token '%s', expected a weekday", spec.getFirst()));
        spec.increase();
        if(!"if".equalsIgnoreCase(spec.getFirst()))
            throw new ParseException(String.format("unexpected token '%s', expected 'if'", spec.getFirst()));
        spec.increase();
        DayOfWeek baseDayOfWeek = DayOfWeek.fromString(spec.getFirst());
        if(baseDayOfWeek == null)
            throw new ParseException(String.format("unexpected token '%s', expected a weekday", spec.getFirst()));
        spec.increase();
        return new WeekdayShift(template, dayOfWeek.getDay(), baseDayOfWeek.getDay());
    }

    /**
     * Grammar "<weekday> before|after <day>". The base day is parsed recursively through
     * parseDayTemplate, so it may be Easter, a date or another weekday rule. Returns null without
     * consuming anything when the first token is not a weekday.
     */
    private static DayTemplate parseWeekdayBasedDay(DaySpec spec) throws ParseException {
        DayOfWeek dayOfWeek = DayOfWeek.fromString(spec.getFirst());
        if(dayOfWeek != null) {
            spec.increase();
            String s = spec.getFirst();
            Direction direction = Direction.fromString(s);
            if(direction == null) 
                throw new ParseException(String.format("illegal token '%s', expected '%s' or '%s'", 
                        s, Direction.BEFORE, Direction.AFTER));
            spec.increase();
            DayTemplate template = parseDayTemplate(spec);
            if(template == null) 
                throw new ParseException("missing base date");
            // "before" is passed as -1 and "after" as 0, so "sunday before december 25" gives
            // WeekdayBasedTemplate(1, -1, FixedDayTemplate(11, 25)).
            return new WeekdayBasedTemplate(dayOfWeek.getDay(), direction == Direction.BEFORE ? -1 : 0, template);
        }
        return null;
    }
    
    /**
     * Grammar "[every] <ordinal> <weekday> [in] <month>": "last monday in may" gives
     * WeekdayInMonthTemplate(2, 4, -1). "every" is matched case-sensitively and "in" in any case.
     */
    private static DayTemplate parseWeekdayInMonth(DaySpec spec) throws ParseException {
        if("every".equals(spec.getFirst()))
            spec.increase();
        Ordinal ordinal = Ordinal.fromString(spec.getFirst());
        if(ordinal != null) {
            spec.increase();
            DayOfWeek dayOfWeek = DayOfWeek.fromString(spec.getFirst());
            if(dayOfWeek == null)
                throw new ParseException(String.format("expected a weekday but found '%s'", spec.getFirst()));
            spec.increase();
            if(spec.getFirst().equalsIgnoreCase("in"))
                spec.increase();
            Month month = Month.fromString(spec.getFirst());
            if(month == null) 
                throw new ParseException(String.format("expected a month but found '%s'", spec.getFirst()));
            spec.increase();
            return new WeekdayInMonthTemplate(dayOfWeek.getDay(), month.getMonth(), ordinal.getCount());
        }
        return null;
    }

    /**
     * A cursor over the day-spec tokens that the parse methods share. Past the end, getFirst
     * throws ArrayIndexOutOfBoundsException, which callers convert to ParseException, while
     * getLookAhead returns null instead.
     */
    private static final class DaySpec {
        private String[] spec;
        private int offset; 

        private DaySpec(String spec[], int offset) {
            this.spec = spec;
            this.offset = offset;
        }

        private String getFirst() {
            return spec[offset];
        }

        private String getLookAhead(int i) {
            int index = offset + i;
            return index < spec.length ? spec[index] : null;
        }

        private boolean hasMore() {
            return offset < spec.length;
        }

        private void increase() {
            ++offset;
        }
    }

    private HolidayFileParser() {
    }
}
