package logic;

import java.util.Random;

/**
 * Small helpers of the plugin
 */
public class Utilities_MVP {

    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random random = new Random();

    // A random string of upper-case letters and digits, used as the run id.
    public static String getSaltString(int length) {
        StringBuilder salt = new StringBuilder();
        // A length of zero or less gives an empty string. With 36 symbols, four characters give
        // 36^4 = 1,679,616 possible ids.
        while (salt.length() < length) {
            salt.append(SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length())));
        }
        return salt.toString();
    }
}
