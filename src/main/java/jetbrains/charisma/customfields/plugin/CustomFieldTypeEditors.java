package jetbrains.charisma.customfields.plugin;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.plugins.CustomFieldType;

/**
 * The "customFieldTypesEditor" bean: the tabs of the custom field settings page, each editing the
 * bundles of some field types.
 */
public class CustomFieldTypeEditors {
  private List<CustomFieldTypeEditor> editors = new ArrayList<CustomFieldTypeEditor>();

  public List<CustomFieldTypeEditor> getEditors() {
    return editors;
  }

  public void setEditors(List<CustomFieldTypeEditor> editors) {
    this.editors = editors;
  }

  /**
   * The name of the tab that edits the type's bundles, or null when no tab does.
   */
  public String getTabName(CustomFieldType type) {
    for (CustomFieldTypeEditor editor : editors) {
      if (editor.getTypes() != null && editor.getTypes().contains(type)) {
        return editor.getName();
      }
    }
    return null;
  }
}
