/*
 * Lists the device's storage volumes by calling the StorageManager's getVolumeList method through
 * reflection, and wraps each volume in a Partition that copies whichever volume getters exist.
 * getPartitions sets the shared static app postfix and builds the partitions. It then picks a
 * single primary volume, probes that volume's write permission, and assigns the context's external
 * files and cache directories to the partitions by path prefix. If any step throws, one partition
 * for the app's internal data directory is appended to the list. A Partition computes its state,
 * permission and app directories lazily and caches them.
 */
package de.brilaro.cewe.applib.core.ui.task.vfslinker;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Enumerates the storage volumes of the device by reflection on the {@link StorageManager} and determines their
 * state, permission and the app specific files and cache directories on each of them.
 */
public class Environment4 {
	/**
	 * Set by getPartitions to "/Android/data/" plus the package name before any partition is
	 * built. getFilesDir and getCacheDir append it to the mount point, so they depend on
	 * getPartitions having run first.
	 */
	private static String sAppPostfix;

	/**
	 * The status of a volume, based on its mount state.
	 * 
	 * @see Partition#getState()
	 */
	public enum PartitionState {
		UNKOWN("checking"), REMOVED("removed"), UNMOUNTED("unmounted"), CHECKING("checking"), NOFS("nofs"), MOUNTED("mounted"), MOUNTED_READ_ONLY(
			"mounted_ro"), SHARED("shared"), BAD_REMOVAL("bad_removal"), UNMOUNTABLE("unmountable");

		private final String mAndroidId;

		PartitionState(String androidId) {
			mAndroidId = androidId;
		}

		/**
		 * Scans the values in declaration order, and the first match wins. UNKOWN is declared
		 * first with the id "checking", so "checking" maps to UNKOWN, not CHECKING. A null or
		 * unrecognised id also yields UNKOWN.
		 */
		static PartitionState fromAndroidId(String androidId) {
			for (PartitionState state : PartitionState.values()) {
				if (state.mAndroidId.equals(androidId)) {
					return state;
				}
			}
			return UNKOWN;
		}
	}

	/**
	 * Listed in the order getPermission tries them; a partition keeps the last level whose test
	 * succeeded.
	 */
	public enum PartitionPermission {
		NO_ACCESS, READONLY, APPONLY, READWRITE
	}

	public enum PartitionType {
		PRIMARY, INTERNAL, SDCARD, USB, UNKOWN
	}

	public static final class Partition {
		private final File mPath;
		private File mFiles;
		private File mCache;
		private String mUserLabel;
		private String mUuid;
		private boolean mPrimary;
		private boolean mRemovable;
		private boolean mEmulated;
		private boolean mAllowMassStorage;
		private long mMaxFileSize;

		private PartitionState mState;
		private PartitionPermission mPermission;
		private PartitionType mType;

		/**
		 * Builds the partition for the app's internal data directory, used only by the reflection
		 * fallback. State and permission are preset and mRemovable stays false, so getState and
		 * getPermission return them without probing.
		 */
		private Partition(Context context) {
			mState = PartitionState.MOUNTED;
			mFiles = context.getFilesDir();
			mCache = context.getCacheDir();
			mType = PartitionType.INTERNAL;
			mPermission = PartitionPermission.APPONLY;
			mPath = Environment.getDataDirectory();
		}

		public File getMountPoint() {
			return mPath;
		}

		/**
		 * volume is the platform object returned by getVolumeList. getPath is required, and its
		 * failure propagates so that getPartitions falls back. Optional getters match by name,
		 * zero parameters and return type; a missing getter leaves the default null, false or 0.
		 */
		private Partition(Object volume) throws NoSuchMethodException, InvocationTargetException,
				IllegalAccessException {
			mPath = new File((String) volume.getClass().getMethod("getPath").invoke(volume));

			for (Method m : volume.getClass().getMethods()) {
				if (m.getName().equals("getUserLabel") && m.getParameterTypes().length == 0
						&& m.getReturnType() == String.class) {
					mUserLabel = (String) m.invoke(volume);
				}
				if (m.getName().equals("getUuid") && m.getParameterTypes().length == 0
						&& m.getReturnType() == String.class) {
					mUuid = (String) m.invoke(volume);
				}

				if (m.getName().equals("getState") && m.getParameterTypes().length == 0
						&& m.getReturnType() == String.class) {
					mState = PartitionState.fromAndroidId((String) m.invoke(volume));
				}

				if (m.getName().equals("isRemovable") && m.getParameterTypes().length == 0
						&& m.getReturnType() == boolean.class) {
					mRemovable = (boolean) m.invoke(volume);
				}
				if (m.getName().equals("isPrimary") && m.getParameterTypes().length == 0
						&& m.getReturnType() == boolean.class) {
					mPrimary = (boolean) m.invoke(volume);
				}
				if (m.getName().equals("isEmulated") && m.getParameterTypes().length == 0
						&& m.getReturnType() == boolean.class) {
					mEmulated = (boolean) m.invoke(volume);
				}
				if (m.getName().equals("allowMassStorage") && m.getParameterTypes().length == 0
						&& m.getReturnType() == boolean.class) {
					mAllowMassStorage = (boolean) m.invoke(volume);
				}
				if (m.getName().equals("getMaxFileSize") && m.getParameterTypes().length == 0
						&& m.getReturnType() == long.class) {
					mMaxFileSize = (long) m.invoke(volume);
				}
			}

			// With no usable getState getter on the volume, getState queries the platform now,
			// because mState is still null.
			if (mState == null) {
				mState = getState();
			}

			if (mPrimary) {
				mType = PartitionType.PRIMARY;
			} else {
				// Types non-primary volumes by path substring, testing "sd" before "usb"; indexOf
				// > 0 ignores a match at index 0. Example: "/storage/sdcard1" has "sd" at index 9,
				// so it is SDCARD; "/mnt/usb0" becomes USB.
				String path = mPath.getAbsolutePath().toLowerCase();
				if (path.indexOf("sd") > 0) {
					mType = PartitionType.SDCARD;
				} else if (path.indexOf("usb") > 0) {
					mType = PartitionType.USB;
				} else {
					mType = PartitionType.UNKOWN;
				}
			}

		}

		public PartitionType getType() {
			return mType;
		}

		/**
		 * Probed once and cached. An empty or unlistable mount gives NO_ACCESS, and a listable one
		 * gives READONLY. A temp file created in the app files dir raises it to APPONLY, and one
		 * in the mount root raises it to READWRITE. An IOException stops at the level reached and
		 * logs it. getFilesDir may create that directory as a side effect.
		 */
		public PartitionPermission getPermission() {
			if (mPermission == null) {
				try {
					mPermission = PartitionPermission.NO_ACCESS;
					File[] children = mPath.listFiles();
					if (children == null || children.length == 0) {
						return mPermission;
					} else {
						mPermission = PartitionPermission.READONLY;
					}

					// test if the app's files directory is writable
					File tmp = File.createTempFile("writecheck", null, getFilesDir());
					tmp.delete();
					mPermission = PartitionPermission.APPONLY;
					// test if the whole partition is writable
					tmp = File.createTempFile("writecheck", null, mPath);
					tmp.delete();
					mPermission = PartitionPermission.READWRITE;
				} catch (IOException e) {
					LoggerFactory.getLogger(getClass()).warn("{} -> {} <- {}", mPath, mPermission, e.getMessage());
				}
			}
			return mPermission;
		}

		public boolean isAvailable() {
			// Both mounted states count as available, so read-only volumes are included.
			PartitionState state = getState();
			return state == PartitionState.MOUNTED || state == PartitionState.MOUNTED_READ_ONLY;
		}

		/**
		 * Returns the state of this volume.
		 */
		public PartitionState getState() {
			// Removable volumes are re-queried on every call; other volumes keep their first
			// value. Lollipop and later use getExternalStorageState(File), and KitKat uses
			// getStorageState. Older releases treat a readable path with positive total space as
			// mounted. Otherwise androidState is "unknown" or null, and fromAndroidId turns either
			// into UNKOWN.
			String androidState = null;
			if (mRemovable || mState == null) {// on removable partitions the state will be updated each call

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					androidState = Environment.getExternalStorageState(mPath);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					androidState = Environment.getStorageState(mPath);
				} else if (!mPath.canRead() || mPath.getTotalSpace() <= 0) {
					if (mState == null || PartitionState.MOUNTED.equals(mState)) {
						androidState = "unknown";
					}
				} else {
					androidState = "mounted";
				}
				mState = PartitionState.fromAndroidId(androidState);
			}

			return mState;
		}

		/**
		 * Lazily builds the mount point plus postfix plus "/files" and creates it when absent,
		 * without checking the mkdirs result. getPartitions replaces it with the context's own
		 * directory when one lies on this mount.
		 */
		public File getFilesDir() {
			if (mFiles == null) {
				mFiles = new File(mPath, sAppPostfix + "/files");
				if (!mFiles.isDirectory()) {
					mFiles.mkdirs();
				}
			}
			return mFiles;
		}

		/**
		 * Same lazy scheme as getFilesDir, with a "/cache" suffix.
		 */
		public File getCacheDir() {
			if (mCache == null) {
				mCache = new File(mPath, sAppPostfix + "/cache");

				if (!mCache.isDirectory()) {
					mCache.mkdirs();
				}
			}
			return mCache;
		}

		public boolean isPrimary() {
			return mPrimary;
		}

		public boolean isRemovable() {
			return mRemovable;
		}

		public boolean isEmulated() {
			return mEmulated;
		}

		public boolean isAllowMassStorage() {
			return mAllowMassStorage;
		}

		public long getMaxFileSize() {
			return mMaxFileSize;
		}

		public String getUserLabel() {
			return mUserLabel;
		}

		public String getUuid() {
			return mUuid;
		}

		@Override
		public String toString() {
			return "Partition{" + "mPermission=" + mPermission + ", mType=" + mType + ", mState=" + mState
					+ ", mPath=" + mPath + ", mUserLabel='" + mUserLabel + '\'' + ", mUuid='" + mUuid + '\''
					+ ", mPrimary=" + mPrimary + ", mRemovable=" + mRemovable + ", mEmulated=" + mEmulated
					+ ", mAllowMassStorage=" + mAllowMassStorage + ", mMaxFileSize=" + mMaxFileSize + '}';
		}
	}

	public static List<Partition> getPartitions(Context context) {
		sAppPostfix = "/Android/data/" + context.getPackageName();
		List<Partition> res = new ArrayList<>();
		StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		Class storageVolumeClazz = mStorageManager.getClass();
		try {

			Method getVolumeList = storageVolumeClazz.getMethod("getVolumeList");
			// Each element becomes one Partition in the platform's order. A null array or any
			// reflection failure lands in the catch block.
			Object[] uris = (Object[]) getVolumeList.invoke(mStorageManager);
			int n = uris.length;
			for (int i = 0; i < n; i++) {
				res.add(new Partition(uris[i]));
			}

			Partition primary = null;
			// If several volumes report primary, the last one wins.
			for (Partition p : res) {
				if (p.mPrimary) {
					primary = p;
				}
			}

			// Only the first non-removable volume is promoted, and its flag is set so isPrimary
			// reports it.
			if (primary == null) { // not announced at all
				for (Partition p : res) { // heuristic 1 -> first not removable
					if (!p.mRemovable) {
						primary = p;
						primary.mPrimary = true;
						break;
					}
				}
			}

			if (primary == null) { // still not announced at all
				// heuristic 2 -> just grab the first
				primary = res.get(0);
				primary.mPrimary = true;
			}

			PartitionPermission perm = primary.getPermission();
			// The probe overrides the primary's reported state: READONLY forces MOUNTED_READ_ONLY
			// and READWRITE forces MOUNTED. APPONLY and NO_ACCESS keep the reported state.
			switch (perm) {
			case APPONLY:
			case NO_ACCESS:
				break;
			case READONLY:
				primary.mState = PartitionState.MOUNTED_READ_ONLY;
				break;
			case READWRITE:
				primary.mState = PartitionState.MOUNTED;
				break;
			}

			File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
			File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);

			// Plain string prefix test, so a mount at /storage/emulated/0 takes
			// /storage/emulated/0/Android/data/pkg/files. When several dirs match, the last one
			// overwrites. Null entries come from volumes that are currently unavailable.
			for (Partition p : res) {
				if (externalFilesDirs != null) {
					for (File f : externalFilesDirs) {
						if (f == null) {
							continue;
						}
						if (f.getAbsolutePath().startsWith(p.getMountPoint().getAbsolutePath())) {
							p.mFiles = f;
						}
					}
				}
				if (externalCacheDirs != null) {
					for (File f : externalCacheDirs) {
						if (f == null) {
							continue;
						}
						if (f.getAbsolutePath().startsWith(p.getMountPoint().getAbsolutePath())) {
							p.mCache = f;
						}
					}
				}
			}
		} catch (Exception ex) {
			// Appended after any partitions already built before the failure, so the list can hold
			// both.
			LoggerFactory.getLogger(Environment4.class).warn("failed to partitions", ex);
			res.add(new Partition(context));
		}

		return res;
	}

}
