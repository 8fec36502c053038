/*
 * Builds a resource bundle that comes out the same whenever the sources are the same. The sorted
 * SQL scripts fill an H2 database file, and the source folder becomes a wiz repository with a
 * master commit, one tagged commit per tag folder and the named tag lists. The database and the
 * repository files are zipped with a fixed entry time, and the zip is named after the MD5 of all
 * extracted bytes. That hash and the sizes are then written into constants of a Java source file.
 * main runs these steps in that order inside a freshly wiped work folder.
 */
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.tree.MergeTree;

import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds the bundled resource database zip (H2 database cwresources.h2.db plus the wiz repository
 * wiz/) from the plain text sources and updates the constants in Version.java.
 * <p>
 * Run with the java source launcher against the compiled classes (wiz engine, layout metas, XML
 * unmarshaller, H2 1.4.200):
 * tools/cwresources/build.sh does that.
 * <p>
 * usage: BuildCwResources SRC_DIR ZIP_DIR VERSION_JAVA WORK_DIR
 */
public class BuildCwResources {
    /** fixed time for commits and zip entries, so that equal sources give an equal zip */
    private static final long FIXED_TIME = 1767225600000L; // 2026-01-01T00:00:00Z
    /**
     * With MV_STORE=FALSE, H2 stores this database as DB_NAME + ".h2.db", which is the one
     * database file that buildDatabase keeps and main zips.
     */
    private static final String DB_NAME = "cwresources";

    /**
     * On a wrong argument count the usage line is printed and the process exits with status 2.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: BuildCwResources SRC_DIR ZIP_DIR VERSION_JAVA WORK_DIR");
            System.exit(2);
        }
        File src = new File(args[0]);
        File zipDir = new File(args[1]);
        File versionJava = new File(args[2]);
        File work = new File(args[3]);
        // The whole work folder is deleted first, so nothing from an earlier run can reach the
        // zip; anything else kept in that folder is lost too.
        deleteTree(work);
        File out = new File(work, "out");
        Files.createDirectories(out.toPath());

        buildDatabase(new File(src, "sql"), out);
        buildWiz(src, new File(out, "wiz"));

        // zip: the database first, then every file of the repository in path order; no directory entries
        Map<String, File> entries = new TreeMap<>();
        File db = new File(out, DB_NAME + ".h2.db");
        collect(new File(out, "wiz"), "wiz/", entries);
        List<String> names = new ArrayList<>();
        names.add(db.getName());
        names.addAll(entries.keySet());
        // The database is added to the map only after the key set was copied into names; adding it
        // earlier would list it twice, once first and once in sorted order.
        entries.put(db.getName(), db);

        File tmpZip = new File(work, "resources.zip");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        long size = 0;
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(tmpZip.toPath()))) {
            zos.setLevel(9);
            for (String name : names) {
                byte[] data = Files.readAllBytes(entries.get(name).toPath());
                ZipEntry e = new ZipEntry(name);
                e.setTime(FIXED_TIME);
                CRC32 crc = new CRC32();
                crc.update(data);
                // ZipOutputStream checks the given CRC and size against the bytes actually written
                // and throws a ZipException if they differ.
                e.setCrc(crc.getValue());
                e.setSize(data.length);
                zos.putNextEntry(e);
                zos.write(data);
                zos.closeEntry();
                // The MD5 covers the uncompressed contents in entry order, not the zip file
                // itself, so compression settings do not change the hash; size likewise sums
                // uncompressed bytes.
                md5.update(data);
                size += data.length;
            }
        }
        String hash = hex(md5.digest());
        long zipSize = tmpZip.length();

        Files.createDirectories(zipDir.toPath());
        // Only earlier bundles are removed, meaning files named as 32 lowercase hex digits plus
        // ".zip", the form hex() gives an MD5. Other files in the folder stay.
        File[] old = zipDir.listFiles((d, n) -> n.matches("[0-9a-f]{32}\\.zip"));
        if (old != null) {
            for (File f : old) {
                Files.delete(f.toPath());
            }
        }
        File zip = new File(zipDir, hash + ".zip");
        Files.copy(tmpZip.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Runs last, so the source file is changed only after the zip under the new name is in
        // place.
        updateVersion(versionJava, hash, DB_NAME + ".h2.db", size, zipSize);
        System.out.println("zip:            " + zip);
        System.out.println("HASHMD5:        " + hash);
        System.out.println("SIZE:           " + size + " (all extracted bytes, " + names.size() + " entries; database " + db.length() + ")");
        System.out.println("COMPRESSEDSIZE: " + zipSize);
    }

    // ---------------------------------------------------------------- H2

    private static void buildDatabase(File sqlDir, File out) throws Exception {
        Class.forName("org.h2.Driver");
        // MV_STORE=FALSE selects H2's older page-store format, which keeps the database in a
        // single .h2.db file.
        String url = "jdbc:h2:" + new File(out, DB_NAME).getAbsolutePath() + ";MV_STORE=FALSE";
        File[] scripts = sqlDir.listFiles((d, n) -> n.endsWith(".sql"));
        // Scripts run in file-name order, so name prefixes decide the order and a script may rely
        // on tables made by the ones before it.
        java.util.Arrays.sort(scripts);
        // empty user and password as the app opens it (DriverManager.getConnection(url)); this also keeps
        // H2 from storing a random password salt, so the file is the same on every build
        try (Connection c = DriverManager.getConnection(url, "", "")) {
            for (File script : scripts) {
                try (Reader r = Files.newBufferedReader(script.toPath(), StandardCharsets.UTF_8)) {
                    org.h2.tools.RunScript.execute(c, r);
                } catch (Exception e) {
                    // The failing script's path is added so a build error points at the source
                    // file.
                    throw new IOException("failed in " + script, e);
                }
            }
            try (Statement s = c.createStatement()) {
                // H2's SHUTDOWN COMPACT compacts the database file and closes the database before
                // the connection is released.
                s.execute("SHUTDOWN COMPACT");
            }
        }
        // Removes any other file H2 left whose name starts with DB_NAME, so only the .h2.db file
        // remains. The wiz folder is not made until later and does not match.
        for (File f : out.listFiles()) {
            if (f.getName().startsWith(DB_NAME) && !f.getName().equals(DB_NAME + ".h2.db")) {
                Files.delete(f.toPath());
            }
        }
    }

    // ---------------------------------------------------------------- wiz

    /**
     * wiz/master/** becomes the tree of master; each wiz/tags/NAME/** becomes a commit on top of master,
     * tagged NAME; wiz/taglists.txt lines "LIST TAG TAG.." name the tag lists. images.txt lines
     * "PATH WIDTH HEIGHT RRGGBBAA" become solid PNGs in master, fonts.txt lines "SYSTEM_FILE PATH" copies;
     * the layout templates cw/layouts/* give cw/layout_metas.lm.
     */
    private static void buildWiz(File src, File dir) throws Exception {
        File wizSrc = new File(src, "wiz");
        Wiz wiz = Wiz.createOrOpen(dir);
        try {
            // The master stage gets the files of wiz/master, then the generated layout metas,
            // images and fonts.
            Stage stage = wiz.getStages().create();
            putFiles(stage, new File(wizSrc, "master"));
            byte[] metas = layoutMetas(new File(wizSrc, "master/cw/layouts"));
            stage.putBlob(path("cw/layout_metas.lm"), os -> {
                os.write(metas);
                return null;
            });
            // A line such as "img/a.png 4 2 FF000080" gives a 4×2 PNG of that colour at img/a.png;
            // a line with fewer than four tokens throws ArrayIndexOutOfBoundsException.
            for (String[] l : lines(new File(src, "images.txt"))) {
                byte[] png = solidPng(Integer.parseInt(l[1]), Integer.parseInt(l[2]), l[3]);
                stage.putBlob(path(l[0]), os -> {
                    os.write(png);
                    return null;
                });
            }
            for (String[] l : lines(new File(src, "fonts.txt"))) {
                // "SYSTEM_FILE WIZ_PATH": the wiz path is the rest of the line (family names have spaces)
                String[] two = String.join(" ", l).split(" ", 2);
                File f = new File(two[0]);
                if (!f.isFile()) {
                    throw new IOException("font file missing (apt-get install fonts-dejavu-core): " + f);
                }
                stage.putBlob(path(two[1]), os -> {
                    Files.copy(f.toPath(), os);
                    return null;
                });
            }
            // Master has no parent commit; its hash becomes the parent of every tag commit.
            Hash master = commit(stage, new ArrayList<>(), "resources master");
            wiz.setHead("master", master);

            Map<String, Tag> tags = new TreeMap<>();
            File[] tagDirs = new File(wizSrc, "tags").listFiles(File::isDirectory);
            java.util.Arrays.sort(tagDirs);
            for (File tagDir : tagDirs) {
                // Each tag gets a fresh stage, so its commit tree holds only that tag folder's
                // files. Master is linked only as its parent.
                Stage ts = wiz.getStages().create();
                putFiles(ts, tagDir);
                List<Hash> parents = new ArrayList<>();
                parents.add(master);
                Hash h = commit(ts, parents, "resources " + tagDir.getName());
                wiz.setTag(tagDir.getName(), h, tagDir.getName());
                // Tags are kept by name so that the tag lists below can look them up; a TreeMap
                // keeps the lookup independent of directory order.
                tags.put(tagDir.getName(), new Tag(tagDir.getName(), h, tagDir.getName()));
            }
            // The first token names the list and the rest name its tags in order; any unknown tag
            // name aborts the build.
            for (String[] l : lines(new File(wizSrc, "taglists.txt"))) {
                List<Tag> list = new ArrayList<>();
                for (int i = 1; i < l.length; i++) {
                    Tag t = tags.get(l[i]);
                    if (t == null) {
                        throw new IOException("tag list " + l[0] + " names unknown tag " + l[i]);
                    }
                    list.add(t);
                }
                wiz.setTagList(l[0], list, l[0]);
            }
        } finally {
            // The repository is closed before its lock and log files are deleted below.
            wiz.close();
        }
        // drop what only a running repository needs (locks) and the append-only pack log (wall-clock
        // times; an opened repository starts a new one); keep everything else
        try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            for (java.nio.file.Path p : s.filter(p -> p.getFileName().toString().endsWith(".lock")
                    || p.getFileName().toString().equals("pack.log")).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    /**
     * The metas of the layout templates cw/layouts/<id>, as LayoutRefs reads them from cw/layout_metas.lm.
     */
    private static byte[] layoutMetas(File layouts) throws Exception {
        Map<String, File> files = new TreeMap<>();
        // Keys are paths relative to cw/layouts, and each must equal the template id. A template
        // in a subfolder "a/b" therefore needs the id "a/b".
        collect(layouts, "", files);
        List<LayoutMeta> metas = new ArrayList<>();
        for (Map.Entry<String, File> e : files.entrySet()) {
            Template t;
            try (InputStream in = Files.newInputStream(e.getValue().toPath())) {
                t = new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), Template.class);
            }
            if (!e.getKey().equals(t.getId())) {
                throw new IOException("layout file name differs from its template id: " + e.getValue());
            }
            // Metas are added in sorted key order, so the stored file does not depend on directory
            // listing order. A missing layouts folder yields a file with no metas.
            metas.add(new LayoutMeta(t));
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DataOutputStream dos = new DataOutputStream(bos)) {
            LayoutMeta.File.store(dos, metas.toArray(new LayoutMeta[0]));
        }
        return bos.toByteArray();
    }

    /**
     * Starts from an empty MergeTree and merges the stage's tree into it. The commit is stamped
     * with FIXED_TIME, so its hash depends only on content, parents and message.
     */
    private static Hash commit(Stage stage, List<Hash> parents, String message) throws IOException {
        MergeTree tree = MergeTree.createEmpty();
        tree.getRoot().mergeTree(stage.getTree().getRoot());
        NodeCommit c = stage.commit(FIXED_TIME, parents, message, tree, Stage.OnCommitOption.DiscardOnSuccess);
        return c.getHash();
    }

    private static void putFiles(Stage stage, File root) throws IOException {
        // Files are staged in sorted path order, so every build puts the blobs in the same order.
        Map<String, File> files = new TreeMap<>();
        collect(root, "", files);
        for (Map.Entry<String, File> e : files.entrySet()) {
            File f = e.getValue();
            stage.putBlob(path(e.getKey()), os -> {
                Files.copy(f.toPath(), os);
                return null;
            });
        }
    }

    /**
     * Empty segments are dropped, so "/a//b/" and "a/b" give the same path.
     */
    private static NamePath path(String p) {
        List<Name> names = new ArrayList<>();
        for (String s : p.split("/")) {
            if (!s.isEmpty()) {
                names.add(Name.create(s));
            }
        }
        return new NamePath(names);
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] solidPng(int w, int h, String rgba) throws IOException {
        // The colour is parsed as a long because values such as "FF000080" exceed int. The alpha
        // byte moves to the top and RGB moves down: 0xFF000080 becomes 0x80FF0000, red at half
        // opacity.
        long v = Long.parseLong(rgba, 16);
        int argb = (int) (((v & 0xff) << 24) | (v >>> 8));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /**
     * A missing file gives no lines. Each other line is trimmed, blank and '#' lines are skipped,
     * and the rest is split on runs of whitespace.
     */
    private static List<String[]> lines(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        if (!f.isFile()) {
            return out;
        }
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) {
                out.add(l.split("\\s+"));
            }
        }
        return out;
    }

    /**
     * Recursion adds each folder's name and '/' to the prefix, so keys are relative paths such as
     * "cw/layouts/x". A missing folder adds nothing; listFiles order is unspecified, which is why
     * every caller passes a TreeMap.
     */
    private static void collect(File dir, String prefix, Map<String, File> into) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", into);
            } else {
                into.put(prefix + f.getName(), f);
            }
        }
    }

    /**
     * All replacements are made in memory before the single write, so a missing constant throws
     * and leaves the file unchanged.
     */
    private static void updateVersion(File versionJava, String hash, String dbName, long size, long zipSize) throws IOException {
        String s = new String(Files.readAllBytes(versionJava.toPath()), StandardCharsets.UTF_8);
        s = replace(s, "ZIP_FILENAME", "\"" + hash + ".zip\"");
        s = replace(s, "HASHMD5", "\"" + hash + "\"");
        s = replace(s, "FILENAME", "\"" + dbName + "\"");
        s = replace(s, "SIZE", Long.toString(size));
        s = replace(s, "COMPRESSEDSIZE", Long.toString(zipSize));
        Files.write(versionJava.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String replace(String src, String constant, String value) {
        // The name must follow whitespace, so "FILENAME" does not match ZIP_FILENAME and "SIZE"
        // does not match COMPRESSEDSIZE, and the call order does not matter. The value up to the
        // first ';' is replaced; group 1 keeps the declaration.
        Pattern p = Pattern.compile("(private static final \\w+\\s+" + constant + "\\s*=\\s*)[^;]+;");
        Matcher m = p.matcher(src);
        if (!m.find()) {
            throw new IllegalStateException("constant not found in Version.java: " + constant);
        }
        // quoteReplacement makes any '$' or '\' in the value literal; only the first declaration
        // found is changed.
        return m.replaceFirst(Matcher.quoteReplacement(m.group(1) + value + ";"));
    }

    /**
     * Two lowercase hex digits per byte, so a 16-byte MD5 becomes the 32 characters that main's
     * file-name pattern expects.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static void deleteTree(File f) throws IOException {
        if (!f.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
            // Reverse path order puts every child before its parent folder, so each folder is
            // already empty when it is deleted.
            for (java.nio.file.Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}
