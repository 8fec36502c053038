/*
 * Stand-in for the order server: its data folder (articles and prices, countries, languages,
 * currencies, pay and shipment methods, key accounts, stores, coupons, terms, sitemap and the
 * address-layouts files), read as plain "a|b|c" tables with a header line, and the price rules that
 * work on them.
 */
package de.brilaro.cewe.xtci.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInData {

    /** One row of a table: column name to value ("" if empty). */
    public static class Row {
        final Map<String, String> values = new LinkedHashMap<>();

        public String s(String col) {
            String v = values.get(col);
            return v == null ? "" : v;
        }

        public int i(String col) {
            String v = s(col);
            return v.isEmpty() ? 0 : Integer.parseInt(v);
        }

        public double d(String col) {
            return Double.parseDouble(s(col));
        }

        public boolean b(String col) {
            return "true".equalsIgnoreCase(s(col)) || "1".equals(s(col));
        }
    }

    final File dir;
    final Properties settings = new Properties();

    public StandInData(File dir) throws IOException {
        this.dir = dir;
        if (!new File(dir, "articles.txt").isFile()) {
            throw new IOException("not a data folder of the order server stand-in: " + dir);
        }
        try (InputStream in = new FileInputStream(new File(dir, "server.properties"))) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    public String setting(String key, String def) {
        return settings.getProperty(key, def);
    }

    /** The rows of the table file (read on each call, so edits of the data folder count at once). */
    public List<Row> table(String name) {
        List<Row> rows = new ArrayList<>();
        File f = new File(dir, name);
        if (!f.isFile()) {
            return rows;
        }
        try {
            String[] header = null;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cells = line.split("\\|", -1);
                if (header == null) {
                    header = cells;
                    continue;
                }
                Row r = new Row();
                for (int i = 0; i < header.length; i++) {
                    r.values.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
                }
                rows.add(r);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
        return rows;
    }

    public Row find(String table, String col, Object value) {
        for (Row r : table(table)) {
            if (r.s(col).equals(String.valueOf(value))) {
                return r;
            }
        }
        return null;
    }

    public String text(String name) throws IOException {
        File f = new File(dir, name);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : null;
    }

    public File file(String name) {
        return new File(dir, name);
    }

    /** Last change of a file or (for a folder) of its newest file, in whole seconds. */
    public long lastChange(String name) {
        File f = new File(dir, name);
        long t = f.lastModified();
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                t = Math.max(t, c.lastModified());
            }
        }
        return t / 1000 * 1000;
    }

    /** The address-layouts folder as a zip, its files at the top level. */
    public byte[] addressLayoutsZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = new File(dir, "address_layouts").listFiles();
        Arrays.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- prices

    /** Price rows of the article for input source and delivery type. */
    public List<Row> prices(int artId, int inputSource, int deliveryType) {
        List<Row> ret = new ArrayList<>();
        for (Row r : table("prices.txt")) {
            if (r.i("art_id") == artId && r.i("input_source") == inputSource && r.i("delivery_type") == deliveryType) {
                ret.add(r);
            }
        }
        return ret;
    }

    /**
     * The piece price for the quantity: the base price, or the quantity discount (type M) of the
     * highest step the quantity reaches. Null if the article has no base price here.
     */
    public Row piecePrice(int artId, int inputSource, int deliveryType, int quantity) {
        Row best = null;
        for (Row r : prices(artId, inputSource, deliveryType)) {
            if (r.s("type").isEmpty() && best == null) {
                best = r;
            }
        }
        if (best == null) {
            return null;
        }
        for (Row r : prices(artId, inputSource, deliveryType)) {
            if ("M".equals(r.s("type")) && quantity >= r.i("quantity")
                    && (best.s("type").isEmpty() || r.i("quantity") > best.i("quantity"))) {
                best = r;
            }
        }
        return best;
    }
}
