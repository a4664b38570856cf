package jetbrains.charisma.plugins;

/**
 * The "licenseExt" bean: names an extra template that the licence page shows on a hosted install.
 * Null (the default) shows none.
 */
public class LicenseTemplates {
  private String licenseExtTemplate;

  public LicenseTemplates() {
  }

  public String getLicenseExtTemplate() {
    return licenseExtTemplate;
  }

  public void setLicenseExtTemplate(String licenseExtTemplate) {
    this.licenseExtTemplate = licenseExtTemplate;
  }
}
