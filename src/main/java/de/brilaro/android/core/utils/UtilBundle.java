/*
 * Stores objects in a Bundle as XML text and reads them back, dumps a Bundle into a JSONObject,
 * and offers a fluent builder for Bundle values. marshallInto marshals the object under a document
 * root named by the key, transforms the document to a string, and puts that string in the bundle
 * under the same key. unmarshallFrom loads that string and unmarshals the root element into the
 * requested class. Any failure in the XML step is rethrown unchecked as a RuntimeException.
 */
package de.brilaro.android.core.utils;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class UtilBundle {

    public static Bundle marshallInto(@Nullable Bundle bundle, String key, Object obj) {
        // A null object leaves the bundle untouched, so a null bundle is returned as null.
        if (obj == null) {
            return bundle;
        }
        String xmlVal;
        try {
            Document document = XMLHelper.createDocument(key);
            new XMLMarshaller().marshal(document.getDocumentElement(), obj);
            xmlVal = XMLHelper.transform(document);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        // The bundle is created only after marshalling succeeds, so a failure never leaves a
        // half-built bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString(key, xmlVal);
        return bundle;
    }

    /**
     * Returns null when the bundle or the key is missing. The stored string must be XML in the
     * form written by marshallInto.
     */
    public static <T> T unmarshallFrom(Bundle bundle, String key, Class<T> clazz) {
        if (bundle == null) {
            return null;
        }

        String val = bundle.getString(key);
        if (val == null) {
            return null;
        }

        try {
            Document document = XMLHelper.load(val);
            return new XMLUnmarshaller().unmarshal(document.getDocumentElement(), clazz);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Represent the bundle as a json object. No filtering applied; values the
     * JSONObject rejects are skipped.
     */
    @NotNull
    public static JSONObject toJSON(@Nullable Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }

        for (String key : bundle.keySet()) {
            try {
                // Values of any type are passed through. A value that JSONObject.put rejects, such
                // as a NaN double, raises JSONException and its key is left out.
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
                // skip values that cannot be represented
            }
        }

        return json;
    }

    public static class BundleBuilder {
        private Bundle mb;

        /**
         * A supplied bundle is written to in place, not copied; null starts a fresh one.
         */
        public BundleBuilder(Bundle bundle) {
            mb = bundle;
            if (mb == null) {
                mb = new Bundle();
            }
        }

        public BundleBuilder putString(String key, String value) {
            mb.putString(key, value);

            return this;
        }

        public BundleBuilder putInt(String key, int value) {
            mb.putInt(key, value);

            return this;
        }

        public BundleBuilder putParcelable(String key, Parcelable p) {
            mb.putParcelable(key, p);

            return this;
        }


        /**
         * Returns the same instance the builder wrote into.
         */
        public Bundle getBundle() {
            return mb;
        }
    }
}
