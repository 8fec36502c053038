/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, carrying the
 * ciphertext as Base64 text. makeKey turns password bytes into a key. Both directions derive the
 * same IV through makeIvParam, so text encrypted here decrypts with the same key. Every checked
 * failure is rethrown wrapped in a RuntimeException.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small boilerplate code for doing some AES operations.
 * Not general purpose or sufficient, but convenient.
 */
public class SimpleCrypt {
	/**
	 * Returns a new Cipher on each call, since a Cipher keeps state between init and doFinal.
	 */
	private static Cipher getDefaultCipher() {
		try {
			return Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	public static Key makeKey(byte[] passwordBytes) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			passwordBytes = sha.digest(passwordBytes);
			// Keeps the first 16 of the 32 digest bytes as an AES-128 key; password bytes of any
			// length, even empty, yield a key.
			passwordBytes = Arrays.copyOf(passwordBytes, 16);
			return new SecretKeySpec(passwordBytes, "AES");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	static IvParameterSpec makeIvParam() {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			// The IV is the first 16 bytes of a SHA-256 digest of a constant, so it is the same on
			// every call.
			byte[] ivbytes = sha.digest("oengOEGT8tti3kNG3893totnG".getBytes("UTF-8"));
			ivbytes = Arrays.copyOf(ivbytes, 16); // use first 128bit as iv
			return new IvParameterSpec(ivbytes);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String encryptString64(Key key, byte[] utf8cleartext) {
		Cipher c = getDefaultCipher();
		try {
			c.init(Cipher.ENCRYPT_MODE, key, makeIvParam());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(c.update(utf8cleartext));
			// doFinal adds the padded last block, so the ciphertext is a whole number of 16-byte
			// blocks, e.g. 20 cleartext bytes give 32.
			baos.write(c.doFinal());
			return Base64.encodeToString(baos.toByteArray(), 0).trim();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	public static byte[] decryptString64(Key key, String base64cipher) {
		Cipher c = getDefaultCipher();
		try {
			c.init(Cipher.DECRYPT_MODE, key, makeIvParam());
			byte[] cipherbytes = Base64.decode(base64cipher, 0);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(c.update(cipherbytes));
			// A padding failure in doFinal, as with a wrong key or damaged input, surfaces as
			// RuntimeException.
			out.write(c.doFinal());
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
