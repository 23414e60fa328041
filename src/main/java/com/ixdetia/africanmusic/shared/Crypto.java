/*
 * Static helpers that hash strings with MD5 and encrypt or decrypt text with AES. encryptString
 * and createRealKey both feed salted or mirrored strings through md5. realEncrypt and realDecrypt
 * share a key that is built lazily and cached in REALKEY, so whichever of them runs first builds
 * it and later calls reuse it. Failures in the AES methods are printed and turned into an empty
 * string rather than thrown.
 */
package com.ixdetia.africanmusic.shared;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	private static final String KEY = "KEY_PLACEHOLDER"; 
	public static final String salt = "SALT_PLACEHOLDER";
	/**
	 * Empty until createRealKey runs; the empty string marks that the key still has to be derived.
	 */
	private static String REALKEY = "";

	public Crypto(){}
	
	public static String getCurrenTimeInGMT() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date date = new Date();
		sdf.setTimeZone( TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}
	
	public static String encryptString(String stringToEncrypt) throws Exception {
		StringBuilder reversedSalt = new StringBuilder(Crypto.salt);
		reversedSalt.reverse();
		// The input is wrapped between the reversed salt and the salt, and the whole string is
		// doubled before hashing. For input ab, the hashed text is reversed salt, ab, salt,
		// reversed salt, ab, salt.
		String newKey = reversedSalt.toString() + stringToEncrypt + Crypto.salt;
		return Crypto.md5((newKey+newKey));
	}
	
	public static String md5(String that) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(that.getBytes());
		byte[] mdbytes = md.digest();
		
		// convert the bytes to hex format (no zero padding)
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mdbytes.length; i++) {
			// The 0xff mask turns the signed byte into 0 to 255 before conversion, so a byte of
			// 0x0a becomes "a" rather than "0a" and the result can be shorter than 32 characters.
			sb.append(Integer.toHexString(0xff & mdbytes[i]));
		}
		return sb.toString();
	}
	
	public static String realEncrypt(String toEncrypt) {
		try {
			if (Crypto.REALKEY != null && Crypto.REALKEY.length() == 0)
				Crypto.createRealKey();
			SecretKeySpec skeySpec = new SecretKeySpec(Crypto.REALKEY.getBytes(), "AES");
			
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(toEncrypt.getBytes("UTF8"));
			
			return Base64.encodeToString(encrypted, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String realDecrypt(String original) {
		try {
			if (Crypto.REALKEY != null && Crypto.REALKEY.length() == 0)
				Crypto.createRealKey();
			
			SecretKeySpec skeySpec = new SecretKeySpec(Crypto.REALKEY.getBytes(), "AES");
			
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(Base64.decode(original.getBytes("UTF8"), Base64.DEFAULT));
			return new String(decrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static void createRealKey() {
		
		StringBuilder sb = new StringBuilder(Crypto.KEY);
		String realKey = Crypto.KEY + sb.reverse().toString() + Crypto.KEY;
		realKey = realKey+realKey+realKey;
		realKey = md5(realKey);
		// Takes characters 8 to 23 of the hex digest, 16 in all, to size the AES key at 16 bytes.
		Crypto.REALKEY = realKey.substring(8, 24);
	}
}
