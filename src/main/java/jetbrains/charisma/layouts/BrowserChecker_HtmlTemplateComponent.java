/*
 * Writes an HTML fragment that warns visitors whose browser has JavaScript off and, when scripts
 * run, sets up and starts a browser check in the page. The constructors only decide which of the
 * action controller and the parent component are passed on. When no template name is given, they
 * use "BrowserChecker". renderTemplate writes each line through the shared TBuilderContext,
 * raising and lowering its indent around nested markup.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BrowserChecker_HtmlTemplateComponent extends TemplateComponent {

  public BrowserChecker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BrowserChecker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BrowserChecker_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BrowserChecker_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BrowserChecker_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BrowserChecker", templateParameters);
  }

  public BrowserChecker_HtmlTemplateComponent() {
    super(null, null, "BrowserChecker");
  }

  /**
   * Only browsers with scripting off show the noscript block. The script after it sets both
   * redirect targets before calling check(), so they are in place when the check runs.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<noscript>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h3 class=\"tag13\">JavaScript is disabled in your browser or not supported!</h3>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</noscript>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // LinkUtil.DEFER_STRING goes inside the opening tag, before its '>'. No newline follows the
    // '>', so the first statement lands on the same line after two indents.
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.ERROR_URL = \"");
    // The template URI is built with an empty second argument. It goes through
    // BaseHtmlStringUtil.stringLiteral before it is placed in the double-quoted JavaScript string.
    // The browser then appends "?returnTo=" and window.location, so the target page receives the
    // address the visitor was on.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("UnsupportedBrowser", "")));
    builderContext.append("\" + \"?returnTo=\" + window.location;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.CHROME_FRAME_INSTALL_URL = \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("ChromeFrameInstall", "")));
    builderContext.append("\" + \"?returnTo=\" + window.location;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.check();");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }
}
