package jetbrains.youtrack.workflow.wrappers;

/**
 * A value named in a workflow script by its text, e.g. a bundle element "Critical", a user login
 * or an issue id. The resolver of the field it is assigned to turns it into the entity.
 */
public class EnumReference {
  private final String value;

  public EnumReference(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof EnumReference && (value != null ? value.equals(((EnumReference) object).value) : ((EnumReference) object).value == null);
  }

  @Override
  public int hashCode() {
    return (value == null ? 0 : value.hashCode());
  }

  @Override
  public String toString() {
    return value;
  }
}
