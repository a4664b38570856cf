package jetbrains.charisma.smartui.fullScreenIssueMobile.js;

/**
 * Themes and page ids shared by the mobile issue pages. The issue page records the element ids
 * of its main, properties and tags pages; the others link to them. The ids are template paths, so
 * they are the same for every window.
 */
public class MobileUtil {
  private static volatile String mainId = "main";
  private static volatile String propertiesId = "properties";
  private static volatile String tagsId = "tags";

  private MobileUtil() {
  }

  public static String getTheme() {
    return "c";
  }

  public static String getHeaderTheme() {
    return "b";
  }

  public static String getListTheme() {
    return "d";
  }

  public static void setIds(String main, String properties, String tags) {
    mainId = main;
    propertiesId = properties;
    tagsId = tags;
  }

  public static String getMainId() {
    return mainId;
  }

  public static String getPropertiesId() {
    return propertiesId;
  }

  public static String getTagsId() {
    return tagsId;
  }

  public static String getPropertiesUrl() {
    return propertiesId;
  }

  public static String getTagsUrl() {
    return tagsId;
  }
}
