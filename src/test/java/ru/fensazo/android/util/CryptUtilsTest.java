/*
 * The test encodes a PDF-like page with encodeAES and then decodes it with the same key. It checks
 * that the first 20 page bytes do not appear unchanged from offset 2 of the output, and that
 * decoding gives back the exact page.
 */
package ru.fensazo.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class CryptUtilsTest {
    @Test
    public void encodedPageDecodesBackAndHidesItsHead() {
        byte[] page = "%PDF-1.4 a stored page of an issue, kept on the device".getBytes();
        byte[] stored = CryptUtils.encodeAES(page, "issue-key", 20);
        assertFalse(Arrays.equals(Arrays.copyOfRange(page, 0, 20), Arrays.copyOfRange(stored, 2, 22)));
        assertArrayEquals(page, CryptUtils.decodeAES(stored, "issue-key"));
    }
}
