package jetbrains.charisma.smartui.help;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.smartui.welcomeScreen.Bookmarklet_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.ScriptletBookmark;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the keyboard shortcuts dialog as HTML and handles its two actions. Most rows show one
 * keystroke from the "keyContainer" bean: the key text, shown for the user's OS and browser, in a
 * right-aligned cell, and the keystroke's description in the next cell. Each name passed to
 * getKeyStroke must be a key that container holds, because getPresentation and getDescription are
 * called on the result with no check for a missing keystroke.
 */
public class ShortcutsDialog_HtmlTemplateComponent extends TemplateComponent{
  
  /**
   * Both fields are set only in onEnter and read only in renderTemplate, which passes them
   * straight to getPresentation. Until onEnter has run they are null.
   */
  private UserOS os;
  private UserBrowser browser;

  /**
   * The constructors differ only in which of controller and parent they pass to TemplateComponent
   * as null. The ones that take no template name use "ShortcutsDialog".
   */
  public ShortcutsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public ShortcutsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ShortcutsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ShortcutsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * Root use, with no controller, no parent and the template name fixed to "ShortcutsDialog".
   */
  public ShortcutsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ShortcutsDialog", templateParameters);
  }
  
  public ShortcutsDialog_HtmlTemplateComponent() {
    super(null, null, "ShortcutsDialog");
  }
  
  /**
   * getScriptletBookmark and showDlg both run through the executor created here, so both inherit a
   * transaction when one is already open on the thread.
   */
  @Override
  protected void createExecutor(){
    executor = new InheritTransactionExecutor();
  }

  /**
   * The user agent is read once per entry, so every keystroke row in one render is shown for the
   * same OS and browser.
   */
  @Override
  protected void onEnter() {
    browser = UserAgentUtil.getUserBrowser();
    os = UserAgentUtil.getUserOS();
  }

  /**
   * Writes the whole dialog in one pass. Each increaseIndent is matched by a decreaseIndent before
   * the closing tag of the same element. Adding or removing an element means adding or removing
   * that pair as well, or every later line is indented wrongly.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root id comes from the "id" parameter and defaults to the full labeled input name of
    // "shorcutsDlg". That label is spelled the same way in the cn attribute, in the id default
    // below and in showDlg, so a rename has to change all of them together.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcutsDlg"));
    // The refresh id is set before tryRenderHidden, so it is already in place when that call
    // renders the hidden form and the method returns early.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id))return;

    builderContext.appendIndent();
    // OPEN: <div cn="shorcutsDlg" etc
    builderContext.append("<div");
    // ATTRIBUTES: cn etc
    // ATTRIBUTE: cn="shorcutsDlg"
    builderContext.append(" cn=\"");
    // cn holds this component's ref path for the label. The "getFocus" and "shorcutsDlgClose"
    // anchors below follow the same cn and id pattern under their own labels.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shorcutsDlg"));
    builderContext.append("\"");
    // track template parameters
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // ATTRIBUTE: id
    builderContext.append(" id=\"");
    // checkId receives the same key and default as the id computed above. The result is
    // HTML-escaped before it goes inside the quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcutsDlg"))));
    builderContext.append("\"");
    // ATTRIBUTE: class="jt-panel shortcutsDlg jt-dialog"
    builderContext.append(" class=\"jt-panel shortcutsDlg jt-dialog\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    // The root div's children start here. The decreaseIndent that matches this one is the last
    // one, just before the final closing div.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="jt-tools"
    builderContext.append(" class=\"jt-tools\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    // The tools bar holds two anchors: the focus anchor first, then the close anchor.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    // track template parameters
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // ATTRIBUTE: id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    // ATTRIBUTE: class="jt-dialod-focus"
    builderContext.append(" class=\"jt-dialod-focus\"");
    // An anchor with an href can take keyboard focus, and "javascript:void(0)" lets it be
    // activated without navigating away.
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append("></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shorcutsDlgClose"));
    builderContext.append("\"");
    // track template parameters
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // ATTRIBUTE: id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcutsDlgClose"))));
    builderContext.append("\"");
    // ATTRIBUTE: class="jt-dialog-close"
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    // The non-breaking space gives the close link content, so the element is not empty.
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    // CLOSE PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="jt-panel-title"
    builderContext.append(" class=\"jt-panel-title\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The application name from the "centralManager" bean is escaped before it goes into the
    // title. " Shortcuts" is then appended to it as plain text.
    builderContext.appendIndent();
    // OPEN: {App:ApplicationName} etc
    // EXPRESSION: {App:ApplicationName}
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    // PUT: {App:ApplicationName}
    builderContext.append(" Shortcuts");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    // CLOSE PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="jt-bl-wrapper"
    builderContext.append(" class=\"jt-bl-wrapper\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="jt-bl-center" style="width: 100%"
    builderContext.append(" class=\"jt-bl-center\" style=\"width: 100%\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="jt-panel hints"
    builderContext.append(" class=\"jt-panel hints\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="jt-panel-content"
    builderContext.append(" class=\"jt-panel-content\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // In the outer table the first two rows span colspan 4. The third row holds two cells, and
    // each wraps a nested table whose rows are two cells wide (key and description).
    builderContext.appendIndent();
    // OPEN: <table etc
    builderContext.append("<table");
    // PROPERTIES: class="shortcuts"
    builderContext.append(" class=\"shortcuts\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Table:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: colspan="4" class="fp"
    builderContext.append(" colspan=\"4\" class=\"fp\"");
    // CLOSE: >
    builderContext.append(">");
    // PROPERTIES: {cn:__me__:Bookmarklet}
    {
    // The Bookmarklet child is built inline inside this cell and always gets an empty parameter
    // map. If the previous tree already has a "Bookmarklet" child, that same object is reused with
    // the new map, so its fields carry over between renders. A new child is created only when the
    // old tree has none.
    final Map<String,Object> childTemplateParameters = new StringHashMap();
    // DETERMINING: parent template component
    TemplateComponent currentTemplateComponent;
    // This name is used for the old-tree lookup, and doBuildComponentTree looks the child up under
    // the same literal. The two have to stay in step, or one path creates a new child where the
    // other reuses one.
    final String childTemplateName = "Bookmarklet";
    // get previous component from parent
    TemplateComponent childTemplateComponent;
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
    // not the root component
    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    if (childTemplateComponent == null) {
    // no such component in old tree
    childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
    }
    else {
    // reuse
    childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    }
    else {
    // it's the root component, create new one
    childTemplateComponent = new Bookmarklet_HtmlTemplateComponent();
    // With no current component, the child is built with the no-argument constructor, receives its
    // parameters afterwards and is attached to no parent.
    childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // set refName
    childTemplateComponent.setRefName("Bookmarklet");
    // assign to parent
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // The current component is read again after the child is resolved. The child is added under it
    // only when it is non-null.
    if (currentTemplateComponent != null) {
    currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's HTML is written at this point in the output, between this td's opening and
    // closing tags.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // CLOSE PROPERTIES: {cn:__me__:Bookmarklet}
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: colspan="4"
    builderContext.append(" colspan=\"4\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    // This separator row spans all four outer columns.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <hr etc
    builderContext.append("<hr");
    // CLOSE: >
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The first nested table starts here. It covers search, paging and issue-list keys.
    builderContext.appendIndent();
    // OPEN: <table etc
    builderContext.append("<table");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Table:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each keystroke row is written on one line: a right-aligned td whose "shortcut" span holds
    // the escaped key text, then a td with the escaped description. Both lookups in a row use the
    // same keystroke name; changing one without the other mixes two keystrokes in one row.
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:ToggleSearchField}
    // EXPRESSION: {kc:ToggleSearchField}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ToggleSearchField").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:ToggleSearchField}
    // EXPRESSION: {kc:ToggleSearchField}
    builderContext.append("</td><td>");
    // Only the key text depends on os and browser; getDescription takes neither.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ToggleSearchField").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:NewIssue}
    // EXPRESSION: {kc:NewIssue}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:NewIssue}
    // EXPRESSION: {kc:NewIssue}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: colspan="2"
    builderContext.append(" colspan=\"2\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    // colspan 2 makes this separator span both columns of the nested table.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <hr etc
    builderContext.append("<hr");
    // CLOSE: >
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:NextPage}
    // EXPRESSION: {kc:NextPage}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:NextPage}
    // EXPRESSION: {kc:NextPage}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:PrevPage}
    // EXPRESSION: {kc:PrevPage}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:PrevPage}
    // EXPRESSION: {kc:PrevPage}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:GoToFirst}
    // EXPRESSION: {kc:GoToFirst}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToFirst").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:GoToFirst}
    // EXPRESSION: {kc:GoToFirst}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToFirst").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:GoToLast}
    // EXPRESSION: {kc:GoToLast}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToLast").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:GoToLast}
    // EXPRESSION: {kc:GoToLast}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToLast").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // IncreaseIssueVisibility is always shown for UserBrowser.INTERNET_EXPLORER, whatever browser
    // onEnter detected. Only os follows the user here.
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:IncreaseIssueVisibility}
    // EXPRESSION: {kc:IncreaseIssueVisibility}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("IncreaseIssueVisibility").getPresentation(os, UserBrowser.INTERNET_EXPLORER)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:IncreaseIssueVisibility}
    // EXPRESSION: {kc:IncreaseIssueVisibility}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("IncreaseIssueVisibility").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // DecreaseIssueVisibility uses the same fixed INTERNET_EXPLORER presentation as the row above.
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:DecreaseIssueVisibility}
    // EXPRESSION: {kc:DecreaseIssueVisibility}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("DecreaseIssueVisibility").getPresentation(os, UserBrowser.INTERNET_EXPLORER)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:DecreaseIssueVisibility}
    // EXPRESSION: {kc:DecreaseIssueVisibility}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("DecreaseIssueVisibility").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:SelectIssue}
    // EXPRESSION: {kc:SelectIssue}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssue").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:SelectIssue}
    // EXPRESSION: {kc:SelectIssue}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssue").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:ExpandIssue}
    // EXPRESSION: {kc:ExpandIssue}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandIssue").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:ExpandIssue}
    // EXPRESSION: {kc:ExpandIssue}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandIssue").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:CollapseIssue}
    // EXPRESSION: {kc:CollapseIssue}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseIssue").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:CollapseIssue}
    // EXPRESSION: {kc:CollapseIssue}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseIssue").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:SelectIssueIdSummary}
    // EXPRESSION: {kc:SelectIssueIdSummary}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueIdSummary").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:SelectIssueIdSummary}
    // EXPRESSION: {kc:SelectIssueIdSummary}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueIdSummary").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:SelectIssueId}
    // EXPRESSION: {kc:SelectIssueId}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueId").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:SelectIssueId}
    // EXPRESSION: {kc:SelectIssueId}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueId").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The ExpandCollapseExceptions row puts two key texts in separate "shortcut" divs with an "or"
    // div between them. The first is shown for the detected browser, the second
    // (ExpandCollapseExceptions_IDEA) always for INTERNET_EXPLORER. The row's single description
    // comes only from ExpandCollapseExceptions_IDEA. Unlike the other rows, each element here sits
    // on its own line with its own indent pair.
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Div
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // VISIT: {kc:ExpandCollapseExceptions}
    // EXPRESSION: {kc:ExpandCollapseExceptions}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions").getPresentation(os, browser)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Td:Div
    builderContext.append("</div>");
    // PUT: new line
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="align-center"
    builderContext.append(" class=\"align-center\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // PUT: or
    builderContext.append("or");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</div>");
    // PUT: new line
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // VISIT: {kc:ExpandCollapseExceptions_IDEA}
    // EXPRESSION: {kc:ExpandCollapseExceptions_IDEA}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions_IDEA").getPresentation(os, UserBrowser.INTERNET_EXPLORER)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Td:Div
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The description is wrapped in a div capped at 65% of its cell's width.
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: style="max-width: 65%"
    builderContext.append(" style=\"max-width: 65%\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // VISIT: {kc:ExpandCollapseExceptions_IDEA}
    // EXPRESSION: {kc:ExpandCollapseExceptions_IDEA}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions_IDEA").getDescription()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Div:UnnamedPart
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The StarIssue row puts its span on its own indented line and starts the description td on a
    // new line. Its HTML differs from the other rows only in whitespace.
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:StarIssue}
    // EXPRESSION: {kc:StarIssue}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("StarIssue").getPresentation(os, browser)));
    // CLOSE PARTS: Span:UnnamedPart
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Td:Span
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // VISIT: {kc:StarIssue}
    // EXPRESSION: {kc:StarIssue}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("StarIssue").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // PUT: new line
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    // CLOSE PARTS: Table:UnnamedPart
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The second nested table fills the second cell of the same outer row. It covers editing,
    // clipboard, command and sidebar keys.
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <table etc
    builderContext.append("<table");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Table:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:EditIssue}
    // EXPRESSION: {kc:EditIssue}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:EditIssue}
    // EXPRESSION: {kc:EditIssue}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:SubmitIssueEdit}
    // EXPRESSION: {kc:SubmitIssueEdit}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:SubmitIssueEdit}
    // EXPRESSION: {kc:SubmitIssueEdit}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:TakeScreenshot}
    // EXPRESSION: {kc:TakeScreenshot}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:TakeScreenshot}
    // EXPRESSION: {kc:TakeScreenshot}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:PasteFromClipboard}
    // EXPRESSION: {kc:PasteFromClipboard}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:PasteFromClipboard}
    // EXPRESSION: {kc:PasteFromClipboard}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:PasteFromClipboardNoPreview}
    // EXPRESSION: {kc:PasteFromClipboardNoPreview}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboardNoPreview").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:PasteFromClipboardNoPreview}
    // EXPRESSION: {kc:PasteFromClipboardNoPreview}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboardNoPreview").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "Any Letter" row is fixed text rather than a keyContainer keystroke, so it does not
    // change with OS, browser or key bindings.
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // PUT: Any Letter
    builderContext.append("Any Letter");
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // PUT: open Command Window (when focus is on the list of issues)
    builderContext.append("</td><td>");
    builderContext.append("open Command Window (when focus is on the list of issues)");
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:CommandDialog}
    // EXPRESSION: {kc:CommandDialog}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:CommandDialog}
    // EXPRESSION: {kc:CommandDialog}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:AddComment}
    // EXPRESSION: {kc:AddComment}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddComment").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:AddComment}
    // EXPRESSION: {kc:AddComment}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddComment").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:SelectAll}
    // EXPRESSION: {kc:SelectAll}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:SelectAll}
    // EXPRESSION: {kc:SelectAll}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:QuickHelp}
    // EXPRESSION: {kc:QuickHelp}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("QuickHelp").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:QuickHelp}
    // EXPRESSION: {kc:QuickHelp}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("QuickHelp").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:CollapseExpandSidebar}
    // EXPRESSION: {kc:CollapseExpandSidebar}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseExpandSidebar").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:CollapseExpandSidebar}
    // EXPRESSION: {kc:CollapseExpandSidebar}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseExpandSidebar").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <tr etc
    builderContext.append("<tr");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <td etc
    builderContext.append("<td");
    // PROPERTIES: align="right"
    builderContext.append(" align=\"right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Td:Span
    // OPEN: <span etc
    builderContext.append("<span");
    // PROPERTIES: class="shortcut"
    builderContext.append(" class=\"shortcut\"");
    // CLOSE: >
    builderContext.append(">");
    // VISIT: {kc:MyWatchFolder}
    // EXPRESSION: {kc:MyWatchFolder}
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("MyWatchFolder").getPresentation(os, browser)));
    // CLOSE PARTS: Td:Span
    builderContext.append("</span>");
    // VISIT: {kc:MyWatchFolder}
    // EXPRESSION: {kc:MyWatchFolder}
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("MyWatchFolder").getDescription()));
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    // CLOSE PARTS: Table:UnnamedPart
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    // CLOSE PARTS: Td:UnnamedPart
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    // CLOSE PARTS: Tr:UnnamedPart
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    // CLOSE PARTS: Table:UnnamedPart
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="moreHelp"
    builderContext.append(" class=\"moreHelp\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <a etc
    builderContext.append("<a");
    // The link opens in a new window. The href is YouTrackInit.helpBaseUrl with
    // "Keyboard+Shortcuts" appended and no separator added, so the base has to end where a page
    // name can follow directly: a base ending in "/" gives ".../Keyboard+Shortcuts". The whole URL
    // is escaped as one string.
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Keyboard+Shortcuts"));
    builderContext.append("\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: A:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // PUT: More help 
    builderContext.append("More help ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // PUT: &raquo;
    builderContext.append("&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    // CLOSE PARTS: A:UnnamedPart
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    // CLOSE PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    // These four closes end, in order, jt-panel-content, the hints panel, jt-bl-center and
    // jt-bl-wrapper. That makes the jt-bl-south div below a sibling of the wrapper inside the root
    // div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The south region is right-aligned. Its jt-panel content has no children; only an indented
    // blank line is written inside it.
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="jt-bl-south"
    builderContext.append(" class=\"jt-bl-south\"");
    // PROPERTIES: style="text-align: right"
    builderContext.append(" style=\"text-align: right\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="jt-panel"
    builderContext.append(" class=\"jt-panel\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OPEN: <div etc
    builderContext.append("<div");
    // PROPERTIES: class="jt-panel-content"
    builderContext.append(" class=\"jt-panel-content\"");
    // CLOSE: >
    builderContext.append(">");
    // PARTS: Div:UnnamedPart
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Div:UnnamedPart
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Div:UnnamedPart
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Div:UnnamedPart
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The last close ends the root dialog div. Its decreaseIndent matches the increaseIndent right
    // after the root's opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // CLOSE PARTS: Div:UnnamedPart
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree for the Bookmarklet cell without writing HTML. It has to resolve the
   * same "Bookmarklet" child, with the same empty parameter map, as the block inside
   * renderTemplate. Unlike that block, it attaches the child inside the non-root branch, uses the
   * parameter-map constructor for the root case and sets no ref name.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext){
        // PROPERTIES: {cn:__me__:Bookmarklet}
        final Map<String,Object> childTemplateParameters = new StringHashMap();
    // DETERMINING: parent template component
    TemplateComponent currentTemplateComponent;
        final String childTemplateName = "Bookmarklet";
    // get previous component from parent
    TemplateComponent childTemplateComponent;
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
            // not the root component
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              // reuse
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              // no such component in old tree
              childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
      // assign to parent
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
            // it's the root component, create new one
            childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(childTemplateParameters);
    }
    // This recurses through TemplateComponent.buildComponentTree, matching this method, whereas
    // renderTemplate uses buildTemplateComponent.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns ScriptletBookmark.getContent(), read inside a transaction from this component's
   * executor. If the thread already holds the executor's session, the read joins it; otherwise a
   * session is opened here and ended in finally.
   */
  public String getScriptletBookmark() {
    // The field is read once, so prolog, start, handleException and epilog all go to the same
    // executor.
    ITransactionExecutor exec = executor;
    TransientStoreSession session;
    // useExec is true when this call owns the session. In that case prolog, start, handleException
    // and epilog are all this method's job.
    boolean useExec = true;
    session = exec.getThreadSession();
    // reuse the current thread session when it already belongs to this executor
    if (session == null || session != exec.getSession()) session = exec.prolog(); else useExec = false;
    try {
      // start is called only for a session opened by this call.
      if (useExec) exec.start();
    return ScriptletBookmark.getContent();
    }
    catch (Throwable e) {
          // With its own session, the throwable goes to handleException and is replaced by
          // DoNothingException; the original is not rethrown. With a joined session, an unchecked
          // exception goes to the outer owner unchanged, and anything else, including an Error, is
          // wrapped in a RuntimeException.
          if (useExec) {
      exec.handleException(e);
      throw new DoNothingException();
          } else {
      if (e instanceof RuntimeException) throw (RuntimeException)e;else throw new RuntimeException(e);
          }
        }
        finally {
          // epilog runs in finally, after success and failure alike, but only for a session this
          // call opened. A joined session is left for its owner to end.
          if (useExec
          )
            exec.epilog(session);
        }
  }

  /**
   * Queues three command responses in this order: refresh of this template, load of this template,
   * then setVisible(true) on the dialog widget. The call uses the same transaction wrapper, with
   * the same ownership and exception rules, as getScriptletBookmark.
   */
  public void showDlg() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session;
    boolean useExec = true;
    session = exec.getThreadSession();
    // reuse the current thread session when it already belongs to this executor
    if (session == null || session != exec.getSession()) session = exec.prolog(); else useExec = false;
    try {
      if (useExec) exec.start();
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The dialog widget is looked up twice by the "shorcutsDlg" parameter: once as the target of
    // the response and once for its widget id. Both lookups have to resolve to the same widget.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("shorcutsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("shorcutsDlg")).getWidgetId(), true));
    }
    catch (Throwable e) {
          if (useExec) {
      exec.handleException(e);
      throw new DoNothingException();
          } else {
      if (e instanceof RuntimeException) throw (RuntimeException)e;else throw new RuntimeException(e);
          }
        }
        finally {
          if (useExec
          )
            exec.epilog(session);
        }
  }
  
}
