package com.belnolix.android.crypto;

import com.belnolix.android.errors.AppException;

import org.apache.commons.codec.binary.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric text cipher: AES in counter mode (no padding), the key is the SHA-256 of the key string,
 * a random IV is put before the cipher text and the whole is given as Base64 text.
 */
public final class Crypto {

	private static final String TRANSFORMATION = "AES/CTR/NoPadding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private Crypto() {
	}

	public static String encrypt(String key, String text) throws AppException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return new String(Base64.encodeBase64(out), "US-ASCII");
		} catch (Exception e) {
			throw new AppException("Encryption failed", e);
		}
	}

	public static String decrypt(String key, String text) throws AppException {
		try {
			byte[] in = Base64.decodeBase64(text.getBytes("US-ASCII"));
			if (in.length < IV_LENGTH) {
				throw new GeneralSecurityException("Cipher text too short");
			}
			byte[] iv = Arrays.copyOfRange(in, 0, IV_LENGTH);
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(decrypted, "UTF-8");
		} catch (Exception e) {
			throw new AppException("Decryption failed", e);
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(digest, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
