/*
 * Renders a div containing a bookmarklet link whose href is "javascript:" followed by the
 * ScriptletBookmark content, HTML-escaped, and labelled with the application name. The
 * "shortDescription" template parameter selects the layout. When true, it shows a bare link plus a
 * "Bookmarklet" caption; otherwise it shows an explanatory sentence with browser-specific
 * instructions. onEnter supplies a false default so renderTemplate can unbox the parameter.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.smartui.workspace.ScriptletBookmark;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Bookmarklet_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller and parent component they receive.
   * The missing one is passed as null.
   */
  public Bookmarklet_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Bookmarklet_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Bookmarklet_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Bookmarklet_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "Bookmarklet".
   */
  public Bookmarklet_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Bookmarklet", templateParameters);
  }

  public Bookmarklet_HtmlTemplateComponent() {
    super(null, null, "Bookmarklet");
  }

  protected void onEnter() {
    // Without this default, the Boolean unboxing in renderTemplate would throw a
    // NullPointerException whenever the caller omits "shortDescription".
    if (getTemplateParameters().get("shortDescription") == null) {
      getTemplateParameters().put("shortDescription", false);
    }
  }

  /**
   * Output is built through builderContext. Each increaseIndent is matched by a decreaseIndent so
   * nested markup lines up and the indent level is restored for the caller.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The flag is read from the context's current template component, the one whose parameters
    // onEnter populated.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("shortDescription")).booleanValue()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"noteBrd\"");
      builderContext.append(" href=\"");
      // Escaping the script keeps any quotes or angle brackets inside it from ending the href
      // attribute early.
      builderContext.append(HtmlStringUtil.html("javascript:" + ScriptletBookmark.getContent()));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Create ");
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append(" Issue");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Bookmarklet");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("Use bookmarklet to create an issue from any page in your browser, even without opening YouTrack. ");
      // Internet Explorer users are told to add the link to Favorites; every other browser gets
      // drag-to-toolbar wording. Both variants use the same escaped href and label.
      if (UserAgentUtil.getUserBrowser() != UserBrowser.INTERNET_EXPLORER) {
        builderContext.appendIndent();
        builderContext.append("Drag <a");
        builderContext.append(" class=\"noteBrd\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("javascript:" + ScriptletBookmark.getContent()));
        builderContext.append("\">Create ");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append(" Issue</a> to the browser toolbar");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("Add this link <a");
        builderContext.append(" class=\"noteBrd\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("javascript:" + ScriptletBookmark.getContent()));
        builderContext.append("\">Create ");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append(" Issue</a> to your Favorites");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    }
    // Closes the indent level opened after the opening div tag, before emitting its closing tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
