/*
 * Builds the absolute addresses of the admin REST resources. Each method joins fixed path segments
 * with the given names under the admin root, and then makes the path absolute with UrlUtil.
 */
package jetbrains.charisma.smartadmin.rest;

import webr.framework.url.UrlUtil;

/**
 * Absolute addresses of the admin REST resources.
 */
public class RestAdminUrls {
  /**
   * Private because the class holds only static builders.
   */
  private RestAdminUrls() {
  }

  public static UrlUtil.Url getProjectUrl(String shortName) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "project", shortName));
  }

  public static UrlUtil.Url getProjectCustomFieldUrl(String projectShortName, String customFieldName) {
    // A project's field nests under its project: admin/project/<project>/customfield/<field>.
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "project", projectShortName, "customfield", customFieldName));
  }

  public static UrlUtil.Url getCustomFieldUrl(String name) {
    // Shared custom fields sit under an extra field segment: admin/customfield/field/<name>. They
    // are not nested under a project.
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "field", name));
  }

  public static UrlUtil.Url getUserUrl(String login) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "user", login));
  }

  public static UrlUtil.Url getUserGroupUrl(String name) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "group", name));
  }

  public static UrlUtil.Url getRoleUrl(String name) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "role", name));
  }

  public static UrlUtil.Url getIssueLinkType(String name) {
    // Returns the address of an issue link type, even though the method name has no Url suffix.
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "issueLinkType", name));
  }
}
