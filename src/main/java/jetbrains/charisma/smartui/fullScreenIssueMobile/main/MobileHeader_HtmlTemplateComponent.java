/*
 * Renders the mobile page header: a div themed by MobileUtil.getHeaderTheme(), an optional "Main
 * page" back button, and, when "pageSelector" is set, a deferred script. On jQuery's "pageshow"
 * for that selector, the script sets youtrack.mobile.Mobile.instance.leftPage and rightPage from
 * the "left" and "right" parameters, and it clears both on "pagehide". The "left" parameter does
 * two jobs: it is the button's p0 value, and whether it is null picks which script variant is
 * emitted. renderTemplate unboxes "hiddenBackBtn" directly, so a null there would throw
 * NullPointerException; onEnter puts false in when the value is missing.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileHeader_HtmlTemplateComponent extends TemplateComponent {
  public MobileHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileHeader_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileHeader_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileHeader_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileHeader", templateParameters);
  }

  public MobileHeader_HtmlTemplateComponent() {
    super(null, null, "MobileHeader");
  }

  /**
   * Map.get returns null both for an absent key and for a key mapped to null, so both cases get
   * the false default.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("hiddenBackBtn") == null) {
      getTemplateParameters().put("hiddenBackBtn", false);
    }
    if (getTemplateParameters().get("to") == null) {
      getTemplateParameters().put("to", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"m-header\"");
    builderContext.append(" data-theme=\"");
    // The theme string is HTML-escaped because it goes inside a double-quoted attribute.
    builderContext.append(HtmlStringUtil.html(MobileUtil.getHeaderTheme()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    {
      // The Boolean cast is unboxed, so the parameter must hold a Boolean; true suppresses the
      // button entirely.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hiddenBackBtn"))) {
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        // cn carries the ref path for the "back2" name of this component.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back2"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 is the "left" value converted by the typeConvertManager bean and then HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("left"))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id comes from builderContext.checkId, given the full labeled input name for "back2"
        // and the "left" value, and is then escaped.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back2"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("left"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button m-btn-decorator m-button\"");
        // In jQuery Mobile, data-role="none" leaves the button unenhanced, so only the listed CSS
        // classes style it.
        builderContext.append(" data-role=\"none\"");
        builderContext.append(">Main page</button>");
        builderContext.appendNewLine();
      }
    }

    {
      // A null or empty pageSelector produces no script at all, so leftPage and rightPage are
      // never touched for this header.
      if (StringUtils.isNotEmpty((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageSelector"))) {
        // A non-null "left" chooses the variant that also re-enables buttons and sets leftPage;
        // otherwise leftPage is forced to null on show.
        if ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("left") != null) {
          builderContext.appendIndent();
          builderContext.append("<script type=\"text/javascript\"");
          builderContext.append(LinkUtil.DEFER_STRING);
          builderContext.append(">");
          builderContext.appendIndent();

          builderContext.appendIndent();
          builderContext.append("$(\"");
          // The selector passes through BaseHtmlStringUtil.stringLiteral before it is placed
          // between the double quotes of the jQuery call.
          builderContext.append(BaseHtmlStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageSelector")));
          // jQuery's live binds to elements matching the selector now and later, so pages inserted
          // after this script still get the handler.
          builderContext.append("\").live(\"pageshow\", function (event, ui) {");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Every disabled button in the document is re-enabled each time this page is shown, not
          // only buttons in the header.
          builderContext.append("$(\"button[disabled]\").removeAttr(\"disabled\");");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          // Both values are written into double-quoted JavaScript strings, each passed through
          // stringLiteral.
          builderContext.append("youtrack.mobile.Mobile.instance.leftPage = \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("left")));
          builderContext.append("\";");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.instance.rightPage = \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("right")));
          builderContext.append("\";");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          // Clearing both fields on pagehide limits the values set on pageshow to the time this
          // page is visible.
          builderContext.append("}).live(\"pagehide\", function () {");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.instance.leftPage = null;");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.instance.rightPage = null;");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("});");
          builderContext.appendNewLine();

          // An extra blank line comes before the closing tag; the closing tag itself gets no
          // appendIndent.
          builderContext.appendNewLine();

          builderContext.append("</script>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<script type=\"text/javascript\"");
          builderContext.append(LinkUtil.DEFER_STRING);
          builderContext.append(">");
          builderContext.appendIndent();

          builderContext.appendIndent();
          builderContext.append("$(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageSelector")));
          // Unlike the other variant, this handler takes no event arguments because it does not
          // use them.
          builderContext.append("\").live(\"pageshow\", function () {");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.instance.leftPage = null;");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.instance.rightPage = \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("right")));
          builderContext.append("\";");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}).live(\"pagehide\", function () {");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.instance.leftPage = null;");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.instance.rightPage = null;");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("});");
          builderContext.appendNewLine();

          builderContext.appendNewLine();

          builderContext.append("</script>");
          builderContext.appendNewLine();
        }
      }
    }

    // Pairs with the increaseIndent after the m-header opening tag, so indentation is back to its
    // entry level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
