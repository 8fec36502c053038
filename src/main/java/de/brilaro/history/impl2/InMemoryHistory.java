/*
 * Keeps an undo/redo stack of object versions in memory. Each slot holds the object's serialized
 * form as a gzip-compressed byte array, written by the supplied serializer. pushVersion serializes
 * into a new slot and, when enabled, skips it if its MD5 matches the current slot. It then drops
 * any redo slots after the current one, evicts the oldest slots when over the byte budget, and
 * appends the new slot as current. undo and redo move the current pointer along the list, and
 * readVersion decompresses a slot back through the serializer. Every public method except getSize
 * is synchronized on the instance.
 */
package de.brilaro.history.impl2;

import de.brilaro.core.io.UtilHash;
import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistoryException;
import de.brilaro.history.HistoryObjectSerializer;
import de.brilaro.history.HistorySlot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.LoggerFactory;

/**
 * A {@link History} implementation which saves every version within ram in a compressed byte buffer so few fat objects can have a deep history.
 * So the nice implementation of this class is, that it works independent of the facts if your model has changed completely,
 * changes in an edit.
 *
 */
public class InMemoryHistory implements History {
	/** use a hash of the serialized form to detect duplicates of the current state */
	private boolean ignoreIdenticalSerializations = true;
	/**
	 * Ordered oldest first. current always refers to one of these slots, or is null before the
	 * first push.
	 */
	private LinkedList<InMemHistorySlot> historyItems;
	private final HistoryObjectSerializer serializer;
	private boolean debug = true; // even in production mode, this gives a lot of tracing info
	/**
	 * Budget in compressed bytes. It is checked before the new slot is added, so the total can end
	 * up above it by the size of the latest slot.
	 */
	private long maxHistorySize; // in bytes
	/**
	 * Running sum of the compressed sizes of the slots in historyItems. It is updated on eviction,
	 * on redo truncation and when a slot is appended.
	 */
	private long currentSize;
	private InMemHistorySlot current;
	/**
	 * Incremented before use, so the first descriptor gets 1.
	 */
	private long nextDescCounter;

	public InMemoryHistory(HistoryObjectSerializer serializer, long maxHistorySize,
						   boolean ignoreIdenticalSerializations) {
		this.ignoreIdenticalSerializations = ignoreIdenticalSerializations;
		this.serializer = serializer;
		this.maxHistorySize = maxHistorySize;
		historyItems = new LinkedList<InMemHistorySlot>();

		// Checked after the fields are assigned. A null serializer throws IllegalArgumentException
		// without a message.
		if (serializer == null) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public synchronized HistoryDescriptor pushVersion(Object o, String label) throws HistoryException {
		try {
			long tStart = System.currentTimeMillis();
			// The descriptor, and so the counter value, is created before the duplicate check, so
			// a skipped push still uses up a number.
			InMemHistorySlot slot = new InMemHistorySlot(createDescriptor(label));
			// The slot's buffer and hash are set only when the stream from its write() is closed.
			// Until then getSize is 0 and getHash is null.
			serializer.serialize(slot, o);
			if (debug) {
				LoggerFactory.getLogger(getClass()).debug("took {}ms to serialize",
						(System.currentTimeMillis() - tStart));

			}
			if (current != null) {
				// The hash is null when ignoreIdenticalSerializations is false, which disables
				// this check. On a match the new slot is never stored, so its descriptor is not
				// found by readVersion.
				if (slot.getHash() != null && Arrays.equals(slot.getHash(), current.getHash())) {
					LoggerFactory.getLogger(getClass()).warn(
							"ignoring pushVersion-request {} for {}, " + "because the current stack state is identical",
							label, o);
					return slot.getDesc();
				}

				// After an undo, current is not the last slot. For example, with [1,2,3] and
				// current 1, pushing 4 leaves [1,4].
				while (historyItems.size() > 0 && current != historyItems.getLast()) {
					// drop all redo states behind the current one
					InMemHistorySlot purge = historyItems.removeLast();
					currentSize -= purge.getSize();

				}
			}
			// Eviction runs before the new slot is appended. The incoming size is added to
			// currentSize at the end of purgeIfNeeded.
			purgeIfNeeded(slot.getSize());
			historyItems.add(slot);
			current = slot;
			if (debug) {
				LoggerFactory.getLogger(getClass()).debug("took {}ms total",
						(System.currentTimeMillis() - tStart));

			}
			return slot.getDesc();
		} catch (Exception e) {
			throw new HistoryException(e);
		}
	}

	private void purgeIfNeeded(long incomingBytes) {

		// Example: max 100, current 150, so diff is 50. With slots of 30, 30 and 90, the first two
		// are removed (purged 60), leaving 90, and then the incoming bytes are added.
		if (currentSize > maxHistorySize) {
			long mSize = currentSize;
			long maxSize = maxHistorySize;

			long diff = mSize - maxSize;
			long purged = 0;
			while (historyItems.size() > 0 && purged < diff) {
				InMemHistorySlot slot = historyItems.remove(0);
				purged += slot.getSize();
				if (current == slot) {
					current = null;
				}
				// After each eviction, current is reset to the oldest remaining slot, or null once
				// the list is empty. pushVersion overwrites it right afterwards.
				if (historyItems.size() > 0) {
					current = historyItems.get(0);
				}
			}
			currentSize -= purged;

		}
		currentSize += incomingBytes;
	}

	@Override
	public synchronized Object readVersion(HistoryDescriptor descriptor) throws HistoryException {
		for (InMemHistorySlot slot : historyItems) {
			// Descriptors are compared by identity, so only the exact instances this history
			// handed out will match.
			if (slot.getDesc() == descriptor) {
				try {
					return serializer.deserialize(slot);
				} catch (Exception e) {
					throw new HistoryException(e);
				}
			}
		}
		// Also reached for descriptors whose slot has been evicted or dropped as a redo state.
		throw new HistoryException("no such descriptor " + descriptor);
	}

	@Override
	public synchronized List<HistoryDescriptor> getVersions() throws HistoryException {
		List<HistoryDescriptor> l = new ArrayList<HistoryDescriptor>(historyItems.size());
		for (InMemHistorySlot slot : historyItems) {
			l.add(slot.getDesc());
		}
		return l;
	}

	/**
	 * Linear scan using the same identity comparison as readVersion. Throws rather than returning
	 * -1.
	 */
	private int indexOf(HistoryDescriptor desc) {
		int i = 0;
		for (InMemHistorySlot slot : historyItems) {
			if (slot.getDesc() == desc) {
				return i;
			}
			i++;
		}
		throw new HistoryException("no such desc " + desc);
	}

	@Override
	public long getSize() {
		return currentSize;
	}

	@Override
	public synchronized HistoryDescriptor getCurrent() throws HistoryException {
		if (current == null) {
			return null;
		}
		return current.getDesc();
	}

	@Override
	public synchronized HistoryDescriptor undo() throws HistoryException {
		if (current == null || historyItems.size() == 0) {
			return null;
		}

		// Example: with three slots and current at index 0, push becomes -1, so null is returned
		// and current stays where it is.
		int i = indexOf(getCurrent());
		int push = i - 1;
		if (push >= 0) {
			current = historyItems.get(push);
			return current.getDesc();
		} else {
			return null;
		}
	}

	@Override
	public synchronized HistoryDescriptor redo() throws HistoryException {
		if (current == null || historyItems.size() == 0) {
			return null;
		}

		int i = indexOf(getCurrent());
		int push = i + 1;
		// At the newest slot push equals the size, so null is returned without moving.
		if (push < historyItems.size()) {
			current = historyItems.get(push);
			return current.getDesc();
		} else {
			return null;
		}
	}

	@Override
	public synchronized boolean canUndo() throws HistoryException {
		return (current == null || historyItems.size() == 0) ? false : (current != historyItems.getFirst());
	}

	@Override
	public synchronized boolean canRedo() throws HistoryException {
		return (current == null || historyItems.size() == 0) ? false : (current != historyItems.getLast());
	}

	private HistoryDescriptor createDescriptor(String label) {
		nextDescCounter++;
		// The same counter value fills two descriptor arguments, alongside the label and the
		// creation time.
		return new HistoryDescriptor(nextDescCounter, label, System.currentTimeMillis(), nextDescCounter);
	}

	/**
	 * Holds one version's compressed bytes and, when duplicate detection is on, the MD5 of those
	 * compressed bytes.
	 */
	private class InMemHistorySlot implements HistorySlot {
		private byte[] buffer;
		private final HistoryDescriptor desc;
		private byte[] hash;

		private InMemHistorySlot(HistoryDescriptor desc) {
			this.desc = desc;
		}

		@Override
		public HistoryDescriptor getDescriptor() {
			return desc;
		}

		@Override
		public InputStream read() {
			try {
				if (buffer == null) {
					return null;
				} else {
					// Each call wraps the same buffer in a fresh stream, so a slot can be read any
					// number of times.
					return new GZIPInputStream(new ByteArrayInputStream(buffer));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public OutputStream write() {
			try {
				//Syntax is a bit dirty. Maybe a GZIPOutputStream itself has a counter?
				final long[] sumBytes = new long[1];
				ByteArrayOutputStream out = new ByteArrayOutputStream() {
					@Override
					public void close() throws IOException {
						super.close();
						// The gzip stream closes this wrapped stream when it is itself closed, so
						// the full compressed output is captured here. For example, 2000 bytes in
						// and 500 out logs a ratio of 0.25.
						buffer = toByteArray();
						float ratio = (float) buffer.length / (float) sumBytes[0];
						LoggerFactory.getLogger(getClass()).info(
								"written slot, compress ratio: {} ({} bytes / {} bytes)",
								ratio, sumBytes[0], buffer.length);
						if (ignoreIdenticalSerializations) {
							// Hashes the compressed bytes, not the raw serialization.
							hash = UtilHash.getMD5Bytes(buffer);
						}
					}
				};
				return new GZIPOutputStream(out) {
					@Override
					public void write(byte[] buffer) throws IOException {
						super.write(buffer);
						sumBytes[0] += buffer.length;
					}

					@Override
					public void write(int oneByte) throws IOException {
						super.write(oneByte);
						sumBytes[0] += 1;
					}

					@Override
					public synchronized void write(byte[] buf, int off, int len) throws IOException {
						// Adds the uncompressed length, which is used only for the ratio logged on
						// close.
						super.write(buf, off, len);
						sumBytes[0] += len;
					}
				};
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Compressed size. It is 0 until the output stream has been closed.
		 */
		long getSize() {
			if (buffer == null) {
				return 0;
			}
			return buffer.length;
		}

		HistoryDescriptor getDesc() {
			return desc;
		}

		byte[] getHash() {
			return hash;
		}
	}

}
