/*
 * Renders one text input for a field defaults entity's nullValueText and binds the submitted text
 * back to that property. renderTemplate takes the entity from the "defaults" template parameter
 * and builds the input name from "nullValueText". A posted "id" parameter, if present, replaces
 * that name as both the element id and the refresh element id. The input is disabled unless
 * canHaveNullValue is true. Its value is registered as a BoundValue whose populator writes the
 * submitted text back. The constructors differ only in which controller, parent, template name and
 * parameters they pass on; those without a name use "DefaultNullTextEditor".
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The text shown for an empty value of a field's defaults ("defaults"), bound to its nullValueText;
 * disabled while the defaults can't have an empty value.
 */
public class DefaultNullTextEditor_HtmlTemplateComponent extends TemplateComponent {
  public DefaultNullTextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultNullTextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DefaultNullTextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DefaultNullTextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultNullTextEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DefaultNullTextEditor", templateParameters);
  }

  public DefaultNullTextEditor_HtmlTemplateComponent() {
    super(null, null, "DefaultNullTextEditor");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    final Entity defaults = (Entity) templateParameters.get("defaults");
    String nameId = getFullLabeledInputName("nullValueText");
    // Without an "id" parameter the id is nameId itself. The same value is used as the element to
    // refresh.
    String id = ParameterUtil.getParameterString("id", nameId);
    setRefreshElementId(id);
    builderContext.append("<input type=\"text\" class=\"jt-input\" id=\"");
    // The id and name are HTML-escaped before they go into the attribute text.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", nameId)));
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(nameId)));
    builderContext.append("\"");
    // Boolean.TRUE.equals counts a null flag as false, so a defaults entity whose canHaveNullValue
    // was never set gets a disabled input.
    if (!(Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(defaults, "canHaveNullValue", Boolean.class, null)))) {
      builderContext.append(" disabled=\"disabled\"");
    }
    builderContext.append(" value=\"");
    // The stored nullValueText is the bound value's starting content, escaped for the value
    // attribute. The populator passed with it is what writes a submitted text back.
    builderContext.append(HtmlStringUtil.html(registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
        // The populator looks up the defaults entity from the template component current at
        // populate time. It does not use the variable captured at render time.
        Entity defaults = (Entity) provider.getCurrentTemplateComponent().getTemplateParameters().get("defaults");
        // a blank text is no text: the attached field then keeps its own "No <field>"
        String text = ((BoundValue<String>) boundValue).getParameterValue(String.class);
        // Example: a submitted "" is stored as null, while " " has length 1 and is stored as a
        // single space.
        PrimitiveAssociationSemantics.set(defaults, "nullValueText", text == null || text.length() == 0 ? null : text, String.class);
        // Records the entity id and property that this bound value writes to.
        boundValue.addFieldBinding(EntityFieldHandler.create(defaults.getId(), "nullValueText"));
      }
    }), ParameterUtil.getParameterStringWithPost(nameId, true), false)));
    builderContext.append("\"/>");
  }
}
