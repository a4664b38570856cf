package jetbrains.charisma.rest;

import jetbrains.charisma.smartui.commands.ICell;

/**
 * Maps a command cell's type to the style name the query-assist highlighting uses for search
 * queries: 1 is a command (field) name, 2 its value, 3 an error, 4 the space between.
 */
public class TokenStyleUtil {
  private TokenStyleUtil() {
  }

  public static String getStyle(ICell cell) {
    if (cell.isError()) {
      return "error";
    }
    switch (cell.getType()) {
      case 1:
        return "field";
      case 2:
        return "value";
      case 3:
        return "error";
      default:
        return "text";
    }
  }
}
