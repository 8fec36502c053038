/*
 * Collects metadata of optional library bundles by reflection: for each fully qualified name in a
 * fixed list it loads the class and calls its static getProperties method (and, in getAllBundles,
 * getLicenses). gatherInformation stores the property maps of the classes that are present, then
 * signals the listener. The static getAllBundles wraps properties and licenses in Property,
 * License and BundleInfo objects without needing an instance. Classes absent from the classpath
 * are skipped without error.
 */
package de.brilaro.android.core.info;

import de.brilaro.android.core.api.API;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Android Build Infos<br>
 */
public class InfoBuild extends Info {

    /**
     * One property map per bundle class found, in allClasses order; filled only by
     * gatherInformation and not cleared there, so each call appends.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    private static final String[] allClasses = new String[] { "de.brilaro.core.Bundle", "de.brilaro.vfsapi.Bundle",
            "de.brilaro.projectmanager.Bundle", "de.brilaro.supportiety.client.Bundle",
            "de.brilaro.athentech.perfectlyclear.Bundle", "de.brilaro.shoppingcart.Bundle",
            "de.brilaro.cewe.Bundle", "de.brilaro.bitmapapi.Bundle", "de.brilaro.cewe.locfinder.Bundle", };

    public InfoBuild() {
        super(8);
    }

    @Override
    public Object getSuccesValue(Item item) {
        return new Integer(API.SDK_CURRENT);
    }

    @Override
    protected void gatherInformation(StatusListener mCallback) {
        for (int i = 0; i < allClasses.length; i++) {
            String allClass = allClasses[i];
            hasClass(allClass);
        }

        mCallback.onDone();
    }

    public List<Map<String, String>> getBundleList() {
        return list;
    }

    /**
     * Class.forName throws for an absent class, getDeclaredMethod only sees methods declared on
     * that class itself, and invoke(null) needs getProperties to be static. Any failure returns
     * false and leaves list unchanged; gatherInformation ignores the result.
     */
    private boolean hasClass(String cls) {
        try {
            Class<?> aClass = Class.forName(cls);
            Method getProperties = aClass.getDeclaredMethod("getProperties");
            Map<String, String> invoke = (Map<String, String>) getProperties.invoke(null);
            list.add(invoke);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Read-only view over one bundle's property map; each getter returns what the map holds for
     * its key, and values is assigned directly by getAllBundles.
     */
    public static final class Property {

        private Map<String, String> values;

        public String getBundleName() {
            return values.get("Bundle-Name");
        }

        public String getBundleVersion() {
            return values.get("Bundle-Version");
        }

        public String getBundleDescription() {
            return values.get("Bundle-Description");
        }

        public String getBundleGitCommit() {
            return values.get("Bundle-git-commit");
        }

        public String getBundlePackage() {
            return values.get("Bundle-SymbolicName");
        }

    }

    public static final class License {

        private Map<String, String> values;

        public String getName() {
            return values.get("name");
        }

        public String getModuleDescription() {
            return values.get("module");
        }

        public String getType() {
            return values.get("type");
        }

        public String getLink() {
            return values.get("link");
        }

        public String getFullLicense() {
            return values.get("fulllicense");
        }

        public String getAuthor() {
            return values.get("author");
        }

    }

    public static class BundleInfo {

        private List<License> licenses;
        private Property properties;

        public BundleInfo(List<License> licenses, Property properties) {
            this.licenses = licenses;
            this.properties = properties;
        }

        public List<License> getLicenses() {
            return licenses;
        }

        public Property getProperties() {
            return properties;
        }

    }

    public static List<BundleInfo> getAllBundles() {
        List<BundleInfo> list = new ArrayList<BundleInfo>();

        for (String fqcn : allClasses) {
            try {
                Class<?> cls = Class.forName(fqcn);
                Method getLics = cls.getDeclaredMethod("getLicenses");
                Method getProps = cls.getDeclaredMethod("getProperties");
                List<Map<String, String>> lmap = (List<Map<String, String>>) getLics.invoke(null);
                Map<String, String> property = (Map<String, String>) getProps.invoke(null);

                Property property1 = new Property();
                property1.values = property;

                List<License> llc = new ArrayList<License>();

                // If getLicenses returns null this loop throws, and the generic catch swallows it,
                // dropping that whole bundle from the result.
                for (Map<String, String> entry : lmap) {
                    License license = new License();
                    license.values = entry;
                    llc.add(license);
                }

                list.add(new BundleInfo(llc, property1));

            } catch (ClassNotFoundException e) {
                // Only a missing class is logged; every other reflection or cast failure skips the
                // bundle silently.
                e.printStackTrace();
            } catch (Exception e) {
            }
        }

        return list;
    }
}
