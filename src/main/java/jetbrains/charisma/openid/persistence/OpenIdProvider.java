package jetbrains.charisma.openid.persistence;

/**
 * An OpenID provider offered on the log-in page, configured in the Spring XML: its id (the key of
 * its descriptor), name, the url users are sent to and its icon.
 */
public class OpenIdProvider {
  private int id;
  private String name;
  private String providerUri;
  private String iconClassPathUri;

  public OpenIdProvider() {
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getProviderUri() {
    return providerUri;
  }

  public void setProviderUri(String providerUri) {
    this.providerUri = providerUri;
  }

  public String getIconClassPathUri() {
    return iconClassPathUri;
  }

  public void setIconClassPathUri(String iconClassPathUri) {
    this.iconClassPathUri = iconClassPathUri;
  }
}
