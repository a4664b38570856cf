// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MessageDigestUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MessageDigestUtil() {
    }

    /**
     * SHA-256 of the UTF-8 bytes of the text, as lower-case hex. A null text gives null.
     */
    public static String sha256(String text) {
        if (text == null) {
            return null;
        }
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            final char[] result = new char[digest.length * 2];
            for (int i = 0; i < digest.length; ++i) {
                result[2 * i] = HEX[(digest[i] >> 4) & 0xf];
                result[2 * i + 1] = HEX[digest[i] & 0xf];
            }
            return new String(result);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
