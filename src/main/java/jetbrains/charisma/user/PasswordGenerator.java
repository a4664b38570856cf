package jetbrains.charisma.user;

import java.security.SecureRandom;

/**
 * Random passwords for users who get one made for them: 10 letters and digits, without the ones
 * easily mistaken for each other (0/O, 1/l/I).
 */
public class PasswordGenerator {
  private static final String ALPHABET = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final int LENGTH = 10;
  private static final SecureRandom RANDOM = new SecureRandom();

  private PasswordGenerator() {
  }

  public static String generate() {
    StringBuilder builder = new StringBuilder(LENGTH);
    for (int i = 0; i < LENGTH; i++) {
      builder.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
    }
    return builder.toString();
  }
}
