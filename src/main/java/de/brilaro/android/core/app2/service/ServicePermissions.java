/*
 * Requests runtime permissions through the activity and turns the user's answer into a task. A
 * request first checks whether the permission is already granted. If not, on the main thread it
 * may show a rationale, then asks the system under a fresh request code and waits. The permission
 * result arrives through the activity event service and completes the stored answer, which is
 * mapped to ok or to a denial error.
 */
package de.brilaro.android.core.app2.service;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Err;
import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Service of an activity: asks the user for runtime permissions ("features") and reports the answer as a task.
 * The task finishes ok if the permission is granted and with an error if it is denied.
 */
public class ServicePermissions<A extends Activity> {
    private static final int REQUEST_CODE_BASE = 0x5e00;

    private final ServiceActivityEvents<A> mEvents;
    /**
     * Maps each request code to the answer task awaiting it. askSystem adds entries and
     * onPermissionsResult removes them, both under the map's lock.
     */
    private final Map<Integer, Task.SettableTask<Boolean>> mPending = new HashMap<>();
    /**
     * Cycles through 0x5e00 to 0x5eff, then starts again at the base.
     */
    private int mNextRequestCode = REQUEST_CODE_BASE;

    public ServicePermissions(ServiceActivityEvents<A> events) {
        mEvents = events;
        mEvents.register(new ServiceActivityEvents.AbsActivityEventCallback<A>() {
            @Override
            public void onActivityRequestPermissionsResult(A activity, int requestCode, String[] permissions, int[] grantResults) {
                onPermissionsResult(requestCode, grantResults);
            }
        });
    }

    public A getActivity() {
        return mEvents.getActivity();
    }

    public boolean isGranted(Feature feature) {
        return ContextCompat.checkSelfPermission(getActivity(), feature.getPermissionId()) == PackageManager.PERMISSION_GRANTED;
    }

    public Task<None> request(Feature feature) {
        return request(feature, null, false);
    }

    /**
     * @param rationale          explains the feature to the user before asking, if the system advises it (or always, see below);
     *                           it completes the given task when the user has read it and returns true if it showed anything
     * @param alwaysShowRationale show the rationale even if the system does not advise it
     */
    public Task<None> request(final Feature feature, final ShowRationaleForFeature rationale, final boolean alwaysShowRationale) {
        if (isGranted(feature)) {
            // Already granted: the task finishes at once, without touching the main thread or
            // showing anything.
            return Task.create(Result.<None, Err<?>>ok(None.NIL));
        }
        final Task.SettableTask<Boolean> answer = Task.SettableTask.create();
        Exec.inMain().submit(() -> {
            boolean advised = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), feature.getPermissionId());
            if (rationale != null && (advised || alwaysShowRationale)) {
                Task.SettableTask<None> read = Task.SettableTask.create();
                // The system is asked only once the rationale's done task is set, so the system
                // dialog never covers the explanation.
                read.whenDone(Exec.inMain(), r -> {
                    askSystem(feature, answer);
                    return Result.none();
                });
                // A rationale that shows nothing leaves done to be set here, so the request goes
                // straight on to the system.
                if (!rationale.show(feature, read)) {
                    read.set(Result.ok(None.NIL));
                }
            } else {
                askSystem(feature, answer);
            }
        });
        return answer.whenDone(Exec.inMain(), r -> {
            // Only a true answer is success. A false answer, or an error in the answer task,
            // becomes a denial error carrying the feature.
            if (r.isOk() && Boolean.TRUE.equals(r.get())) {
                return Result.ok(None.NIL);
            }
            return Result.err(new Err<>(feature, "permission denied: " + feature.getPermissionId()));
        });
    }

    private void askSystem(Feature feature, Task.SettableTask<Boolean> answer) {
        // Checked again because the permission may have been granted while the rationale was
        // shown.
        if (isGranted(feature)) {
            answer.set(Result.ok(true));
            return;
        }
        int code;
        synchronized (mPending) {
            code = mNextRequestCode++;
            if (mNextRequestCode > REQUEST_CODE_BASE + 0xff) {
                mNextRequestCode = REQUEST_CODE_BASE;
            }
            mPending.put(code, answer);
        }
        LoggerFactory.getLogger(ServicePermissions.class).debug("requesting {}", feature);
        // One permission per request; the outcome comes back through
        // onActivityRequestPermissionsResult with the same code.
        ActivityCompat.requestPermissions(getActivity(), new String[]{feature.getPermissionId()}, code);
    }

    private void onPermissionsResult(int requestCode, int[] grantResults) {
        Task.SettableTask<Boolean> answer;
        synchronized (mPending) {
            // An unknown code, such as one belonging to another service, leaves everything
            // unchanged.
            answer = mPending.remove(requestCode);
        }
        if (answer == null) {
            return;
        }
        // Granted only if the results are non-empty and every entry is granted: {GRANTED} gives
        // true, while {DENIED} or an empty or null array gives false.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int r : grantResults) {
                granted &= r == PackageManager.PERMISSION_GRANTED;
            }
        }
        answer.set(Result.ok(granted));
    }

    public enum Feature {
        AccessFineLocation(Manifest.permission.ACCESS_FINE_LOCATION),
        AccessCoarseLocation(Manifest.permission.ACCESS_COARSE_LOCATION),
        ReadExternalStorage(Manifest.permission.READ_EXTERNAL_STORAGE),
        WriteExternalStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        ReadContacts(Manifest.permission.READ_CONTACTS);

        private final String mPermissionId;

        Feature(String permissionId) {
            mPermissionId = permissionId;
        }

        public String getPermissionId() {
            return mPermissionId;
        }
    }

    public interface ShowRationaleForFeature {
        /**
         * @param done to be set when the user has read the explanation
         * @return true if an explanation is shown (the request then waits for done)
         */
        boolean show(Feature feature, Task.SettableTask<None> done);
    }
}
