/*
 * Registers a JCA provider at the front of the list that maps the key store type BKS to a Bouncy
 * Castle key store SPI, then makes BKS the default type. JVM test code then gets the key store an
 * Android device gives. install() has to run before anything asks KeyStore.getDefaultType() for
 * BKS. It first pins the SSL trust store type to the JVM's old default so SSL can still read its
 * own trust store. The Spi stores and reads secret key entries given without a protection by
 * passing null passwords to the plain key-entry methods.
 */
package de.brilaro.cewe.cewefotowelt;

import com.android.internal.org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;

import javax.crypto.SecretKey;

/**
 * The key store of an Android device under the JVM: its default type BKS (the platform's Bouncy
 * Castle), and entries given without a protection kept without a password of their own, as
 * Android's KeyStoreSpi does (the JVM's KeyStoreSpi refuses a secret entry without one).
 */
public class DeviceKeyStore extends Provider {

    private DeviceKeyStore() {
        super("DeviceKeyStore", "1.0", "BKS as on an Android device");
        // The JCA creates the SPI from this class name by reflection, so Spi has to stay a public
        // static class with a no-argument constructor.
        put("KeyStore.BKS", Spi.class.getName());
    }

    /** Makes BKS, as on the device, the default key store type. */
    public static void install() {
        // Without this check, repeated install() calls, for example one per test, would insert a
        // second provider with the same name.
        if (Security.getProvider("DeviceKeyStore") == null) {
            // At position 1 the provider is asked for BKS before any of the JVM's own providers.
            Security.insertProviderAt(new DeviceKeyStore(), 1);
        }
        // the JVM's own trust store keeps the type it is written in
        if (System.getProperty("javax.net.ssl.trustStoreType") == null) {
            // This has to come before the keystore.type change below. getDefaultType() reads that
            // property, so here it still returns the JVM's own type; called after the change, it
            // would return BKS.
            System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        }
        Security.setProperty("keystore.type", "BKS");
    }

    public static class Spi extends BcKeyStoreSpi.Std {
        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreException {
            // Only a secret key given with no protection takes the password-less path. Private
            // keys, certificates and protected entries keep the parent's rules.
            if (protection == null && entry instanceof KeyStore.SecretKeyEntry) {
                engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
            } else {
                super.engineSetEntry(alias, entry, protection);
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            // The key-entry check keeps certificate entries and unknown aliases on the parent's
            // path. A key that is not a SecretKey falls through to it as well.
            if (protection == null && engineIsKeyEntry(alias)) {
                Key key = engineGetKey(alias, null);
                if (key instanceof SecretKey) {
                    return new KeyStore.SecretKeyEntry((SecretKey) key);
                }
            }
            return super.engineGetEntry(alias, protection);
        }
    }
}
