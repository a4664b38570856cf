/*
 * Renders the "Transform" (formatDN) and "Query" (loginQuery) text inputs for the global LDAP
 * settings. It writes them as HTML into the builder context, wrapped in a span that can be
 * refreshed. Each input's value starts from the stored field on LdapServerSettingsImpl.GLOBAL. A
 * ValuePopulator is registered with it, and on submit the populator writes the posted value back
 * to that same field. Each field block follows the same order: label, input, then description. The
 * indent increases and decreases balance to zero, so the caller's indentation is left as it was.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AdvancedLdapServerSettings_HtmlTemplateComponent extends TemplateComponent {

  public AdvancedLdapServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AdvancedLdapServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AdvancedLdapServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AdvancedLdapServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or action controller, the template name falls back to
   * "AdvancedLdapServerSettings".
   */
  public AdvancedLdapServerSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdvancedLdapServerSettings", templateParameters);
  }

  public AdvancedLdapServerSettings_HtmlTemplateComponent() {
    super(null, null, "AdvancedLdapServerSettings");
  }

  /**
   * Renders one span holding two field pairs. Each element's cn comes from getRefPath and each id
   * from checkId on a labeled input name, so the elements can be found again on a refresh.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" parameter if one is given. Otherwise it uses the full labeled name of "adv",
    // so the span id and the refresh id match.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adv"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is written. No inputs are
    // registered on that pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("adv"));
    builderContext.append("\"");
    // Adds the template-parameter attributes right after cn. This is repeated for the label and
    // the input of each field.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    // checkId resolves the id and html() escapes it, because it is placed inside a double-quoted
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adv"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // First of three increases for the formatDN block: span, field pair and description. They are
    // undone at 277, 281 and 377.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=");
    builderContext.append("\"");
    builderContext.append("jt-fieldset-pair");
    builderContext.append(" ");
    builderContext.append("jt-fs-pair-top");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("formatDNLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("formatDNLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=");
    builderContext.append("\"");
    // The label's for uses the "id" parameter, defaulting to formatDN's full labeled name, so the
    // label points at the input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("formatDN")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Transform");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=");
    builderContext.append("\"");
    // The input name is the posted-aware parameter string for formatDN, escaped because it goes
    // into an attribute.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("formatDN"))));
    builderContext.append("\"");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("formatDN"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("formatDN"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-input");
    builderContext.append("\"");
    builderContext.append(" style=");
    builderContext.append("\"");
    // The fixed width is set only on the formatDN input; the loginQuery input has no style.
    builderContext.append("width: 380px");
    builderContext.append("\"");
    builderContext.append(" type=");
    builderContext.append("\"");
    builderContext.append("text");
    builderContext.append("\"");
    builderContext.append(" value=");
    builderContext.append("\"");
    // Wraps the stored formatDN of GLOBAL in a BoundValue. registerInputValue gets this together
    // with the request value for this input's name and returns the string shown as value, which is
    // then escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(LdapServerSettingsImpl.GLOBAL.get(), "formatDN", String.class, null), new ValuePopulator() {

      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {

        // Casts the raw BoundValue to a String-typed one so getParameterValue can be read as a
        // String.
        final BoundValue<String> __bv = _bv;

        // On submit, writes the posted value straight into GLOBAL's formatDN. That field is one of
        // the two that showAdvanced checks.
        PrimitiveAssociationSemantics.set(LdapServerSettingsImpl.GLOBAL.get(), "formatDN", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(null);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("formatDN"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=");
    builderContext.append("\"");
    builderContext.append("jt-fieldset-descr");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The description text is fixed text written as-is. The quotes at 266 are already written as
    // &quot; entities.
    builderContext.append("A transformation that will be applied to the trimmed (with prefix before slash removed, i. e. WORKGROUP/smith is converted to smith) user-entered login name before performing LDAP bind.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("User-entered login name can be referenced by &quot;$login$&quot;.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("By default, no transformation is applied.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Example:");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("UID=$login$,DC=Example,DC=Com");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The second field pair repeats the first one's structure for loginQuery, with its own label,
    // input and description.
    builderContext.append("<div class=");
    builderContext.append("\"");
    builderContext.append("jt-fieldset-pair");
    builderContext.append(" ");
    builderContext.append("jt-fs-pair-top");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginQueryLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginQueryLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=");
    builderContext.append("\"");
    // Same "id" parameter lookup as for formatDN, this time defaulting to loginQuery's full
    // labeled name.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginQuery")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Query");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginQuery"))));
    builderContext.append("\"");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginQuery"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginQuery"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-input");
    builderContext.append("\"");
    builderContext.append(" type=");
    builderContext.append("\"");
    builderContext.append("text");
    builderContext.append("\"");
    builderContext.append(" value=");
    builderContext.append("\"");
    // Same bind pattern as formatDN. The value comes from GLOBAL's loginQuery, and the populator
    // below writes the posted value back to it.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(LdapServerSettingsImpl.GLOBAL.get(), "loginQuery", String.class, null), new ValuePopulator() {

      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {

        final BoundValue<String> __bv = _bv;

        // Writes the posted query into GLOBAL's loginQuery.
        PrimitiveAssociationSemantics.set(LdapServerSettingsImpl.GLOBAL.get(), "loginQuery", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(null);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginQuery"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=");
    builderContext.append("\"");
    builderContext.append("jt-fieldset-descr");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("The user search query searching for user with given login.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Default:");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("(sAMAccountName=$login$)");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Last decrease, matching the one opened for the span at 182. Across the whole method there
    // are five increases and five decreases, so the net change is zero.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
