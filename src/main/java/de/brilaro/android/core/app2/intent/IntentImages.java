package de.brilaro.android.core.app2.intent;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceIntentManager;
import de.brilaro.android.core.app2.service.ServicePermissions;
import std.concurrent.Exec;

/**
 * Receives images shared with the app (ACTION_SEND / ACTION_SEND_MULTIPLE, or ACTION_VIEW of an image) and hands
 * their uris to the registered callbacks. Every intent is handled once.
 */
public class IntentImages {
    private final ServiceActivityEvents<?> mEvents;
    private final ServicePermissions<?> mPermissions;
    private final List<ImagesReceivedCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final List<List<Uri>> mUndelivered = new ArrayList<>();
    private final List<Intent> mHandled = new ArrayList<>();

    public IntentImages(ServiceActivityEvents<?> events, ServicePermissions<?> permissions, ServiceIntentManager intents) {
        mEvents = events;
        mPermissions = permissions;
        intents.addIntentListener(this::onIntent);
    }

    public void registerImagesReceivedCallback(ImagesReceivedCallback callback) {
        mCallbacks.add(callback);
        List<List<Uri>> pending;
        synchronized (mUndelivered) {
            pending = new ArrayList<>(mUndelivered);
            mUndelivered.clear();
        }
        for (List<Uri> uris : pending) {
            deliver(uris);
        }
    }

    private void onIntent(Intent intent) {
        synchronized (mHandled) {
            if (mHandled.contains(intent)) {
                return;
            }
            mHandled.add(intent);
        }
        List<Uri> uris = extractUris(intent);
        if (uris.isEmpty()) {
            return;
        }
        LoggerFactory.getLogger(IntentImages.class).debug("received {} shared uris", uris.size());
        if (mCallbacks.isEmpty()) {
            synchronized (mUndelivered) {
                mUndelivered.add(uris);
            }
        } else {
            deliver(uris);
        }
    }

    private void deliver(List<Uri> uris) {
        Exec.inMain().submit(() -> {
            for (ImagesReceivedCallback cb : mCallbacks) {
                cb.onImagesReceived(new ArrayList<>(uris));
            }
        });
    }

    /**
     * @return the uris the intent shares (empty if it shares none)
     */
    public static List<Uri> extractUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (intent == null || intent.getAction() == null) {
            return uris;
        }
        String type = intent.getType();
        boolean media = type == null || type.startsWith("image/") || type.startsWith("video/") || type.equals("*/*");
        switch (intent.getAction()) {
            case Intent.ACTION_SEND: {
                Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (media && p instanceof Uri) {
                    uris.add((Uri) p);
                }
                break;
            }
            case Intent.ACTION_SEND_MULTIPLE: {
                ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (media && list != null) {
                    for (Parcelable p : list) {
                        if (p instanceof Uri) {
                            uris.add((Uri) p);
                        }
                    }
                }
                break;
            }
            case Intent.ACTION_VIEW:
                if (type != null && type.startsWith("image/") && intent.getData() != null) {
                    uris.add(intent.getData());
                }
                break;
            default:
                break;
        }
        return uris;
    }

    public interface ImagesReceivedCallback {
        void onImagesReceived(List<Uri> imageUris);
    }
}
