/*
 * Models one Dropbox file-system entry read from a JSON metadata object, with subclasses for
 * folders and files. The base constructor reads the tag, name, lower-case path and id. DbxFile
 * adds size, revision, two modification times and optional photo dimensions, and DbxFolder keeps
 * the session so it can list its own children. toJson writes the same keys the constructors read,
 * so a cached entry can be rebuilt from its own output.
 */
package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;

import java.util.Date;

import std.Optional;
import std.Result;

/**
 * DbxEntry
 * Java implementation of DbxEntry
 */
public class DbxEntry {
    private final Tag mTag;
    private final String mName;
    private final String mPathLower;
    private final String mId;

    DbxEntry(final JSONObject root) {
        // An unrecognized .tag value becomes Tag.Unkown instead of failing.
        mTag = Tag.fromText(root.getString(".tag"));
        mName = root.getString("name");
        mPathLower = root.getString("path_lower");
        mId = root.getString("id");
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPathLower() {
        return mPathLower;
    }

    public Tag getTag() {
        return mTag;
    }

    public JSONObject toJson() {
        final JSONObject root = new JSONObject();
        root.put(".tag", mTag.getTag());
        root.put("name", mName.toString());
        root.put("path_lower", mPathLower.toString());
        root.put("id", mId.toString());
        return root;
    }

    @Override
    public String toString() {
        return "Entry{" + "mId='" + mId + '\'' + ", mTag='" + mTag + '\'' + ", mName='" + mName + '\'' + ", mPathLower='" + mPathLower + '\'' + '}';
    }

    public static class DbxFolder extends DbxEntry {
        private final DbxSession mSession;

        DbxFolder(final DbxSession session, final JSONObject root) {
            super(root);
            this.mSession = session;
        }

        public Result<DbxEntryPager, DBXErr> getChildren() {
            // Lists this folder by its lower-case path through the session that created it.
            return mSession.listFolder(getPathLower());
        }

        @Override
        public String toString() {
            return "Directory{} " + super.toString();
        }
    }

    public static class DbxFile extends DbxEntry {
        private final long mSize;
        private final String mRevision;
        private final long mModClient;
        private final long mModServer;
        private final Optional<DbxMetadataPhoto> mMetadataPhoto;

        DbxFile(final JSONObject root) {
            super(root);
            mSize = root.getLong("size");
            mRevision = root.getString("rev");
            // Both timestamps are kept as epoch milliseconds. toJson formats them back with
            // DbxService.printDate so they parse again when reloaded.
            mModClient = DbxService.parseDate(root.getString("client_modified")).getTime();
            mModServer = DbxService.parseDate(root.getString("server_modified")).getTime();
            // media_info may be absent or may not describe a photo, and in either case
            // DbxMetadataPhoto.parse yields null.
            mMetadataPhoto = Optional.some(DbxMetadataPhoto.parse(root.optJSONObject("media_info")));
        }

        @Override
        public JSONObject toJson() {
            final JSONObject root = super.toJson();
            root.put("size", mSize);
            root.put("rev", mRevision);
            root.put("client_modified", DbxService.printDate(new Date(mModClient)));
            root.put("server_modified", DbxService.printDate(new Date(mModServer)));
            // media_info is written only when present, matching the optional read in the
            // constructor.
            if (mMetadataPhoto.isPresent()) {
                root.put("media_info", mMetadataPhoto.get().toJson());
            }
            return root;
        }

        public long getSize() {
            return mSize;
        }

        public long getModClient() {
            return mModClient;
        }

        public long getModServer() {
            return mModServer;
        }


        public String getRevision() {
            return mRevision;
        }

        public Optional<DbxMetadataPhoto> getMetadataPhoto() {
            return mMetadataPhoto;
        }

        @Override
        public String toString() {
            return "File{" + "mModClient=" + mModClient + ", mModServer=" + mModServer + ", mRevision='" + mRevision + '\'' + ", mSize=" + mSize + ", mPhoto=" + mMetadataPhoto + '}' + " " + super.toString();
        }
    }

    public enum Tag {
        File("file"), Folder("folder"), Metadata("metadata"), Video("video"), Photo("photo"), Deleted("deleted"), Unkown("");
        /**
         * values() is copied once so that fromText does not allocate a new array on every call.
         */
        private static final Tag[] TAGS = values();
        private final String mId;

        Tag(final String id) {
            this.mId = id;
        }

        /**
         * Linear match on the JSON tag text; a value that matches no listed tag returns Unkown.
         */
        public static Tag fromText(final String text) {
            for (final Tag tag : TAGS) {
                if (tag.mId.equals(text)) return tag;
            }
            return Unkown;
        }

        public String getTag() {
            return mId;
        }
    }

}
