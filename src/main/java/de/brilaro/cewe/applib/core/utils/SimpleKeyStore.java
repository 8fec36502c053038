/*
 * Keeps named byte arrays as secret-key entries in a java.security.KeyStore of the platform
 * default type, loaded from and written to one file under a store password. Entries change only in
 * memory until flush writes the whole store to keyFile. setString and getString wrap setData and
 * getData with UTF-8 conversion, and all access goes through methods synchronized on the instance.
 */
package de.brilaro.cewe.applib.core.utils;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

public class SimpleKeyStore {
	KeyStore keyStore;
	String password;

	File keyFile;

	public SimpleKeyStore(File keyfile, String password, boolean loadIfExists) throws Exception {
		this.keyFile = keyfile;
		this.password = password;
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		if(loadIfExists && keyfile.exists()){
			keyStore.load(new FileInputStream(keyfile), password.toCharArray());
		}else {
			// With loadIfExists false or no file present, load(null, null) initializes an empty
			// store, which a KeyStore needs before any other use.
			keyStore.load(null, null);
		}
	}

	public static SimpleKeyStore loadOrCreate(@NotNull File keyfile, String password) {
		try {
			return new SimpleKeyStore(keyfile, password, true);
		} catch (Exception e) {
			// Any failure on the loading path, such as a wrong password or an unreadable file,
			// falls back to an empty store; a later flush then writes that store to keyfile.
			try {
				return new SimpleKeyStore(keyfile, password, false);
			} catch (Exception e2) {
				throw new RuntimeException(e2);
			}
		}
	}

	public synchronized void flush() throws Exception {
		this.keyStore.store(new FileOutputStream(keyFile),password.toCharArray());
	}

	private synchronized KeyStore.ProtectionParameter getProtParams(@Nullable String password) {
		// Null means the entry is written and read without a per-entry password.
		if (password == null) {
			return null;
		} else {

			return new KeyStore.PasswordProtection(password.toCharArray());
		}
	}

	public synchronized SimpleKeyStore setData(@NotNull String alias, @Nullable byte[] data, @Nullable String password) {
		try {
			// Null data removes the alias if it holds a key entry and otherwise does nothing.
			if(data == null) {
				if(keyStore.isKeyEntry(alias)) {
					keyStore.deleteEntry(alias);
				}
				return this;
			}
			// The bytes are wrapped as key material under the algorithm name "-" so any byte array
			// can be stored; getData returns them through getEncoded.
			SecretKeySpec secretKey = new SecretKeySpec(data,"-");
			KeyStore.SecretKeyEntry skeyEarseme = new KeyStore.SecretKeyEntry(secretKey);
			keyStore.setEntry(alias, skeyEarseme, getProtParams(password));
			return this;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized SimpleKeyStore setString(@NotNull String alias, @Nullable String str, @Nullable String password) {
		if(str==null){return setData(alias, null, password);}
		try {
			return setData(alias, str.getBytes("UTF8"), password);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized byte[] getData(@NotNull String alias, @Nullable String password) {
		try {
			// Returns null for an unknown alias; the password must match the one given to setData.
			// If the alias holds another entry type, the cast throws, and the exception is wrapped
			// as RuntimeException.
			KeyStore.Entry entry = keyStore.getEntry(alias, getProtParams(password));
			if(entry==null){return null;}
			return ((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized String getString(@NotNull String alias, @Nullable String password) {
		byte[] result = getData(alias, password);
		if(result==null){return null;}
		try {
			return new String(result,"UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
