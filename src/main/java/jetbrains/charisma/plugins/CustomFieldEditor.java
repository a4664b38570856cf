/*
 * Base for a custom field editor: subclasses decide whether they apply to a given project and
 * prototype pair, and the class holds the desktop and mobile template names for that editor.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.database.Entity;

public abstract class CustomFieldEditor {
  private String myEditorTemplateName;
  private String myEditorMobileTemplateName;

  public abstract boolean isCompatible(Entity project, Entity prototype);

  public String getEditorTemplateName() {
    return myEditorTemplateName;
  }

  public void setEditorTemplateName(String value) {
    myEditorTemplateName = value;
  }

  public String getEditorMobileTemplateName() {
    return myEditorMobileTemplateName;
  }

  public void setEditorMobileTemplateName(String value) {
    myEditorMobileTemplateName = value;
  }
}
