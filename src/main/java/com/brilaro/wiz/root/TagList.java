/*
 * Groups several Tags under one name and message and stores the group either as a single JSON file
 * or as a binary record. The file is named by the Base64 of the list name's modified UTF-8 bytes,
 * like Head and Tag, and holds "msg" plus a "tags" object that maps each tag name to the JSON from
 * Tag.toJson. The binary form writes name, message, a count, then each tag in Tag's binary form,
 * and read(Options, DataInput) takes them back in that order.
 */
package com.brilaro.wiz.root;

import com.brilaro.wiz.Options;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import io.Base64;
import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import std.None;
import std.Strings;

@Deprecated
public final class TagList {
    private final String name;
    private final String message;
    private final List<Tag> tags;

    public TagList(final String name, final String msg, final List<Tag> tags) {
        this(name, msg, tags, true);
    }

    /**
     * @param copyList whether the given list is copied into an unmodifiable list or taken as is
     */
    private TagList(final String name, final String msg, final List<Tag> tags, boolean copyList) {

        this.name = name;
        this.message = msg;
        // Copying into an unmodifiable list means later changes to the caller's list do not reach
        // this object, and the list returned by getTags cannot be modified.
        this.tags = copyList ? Collections.unmodifiableList(new ArrayList<>(tags)) : tags;
    }

    /**
     * Only class and name are compared; message and tags are ignored.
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
        TagList other = (TagList) obj;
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
    public static TagList read(final File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }

        return Streams.readFile(file, (final InputStream in) -> {
            try {
                final JSONObject jsonObject = JSONObject.read(in);

                // the json encoding may not save the name with the correct UTF-8emulation
                final String name = Strings.fromModifiedUTF8(Base64.decode(file.getName()));
                final String msg = jsonObject.getString("msg");

                // Each key of the tags object is a tag name, so Tag.read gets the key as the name
                // while the nested object supplies commit and message.
                final JSONObject tagList = jsonObject.getJSONObject("tags");
                final List<Tag> tags = new ArrayList<>(tagList.length());
                for (Object tagKeyObj : tagList.keySet()) {
                    String tagKey = (String) tagKeyObj;
                    final JSONObject tagObj = tagList.getJSONObject(tagKey);
                    tags.add(Tag.read(tagObj, tagKey));
                }

                // The public constructor copies this list again into its own unmodifiable list.
                return new TagList(name, msg, Collections.unmodifiableList(tags));

            } catch (UTFDataFormatException | IllegalArgumentException | JSONException e) {
                throw new IOException(e);
            }
        });
    }

    public static TagList read(Options options, DataInput in) throws IOException {
        String name = in.readUTF();
        String msg = in.readUTF();
        // A negative count makes the ArrayList constructor throw IllegalArgumentException; a count
        // of zero gives an empty list.
        int size = in.readInt();
        List<Tag> tags = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            tags.add(Tag.read(options, in));
        }
        return new TagList(name, msg, tags);
    }

    @Nullable
    public static TagList read(final File file, final String name) throws IOException {
        final String encName = Base64.encode(Strings.toModifiedUTF8(name));
        final File dstFile = new File(file, encName);
        return read(dstFile);
    }

    public void write(File file) throws IOException {
        final String encName = Base64.encode(Strings.toModifiedUTF8(getName()));
        final File dst = new File(file, encName);

        Streams.writeFile(dst, out -> {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg", getMessage());

            final JSONObject tags = new JSONObject();
            for (Tag tag : getTags()) {
                // Tag names become JSON keys, which is why read recovers each name from the key
                // rather than from the tag object.
                tags.put(tag.getName(), tag.toJson());
            }

            jsonObject.put("tags", tags);
            jsonObject.write(out);
            return None.NIL;
        });
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(message);
        // The count comes before the tags so the reader knows how many Tag records to read, e.g. 2
        // means two name, hash and message triples follow.
        out.writeInt(tags.size());
        for (Tag tag : tags) {
            tag.write(out);
        }
    }

    /**
     * Returns the name of single TagList store in the given directory.
     */
    public static List<String> getTagLists(File dir) throws IOException {
        // Tag lists share the file-naming scheme of heads, so the head listing is reused.
        return Head.getHeads(dir);
    }

    public String getMessage() {
        return message;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public String getName() {
        return name;
    }
}
