/*
 * Shows a text message in a hidden dialog panel with a Close button. show stores the text, queues
 * a refresh of this component so the next render writes that text, and queues a command that makes
 * the dialog visible. The close button's click handler queues the command that hides it again. The
 * text stays in a field of the component, so each render writes the last text given to show.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A dialog that shows a text message; show(text) fills and opens it.
 */
public class InfoDlg_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Null until show is first called; rendering then writes an empty body.
   */
  private String text;

  public InfoDlg_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public InfoDlg_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public InfoDlg_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public InfoDlg_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public InfoDlg_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "InfoDlg", templateParameters);
  }

  public InfoDlg_HtmlTemplateComponent() {
    super(null, null, "InfoDlg");
  }

  @Override
  protected void initEventHandlers() {
    // Handlers are bound by widget name: "close" is the button and "infoDlg" is the dialog div
    // written in renderTemplate, so renaming either one in the markup breaks this link.
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(getWidget("infoDlg"), HtmlDialog.setVisible(getWidget("infoDlg").getWidgetId(), false));
      }
    }));
  }

  public void show(String text) {
    this.text = text;
    // The refresh re-renders the markup with the new text; because the rendered div starts with
    // display none, the separate visibility command is what shows it.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget("infoDlg"), HtmlDialog.setVisible(getWidget("infoDlg").getWidgetId(), true));
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The id is taken from the "id" parameter, with the labeled name of "infoDlg" as the fallback,
    // and is set as the refresh element id so that a refresh replaces this div.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("infoDlg"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(getRefPath("infoDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("infoDlg"))));
    // The inline display none keeps the dialog hidden until the visibility command runs.
    builderContext.append("\" class=\"jt-panel jt-dialog\" style=\"display: none\"><div class=\"jt-panel-title\">Information</div><pre class=\"jt-panel-content\">");
    // The message is HTML-escaped inside a pre element, so its line breaks and spacing are kept
    // and any markup in the text shows as plain characters.
    builderContext.append(HtmlStringUtil.html((text == null ? "" : text)));
    builderContext.append("</pre><button cn=\"");
    // The button's cn path comes from the same "close" name the click handler is registered under.
    builderContext.append(getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("close"))));
    builderContext.append("\" class=\"jt-button\">Close</button></div>");
    builderContext.appendNewLine();
  }
}
