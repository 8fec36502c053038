/*
 * Serializes commits as node payloads: onWrite emits time, parents, a flags byte, the present tree
 * hashes and the UTF-8 message, and onRead reverses this into an immutable Commit. Hash sizes come
 * from the node options, so reading needs the same hash algorithm that was used for writing. A
 * commit needs initCommit before it is written. CommitMessage is a separate text convention
 * layered on the message string: parse splits off an optional author header, and toString rebuilds
 * it.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A commit names the root trees of a state (hierarchical and relational, each optional), its
 * parent commits, a time and a message.
 * <p>
 * Payload: long time, int parent count, parent hashes, byte flags (bit 0: tree, bit 1: relational
 * tree), the present tree hashes, int message length and the UTF-8 message.
 */
public class NodeCommit extends AbsNode {
    /**
     * Bit masks for the flags byte. Each one marks whether the matching tree hash follows, because
     * absent trees take no bytes at all.
     */
    private static final int FLAG_TREE = 1;
    private static final int FLAG_RELATIONAL = 2;
    private Commit commit;

    void initCommit(Commit commit) {
        this.commit = commit;
    }

    public Commit getCommit() {
        return commit;
    }

    @Override
    protected void onWrite(DataOutput output) throws IOException {
        output.writeLong(commit.getTime());
        output.writeInt(commit.getParents().size());
        for (Hash parent : commit.getParents()) {
            Streams.writeBytes(output, parent);
        }
        // Example: a commit with only a relational tree writes flags 2, followed by one hash; with
        // both trees it writes 3 and the hierarchical hash comes first.
        int flags = (commit.getTree() != null ? FLAG_TREE : 0) | (commit.getRelationalTree() != null ? FLAG_RELATIONAL : 0);
        output.writeByte(flags);
        if (commit.getTree() != null) {
            Streams.writeBytes(output, commit.getTree());
        }
        if (commit.getRelationalTree() != null) {
            Streams.writeBytes(output, commit.getRelationalTree());
        }
        // The message is never null here, because the Commit constructor replaces null with an
        // empty string.
        byte[] msg = commit.getMessage().getBytes(StandardCharsets.UTF_8);
        output.writeInt(msg.length);
        output.write(msg);
    }

    @Override
    protected void onRead(DataInput input, int len) throws IOException {
        long time = input.readLong();
        int parentCount = input.readInt();
        // A count larger than the whole payload length cannot fit, so it is rejected before the
        // list is allocated.
        if (parentCount < 0 || parentCount > len) {
            throw new IOException("invalid parent count: " + parentCount);
        }
        List<Hash> parents = new ArrayList<>(parentCount);
        for (int i = 0; i < parentCount; i++) {
            parents.add(readHash(input));
        }
        // readByte is signed, but only the two low bits are tested, so any other bits are ignored.
        int flags = input.readByte();
        // The hierarchical hash is read before the relational one, which matches the write order.
        Hash tree = (flags & FLAG_TREE) != 0 ? readHash(input) : null;
        Hash relational = (flags & FLAG_RELATIONAL) != 0 ? readHash(input) : null;
        int msgLen = input.readInt();
        // The same payload-length bound as for parents keeps a corrupt length from allocating a
        // huge array.
        if (msgLen < 0 || msgLen > len) {
            throw new IOException("invalid message length: " + msgLen);
        }
        byte[] msg = new byte[msgLen];
        input.readFully(msg);
        commit = Commit.create(time, parents, tree, relational, new String(msg, StandardCharsets.UTF_8));
    }

    private Hash readHash(DataInput input) throws IOException {
        // The byte count per hash comes from the configured algorithm, because the stream stores
        // raw hash bytes without a length prefix.
        byte[] b = new byte[getOptions().getHashAlgorithm().getSize()];
        input.readFully(b);
        return new Hash(b);
    }

    @Override
    public String toString() {
        return "NodeCommit{" + getHash() + ", " + commit + "}";
    }

    /**
     * Selects which root tree of a commit is meant.
     */
    public enum TreeKind {
        /**
         * The file system like tree.
         */
        HIERARCHICAL,
        /**
         * The tree of the relational layer (tables).
         */
        RELATIONAL
    }

    /**
     * The immutable content of a commit node.
     */
    public static final class Commit {
        private final long time;
        private final List<Hash> parents;
        @Nullable
        private final Hash tree;
        @Nullable
        private final Hash relationalTree;
        private final String message;

        private Commit(long time, List<Hash> parents, @Nullable Hash tree, @Nullable Hash relationalTree, String message) {
            this.time = time;
            // Copies the parents, so later changes to the caller's list do not show through, and
            // the stored list cannot be modified.
            this.parents = Collections.unmodifiableList(new ArrayList<>(parents));
            this.tree = tree;
            this.relationalTree = relationalTree;
            // A null message is stored as an empty string, so getMessage and onWrite never see
            // null.
            this.message = message == null ? "" : message;
        }

        public static Commit create(long time, List<Hash> parents, @Nullable Hash tree, @Nullable Hash relationalTree, String message) {
            return new Commit(time, parents, tree, relationalTree, message);
        }

        /**
         * The commit time in milliseconds since the epoch.
         */
        public long getTime() {
            return time;
        }

        public List<Hash> getParents() {
            return parents;
        }

        /**
         * The root of the hierarchical tree, may be null.
         */
        @Nullable
        public Hash getTree() {
            return tree;
        }

        /**
         * The root of the relational tree, may be null.
         */
        @Nullable
        public Hash getRelationalTree() {
            return relationalTree;
        }

        @Nullable
        public Hash getTree(TreeKind kind) {
            // Any kind other than RELATIONAL, including null, yields the hierarchical tree.
            return kind == TreeKind.RELATIONAL ? relationalTree : tree;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "Commit{time=" + time + ", parents=" + parents + ", tree=" + tree + ", relationalTree=" + relationalTree + ", message='" + message + "'}";
        }
    }

    /**
     * A commit message with author: "From: name &lt;email&gt;", an empty line, then the description.
     * A message without this header is all description.
     */
    public static final class CommitMessage {
        private static final String FROM = "From: ";
        private final String name;
        private final String email;
        private final String description;

        public CommitMessage(String name, String email, String description) {
            this.name = name == null ? "" : name;
            this.email = email == null ? "" : email;
            this.description = description == null ? "" : description;
        }

        /**
         * Returns empty name, email and description for null. Without the "From: " prefix, the
         * whole text becomes the description.
         */
        public static CommitMessage parse(String message) {
            if (message == null) {
                return new CommitMessage("", "", "");
            }
            if (message.startsWith(FROM)) {
                // The header ends at the first newline. If there is no newline, the whole message
                // after the prefix is the header and the description is empty.
                int eol = message.indexOf('\n');
                String header = eol < 0 ? message.substring(FROM.length()) : message.substring(FROM.length(), eol);
                String rest = eol < 0 ? "" : message.substring(eol + 1);
                // Drops exactly one blank separator line. For "From: x\n\nbody" the description is
                // "body"; further blank lines stay part of it.
                if (rest.startsWith("\n")) {
                    rest = rest.substring(1);
                }
                String name = header.trim();
                String email = "";
                // Uses the last angle brackets, so "Dev <dev@host>" gives name "Dev" and email
                // "dev@host". Without a '>' after the '<', the whole trimmed header is the name
                // and the email stays empty.
                int lt = header.lastIndexOf('<');
                int gt = header.lastIndexOf('>');
                if (lt >= 0 && gt > lt) {
                    name = header.substring(0, lt).trim();
                    email = header.substring(lt + 1, gt).trim();
                }
                return new CommitMessage(name, email, rest);
            }
            return new CommitMessage("", "", message);
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            // With no name and no email there is no header, so only the description is returned.
            // Otherwise the header is followed by one blank line, the form that parse splits
            // apart.
            if (name.isEmpty() && email.isEmpty()) {
                return description;
            }
            return FROM + name + " <" + email + ">\n\n" + description;
        }
    }
}
