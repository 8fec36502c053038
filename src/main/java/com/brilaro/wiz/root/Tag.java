/*
 * Represents a label with a message on a commit hash and stores it in the same two forms as Head.
 * The file form is one JSON file per tag, named by the Base64 of the tag name's modified UTF-8
 * bytes and holding "commit" and "msg". The binary form is a record of name, hash bytes and
 * message. The JSON decoding is split out so TagList can reuse it for the entries nested in its
 * own file.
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
import java.util.List;

import javax.annotation.Nullable;

import std.None;
import std.Strings;

/**
 * A Tag is an optional comment about a naming of a commit.
 * Multiple tags are managed by a TagList.
 */
public final class Tag {
    private final Hash commit;
    private final String name;
    private final String message;

    public Tag(final String name, final Hash hash, final String msg) {

        this.commit = hash;
        this.name = name;
        this.message = msg;
    }

    /**
     * Compares only class and name, ignoring commit and message, so two tags for different commits
     * with the same name count as equal; two null names also match.
     */
    public boolean equalsByName(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Tag other = (Tag) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Nullable
    public static Tag read(final File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }

        // As with Head, the name is taken from the file name and any decoding failure is rethrown
        // as IOException; a missing file yields null.
        return Streams.readFile(file, (final InputStream in) -> {
            try {
                final JSONObject jsonObject = JSONObject.read(in);

                // the json encoding may not save the name with the correct UTF-8emulation
                final String name = Strings.fromModifiedUTF8(Base64.decode(file.getName()));

                return read(jsonObject, name);

            } catch (UTFDataFormatException | IllegalArgumentException | JSONException e) {
                throw new IOException(e);
            }
        });
    }

    /**
     * Decodes the tag from the given JSON object, which comes from a json store tag list
     */
    static Tag read(final JSONObject jsonObject, final String name) throws UTFDataFormatException {
        // Expects both "commit" and "msg" keys; the name is supplied by the caller, either from a
        // file name or from a TagList key.
        final Hash commitHash = new Hash(Base16.decode(jsonObject.getString("commit")));
        final String msg = jsonObject.getString("msg");
        return new Tag(name, commitHash, msg);
    }

    @Nullable
    public static Tag read(final File file, final String name) throws IOException {
        final String encName = Base64.encode(Strings.toModifiedUTF8(name));
        final File dstFile = new File(file, encName);
        return read(dstFile);
    }

    public static Tag remove(final File file, final String name) throws IOException {
        final String encName = Base64.encode(Strings.toModifiedUTF8(name));
        final File dstFile = new File(file, encName);
        // The tag is read before deletion so its content can be returned; if the file was absent,
        // the read yields null.
        final Tag tag = read(dstFile);
        Files.delete(dstFile);
        return tag;
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        Streams.writeBytes(out, commit);
        // Field order here must match read(Options, DataInput): name, then hash bytes sized by the
        // hash algorithm, then message.
        out.writeUTF(message);
    }

    public static Tag read(Options options, DataInput in) throws IOException {
        String name = in.readUTF();
        byte[] hash = new byte[options.getHashAlgorithm().getSize()];
        in.readFully(hash);
        String msg = in.readUTF();
        return new Tag(name, new Hash(hash), msg);
    }

    public void write(File file) throws IOException {
        final String encName = Base64.encode(Strings.toModifiedUTF8(getName()));
        final File dst = new File(file, encName);
        // Unlike Head, the JSON is streamed straight into the file and no fsync option is passed.
        Streams.writeFile(dst, out -> {
            toJson().write(out);
            return None.NIL;
        });
    }

    /**
     * Returns this tags JSON representation (content only)
     */
    JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("commit", Base16.encode(commit));
        jsonObject.put("msg", getMessage());
        return jsonObject;

    }

    /**
     * Returns the name of single tags store in the given directory.
     */
    public static List<String> getTags(File dir) throws IOException {
        // Tags use the same file-naming scheme as heads, so the head listing applies unchanged.
        return Head.getHeads(dir);
    }

    public String getMessage() {
        return message;
    }

    public Hash getCommit() {
        return commit;
    }

    public String getName() {
        return name;
    }
}
