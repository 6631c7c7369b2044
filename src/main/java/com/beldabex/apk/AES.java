/*
 * Encrypts UTF-8 text with AES/ECB/PKCS5Padding under NetWorkClient.AES_KEY and returns unwrapped
 * base64; the key string must encode to 16, 24 or 32 bytes, or init throws.
 */
package com.beldabex.apk;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** 用 NetWorkClient.AES_KEY 加密发给更新服务器的内容，输出 base64 文本 */
public class AES {

	public static String Aes_encode(String content) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(NetWorkClient.AES_KEY.getBytes("utf-8"), "AES"));
		return Base64.encodeToString(cipher.doFinal(content.getBytes("utf-8")), Base64.NO_WRAP);
	}
}
