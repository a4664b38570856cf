/*
 * Holds a fixed palette of 21 entries, each pairing an index with a foreground color and a
 * background color. WHITE leaves both colors null and C16 leaves its foreground null, so callers
 * must allow null colors.
 */
package jetbrains.charisma.smartui.colorPicker.pallete;

public enum IndexedPallete {
  WHITE(0, null, null),

  C1(1, "white", "#cc0000"),
  C2(2, "white", "#cc6600"),
  C3(3, "white", "#339933"),
  C4(4, "white", "#0066cc"),
  C5(5, "white", "#a7007e"),
  C6(6, "white", "#7b35db"),
  C7(7, "white", "#00a1b4"),
  C8(8, "white", "#8c1801"),

  C9(9, "#000", "#f294ff"),
  C10(10, "#000", "#bef624"),
  C11(11, "#000", "#ffc600"),
  C12(12, "#000", "#ffcccc"),
  C13(13, "#000", "#ffea73"),
  C14(14, "#000", "#d9ffc8"),
  C15(15, "#000", "#ccffff"),

  C16(16, null, "#64992C"),
  C17(17, "#ebf4dd", "#64992C"),

  C18(18, "#f0f2f3", "#cc0000"),

  C19(19, "#cc0000", "#ffe3e3"),
  C20(20, "#cc0000", "#ffe3e3"),
  ;

  public final String fg;
  public final String bg;
  public final int index;

  IndexedPallete(int index, String fg, String bg) {
    this.fg = fg;
    this.bg = bg;
    this.index = index;
  }

  public String getFg() {
    return fg;
  }

  public String getBg() {
    return bg;
  }

  /**
   * Looks up by position, which works because each constant's declaration order equals its index.
   * An index outside 0 to 20 throws ArrayIndexOutOfBoundsException.
   */
  public static IndexedPallete getByIndex(int index) {
    return values()[index];
  }
}
