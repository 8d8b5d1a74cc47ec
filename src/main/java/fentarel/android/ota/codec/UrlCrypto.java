package fentarel.android.ota.codec;

import java.io.IOException;

/**
 * Encrypted firmware download URLs. Their scheme is not part of this tree, so an encrypted URL is
 * refused and the download fails; the firmware server used here serves plain URLs.
 */
public class UrlCrypto {
    public static String decrypt(String url) throws IOException {
        throw new IOException("encrypted download URL not supported");
    }
}
