/*
 * Renders a read-only view of a user's OpenID link as two label and input pairs, one for the
 * provider URL and one for the OpenID string. onEnter finds the OpenIdUserData for the "user"
 * template parameter and keeps it in data. renderTemplate reads both shown values from it, so
 * onEnter must run before rendering. The component runs under an InheritTransactionExecutor rather
 * than its default executor.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class OpenIdData_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stays null until onEnter assigns it; renderTemplate dereferences it for both field values.
   */
  private Entity data;

  public OpenIdData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OpenIdData_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenIdData", templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent() {
    super(null, null, "OpenIdData");
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // If several entries link to that user, only the first one returned is used. The parameter is
    // cast straight to Entity, so it must hold one.
    this.data = QueryOperations.getFirst(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", (Entity)this.getTemplateParameters().get("user"))));
  }

  /**
   * Output is written in order through builderContext, and increaseIndent and decreaseIndent keep
   * each label and input one level inside its div.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // First pair: label and input for the provider URL.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("opUrlLabel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the id built from the labeled input name, and the result is HTML-escaped
    // before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrlLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // for points at the id that the input below gets from the same opUrl labeled name, which ties
    // the label to that input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl")));
    builderContext.append("\">OpenID provider</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // Escaped with html because the parameter string is placed inside a quoted attribute.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("opUrl"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl"))));
    builderContext.append("\"");
    // readonly lets the browser show the value while the user cannot edit it.
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The value takes two hops: first the opUrl entity linked from data, then its url property. It
    // is registered as the field's input value under the post parameter name, and the escaped
    // result is written into value.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.data, "opUrl"), "url", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // The indent goes back down before the closing div so the markup nests evenly.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Second pair: label and input for the OpenID string itself, built the same way as the first.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openIdLabel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openIdLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId")));
    builderContext.append("\">OpenID</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
    builderContext.append("\"");
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" title=\"");
    // The title repeats the OpenID, so a value too long for the box can still be read as a browser
    // tooltip.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(this.data, "openId", String.class, null)));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Unlike opUrl, this value is read straight from data's openId property, with no link to
    // follow.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String)PrimitiveAssociationSemantics.get(this.data, "openId", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
