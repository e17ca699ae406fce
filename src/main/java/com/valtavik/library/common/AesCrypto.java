/*
 * Encrypts and decrypts strings with AES under a key derived from a passphrase by PBKDF2 with
 * HMAC-SHA1, 1024 iterations and a 256-bit output, salted with the fixed SALT bytes. encrypt
 * returns the ciphertext as uppercase hex, and decrypt parses that hex back into bytes, so the two
 * work as a pair and need the same secret. Both sides convert text with the platform default
 * charset. Every key derivation and cipher exception is declared and passed on to the caller
 * unchanged.
 */
package com.valtavik.library.common;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

	/**
	 * Both encrypt and decrypt read this salt, so one secret gives one key; changing these bytes
	 * makes text encrypted earlier impossible to decrypt.
	 */
	static byte[] SALT = "a9v5n38s".getBytes();

	public static String encrypt(String secret, String cleartext) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The key is derived again on every call; nothing is cached between calls.
		byte[] rawKey = deriveKey(secret.toCharArray(), SALT);
		byte[] result = cleartext.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		// Both directions request the same "AES" transformation string, so they get the same
		// provider default mode and padding and stay compatible.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		rawKey = cipher.doFinal(result);
		return toHex(rawKey);
	}

	public static String decrypt(String secret, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] rawKey = deriveKey(secret.toCharArray(), SALT);
		// Two hex characters make one byte, and the length is halved with integer division, so an
		// odd trailing character is ignored.
		byte[] enc = new byte[encrypted.length() / 2];
		for (int i = 0; i < enc.length; i++) {
			// Parsing accepts upper or lower case; "A5" gives 165, and byteValue wraps that to
			// -91, the same byte toHex wrote out.
			enc[i] = Integer.valueOf(encrypted.substring(i * 2, i * 2 + 2), 16).byteValue();
		}
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] result = cipher.doFinal(enc);
		return new String(result);
	}

	private static byte[] deriveKey(char[] pass, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// 256 bits gives a 32-byte key, which SecretKeySpec then uses as an AES-256 key.
		KeySpec keySpec = new PBEKeySpec(pass, salt, 1024, 256);
		SecretKey tmp = factory.generateSecret(keySpec);
		return tmp.getEncoded();
	}

	private static String toHex(byte[] data) {
		if (data == null) {
			return "";
		}
		String hex = "0123456789ABCDEF";
		StringBuffer result = new StringBuffer(data.length * 2);
		int b;
		for (int i = 0; i < data.length; i++) {
			b = data[i];
			// b holds the sign-extended byte, and the 0x0f masks remove the extra bits; byte -91
			// (0xA5) gives (b >> 4) & 0x0f = 10, which is 'A', and b & 0x0f = 5, so the output is
			// "A5".
			result.append(hex.charAt((b >> 4) & 0x0f));
			result.append(hex.charAt(b & 0x0f));
		}
		return result.toString();
	}
}
