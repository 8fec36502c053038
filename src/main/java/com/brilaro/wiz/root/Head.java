/*
 * Keeps a named pointer to a commit hash and stores it in two forms. The file form is one file in
 * a directory, named by the Base64 of the name's modified UTF-8 bytes and holding a JSON object
 * with the commit as Base16. The binary form is a record on a data stream. Each read must pair
 * with the matching write, and Tag and TagList reuse the same file-naming scheme through getHeads.
 */
package com.brilaro.wiz.root;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import io.Base16;
import io.Base64;
import io.Files;
import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Strings;

/**
 * A reference can be a tag or something else. The list of it is volatile and the last element points to whatever the parent says.
 * <p>
 * In Git, this is either a 'HEAD', 'INDEX' or a branch/tag/stash apparently.
 */
public final class Head {
    private final Hash commit;
    private final String name;

    public Head(final String name, final Hash hash) {
        this.commit = hash;
        this.name = name;
    }

    /**
     * Returns null when the path is missing or is not a regular file, rather than throwing.
     */
    @Nullable
    public static Head read(final File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }

        // The name comes from the file name and not from the JSON, so renaming the file renames
        // the head; any decoding failure is rethrown as IOException.
        return Streams.readFile(file, (final InputStream in) -> {
            try {
                final JSONObject jsonObject = JSONObject.read(in);
                final Hash commitHash = new Hash(Base16.decode(jsonObject.getString("commit")));

                // the json encoding may not save the name with the correct UTF-8emulation
                final String name = Strings.fromModifiedUTF8(Base64.decode(file.getName()));

                return new Head(name, commitHash);

            } catch (UTFDataFormatException | IllegalArgumentException | JSONException e) {
                throw new IOException(e);
            }
        });
    }

    @Nullable
    public static Head read(final File file, final String name) throws IOException {
        // Builds the same encoded file name that write uses, e.g. "main" becomes "bWFpbg==", so a
        // head written into a directory can be found again by its name.
        final String encName = Base64.encode(Strings.toModifiedUTF8(name));
        final File dstFile = new File(file, encName);
        return read(dstFile);
    }

    public void write(Options options, File file) throws IOException {
        final String encName = Base64.encode(Strings.toModifiedUTF8(getName()));
        final File dst = new File(file, encName);
        // The JSON is buffered in memory first so the file is written in one call, with fsync
        // chosen by the options.
        final Streams.ByteArrayOutputStream bout = new Streams.ByteArrayOutputStream();
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("commit", Base16.encode(commit));
        jsonObject.write(bout);

        Streams.writeFile(dst, bout.getBackingArray(), 0, bout.size(), options.isFsync());
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        // Only the raw hash bytes are written, without a length, so the reader must use the same
        // hash algorithm size to read them back.
        Streams.writeBytes(out, commit);

    }

    public static Head read(Options options, DataInput in) throws IOException {
        String name = in.readUTF();
        byte[] hash = new byte[options.getHashAlgorithm().getSize()];
        in.readFully(hash);

        return new Head(name, new Hash(hash));
    }

    public static List<String> getHeads(File dir) throws IOException {
        final List<String> res = new ArrayList<>();
        for (File file : Files.listChildren(dir)) {
            // Dot-prefixed entries are skipped because they are not encoded names; names that fail
            // to decode are logged and left out instead of failing the whole listing.
            if (file.getName().startsWith(".")) {
                continue;
            }

            try {
                res.add(Strings.fromModifiedUTF8(Base64.decode(file.getName())));
            } catch (UTFDataFormatException | IllegalArgumentException e) {
                LoggerFactory.getLogger(Head.class).warn("failed to decode head-name from " + file.getName());
            }
        }

        return res;
    }

    public Hash getCommit() {
        return commit;
    }

    public String getName() {
        return name;
    }

}
