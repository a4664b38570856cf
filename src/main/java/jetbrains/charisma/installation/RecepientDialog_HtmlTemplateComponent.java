/*
 * Renders a dialog that starts hidden, with a title, a labelled text field and Send and Cancel
 * buttons; the template name decides between a Jabber test and an email test. Send never reaches
 * this component: its onclick script calls a method on the parent component's event path and
 * passes the field's current value. Cancel is a server event, registered in initEventHandlers,
 * that queues a command hiding the dialog. The name "recepientAddressDlg" is used for the refresh
 * id, the rendered element and the hide command, so all three must stay in step.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog that asks where the setup page sends a test message. Send passes the address to the
 * setup page's sendTestJabber (for the "testJabberDlg" dialog) or sendTestEmail.
 */
public class RecepientDialog_HtmlTemplateComponent extends TemplateComponent {
  public RecepientDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RecepientDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RecepientDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RecepientDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public RecepientDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RecepientDialog", templateParameters);
  }

  public RecepientDialog_HtmlTemplateComponent() {
    super(null, null, "RecepientDialog");
  }

  @Override
  protected void initEventHandlers() {
    // The hide command targets the same "recepientAddressDlg" widget whose id renderTemplate
    // writes, so Cancel closes exactly the element rendered below.
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(getWidget("recepientAddressDlg"), HtmlDialog.setVisible(getWidget("recepientAddressDlg").getWidgetId(), false));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The element to refresh comes from the "id" parameter, and the dialog's labelled input name
    // is the fallback.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("recepientAddressDlg"));
    setRefreshElementId(id);
    // Only the template name "testJabberDlg" selects Jabber. Any other name, including the default
    // "RecepientDialog", sends a test email.
    boolean jabber = "testJabberDlg".equals(getTemplateName());
    // The input id is computed once and reused for the label's for attribute, the input element
    // and the Send script, so all three refer to one element.
    String inputId = builderContext.checkId("id", getFullLabeledInputName("testAccount"));
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(getRefPath("recepientAddressDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("recepientAddressDlg"))));
    // display: none keeps the dialog invisible when the page loads, until a visibility command
    // shows it.
    builderContext.append("\" class=\"jt-panel jt-dialog\" style=\"display: none\"><div class=\"jt-panel-title\">");
    builderContext.append(HtmlStringUtil.html((String) templateParameters.get("title")));
    builderContext.append("</div><label for=\"");
    builderContext.append(HtmlStringUtil.html(inputId));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html((String) templateParameters.get("description")));
    builderContext.append("</label><input type=\"text\" class=\"jt-input\" cn=\"");
    builderContext.append(getRefPath("testAccount"));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(inputId));
    builderContext.append("\" value=\"");
    // A missing initValue gives an empty field instead of passing null to html.
    builderContext.append(HtmlStringUtil.html((templateParameters.get("initValue") == null ? "" : (String) templateParameters.get("initValue"))));
    builderContext.append("\"/><button class=\"jt-button\" onclick=\"");
    // The event path and the input id go through stringLiteral because they sit inside JavaScript
    // quotes; the whole call is then HTML-escaped on the next line because it sits in an
    // attribute. For Jabber the value is sent as __param__jabberAccountName to
    // methodCall_sendTestJabber, and otherwise as __param__email to methodCall_sendTestEmail. A
    // parent component must therefore exist and expose the matching method call.
    String call = "Webr.Event.callMethod(\"" + BaseHtmlStringUtil.stringLiteral(getParentTemplateComponent().getEventPath((jabber ? "methodCall_sendTestJabber" : "methodCall_sendTestEmail"))) + "\", {" + (jabber ? "__param__jabberAccountName" : "__param__email") + ": document.getElementById(\"" + BaseHtmlStringUtil.stringLiteral(inputId) + "\").value});";
    builderContext.append(HtmlStringUtil.html(call));
    builderContext.append("\">Send</button><button cn=\"");
    builderContext.append(getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("close"))));
    builderContext.append("\" class=\"jt-button\">Cancel</button></div>");
    builderContext.appendNewLine();
  }
}
