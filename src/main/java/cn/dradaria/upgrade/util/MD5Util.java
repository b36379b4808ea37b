/*
 * Computes MD5 digests as lowercase hexadecimal strings, either from a file's contents or from a
 * string's bytes, with a shared nibble table for the file case.
 */
package cn.dradaria.upgrade.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Streams the file in 1 KB chunks into the digest. It returns null when the file does not
	 * exist or when creating the digest or reading throws.
	 */
	public static String getFileMD5(String targetFile) {
		String md5sValue = null;
		File f = new File(targetFile);
		if (f.exists()) {
			int BUFFER_SIZE = 1024;
			byte buffer[] = new byte[BUFFER_SIZE];
			MessageDigest md5 = null;
			try {
				md5 = MessageDigest.getInstance("MD5");
				FileInputStream fis = new FileInputStream(f);
				int length = -1;
				while ((length = fis.read(buffer, 0, BUFFER_SIZE)) != -1) {
					md5.update(buffer, 0, length);
				}
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
				return md5sValue;
			}
			byte[] bytes = md5.digest();
			md5sValue = toHexString(bytes);

		} else {
			Ulog.e("MD5", "md5 null");
		}
		return md5sValue;
	}

	/**
	 * 计算字符串的MD5值，返回小写十六进制字符串
	 */
	public static String encode(String text) {

		// text.getBytes uses the platform default charset, so non-ASCII input hashes according to
		// that charset. The method returns "" if MD5 is unavailable.
		try {
			StringBuilder sb = new StringBuilder();
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			byte b[] = md.digest();
			int i;
			for (int offset = 0; offset < b.length; offset++) {
				// Maps the signed byte to 0–255 and pads single digits. For example, byte -1
				// becomes 255, which gives "ff", and 10 gives "0a".
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					sb.append("0");
				sb.append(Integer.toHexString(i));
			}

			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Writes each byte as two characters, high nibble first. For example, 0x3c gives "3c", so the
	 * output length is twice the byte count.
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0, l = b.length; i < l; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

}
