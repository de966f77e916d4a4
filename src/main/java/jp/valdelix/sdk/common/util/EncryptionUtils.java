/*
 * Turns a text and a key into a hex string of AES ciphertext, and yields null instead when any
 * exception occurs.
 */
package jp.valdelix.sdk.common.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化のみ(復号は持たない).
 */
public class EncryptionUtils {

	/**
	 * _key のMD5(16バイト)を鍵にAES-128で _text を暗号化し、16進文字列で返す. 同じ入力には同じ結果.
	 */
	public static String encryptAES128(String _text, String _key) {
		try {
			byte[] key = MessageDigest.getInstance("MD5").digest(_key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two lowercase hex digits, and padding rounds the ciphertext up to
			// 16-byte blocks, so a 5-byte text gives 16 bytes and 32 characters.
			for (byte b : cipher.doFinal(_text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
			return null;
		}
	}
}
