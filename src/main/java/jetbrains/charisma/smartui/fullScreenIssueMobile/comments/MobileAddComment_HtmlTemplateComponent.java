/*
 * Renders the mobile comment box: a textarea and a button whose click script reads the textarea
 * and raises the parent component's addComment method event. The textarea id is computed once.
 * Both the markup and the script use it, so the script always finds the element just rendered. No
 * event handler lives here; the event path is taken from the parent, so a parent must be set
 * before rendering.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The new-comment form of the mobile issue page. Its button sends the text to the enclosing
 * comments component's addComment.
 */
public class MobileAddComment_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes its arguments to TemplateComponent, with null for a missing controller
   * or parent. The last two use the template name "MobileAddComment".
   */
  public MobileAddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileAddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileAddComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileAddComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileAddComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileAddComment", templateParameters);
  }

  public MobileAddComment_HtmlTemplateComponent() {
    super(null, null, "MobileAddComment");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The refresh id is the "id" request parameter, or by default the labeled name of
    // addCommentForm. It marks the element that refreshes this component.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("addCommentForm"));
    setRefreshElementId(id);
    // The textarea id is kept in a local because it is needed twice: in the id attribute and
    // inside the click script.
    String textId = builderContext.checkId("id", getFullLabeledInputName("text"));
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("addCommentForm"))));
    builderContext.append("\" class=\"m-add-comment\">");
    builderContext.append("<textarea id=\"");
    builderContext.append(HtmlStringUtil.html(textId));
    builderContext.append("\" rows=\"4\" placeholder=\"Comment\"></textarea>");
    builderContext.append("<a cn=\"");
    // The cn attribute carries this component's reference path for the button, followed by the
    // template parameter attributes.
    builderContext.append(getRefPath("addComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("addComment"))));
    builderContext.append("\" data-role=\"button\" href=\"javascript:void(0)\" onclick=\"");
    // The script passes the text as __param__text to the parent's methodCall_addComment event.
    // stringLiteral escapes the event path and the id inside the JavaScript strings, and the whole
    // script is then HTML-escaped for the onclick attribute.
    builderContext.append(HtmlStringUtil.html("Webr.Event.callMethod(\"" + BaseHtmlStringUtil.stringLiteral(getParentTemplateComponent().getEventPath("methodCall_addComment")) + "\", {__param__text: document.getElementById(\"" + BaseHtmlStringUtil.stringLiteral(textId) + "\").value});"));
    builderContext.append("\">Add comment</a>");
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
