/*
 * Build-time constants; a static final String is inlined into each class that reads it.
 */
package com.beldabex.bear3;

public class Config {
	// Google Play 计费公钥（base64），发布前替换为应用自己的公钥
	public static final String GOOGLE_PUBLICKEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
}
