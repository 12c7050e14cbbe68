package se.dravavia.dm80.common.cipher;

import java.security.GeneralSecurityException;

/**
 * Encryption of the STX/ETX framed messages to and from the COM-IP clients, the phone app before
 * it has sent a session key, and the MMP. It is AES-GCM like RsaCipher's session messages, with
 * the shared key given by the setting DM80_STT_CIPHER_KEY (environment variable, or Java system
 * property of the same name): 16, 24 or 32 bytes in Base64.
 */
public class SttCipher {

	public static final String KEY_SETTING = "DM80_STT_CIPHER_KEY";

	private final RsaCipher aes = new RsaCipher();
	private final String keySetting;

	public SttCipher() {
		keySetting = System.getProperty(KEY_SETTING, System.getenv(KEY_SETTING));
	}

	public byte[] EncryptMessage(byte[] data) throws GeneralSecurityException {
		return aes.EncryptAESMessage(data, key());
	}

	public byte[] DecryptMessage(byte[] data) throws GeneralSecurityException {
		return aes.DecryptAESMessage(data, key());
	}

	private byte[] key() throws GeneralSecurityException {
		if (keySetting == null || keySetting.isEmpty()) {
			throw new GeneralSecurityException(KEY_SETTING + " is not set");
		}
		try {
			return java.util.Base64.getDecoder().decode(keySetting.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(KEY_SETTING + " is not Base64", e);
		}
	}
}
