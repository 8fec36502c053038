package std;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UTFDataFormatException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Strings {
  public static final String EMPTY = "";
  public static final int INDEX_NOT_FOUND = -1;
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * Static-only helper class; the constructor throws so that even a reflective instantiation
   * fails.
   */
  private Strings() {
    throw new InternalError();
  }

  /**
   * Checks if a String is empty ("") or null.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Checks if a String is not empty ("") and not null.
   */
  public static boolean isNotEmpty(String str) {
    return !isEmpty(str);
  }

  public static boolean isNotBlank(String str) {
    return !isBlank(str);
  }

  /**
   * Checks if a String is whitespace, empty ("") or null.
   */
  public static boolean isBlank(String str) {
    // Blank means every char passes Character.isWhitespace, so "  \t\n" is blank while a
    // non-breaking space is not.
    final int strLen;
    if (str == null || (strLen = str.length()) == 0) {
      return true;
    }
    for (int i = 0; i < strLen; i++) {
      if (!Character.isWhitespace(str.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param pattern is used for {@link SimpleDateFormat#SimpleDateFormat(String)} constructor, any exception occured will be swallowed.
   */
  public static SimpleDateFormat createSimpleDateFormat(String pattern) {
    // An invalid pattern never reaches the caller: the stack trace is printed and a formatter with
    // the default locale pattern is returned instead.
    try {
      return new SimpleDateFormat(pattern);
    } catch (Throwable e) {
      e.printStackTrace();
      return new SimpleDateFormat();
    }
  }

  /**
   * <p>Gets the substring before the first occurrence of a separator.
   * The separator is not returned.</p>
   * <p/>
   * <p>A <code>null</code> string input will return <code>null</code>.
   * An empty ("") string input will return the empty string.
   * A <code>null</code> separator will return the input string.</p>
   * <p/>
   * <pre>
   * Strings.substringBefore(null, *)      = null
   * Strings.substringBefore("", *)        = ""
   * Strings.substringBefore("abc", "a")   = ""
   * Strings.substringBefore("abcba", "b") = "a"
   * Strings.substringBefore("abc", "c")   = "ab"
   * Strings.substringBefore("abc", "d")   = "abc"
   * Strings.substringBefore("abc", "")    = ""
   * Strings.substringBefore("abc", null)  = "abc"
   * </pre>
   */
  public static String substringBefore(String str, String separator) {
    if (isEmpty(str) || separator == null) {
      return str;
    }
    // An empty separator matches at index 0, so nothing precedes it and the result is empty.
    if (separator.length() == 0) {
      return EMPTY;
    }
    int pos = str.indexOf(separator);
    if (pos == INDEX_NOT_FOUND) {
      return str;
    }
    return str.substring(0, pos);
  }

  /**
   * <p>Gets the substring after the first occurrence of a separator.
   * The separator is not returned.</p>
   * <p/>
   * <p>A <code>null</code> string input will return <code>null</code>.
   * An empty ("") string input will return the empty string.
   * A <code>null</code> separator will return the empty string if the
   * input string is not <code>null</code>.</p>
   * <p/>
   * <pre>
   * Strings.substringAfter(null, *)      = null
   * Strings.substringAfter("", *)        = ""
   * Strings.substringAfter(*, null)      = ""
   * Strings.substringAfter("abc", "a")   = "bc"
   * Strings.substringAfter("abcba", "b") = "cba"
   * Strings.substringAfter("abc", "c")   = ""
   * Strings.substringAfter("abc", "d")   = ""
   * Strings.substringAfter("abc", "")    = "abc"
   * </pre>
   */
  public static String substringAfter(String str, String separator) {
    if (isEmpty(str)) {
      return str;
    }
    // A missing separator yields "" here, unlike substringBefore, which returns the whole input.
    if (separator == null) {
      return EMPTY;
    }
    int pos = str.indexOf(separator);
    if (pos == INDEX_NOT_FOUND) {
      return EMPTY;
    }
    // An empty separator is found at 0, so the whole string comes back unchanged.
    return str.substring(pos + separator.length());
  }

  /**
   * Existing files are truncated, and the stream is closed even when encoding or writing fails.
   */
  public static void writeUTF(File file, String text) throws IOException {
    FileOutputStream fos = new FileOutputStream(file);
    try {
      writeUTF(fos, text);
    } finally {
      fos.close();
    }
  }

  public static void writeUTF(OutputStream os, String text) throws IOException {
    // The writer is flushed but not closed, so the caller keeps ownership of the stream and must
    // close it.
    OutputStreamWriter os_writer = new OutputStreamWriter(os, "UTF-8");
    os_writer.append(text);
    os_writer.flush();
  }

  public static String readUTF(File file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    try {
      return readUTF(fis);
    } finally {
      fis.close();
    }
  }

  /**
   * Line terminators are normalized: every line, including the last one, gets the platform
   * separator appended, so "a\r\nb" becomes "a" + sep + "b" + sep. The stream is not closed.
   */
  public static String readUTF(InputStream is) throws IOException {
    BufferedReader is_reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    final StringBuilder fileContent = new StringBuilder();
    String nextRow;
    while ((nextRow = is_reader.readLine()) != null) {
      fileContent.append(nextRow);
      fileContent.append(LINE_SEPARATOR);
    }
    return fileContent.toString();
  }

  /**
   * Splits the provided text into an array, separator delimited.
   * The separator is not included in the returned String array.
   * Adjacent separators are treated as one separator.
   * <p/>
   * A <code>null</code> input String returns <code>null</code>.
   * <p/>
   * <pre>
   * Strings.split(null, *)         = null
   * Strings.split("", *)           = []
   * Strings.split("abc def", ' ')  = ["abc", "def"]
   * Strings.split("abc  def", ' ') = ["abc", "def"]
   * Strings.split("ab:cd:ef", ':') = ["ab", "cd", "ef"]
   * </pre>
   * @param str
   * @param separatorChar
   * @return an array of parsed Strings, <code>null</code> if null String input
   */
  public static String[] split(String str, char separatorChar) {
    return splitWorker(str, separatorChar, false);
  }

  /**
   * Splits the provided text into an array, separator delimited.
   * The separator is not included in the returned String array.
   * Adjacent separators are treated as one separator, unless
   * <code>preserveAllTokens</code> is true.
   * <p/>
   * A <code>null</code> input String returns <code>null</code>.
   * <p/>
   * <pre>
   * Strings.split(null, *)         = null
   * Strings.split("", *)           = []
   * Strings.split("abc def", ' ')  = ["abc", "def"]
   * Strings.split("abc  def", ' ') = ["abc", "def"]
   * Strings.split("ab:cd:ef", ':') = ["ab", "cd", "ef"]
   * </pre>
   * @param str
   * @param separatorChar
   * @return an array of parsed Strings, <code>null</code> if null String input
   */
  public static String[] split(String str, char separatorChar, boolean preserveAllTokens) {
    return splitWorker(str, separatorChar, preserveAllTokens);
  }

  /**
   * A null buffer throws NullPointerException; each matching char is swapped, so replaceAll("a.b",
   * '.', '/') gives "a/b".
   */
  public static String replaceAll(String buffer, char fromChar, char toChar) {
    StringBuilder outputStr = new StringBuilder();
    char currentChar;

    for (int i = 0; i < buffer.length(); i++) {
      currentChar = buffer.charAt(i);
      if (currentChar == fromChar) {
        outputStr.append(toChar);
      } else {
        outputStr.append(currentChar);
      }
    }
    return outputStr.toString();
  }

  public static String removeAll(String buffer, char removeChar) {
    StringBuilder outputStr = new StringBuilder();
    char currentChar;

    for (int i = 0; i < buffer.length(); i++) {
      currentChar = buffer.charAt(i);
      if (currentChar != removeChar) {
        outputStr.append(currentChar);
      }
    }
    return outputStr.toString();
  }

  /**
   * Only the first occurrence is dropped; removeFirst("a-b-c", '-') gives "ab-c".
   */
  public static String removeFirst(String buffer, char removeChar) {
    StringBuilder outputStr = new StringBuilder();
    char currentChar;
    boolean removed = false;

    for (int i = 0; i < buffer.length(); i++) {
      currentChar = buffer.charAt(i);
      if (currentChar != removeChar) {
        outputStr.append(currentChar);
      } else {
        if (removed) {
          outputStr.append(currentChar);
        }
        removed = true;
      }
    }
    return outputStr.toString();
  }

  /**
   * match marks a token still open; lastMatch marks that the last char read was a separator. With
   * preserveAllTokens, "a::b" gives ["a", "", "b"] and "a:" gives ["a", ""]; without it the empty
   * tokens are dropped.
   */
  private static String[] splitWorker(String str, char separatorChar, boolean preserveAllTokens) {
    if (str == null) {
      return null;
    }
    int len = str.length();
    if (len == 0) {
      return new String[0];
    }
    List<String> list = new ArrayList<String>();
    int i = 0, start = 0;
    boolean match = false;
    boolean lastMatch = false;
    while (i < len) {
      if (str.charAt(i) == separatorChar) {
        // Without preserveAllTokens, runs of separators and a leading separator produce no empty
        // tokens.
        if (match || preserveAllTokens) {
          list.add(str.substring(start, i));
          match = false;
          lastMatch = true;
        }
        start = ++i;
        continue;
      }
      lastMatch = false;
      match = true;
      i++;
    }
    // A trailing separator adds a final empty token only when all tokens are preserved.
    if (match || (preserveAllTokens && lastMatch)) {
      list.add(str.substring(start, i));
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * "FOO_bar" becomes "FooBar". An empty segment, as in "a__b", makes toProperCase throw because
   * substring(0, 1) needs at least one char.
   */
  public static String toCamelCase(String camelCase) {
    String[] splitted = camelCase.split("_");
    String result = "";
    int len = splitted.length;
    for (int i = 0; i < len; i++) {
      result += toProperCase(splitted[i]);
    }
    return result;
  }

  /**
   * The first char is upper-cased and the rest lower-cased; an empty string throws
   * StringIndexOutOfBoundsException.
   */
  static String toProperCase(String s) {
    return s.substring(0, 1).toUpperCase() +
        s.substring(1).toLowerCase();
  }

  public static boolean startsWithNumber(String string) {
    boolean result = false;
    if (string != null && string.length() != 0) {
      char number = string.charAt(0);
      // Only the ASCII digits '0' to '9' count; other Unicode digits do not.
      if (number >= '0' && number <= '9') {
        result = true;
      }
    }
    return result;
  }

  /**
   * Konvertiert den übergebenen String in einen InputStream.
   * @param content
   * @return
   */
  public static InputStream asInputStream(String content, String charset) throws IOException {
    return new ByteArrayInputStream(asBytes(content, charset));
  }

  /**
   * Konvertiert den übergebenen String in ein ByteArray.
   * @param content
   * @return
   */
  public static byte[] asBytes(String content, String charset) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OutputStreamWriter osw = new OutputStreamWriter(baos, charset);
    osw.write(content);
    osw.flush();
    // The writer is closed before the bytes are read, so any encoder state is flushed into the
    // array.
    osw.close();
    return baos.toByteArray();
  }

  public static String join(Collection<?> col, String delim) {
    StringBuilder sb = new StringBuilder();
    Iterator<?> iter = col.iterator();
    boolean first = true;
    while (iter.hasNext()) {
      Object object = iter.next();
      String next = object == null ? "" : object.toString();
      if (!first) {
        sb.append(delim);
      }
      sb.append(next);
      first = false;
    }
    return sb.toString();
  }

  public static String join(Collection<?> col, char delim) {
    StringBuilder sb = new StringBuilder();
    Iterator<?> iter = col.iterator();
    boolean first = true;
    while (iter.hasNext()) {
      Object object = iter.next();
      String next = object == null ? "" : object.toString();
      if (!first) {
        sb.append(delim);
      }
      sb.append(next);
      first = false;
    }
    return sb.toString();
  }

  public static String join(Object[] args, char delim) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Object object : args) {
      String next = object == null ? "" : object.toString();
      if (!first) {
        sb.append(delim);
      }
      sb.append(next);
      first = false;
    }
    return sb.toString();
  }

  /**
   * Elements are taken from index from (inclusive) to to (exclusive); from >= to gives "".
   */
  public static String join(Object[] args, int from, int to, char delim) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    while (from < to) {
      Object object = args[from];
      String next = object == null ? "" : object.toString();
      if (!first) {
        sb.append(delim);
      }
      sb.append(next);
      first = false;
      from++;
    }
    return sb.toString();
  }

  /**
   * Each char becomes exactly two big-endian bytes, so the buffer is 2 * length. 'A' (0x0041)
   * gives {0x00, 0x41}, and surrogate halves are written as they are.
   */
  public static byte[] asBytesUTFCustom(String text) {
    //--- Assumption size 2 byte * Strlen is sufficient.
    byte[] res = new byte[text.length() << 1];

    for (int i = 0, l = text.length(); i < l; i++) {
      char c = text.charAt(i);
      // 0xff00 -> 1111 1111 0000 0000
      res[i << 1] = (byte) ((c & 0xFF00) >> 8);
      // 0x00ff -> 0000 0000 1111 1111
      res[(i << 1) + 1] = (byte) (c & 0x00FF);
    }
    return res;
  }

  /**
   * Only the low 8 bits of each char are kept, so chars above 0xFF lose their high byte.
   */
  public static byte[] asBytesASCII(String uri) {
    byte[] res = new byte[uri.length()];
    for (int i = 0; i < res.length; i++) {
      res[i] = (byte) uri.charAt(i);
    }
    return res;
  }

  public static String replace(String text, String searchString, String replacement) {
    return replace(text, searchString, replacement, -1);
  }

  /**
   * A negative max replaces every match, and max == 0 returns the text unchanged. The capacity
   * estimate is the length growth times min(max, 64), or times 16 when max is unlimited; it is
   * only a sizing hint.
   */
  public static String replace(String text, String searchString, String replacement, int max) {
    if (!isEmpty(text) && !isEmpty(searchString) && replacement != null && max != 0) {
      int start = 0;
      int end = text.indexOf(searchString, start);
      if (end == -1) {
        return text;
      } else {
        int replLength = searchString.length();
        int increase = replacement.length() - replLength;
        increase = increase < 0 ? 0 : increase;
        increase *= max < 0 ? 16 : (max > 64 ? 64 : max);
        StringBuilder buf = new StringBuilder(text.length() + increase);

        while (end != -1) {
          buf.append(text.substring(start, end)).append(replacement);
          // Searching resumes after the replaced match, so replacement text is never searched
          // again: replace("aa", "a", "aa") gives "aaaa".
          start = end + replLength;
          --max;
          if (max == 0) {
            break;
          }

          end = text.indexOf(searchString, start);
        }

        buf.append(text.substring(start));
        return buf.toString();
      }
    } else {
      return text;
    }
  }

  /**
   * A placeholder is begin followed by {name}. A begin char followed by '{' while a name is being
   * read drops the chars read so far and starts a new name. An unclosed "${x" yields nothing, and
   * duplicates are listed once per occurrence.
   */
  public static List<String> getNamedPlaceholders(char begin, String text) {
    if (text == null || (text.length() == 0)) {
      return new ArrayList<>(0);
    }
    List<String> placeholders = new ArrayList<>();
    StringBuilder builder = new StringBuilder();
    boolean delimReaded = false, mode = false;
    char currentChar;
    for (int i = 0; i < text.length(); i++) {
      currentChar = text.charAt(i);
      if (delimReaded && currentChar == '{') {
        if (builder.length() > 0) {
          placeholders.add(builder.toString());
          builder.setLength(0);
        }
        mode = true;
      } else if (mode) {
        if (currentChar == '}') {
          placeholders.add(builder.toString());
          builder.setLength(0);
          mode = false;
        } else {
          builder.append(currentChar);
        }
      }
      // This is checked after the '{' test, so delimReaded always refers to the previous char.
      if (currentChar == begin) {
        delimReaded = true;
      } else {
        delimReaded = false;
      }
    }
    return placeholders;
  }

  public static List<String> getNamedPlaceholders(String text) {
    return getNamedPlaceholders('$', text);
  }


  /**
   * Any placeholder missing from keyValues throws before later placeholders are replaced, so no
   * partly replaced result is returned.
   */
  public static String replaceNamedPlaceholders(char delim, String str, Map<String, String> keyValues) throws IllegalArgumentException {
    for (String placeholder : getNamedPlaceholders(delim, str)) {
      String value = keyValues.get(placeholder);
      if (value == null) {
        throw new IllegalArgumentException("the placeholder is undeclared " + placeholder);
      }
      // The value is quoted for the replacement string, so "$" and "\" in it are inserted
      // literally; every occurrence is replaced in one pass.
      str = str.replaceAll(Pattern.quote(delim + "{" + placeholder + "}"), Matcher.quoteReplacement(value));
    }
    return str;
  }


  /**
   * @param keyValuePairs for example, <code>"key", "value"</code>, <code>"key", "value", ...</code>
   */
  public static String replaceNamedPlaceholders(String text, String... keyValuePairs) {
    if (keyValuePairs == null || (keyValuePairs.length == 0)) {
      return text;
    }
    if (((keyValuePairs.length % 2) != 0)) {
      throw new IllegalArgumentException("you must give keyValue-Pairs, however your params-count is odd!");
    }
    for (int i = 0; i < keyValuePairs.length; i += 2) {
      // Pairs are applied in order, so a value that contains "${k}" can be replaced by a later
      // pair.
      text = replace(text, "${" + keyValuePairs[i] + "}", keyValuePairs[i + 1]);
    }
    return text;
  }

  /**
   * Decodes a byte array representing a string in <i>modified utf-8</i>
   * into a Java <code>String</code> object.
   * @param b
   * @return
   */
  public static final String fromModifiedUTF8(byte[] b) throws UTFDataFormatException {
    // Modified UTF-8 never yields more chars than bytes, so b.length is enough room.
    int length = b.length;
    char[] v = new char[b.length];
// Perfect size ,no StringBuilder!

    int i = 0;
    int count = 0;
    // This is an ASCII fast path; it stops at the first byte above 127, and the general decoder
    // below continues from there.
    while (i < length) {
      int c = b[i] & 0xff;
      if (c > 127) {
        break;
      }
      i++;
      v[count++] = (char) c;
    }

    while (i < length) {
      int c = b[i] & 0xff;
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          /* 0xxxxxxx*/
          i++;
          v[count++] = (char) c;
          break;
        case 12:
        case 13:
          /* 110x xxxx   10xx xxxx*/
          i += 2;
          // i has already moved past the sequence, so i > length means the input is truncated.
          if (i > length) {
            throw new UTFDataFormatException(
                "malformed input: partial character at end");
          }
          byte b1 = b[i - 1];
          // b1 = 10xx xxxx
          if ((b1 & 0xC0) != 0x80) {

            throw new UTFDataFormatException(
                "malformed input around byte " + (i));
          }
          v[count++] = (char) (((c & 0x1F) << 6) |
              (b1 & 0x3F));
          break;
        case 14:
          /* 1110 xxxx  10xx xxxx  10xx xxxx */
          i += 3;
          if (i > length) {
            throw new UTFDataFormatException(
                "malformed input: partial character at end");
          }
          b1 = b[i - 2];
          byte b2 = b[i - 1];
          if (((b1 & 0xC0) != 0x80) || ((b2 & 0xC0) != 0x80)) {
            throw new UTFDataFormatException(
                "malformed input around byte " + (i - 1));
          }
          // Example: E2 82 AC gives (2<<12)|(2<<6)|0x2C = 0x20AC.
          v[count++] = (char) (((c & 0x0F) << 12) |
              ((b1 & 0x3F) << 6) |
              ((b2 & 0x3F) << 0));
          break;
        // Continuation bytes on their own (10xx) and 4-byte leads (1111) are rejected; modified
        // UTF-8 stores supplementary characters as two 3-byte surrogates.
        default:
          /* 10xx xxxx,  1111 xxxx */

          throw new UTFDataFormatException(
              "malformed input around byte " + i);
      }
    }
// The number of chars produced may be less than length
    return new String(v, 0, count);
  }

  /**
   * Encodes <code>s</code> in <i>modified UTF-8</i>, returning a byte array
   * of exactly the encoded length, without a length prefix.
   * @param s the string to encode
   * @return a newly allocated byte array
   * @throws Panic if the encoded string is longer than 65535 bytes
   * @see java.io.DataInput
   */
  public static byte[] toModifiedUTF8(String s) {
    int utfCount = 0, length = s.length();

    for (int i = 0; i < length; i++) {
      int charValue = s.charAt(i);
      // Char 0 is counted as 2 bytes (C0 80), so the encoded output never contains a zero byte.
      if (charValue > 0 && charValue <= 127) {
        utfCount++;
      } else if (charValue <= 2047) {
        utfCount += 2;
      } else {
        utfCount += 3;
      }
    }

    // The limit of 65535 matches the unsigned 16-bit length prefix used by DataOutput.writeUTF,
    // although no prefix is written here.
    if (utfCount > 65535) {
      throw new Panic("encoded string too long: " + utfCount + " bytes");
    }

    byte[] buf = new byte[utfCount];
    int offset = 0;

    int i = 0;
    // This is an ASCII fast path until the first char that needs more than one byte.
    for (; i < length; i++) {
      int charValue = s.charAt(i);
      if (!((charValue > 0) && (charValue <= 127))) {
        break;
      }
      buf[offset++] = (byte) charValue;
    }

    for (; i < length; i++) {
      int charValue = s.charAt(i);
      if ((charValue > 0) && (charValue <= 127)) {
        buf[offset++] = (byte) charValue;
      } else if (charValue <= 2047) {
        // Example: 'é' (0xE9) becomes 0xC3 0xA9; '\0' becomes 0xC0 0x80.
        buf[offset++] = (byte) (0xc0 | (0x1f & (charValue >> 6)));
        buf[offset++] = (byte) (0x80 | (0x3f & (charValue >> 0)));
      } else {
        buf[offset++] = (byte) (0xe0 | (0x0f & (charValue >> 12)));
        buf[offset++] = (byte) (0x80 | (0x3f & (charValue >> 6)));
        buf[offset++] = (byte) (0x80 | (0x3f & (charValue >> 0)));
      }
    }
    return buf;
  }

}
