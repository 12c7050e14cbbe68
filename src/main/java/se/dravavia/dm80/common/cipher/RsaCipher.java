package se.dravavia.dm80.common.cipher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * The phone app's session encryption. The app sends an AES key encrypted with the server's RSA
 * public key (RSA-OAEP with SHA-256); the server unwraps it with its private key and from then on
 * both sides encrypt each message with that AES key (AES-GCM; a message is the 12 byte nonce
 * followed by the ciphertext and its tag).
 *
 * The private key is read from the PKCS#8 file (PEM or DER) named by the setting
 * DM80_RSA_PRIVATE_KEY_FILE (environment variable, or Java system property of the same name).
 */
public class RsaCipher {

	public static final String PRIVATE_KEY_FILE_SETTING = "DM80_RSA_PRIVATE_KEY_FILE";

	private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Unwraps the AES key that the app encrypted with the server's public key. Returns null when
	 * there is no private key or the data does not unwrap to an AES key.
	 */
	public byte[] DecryptMessage(byte[] rsaEncryptedAesKey, SttLogger logger) {
		if (rsaEncryptedAesKey == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, readPrivateKey(), new OAEPParameterSpec("SHA-256", "MGF1",
					MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			byte[] aesKey = cipher.doFinal(rsaEncryptedAesKey);
			if (aesKey.length != 16 && aesKey.length != 24 && aesKey.length != 32) {
				logger.error("Unwrapped key has " + aesKey.length + " bytes, not an AES key");
				return null;
			}
			return aesKey;
		} catch (GeneralSecurityException | IOException e) {
			logger.error("Could not unwrap the AES key: " + e.getMessage());
			return null;
		}
	}

	public byte[] EncryptAESMessage(byte[] data, byte[] key) throws GeneralSecurityException {
		byte[] nonce = new byte[NONCE_LENGTH];
		random.nextBytes(nonce);
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
		byte[] encrypted = cipher.doFinal(data);
		byte[] message = Arrays.copyOf(nonce, NONCE_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, message, NONCE_LENGTH, encrypted.length);
		return message;
	}

	/** Throws when the message was not made with this key or was changed on the way. */
	public byte[] DecryptAESMessage(byte[] data, byte[] key) throws GeneralSecurityException {
		if (data == null || data.length < NONCE_LENGTH) {
			throw new GeneralSecurityException("Message too short");
		}
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, NONCE_LENGTH));
		return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
	}

	private static PrivateKey readPrivateKey() throws IOException, GeneralSecurityException {
		String path = System.getProperty(PRIVATE_KEY_FILE_SETTING, System.getenv(PRIVATE_KEY_FILE_SETTING));
		if (path == null || path.isEmpty()) {
			throw new GeneralSecurityException(PRIVATE_KEY_FILE_SETTING + " is not set");
		}
		byte[] content = Files.readAllBytes(Paths.get(path));
		String text = new String(content, StandardCharsets.US_ASCII);
		if (text.contains("-----BEGIN PRIVATE KEY-----")) {
			String base64 = text.substring(text.indexOf("-----BEGIN PRIVATE KEY-----") + 27, text.indexOf("-----END PRIVATE KEY-----"));
			content = java.util.Base64.getMimeDecoder().decode(base64);
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(content));
	}
}
