/*
 * Converts between the ";"-joined string stored for read-only fields and a value: the String
 * constructor splits the text, the Object constructor joins the value, and each instance keeps
 * both forms so getObject and toString read them back.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyFieldTypeHelper {
  private static final String DELIMETER = ";";
  private Object objectToParse = null;
  private String string = null;

  public ReadOnlyFieldTypeHelper(String string) {
    this.string = string;
    if (string != null) {
      parseObject();
    }
  }

  public ReadOnlyFieldTypeHelper(Object object) {
    this.objectToParse = object;
    if (object != null) {
      collectString();
    }
  }

  private void parseObject() {
    StringTokenizer stringTokens = new StringTokenizer(string, DELIMETER);
    switch (stringTokens.countTokens()) {
      // No tokens arise for "" (the object stays null) and for text made only of delimiters such
      // as ";;", which is kept whole.
      case 0:
        if (StringUtils.isNotEmpty(string)) {
          objectToParse = string;
        }
        break;
      case 1:
        // A single token stays a String, not a one-element list: "a" and "a;" both give "a".
        objectToParse = stringTokens.nextToken();
        break;
      default:
        // Two or more tokens become a list, so "a;b" gives ["a", "b"]; StringTokenizer drops empty
        // pieces, so "a;;b" gives the same.
        List<String> returnList = ListSequence.fromList(new ArrayList<String>());
        while (stringTokens.hasMoreTokens()) {
          ListSequence.fromList(returnList).addElement(stringTokens.nextToken());
        }
        objectToParse = returnList;
        break;
    }
  }

  public void collectString() {
    if (objectToParse instanceof Iterable<?>) {
      StringBuilder resultString = new StringBuilder();
      boolean isFirst = true;
      // Null elements are skipped and add no delimiter, so [1, null, 2] joins to "1;2".
      for (Object object : (Iterable<?>) objectToParse) {
        if (object != null) {
          if (!(isFirst)) {
            resultString.append(DELIMETER);
          }
          isFirst = false;
          resultString.append(object.toString());
        }
      }
      string = resultString.toString();
    } else {
      // Non-iterables use their own toString.
      string = objectToParse.toString();
    }
  }

  public Object getObject() {
    return objectToParse;
  }

  public static Object fromString(String string) {
    return new ReadOnlyFieldTypeHelper(string).getObject();
  }

  public String toString() {
    return string;
  }

  public static String toString(Object object) {
    // A null object leaves the string null, so toString(null) returns null.
    return new ReadOnlyFieldTypeHelper(object).toString();
  }
}
