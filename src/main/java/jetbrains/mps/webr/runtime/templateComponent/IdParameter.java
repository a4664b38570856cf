package jetbrains.mps.webr.runtime.templateComponent;

import java.io.Serializable;

/**
 * The page's id parameter: the second element of the page URL (/Issue/ABC-12), bound under the
 * name the page gives it ("issueId").
 */
public class IdParameter implements Serializable {
  private final String name;
  private final String value;

  public IdParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
