/*
 * Stores a repository's heads, tag lists and tags as one node payload. A WizMeta is built either
 * from explicit lists or as a snapshot of a Wiz, and is then serialized as three count-prefixed
 * sections in a fixed order. read restores them with the node options, delegating each element to
 * the matching Head, TagList or Tag read method.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The meta data of a repository (heads, tag lists and tags) stored as a node, e.g. at the end of
 * an archive. The payload is {@link WizMeta#write(DataOutput)}.
 */
public class NodeWizMeta extends AbsNode {
    /**
     * Set by initMeta before writing or by onRead; onWrite and getWizMeta need it set.
     */
    private WizMeta wizMeta;

    void initMeta(WizMeta wizMeta) {
        this.wizMeta = wizMeta;
    }

    public WizMeta getWizMeta() {
        return wizMeta;
    }

    @Override
    protected void onWrite(DataOutput output) throws IOException {
        wizMeta.write(output);
    }

    @Override
    protected void onRead(DataInput input, int len) throws IOException {
        wizMeta = WizMeta.read(getOptions(), input);
    }

    /**
     * Heads, tag lists and tags of a repository.
     * Layout: int count + heads, int count + tag lists, int count + tags.
     */
    public static final class WizMeta {
        private final List<Head> heads;
        private final List<TagList> tagLists;
        private final List<Tag> tags;

        private WizMeta(List<Head> heads, List<TagList> tagLists, List<Tag> tags) {
            // Each list is copied and wrapped as unmodifiable, so callers cannot change a WizMeta
            // after it is created.
            this.heads = Collections.unmodifiableList(new ArrayList<>(heads));
            this.tagLists = Collections.unmodifiableList(new ArrayList<>(tagLists));
            this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        }

        public static WizMeta create(List<Head> heads, List<TagList> tagLists, List<Tag> tags) {
            return new WizMeta(heads, tagLists, tags);
        }

        /**
         * Snapshots the current heads, tag lists and tags of the given repository.
         */
        public static WizMeta create(Wiz wiz) throws IOException {
            // Holds the repository's big lock for the whole snapshot, so the three listings and
            // their lookups are not interleaved with other code that also synchronizes on this
            // lock.
            synchronized (wiz.getBigWizLock()) {
                List<Head> heads = new ArrayList<>();
                for (String name : wiz.getHeads()) {
                    Head h = wiz.getHead(name);
                    // A name whose lookup returns null is skipped, so the snapshot can hold fewer
                    // entries than were listed; the same applies to tag lists and tags below.
                    if (h != null) {
                        heads.add(h);
                    }
                }
                List<TagList> lists = new ArrayList<>();
                for (String name : wiz.getTagLists()) {
                    TagList l = wiz.getTagList(name);
                    if (l != null) {
                        lists.add(l);
                    }
                }
                List<Tag> tags = new ArrayList<>();
                for (String name : wiz.getTags()) {
                    Tag t = wiz.getTag(name);
                    if (t != null) {
                        tags.add(t);
                    }
                }
                return new WizMeta(heads, lists, tags);
            }
        }

        public List<Head> getHeads() {
            return heads;
        }

        public List<TagList> getTagLists() {
            return tagLists;
        }

        public List<Tag> getTags() {
            return tags;
        }

        /**
         * The section order heads, tag lists, tags must match read, because the stream has no
         * markers between the sections.
         */
        public void write(DataOutput out) throws IOException {
            out.writeInt(heads.size());
            for (Head h : heads) {
                h.write(out);
            }
            out.writeInt(tagLists.size());
            for (TagList l : tagLists) {
                l.write(out);
            }
            out.writeInt(tags.size());
            for (Tag t : tags) {
                t.write(out);
            }
        }

        public static WizMeta read(Options options, DataInput in) throws IOException {
            // Only negative counts are rejected here; each element then reads its own bytes from
            // the stream.
            int count = checkCount(in.readInt());
            List<Head> heads = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                heads.add(Head.read(options, in));
            }
            count = checkCount(in.readInt());
            List<TagList> lists = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                lists.add(TagList.read(options, in));
            }
            count = checkCount(in.readInt());
            List<Tag> tags = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                tags.add(Tag.read(options, in));
            }
            return new WizMeta(heads, lists, tags);
        }

        /**
         * Shared guard for all three section counts, so a negative value never reaches the
         * ArrayList capacity.
         */
        private static int checkCount(int count) throws IOException {
            if (count < 0) {
                throw new IOException("invalid count: " + count);
            }
            return count;
        }
    }
}
