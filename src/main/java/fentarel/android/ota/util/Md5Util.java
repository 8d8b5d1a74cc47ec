/*
 * Computes a file's MD5 digest as lowercase 32-digit hex and compares it with an expected
 * checksum; checkMd5 only reorders the arguments for matchMd5.
 */
package fentarel.android.ota.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Simple static accessor for calculating and validating MD5 check sums
 */
public class Md5Util {

    public static boolean checkMd5(File file, String expectedMd5) {
        return matchMd5(expectedMd5, file);
    }

    /**
     * The packageName argument carries the expected checksum. It is trimmed and compared ignoring
     * case, and an empty value, a null file or a missing file all give false.
     */
    public static boolean matchMd5(String packageName, File checkFile) {
        if (TextUtils.isEmpty(packageName) || checkFile == null) {
            return false;
        }
        String realMd5 = computeMd5(checkFile);
        if (realMd5 == null) {
            return false;
        }
        return realMd5.equalsIgnoreCase(packageName.trim());
    }

    public static String computeMd5(File checkFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // Reads in 8 KB chunks, so large files are never loaded whole.
        try (InputStream is = new FileInputStream(checkFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            // BigInteger drops leading zero bytes, so the hex is left-padded to 32 digits. A
            // digest whose first byte is 0x0f yields 31 digits and gets one leading 0.
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
    }

}
