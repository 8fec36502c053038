/*
 * Reads a file as text lines and builds a shallow tree of objects with their key/value
 * dictionaries, enough to look up entries such as /FontName. The constructor opens a character
 * reader and a random-access handle and rejects files whose first four bytes differ from HEADER.
 * parse and parseDictionary share the reader and the topElement cursor: parse pushes a new element
 * for each object header line and hands the following lines to parseDictionary, which fills the
 * dictionary and skips streams before returning. The caller must call close to release both
 * handles.
 */
package de.brilaro.cewe.ppm.checker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import std.Function;

public class PDFParser {
    private BufferedReader reader;
    private RandomAccessFile raf;
    private final String PDF1_4 = "%PDF-1.4";
    private final byte[] HEADER = new byte[]{0x25, 0x50, 0x44, 0x46};
    private PDFElement topElement;


    public PDFParser(File file) throws FileNotFoundException, IOException {
        reader = new BufferedReader(new FileReader(file));
        raf = new RandomAccessFile(file, "r");

        byte[] header = new byte[4];
        raf.readFully(header);
        // On a mismatch both handles are closed here, because the caller never receives an
        // instance it could close.
        if (!Arrays.equals(HEADER, header)) {
            reader.close();
            raf.close();
            throw new IOException("not a pdf");
        }
        // The root element has no parent; every object found by parse hangs below it or below an
        // enclosing object.
        topElement = new PDFElement(null, "pdf");

    }

    public PDFElement parse() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // Only a line of exactly three space-separated tokens ending in "obj" opens an object,
            // e.g. "12 0 obj"; "12 0 obj <<" has four tokens and is not treated as an object
            // header.
            String[] split = line.split(Pattern.quote(" "));
            if (split.length == 3 && split[2].equals("obj")) {
                // The cursor moves down to the new object, so objects opened before its endobj
                // become its children.
                topElement = new PDFElement(topElement, "object");
                parseDictionary(topElement);
            }


            // endobj moves the cursor back up one level; lines consumed inside parseDictionary
            // never reach this check.
            if (line.equals("endobj")) {
                topElement = topElement.parent;
            }


        }
        // With balanced obj/endobj pairs the cursor is back at the root here, so the whole tree is
        // returned.
        System.out.println(topElement);
        return topElement;

    }

    public void close() throws IOException {
        reader.close();
        raf.close();
    }


    /**
     * Reads lines into the object's dictionary until the outermost >> closes it or endobj ends an
     * object without one. dict tracks the current nesting level: a value opening << gets a child
     * Dictionary and can become current, and each line starting with >> climbs one level; climbing
     * past the outermost level ends the method.
     */
    private void parseDictionary(PDFElement parent) throws IOException {

        // The outermost dictionary has no parent, which is how the >> handling knows when to stop.
        Dictionary dict = new Dictionary(null);
        parent.dictionary = dict;

        String line;
        while ((line = reader.readLine()) != null) {
            if (line.equals("endobj")) {
                // The object body was not a dictionary; close the object here since parse() will
                // not see this line.
                topElement = parent.parent;
                return;
            }
            if (line.startsWith(">>")) {
                // E.g. ">>stream" or ">> stream" closes the dictionary and starts the stream data,
                // which is skipped before climbing a level.
                if (line.contains("stream")) { //the stream may start on the same line as the dictionary end
                    consumeStream(parent, dict); //skip the stream content up to "endstream"
                }


                //go upwards
                dict = dict.parent;
                if (dict == null) {
                    return;
                }
            } else {
                //go
                if (line.startsWith("<<")) {
                    // Stripping the leading << lets a first entry on the same line, e.g. "<</Type
                    // /Font", be read as key /Type with value /Font.
                    line = line.substring(2);
                }
                // Only the first two tokens are used: "/Length 42" stores "42", a value containing
                // spaces keeps just its first token, and a single-token line stores nothing.
                String[] split = line.split(Pattern.quote(" "));
                if (split.length > 1) {
                    if (split[1].startsWith("<<")) {
                        Dictionary inner = new Dictionary(dict);
                        dict.entries.put(split[1], inner);
                        // Only descend if the nested dictionary stays open past this line.
                        if (line.split(Pattern.quote("<<"), -1).length > line.split(Pattern.quote(">>"), -1).length) {
                            dict = inner;
                        }
                    } else {
                        // A later line with the same key overwrites the earlier value, since
                        // entries is a map.
                        dict.entries.put(split[0], split[1]);
                    }
                }
            }

        }

    }

    /**
     * Skips lines until a line equal to "endstream"; fails with an IOException if /Length is
     * missing or not a plain number.
     */
    private void consumeStream(PDFElement parent, Dictionary dict) throws IOException {
        long length;
        try {
            // String.valueOf turns a missing /Length into the text "null", so it fails parsing
            // just like a non-number such as "abc".
            length = Long.parseLong(String.valueOf(dict.entries.get("/Length")));
        } catch (NumberFormatException e) {
            throw new IOException("invalid stream length", e);
        }
        String line;
        while ((line = reader.readLine()) != null) {
            // Only a line exactly equal to "endstream" ends the skip; at end of file the loop
            // simply stops and parseDictionary's loop ends as well.
            if (line.equals("endstream")) {
                break;
            }
        }
    }

    /**
     * A node in the object tree; constructing one with a parent links it into that parent's
     * children at once.
     */
    public static class PDFElement {
        public final List<PDFElement> children = new ArrayList<>();
        public final String name;
        @Nullable
        public final PDFElement parent;

        @Nullable
        public Dictionary dictionary;

        public PDFElement(@Nullable PDFElement parent, String name) {
            this.name = name;
            this.parent = parent;
            if (parent != null) {
                parent.children.add(this);
            }

        }

        @Override
        public String toString() {
            return "PDFElement{" +
                    "name='" + name + '\'' +
                    ", children=" + children +
                    ", dictionary=" + dictionary +
                    '}';
        }

        /**
         * Depth-first pre-order walk: the node is passed to the function before its children, and
         * returning false skips that node's children but not its siblings.
         */
        public void forEach(std.Function<Boolean, PDFElement> function) {
            if (function.apply(this)) {
                for (PDFElement child : children) {
                    child.forEach(function);
                }
            }
        }
    }


    /**
     * One dictionary level; parent is the enclosing dictionary, or null for the outermost. The
     * TreeMap keeps keys sorted, so toString lists entries in key order.
     */
    public static class Dictionary {

        @Nullable
        public final Dictionary parent;
        public final Map<String, Object> entries = new TreeMap<>();

        public Dictionary(@Nullable Dictionary parent) {
            this.parent = parent;
        }

        @Override
        public String toString() {
            return "Dictionary{" +
                    ", entries=" + entries +
                    '}';
        }
    }


}
