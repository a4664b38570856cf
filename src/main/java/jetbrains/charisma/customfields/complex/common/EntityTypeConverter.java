/*
 * Maps entities to and from arrays of Comparable property values, one slot per entry of the field
 * table a subclass supplies, and wraps remove, add and change operations as deferred actions with
 * an HTML presentation. Every read and write goes through get and set, which look up the property
 * name and type by index in getFields. buildText and parseText turn a list of entities into
 * editable "value = description" lines and back, where lines starting with "//" are comments. The
 * arrays parseText returns are in the form getAddAction takes.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class EntityTypeConverter<T extends Entity> implements TypeConverter<T> {
  public Comparable[] convertToPropertyArray(final T object) {
    // Slot i holds the property named by field tuple i, so the array's order matches getFields.
    Tuples._2<Class, String>[] fields = getFields();
    Comparable[] propertyArray = new Comparable[fields.length];
    for (int i = 0; i < fields.length; i++) {
      propertyArray[i] = get(object, i);
    }
    return propertyArray;
  }

  public int getPropertiesCount() {
    return getFields().length;
  }

  public Action getDeleteAction(final T target) {
    return new Action() {
      // The argument is ignored; the action removes the entity captured when it was built.
      public void applyTo(final Object object) {
        EntityOperations.remove(target);
      }

      public String getPresentation() {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("Remove <b>");
            // The label comes from getRemovePresentation, by default property 0, and passes
            // through HtmlStringUtil.html before going between the bold tags.
            builderContext.append(HtmlStringUtil.html(getRemovePresentation(target)));
            builderContext.append("</b>.");
            builderContext.appendNewLine();
          }
        }, false);
      }
    };
  }

  public Action getAddAction(final Comparable[] propertyValues) {
    return new Action() {
      // Builds a new entity through create and copies each value by index, so propertyValues needs
      // at least as many entries as getFields has.
      public void applyTo(final Object object) {
        final T instance = create();
        for (int i = 0; i < getFields().length; i++) {
          set(instance, i, propertyValues[i]);
        }
      }

      public String getPresentation() {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("Add <b>");
            builderContext.append(HtmlStringUtil.html(getAddPresentation(propertyValues)));
            builderContext.append("</b>.");
            builderContext.appendNewLine();
          }
        }, false);
      }
    };
  }

  public Action getChangeAction(final T target, final int propertyIndex, final Comparable propertyValue) {
    return new Action() {
      // Writes only this one property; the presentation text comes from the subclass.
      public void applyTo(final Object object) {
        set(target, propertyIndex, propertyValue);
      }

      public String getPresentation() {
        return getChangePresentation(target, propertyIndex, propertyValue);
      }
    };
  }

  /**
   * Each tuple holds the property's Java type in slot 0 and its property name in slot 1.
   */
  protected abstract Tuples._2<Class, String>[] getFields();

  protected abstract T create();

  protected String getRemovePresentation(final T object) {
    return get(object, 0).toString();
  }

  protected String getAddPresentation(final Comparable[] properties) {
    return properties[0].toString();
  }

  protected abstract String getChangePresentation(T entity, final int propertyIndex, final Comparable propertyValue);

  protected Comparable get(final T entity, final int propertyIndex) {
    Tuples._2<Class, String>[] fields = getFields();
    // Null is the default, so an unset property reads back as null.
    return (Comparable) PrimitiveAssociationSemantics.get(entity, fields[propertyIndex]._1(), fields[propertyIndex]._0(), null);
  }

  protected void set(final T entity, final int propertyIndex, final Comparable propertyValue) {
    Tuples._2<Class, String> field = getFields()[propertyIndex];
    PrimitiveAssociationSemantics.set(entity, field._1(), propertyValue, field._0());
  }

  protected String buildText(final Iterable<T> entities, final int valueProperty, final int descriptionProperty) {
    // The column width starts at the length of "//value", which is 7, so the template line of an
    // empty list lines up.
    int maxValueLength = "//value".length();
    // This first pass only measures, and the widest value sets the padding. With values "Open" and
    // "In Progress" the width becomes 11, and "Open" gets seven spaces before " = ".
    for (T it : Sequence.fromIterable(entities)) {
      String value = (String) get(it, valueProperty);
      maxValueLength = Math.max(maxValueLength, value.length());
    }

    StringBuilder sb = new StringBuilder();
    boolean isEmpty = true;
    for (T it : Sequence.fromIterable(entities)) {
      String value = (String) get(it, valueProperty);
      String description = (String) get(it, descriptionProperty);
      appendLine(sb, value, description, maxValueLength);
      isEmpty = false;
    }
    // With no entities, the text is a single commented template line. parseText skips that line,
    // so the text reads back as an empty list.
    if (isEmpty) {
      appendLine(sb, "//value", "description", maxValueLength);
    }
    return sb.toString();
  }

  private void appendLine(final StringBuilder sb, final String value, final String description, final int valueLength) {
    sb.append(value);
    // Pads the value with spaces up to valueLength; longer values get no padding.
    for (int i = value.length(); i < valueLength; i++) {
      sb.append(' ');
    }
    sb.append(" = ");
    // A null or empty description leaves the line ending in " = ".
    if (StringUtils.isNotEmpty(description)) {
      sb.append(description);
    }
    sb.append('\n');
  }

  protected List<Comparable[]> parseText(final String text, final int ordinalProperty, final int valueProperty, final int descriptionProperty) {
    List<Comparable[]> newFields = ListSequence.<Comparable[]>fromList(new ArrayList<Comparable[]>());
    if (text == null) {
      return newFields;
    }
    // A line counts as a comment only when "//" are its very first characters, before any
    // trimming.
    String[] lines = text.split("\n");
    int fieldsCount = getFields().length;
    int cnt = 0;
    for (String line : lines) {
      if (line.startsWith("//")) {
        continue;
      }
      final String value;
      final String description;
      // Splits at the first '='. For "Open = first" the value is "Open" and the description
      // "first", while "Open =" gives a null description through trimToNull.
      int pos = line.indexOf("=");
      if (pos >= 0) {
        value = StringUtils.trim(line.substring(0, pos));
        description = StringUtils.trimToNull(line.substring(pos + 1));
      } else {
        value = StringUtils.trim(line);
        description = null;
      }
      // Blank lines and lines with nothing before '=' are dropped without using up an ordinal.
      if (StringUtils.isEmpty(value)) {
        continue;
      }
      Comparable[] propertyValues = new Comparable[fieldsCount];
      // Ordinals count only kept lines, so they run 0, 1, 2 with no gaps. Property slots other
      // than the three given stay null.
      propertyValues[ordinalProperty] = cnt;
      propertyValues[valueProperty] = value;
      propertyValues[descriptionProperty] = description;
      ListSequence.fromList(newFields).addElement(propertyValues);
      cnt++;
    }
    return newFields;
  }
}
