package se.dravavia.dm80.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts personal data kept in the database (person info, names, chat texts). A stored value is
 * Base64 of a 12 byte nonce followed by the AES-GCM ciphertext of the UTF-8 text. The key is the
 * setting DM80_DATA_KEY (environment variable, or Java system property of the same name): 16, 24
 * or 32 bytes in Base64, the same for every program that shares the database.
 */
public class CryptoHelper {

	public static final String KEY_SETTING = "DM80_DATA_KEY";

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	private final String keySetting;

	public CryptoHelper() {
		keySetting = System.getProperty(KEY_SETTING, System.getenv(KEY_SETTING));
	}

	/** null stays null. */
	public String encrypt(String plainText) throws GeneralSecurityException {
		if (plainText == null) {
			return null;
		}
		byte[] nonce = new byte[NONCE_LENGTH];
		random.nextBytes(nonce);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] stored = Arrays.copyOf(nonce, NONCE_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, stored, NONCE_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(stored);
	}

	/** null stays null; throws when the value was not made by encrypt with this key. */
	public String decrypt(String encryptedText) throws GeneralSecurityException {
		if (encryptedText == null) {
			return null;
		}
		byte[] stored;
		try {
			stored = Base64.getDecoder().decode(encryptedText.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not an encrypted value", e);
		}
		if (stored.length < NONCE_LENGTH) {
			throw new GeneralSecurityException("Not an encrypted value");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_LENGTH_BITS, stored, 0, NONCE_LENGTH));
		return new String(cipher.doFinal(stored, NONCE_LENGTH, stored.length - NONCE_LENGTH), StandardCharsets.UTF_8);
	}

	private SecretKeySpec key() throws GeneralSecurityException {
		if (keySetting == null || keySetting.isEmpty()) {
			throw new GeneralSecurityException(KEY_SETTING + " is not set");
		}
		try {
			return new SecretKeySpec(Base64.getDecoder().decode(keySetting.trim()), "AES");
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(KEY_SETTING + " is not Base64", e);
		}
	}
}
