/*
 * Reads an AppSetupData object from setupdata.bin in the app's files directory, where it is stored
 * under the class name de.brilaro.cewe.xtci.app.AppSetupData. The stream swaps that name's
 * descriptor for the AppSetupData in this package, so the stored fields are decoded into the
 * current class. loadLegacy returns null if the file is missing or reading fails in any way, and
 * deleteLegacy removes the file.
 */
package de.brilaro.cewe.applib.core.modules.setup.legacy;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.slf4j.LoggerFactory;

public class RewritingObjectInputStream extends ObjectInputStream {

    private RewritingObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass desc = super.readClassDescriptor();

        // The name and serial ID of the new class has to match the old class
        if (desc.getName().equals("de.brilaro.cewe.xtci.app.AppSetupData")) {
            // lookup yields this class's local descriptor, so the stored data is read by its field
            // list; descriptors of any other class pass through unchanged.
            desc = ObjectStreamClass.lookup(AppSetupData.class);
        }

        return desc;
    }

    private static File getSerializedAppSetupFile(Context context) {
        return new File(context.getFilesDir(), "setupdata.bin");
    }

    public static AppSetupData loadLegacy(Context context) {
        try {
            File file = getSerializedAppSetupFile(context);
            if (!file.exists())
                return null;

            // Both the object stream and the file stream are closed in finally blocks, even when
            // readObject or the cast throws.
            FileInputStream fos = new FileInputStream(file);
            try {
                ObjectInputStream ois = new RewritingObjectInputStream(fos);
                try {
                    return (AppSetupData) ois.readObject();
                } finally {
                    ois.close();
                }
            } finally {
                fos.close();
            }


        } catch (Exception e) {
            LoggerFactory.getLogger(RewritingObjectInputStream.class).warn("failed to load legacy setupdata", e);
        }

        return null;
    }

    public static void deleteLegacy(Context context) {
        File file = getSerializedAppSetupFile(context);
        // The boolean result of delete is ignored, so a missing file is not treated as an error.
        file.delete();
    }
}
