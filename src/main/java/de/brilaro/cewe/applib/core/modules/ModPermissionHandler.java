/*
 * Routes Android permission results to callbacks registered per request type. A caller registers a
 * PermissionCallback for a PermissionRequest, and this must happen after onModuleCreate has
 * created the map. When the activity then delivers onRequestPermissionsResult, the request code is
 * mapped back to its enum constant and the callback is taken out of the map. Exactly one of
 * granted, denied or canceled is then invoked. Each registration is answered at most once, and
 * registering the same request again replaces the earlier callback.
 */
package de.brilaro.cewe.applib.core.modules;

import android.Manifest;
import android.content.pm.PackageManager;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.modules.activity.AbsModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the onRequestPermissionsResult events from an activity
 */
public class ModPermissionHandler extends AbsModule {
    public static final String ID_MOD_PERMISSION_HANDLER = "de.brilaro.cewe.applib.core.modules.ModPermissionHandler";
    /**
     * This should be made static to MainModule or the activity or some model
     */
    private Map<PermissionRequest, PermissionCallback> mPermissionCallbacks;

    public ModPermissionHandler(String name, ModuleDependency... dependencies) {
        super(name, dependencies);
    }

    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager manager) {
        mPermissionCallbacks = new HashMap<>();
        return super.onModuleCreate(manager);
    }

    public interface PermissionCallback {
        void permissionGranted();

        void permissionDenied();

        void permissionCanceled();
    }

    public void registerCallback(PermissionRequest request, PermissionCallback callback) {
        mPermissionCallbacks.put(request, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest permissionRequest = PermissionRequest.getByCode(requestCode);
        // The callback is removed before any check, so a registration is consumed by the first
        // result for its code. An unknown code yields null, and remove(null) finds nothing unless
        // a callback was registered under a null key.
        PermissionCallback permissionCallback = mPermissionCallbacks.remove(permissionRequest);
        if (permissionRequest == null || permissionCallback == null) {
            // permission request failed, callback was not registered
            // might also be a permission request unknown to this activity
            return;
        }

        // An empty grantResults array is reported as canceled, not as denied.
        if (grantResults.length > 0) {
            // The returned permissions must equal the enum's array element by element and in
            // order; any difference is reported as canceled.
            if (Arrays.equals(permissionRequest.getPermissions(), permissions)) {
                boolean permissionGranted = true;
                // A single DENIED entry makes the whole request denied. For example, results
                // {GRANTED, DENIED} lead to permissionDenied.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        permissionGranted = false;
                    }
                }
                if (permissionGranted) {
                    permissionCallback.permissionGranted();
                } else {
                    permissionCallback.permissionDenied();
                }
            } else {
                permissionCallback.permissionCanceled();
            }

        } else {
            permissionCallback.permissionCanceled();
        }
    }

    /**
     * Each constant pairs a request code with the permissions it asks for. Codes must stay unique,
     * because getByCode returns the first match.
     */
    public enum PermissionRequest {
        REQUEST_STORAGE(1, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        REQUEST_LOCATION(2, Manifest.permission.ACCESS_FINE_LOCATION),
        REQUEST_CONTACTS(3, Manifest.permission.READ_CONTACTS);

        private final int requestCode;
        private final String[] permissions;

        private PermissionRequest(int requestCode, String... permissions) {
            this.requestCode = requestCode;
            this.permissions = permissions;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public String[] getPermissions() {
            // The enum's own array is returned, and onRequestPermissionsResult compares the
            // system's reply against it.
            return permissions;
        }

        /**
         * Linear scan over the constants. For example, code 2 gives REQUEST_LOCATION and code 4
         * gives null.
         */
        static PermissionRequest getByCode(int code) {
            for (PermissionRequest pr : PermissionRequest.values()) {
                if (pr.requestCode == code) {
                    return pr;
                }
            }
            return null;
        }
    }
}
