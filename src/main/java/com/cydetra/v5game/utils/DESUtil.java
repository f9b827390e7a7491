/*
 * Encrypts and decrypts text with one DES key built at construction. decrypt undoes encrypt, so
 * decrypt(encrypt(s)) returns s for the same key text. Each call makes its own Cipher, so no
 * cipher state is carried from one call to the next.
 */
package com.cydetra.v5game.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Scheme: DES/ECB/PKCS5Padding, key = first 8 UTF-8 bytes of the key text, text = Base64 (NO_WRAP) of the cipher bytes.
 */
public class DESUtil {

	private final SecretKey key;

	public DESUtil(String key) throws Exception {
		// DESKeySpec takes the first 8 bytes and throws when fewer than 8 are given.
		this.key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
	}

	public String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}
}
