/*
 * Lets a caller pick a thumbnail kind for a view size with mapSize, then pass that mapping to
 * read, which hands the stream of that thumbnail of the given entry to the consumer.
 */
package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Thumbnails a data source offers for its images.
 */
public interface DSImageThumbnails {
    /**
     * The thumbnail kind to read for a view of the given size, none if no thumbnail fits.
     */
    Optional<ThumbnailMapping> mapSize(int width, int height);

    <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping mapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer);

    /**
     * A thumbnail kind, identified by a number only its data source knows the meaning of.
     */
    final class ThumbnailMapping {
        /**
         * An opaque number: the mapping carries it but gives it no meaning of its own.
         */
        private final long mId;

        /**
         * Private, so createWithId is the only way to make a mapping.
         */
        private ThumbnailMapping(long id) {
            mId = id;
        }

        public static ThumbnailMapping createWithId(long id) {
            return new ThumbnailMapping(id);
        }

        public long getId() {
            return mId;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by id alone, so createWithId(3) equals another createWithId(3), and
            // hashCode agrees with it.
            return o instanceof ThumbnailMapping && ((ThumbnailMapping) o).mId == mId;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(mId);
        }

        @Override
        public String toString() {
            return "ThumbnailMapping{" + mId + "}";
        }
    }
}
