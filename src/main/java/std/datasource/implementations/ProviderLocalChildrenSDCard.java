/*
 * Lists the children of a local directory. For "/" and for every ancestor directory of a storage
 * volume, it returns the volumes themselves, so browsing from the top reaches them. The volumes
 * come from getStorageDirectories, which reads environment variables and the primary external
 * storage path. Fixed USB candidates are added when they exist and have children. The optional
 * outMirroredStorage flag tells the caller whether the listing is the volume list or sits directly
 * below an ancestor of a volume.
 */
package std.datasource.implementations;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import std.Result;
import std.datasource.DSErr;

public class ProviderLocalChildrenSDCard implements IProviderLocalChildren {
    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

    /**
     * Returns the children of the given path; for the file system root and the
     * ancestors of the storage volumes, the storage volumes themselves are returned.
     */
    @Override
    public Result<List<File>, DSErr> getLocalPathChildren(String path, boolean[] outMirroredStorage) {
        File file = new File(path);
        List<String> roots = getStorageDirectories();
        roots.addAll(getKnownOtgStorageDirectories());
        List<String> antecedentRoots = new ArrayList<>();
        // For "/storage/emulated/0" this adds "/storage/emulated" and "/storage". "/" itself is
        // never added, which is why the check below tests it separately.
        for (String root : roots) {
            getParentDirs(antecedentRoots, root);
        }

        File[] files;
        if (path.equals("/") || antecedentRoots.contains(path)) {
            // Callers may pass null when they do not need the flag; otherwise the array needs at
            // least one element.
            if (outMirroredStorage != null)
                outMirroredStorage[0] = true;
            File[] nodes = new File[roots.size()];
            for (int i = 0; i < roots.size(); i++) {
                nodes[i] = new File(roots.get(i));
            }
            files = nodes;
        } else {
            // True when the path sits directly below an ancestor of a volume, e.g. "/storage/foo",
            // whose parent "/storage" is in the list.
            if (outMirroredStorage != null)
                outMirroredStorage[0] = antecedentRoots.contains(new File(path).getParent());
            files = file.listFiles();

        }
        // listFiles gives null when the path is not a directory or cannot be read. A directory
        // that cannot be listed is an error, while a missing path or a plain file yields an empty
        // list.
        if (files == null) {
            if (file.isDirectory()) {
                return Result.err(
                        new DSErr(DSErr.DSErrType.PermissionDenied, "cannot list children of " + file));
            }
            return Result.ok(new ArrayList<>());
        } else {
            ArrayList<File> res = new ArrayList<>(files.length);
            for (File f : files) {
                res.add(f);
            }
            return Result.ok(res);
        }
    }

    /**
     * Adds every proper ancestor of root, nearest first, by cutting at the last slash and
     * recursing. It stops when the cut leaves an empty string or no slash remains, so "a/b" adds
     * only "a".
     */
    private void getParentDirs(List<String> result, String root) {

        if (root.contains("/")) {
            String antecedentPath = root.substring(0, root.lastIndexOf("/"));
            if (!antecedentPath.isEmpty()) {
                result.add(antecedentPath);
                getParentDirs(result, antecedentPath);
            }
        }
    }

    private static List<String> getKnownOtgStorageDirectories() {
        List<String> result = new ArrayList<String>();
        result.add("/storage/UsbDriveA");
        result.add("/storage/USBstorage1");
        result.add("/storage/usbdisk");
        result.add("/storage/usbotg");
        result.add("/storage/UDiskA");
        result.add("/storage/usb-storage");
        result.add("/storage/usbcard");
        result.add("/storage/usb");

        // Iterates over a copy because candidates are removed from result inside the loop. A
        // candidate stays only if it is an existing directory whose listing is non-empty.
        List<String> existingDirs = new ArrayList<String>(result);
        for (String dir : existingDirs) {
            File file = new File(dir);
            if (file.exists() && file.isDirectory()) {
                File[] children = file.listFiles();
                if (children == null || children.length == 0) {
                    result.remove(dir);
                }
            } else {
                result.remove(dir);
            }
        }
        return result;
    }

    /**
     * Returns all available SD-Cards in the system (include emulated)
     *
     * @return paths to all available SD-Cards in the system (include emulated)
     */
    private static List<String> getStorageDirectories() {
        // Final set of paths
        final List<String> availableDirectoriesSet = new ArrayList<>();

        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

        String rawEmulatedStorage = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(rawEmulatedStorage)) {
            // Fall back to the primary external storage path if it is emulated
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (path.contains("emulated")) {
                rawEmulatedStorage = path;
            }
        }
        if (TextUtils.isEmpty(rawEmulatedStorage)) {
            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                // EXTERNAL_STORAGE undefined; falling back to default.
                availableDirectoriesSet.add("/storage/sdcard0");
            } else {
                availableDirectoriesSet.add(rawExternalStorage);
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            String rawUserId = "";
            // On API 17 and later, the last segment of the primary external path is taken as the
            // user id when it parses as an integer, e.g. "/storage/emulated/0" gives "0".
            // Otherwise the id stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = DIR_SEPORATOR.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                availableDirectoriesSet.add(rawEmulatedStorage);
            } else if (rawEmulatedStorage.contains("emulated" + File.separator + rawUserId)) {
                availableDirectoriesSet.add(rawEmulatedStorage);
            } else {

                availableDirectoriesSet.add(rawEmulatedStorage + File.separator + rawUserId);
            }
        }

        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            // Each entry of the separator-joined list is added as it stands, after the primary
            // entry.
            Collections.addAll(availableDirectoriesSet, rawSecondaryStorages);
        }

        return availableDirectoriesSet;
    }

}
