/*
 * Encrypts a leading part of a byte array with AES under a key stretched to 16 characters, and
 * reverses that. The encrypted form is a two-byte little-endian length, the ciphertext, then the
 * untouched rest, and both methods return null when any step fails.
 */
package ru.fensazo.android.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {
  /**
   * Repeats the key, each copy followed by one fixed character, until there are at least 16 chars,
   * then keeps the last 16: key "abc" gives four 4-char copies, exactly 16; a 20-char key keeps
   * the last 16 of 21. A null or empty key gives null.
   */
  private static String padKey(final String key) {
    if (TextUtils.isEmpty(key)) {
      return null;
    }
    String newKey = key + "\u0014";
    if (16 > newKey.length()) {
      for (;16 > newKey.length();) {
        newKey += key + "\u0014";
      }
    }
    if (16 < newKey.length()) {
      newKey = newKey.substring(newKey.length() - 16, newKey.length());
    }
    return newKey;
  }

  /**
   * A lengthToEncode larger than data.length makes the copy of the plain rest throw, and the catch
   * returns null.
   */
  public static byte[] encodeAES(byte[] data, final String key, int lengthToEncode) {
    byte[] result = null;
    try {
      String newKey = padKey(key);
      SecretKeySpec sks = new SecretKeySpec(newKey.getBytes() , "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, sks);

      byte[] enc = cipher.doFinal(Arrays.copyOfRange(data, 0, lengthToEncode));

      // two-byte little-endian length of the encrypted part, then the encrypted part, then the plain rest
      result = concat(
              concat(
                      new byte[]{ (byte) (enc.length & 0xFF), (byte) ((enc.length >> 8) & 0xFF) }
                      , enc)
              , Arrays.copyOfRange(data, lengthToEncode, data.length));
    } catch (Exception e) {
      Log.e("CryptUtils", "AES encoding failed", e);
    }
    return result;
  }

  private static byte[] concat(byte[] left, byte[] right) {
    byte[] result = Arrays.copyOf(left, left.length + right.length);
    System.arraycopy(right, 0, result, left.length, right.length);
    return result;
  }

  public static byte[] decodeAES(byte[] data, final String key) {
    byte[] result = null;
    try {
      String newKey = padKey(key);
      SecretKeySpec sks = new SecretKeySpec(newKey.getBytes() , "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, sks);
      byte dizi[] = new byte[2];
      dizi[0] = data[0];
      dizi[1] = data[1];

      // Rebuilds the little-endian length: bytes 0x2C and 0x01 give 44 + 256 = 300, so bytes 2 to
      // 301 are decrypted and the rest is appended unchanged.
      int asdf = dizi[0] & 0xff | ((dizi[1] & 0xff) << 8);

      byte[] dec = cipher.doFinal(Arrays.copyOfRange(data, 2, asdf + 2));

      result = concat(dec, Arrays.copyOfRange(data, asdf + 2, data.length));
    } catch (Exception e) {
      Log.e("CryptUtils", "AES decoding failed", e);
    }
    return result;
  }
}
