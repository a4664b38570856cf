package jetbrains.mps.webr.runtime.util;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Names for the markup: element ids, child template names and form input names.
 * <p>
 * getParameterString(name, p1, p2...) is the name followed by "_" and the text of each parameter
 * (entities by their id string, through the type convert manager; an array parameter gives its
 * elements), with every character of that text that is not a letter or digit written as '_'. So the result can follow "#" in a
 * jQuery selector and "." in a template path, and name a script variable: ("w", user 12-3) gives "w_12_3",
 * ("id", "Login.password") gives "id_Login_password".
 */
public final class ParameterUtil {
  private ParameterUtil() {
  }

  public static <T> String getParameterString(String name, Object... parameters) {
    if (parameters == null || parameters.length == 0) {
      return name;
    }
    List<Object> list = new ArrayList<Object>();
    flatten(parameters, list);
    StringBuilder sb = new StringBuilder(name);
    for (Object parameter : list) {
      sb.append('_');
      appendEscaped(sb, toText(parameter));
    }
    return sb.toString();
  }

  /**
   * The element id of the input whose full labeled name is given; the same as checkId("id", name)
   * writes into the input's id attribute.
   */
  public static <T> String getHtmlComponentId(String name, Object... parameters) {
    Object[] all = new Object[(parameters == null ? 0 : parameters.length) + 1];
    all[0] = name;
    if (parameters != null) {
      System.arraycopy(parameters, 0, all, 1, parameters.length);
    }
    return getParameterString("id", all);
  }

  /**
   * The name under which the form posts the input with that full labeled name, followed (as in
   * getParameterString) by the parameters that tell apart inputs repeated in one component; the
   * bound value of the input is read back from the request parameter of this name. A Boolean
   * right after the name is a flag, not part of the name (true where the name is the one an input
   * value is registered under, TemplateComponent.registerInputValue, which must be the posted
   * one); parameters given as an array are taken one by one.
   */
  public static <T> String getParameterStringWithPost(String fullLabeledInputName, Object... parameters) {
    List<Object> list = new ArrayList<Object>();
    flatten(parameters, list);
    if (!list.isEmpty() && list.get(0) instanceof Boolean) {
      list.remove(0);
    }
    return getParameterString(fullLabeledInputName, list.toArray());
  }

  /**
   * The value attribute of a password input: the registered value, or empty when there is none.
   */
  public static String wrapPasswordValue(String value) {
    return value == null ? "" : value;
  }

  private static void flatten(Object[] parameters, List<Object> list) {
    if (parameters == null) {
      return;
    }
    for (Object parameter : parameters) {
      if (parameter instanceof Object[]) {
        flatten((Object[]) parameter, list);
      } else {
        list.add(parameter);
      }
    }
  }

  private static String toText(Object parameter) {
    if (parameter == null) {
      return "null";
    }
    if (parameter instanceof String) {
      return (String) parameter;
    }
    TypeConvertManager typeConvertManager = ServiceLocator.getOptionalBean("typeConvertManager");
    String text = typeConvertManager != null ? typeConvertManager.toString(parameter) : null;
    return text != null ? text : String.valueOf(parameter);
  }

  private static void appendEscaped(StringBuilder sb, String text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        sb.append(c);
      } else {
        sb.append('_');
      }
    }
  }
}
