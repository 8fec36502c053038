/*
 * Turns characters from a Reader into JSON values, keeping one character of lookahead. Objects go
 * to JSONObject's parsing constructor, arrays go to JSONArray, quoted strings are unescaped here,
 * and bare words become booleans, NULL, numbers or plain strings. JSONObject and the tokener call
 * each other on the same instance, so the lookahead and the position are shared across the whole
 * parse. Stream input is decoded as UTF-8, and I/O failures become JSONException.
 */
package de.brilaro.core.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads JSON values from a text.
 */
public class JSONTokener {

    private final Reader mReader;
    /**
     * Holds the one buffered character. -2 means nothing is buffered, because -1 is the reader's
     * end-of-input value and must be cacheable too.
     */
    private int mPeek = -2;
    private long mPos;

    public JSONTokener(Reader reader) {
        mReader = reader.markSupported() ? reader : new java.io.BufferedReader(reader);
    }

    public JSONTokener(InputStream in) {
        this(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public JSONTokener(String s) {
        this(new StringReader(s));
    }

    private int peek() {
        if (mPeek == -2) {
            try {
                mPeek = mReader.read();
            } catch (IOException e) {
                throw new JSONException(e);
            }
        }
        return mPeek;
    }

    private int read() {
        // At end of input this still returns -1 and counts a position.
        int c = peek();
        mPeek = -2;
        mPos++;
        return c;
    }

    /**
     * The next character which is not white space, without consuming it; -1 at the end.
     */
    int peekClean() {
        while (true) {
            int c = peek();
            // Only space, tab, line feed, carriage return and the byte order mark U+FEFF are
            // skipped; other control characters stop the skip.
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\uFEFF') {
                read();
            } else {
                return c;
            }
        }
    }

    /**
     * True if there is more than white space left.
     */
    public boolean more() {
        return peekClean() != -1;
    }

    public JSONException syntaxError(String message) {
        // The position counts the characters consumed so far, usually including the offending one:
        // for "{1}" the key check fails at character 2.
        return new JSONException(message + " at character " + mPos);
    }

    /**
     * Reads the next value: an object, array, string, number, boolean or null ({@link JSONObject#NULL}).
     */
    public Object nextValue() {
        int c = peekClean();
        switch (c) {
            case '{':
                // The brace is only peeked, because the JSONObject constructor checks and consumes
                // it itself.
                return new JSONObject(this);
            case '[':
                return new JSONArray(this);
            case '"':
            case '\'':
                // The opening quote is consumed here; nextString reads up to the next quote of the
                // same kind.
                read();
                return nextString((char) c);
            case -1:
                throw syntaxError("End of input");
            default:
                StringBuilder sb = new StringBuilder();
                while (true) {
                    int d = peek();
                    // A bare token ends before any of these delimiters or white space without
                    // consuming it, so in "12}" the value is 12 and the brace stays for the
                    // caller. Unquoted words such as abc come back as strings.
                    if (d == -1 || ",:]}/\\\"[{;=# \t\r\n".indexOf(d) >= 0) {
                        break;
                    }
                    sb.append((char) read());
                }
                String s = sb.toString();
                if (s.isEmpty()) {
                    throw syntaxError("Missing value");
                }
                return stringToValue(s);
        }
    }

    /**
     * The caller must pass a non-empty string. Tokens starting with a digit or '-' are tried as
     * numbers, and everything else that is not a literal word is returned as is.
     */
    static Object stringToValue(String s) {
        if (s.equals("true")) {
            return Boolean.TRUE;
        }
        if (s.equals("false")) {
            return Boolean.FALSE;
        }
        if (s.equals("null")) {
            return JSONObject.NULL;
        }
        char b = s.charAt(0);
        if ((b >= '0' && b <= '9') || b == '-') {
            try {
                // A dot or exponent gives a Double; otherwise "12" becomes Integer 12 and
                // "3000000000" stays a Long.
                if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                    return Double.valueOf(s);
                }
                long l = Long.parseLong(s);
                if (l == (int) l) {
                    return (int) l;
                }
                return l;
            } catch (NumberFormatException e) {
                try {
                    // Integers too large for a long become BigInteger; text such as "-" or "0x1f"
                    // fails both parses and is returned unchanged.
                    return new java.math.BigInteger(s);
                } catch (NumberFormatException e2) {
                    return s;
                }
            }
        }
        return s;
    }

    /**
     * Expects the opening quote to be consumed already, so the other kind of quote may appear raw
     * inside.
     */
    String nextString(char quote) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = read();
            // Raw line breaks inside a string are rejected; they must be escaped.
            if (c == -1 || c == '\n' || c == '\r') {
                throw syntaxError("Unterminated string");
            }
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\') {
                c = read();
                switch (c) {
                    case 'b':
                        sb.append('\b');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 'u':
                        // Exactly four characters are read and parsed as hex into one UTF-16 unit;
                        // non-hex text is an illegal escape.
                        char[] hex = new char[4];
                        for (int i = 0; i < 4; i++) {
                            int h = read();
                            if (h == -1) {
                                throw syntaxError("Unterminated escape");
                            }
                            hex[i] = (char) h;
                        }
                        try {
                            sb.append((char) Integer.parseInt(new String(hex), 16));
                        } catch (NumberFormatException e) {
                            throw syntaxError("Illegal escape");
                        }
                        break;
                    case '"':
                    case '\'':
                    case '\\':
                    case '/':
                        sb.append((char) c);
                        break;
                    default:
                        // Any other escaped character is rejected, including end of input right
                        // after the backslash.
                        throw syntaxError("Illegal escape");
                }
            } else {
                sb.append((char) c);
            }
        }
    }

    /**
     * Consumes the next non-white character and returns it (0 at the end).
     */
    char nextClean() {
        int c = peekClean();
        if (c == -1) {
            return 0;
        }
        read();
        return (char) c;
    }
}
