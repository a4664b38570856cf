/*
 * Base for a change to one issue field between a previous and a next issue entity. Subclasses
 * supply hasChanges and the single old and new values, which this class wraps as one-element
 * sequences and compares to decide visibility; appendBuilder renders one value as HTML.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;

import webr.framework.textBuilder.TBuilderContext;

public abstract class AbstractFieldChange<T extends Entity> implements IssueFieldChange {
  protected Entity previousIssue;
  protected Entity nextIssue;

  public AbstractFieldChange(Entity previous, Entity next) {
    previousIssue = previous;
    nextIssue = next;
  }

  @Override
  public boolean hasVisibleChanges() {
    // Visible only when hasChanges is true and the two values differ, so two nulls count as equal
    // and hide the change.
    return hasChanges() && notEquals(getNextValue(), getPreviousValue());
  }

  @Override
  public Iterable<String> getPreviousValues() {
    return Sequence.singleton(getPreviousValue());
  }

  @Override
  public Iterable<String> getNextValues() {
    return Sequence.singleton(getNextValue());
  }

  public static void appendBuilder(final StringBuilder sb, final String cssClass, final String stringValue, final boolean hasOld) {
    // With hasOld, a separator span holding an arrow entity comes before the value, so the old and
    // new values read as a transition.
    if (hasOld) {
      sb.append("<span class=\"").append("value-delimiter").append("\">").append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("&rarr;");
          builderContext.appendNewLine();
        }
      }, false)).append("</span>");
    }
    sb.append("<span class=\"").append(cssClass).append("\">").append(BaseHtmlStringUtil.html(stringValue)).append("</span>");
  }

  private static boolean notEquals(Object a, Object b) {
    // Null-safe inequality: (null, null) gives false and (null, "a") gives true.
    return a != null ? !a.equals(b) : a != b;
  }
}
