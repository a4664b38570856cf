/*
 * Renders an issue command toolbar as indented HTML: an Assign menu, a Tag button, a Link menu
 * with one item per issue link type, an Attach menu with four file actions, and, unless the
 * "mobile" template parameter is true, Comment and Command buttons. After the markup it writes
 * JavaScript into a "__JAVASCRIPT_CONTENT__" block; that script hooks keyboard shortcuts to the
 * Attach items and enables or disables the Attach menu from the issue list's state. onEnter sets
 * "mobile" to false when it is missing, because renderTemplate unboxes that value. A
 * "methodCall_addFileActionCall" event reaches addFileActionCall, which hands the entity and
 * action to a callback stored in the "addFileAction" template parameter. addFileActionCall and
 * setVisible share one transaction pattern: they reuse the executor's session when the thread
 * already holds it, and otherwise open, start and close their own session.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "CommandsToolbarPart". The parameter map it receives carries both
 * "mobile", which controls rendering, and "addFileAction", the callback that file actions are
 * handed to.
 */
public class CommandsToolbarPart_HtmlTemplateComponent extends TemplateComponent {


  /**
   * The six constructors differ only in which of action controller, parent component, template
   * name and parameter map they receive. Each argument it does not receive is passed to
   * TemplateComponent as null, and with no parameter map the super constructor without a map is
   * used.
   */
  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name use the fixed name "CommandsToolbarPart" and pass
   * both controller and parent as null.
   */
  public CommandsToolbarPart_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandsToolbarPart", templateParameters);
  }

  public CommandsToolbarPart_HtmlTemplateComponent() {
    super(null, null, "CommandsToolbarPart");
  }

  /**
   * Registers one handler under this component's event path "methodCall_addFileActionCall". No
   * other server-side event of this component is wired here.
   */
  protected void initEventHandlers() {

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_addFileActionCall")) {
      public void handle() {
        // Reads the event parameters "__param__i" as an Entity and "__param__action" as a
        // FileAction through ControllerOperations and passes both to addFileActionCall in that
        // order.
        addFileActionCall(ControllerOperations.<Entity>getEventParameter("__param__i", Entity.class), ControllerOperations.<FileAction>getEventParameter("__param__action", FileAction.class));
      }
    });
  }

  /**
   * Fills the executor field that addFileActionCall and setVisible read without a null check, so
   * it has to be set before either of them is called.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * renderTemplate casts "mobile" to Boolean and negates it, so a missing entry would throw a
   * NullPointerException while rendering. Defaulting it to false here makes the full toolbar,
   * including Comment and Command, the default. An existing value, true or false, is left as it
   * is.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("mobile") == null) {
      getTemplateParameters().put("mobile", false);
    }
  }

  /**
   * Writes every element as appendIndent, append and appendNewLine. Each increaseIndent is matched
   * by a decreaseIndent further on, so the indentation goes back to its starting level after each
   * div and the final level is the same as the first. Adding or removing markup means keeping
   * those pairs balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute holds this component's reference path for "assignMenu", and the id comes
    // from checkId over the full labeled input name of the same reference, HTML-escaped. The Link
    // and Attach menu buttons follow the same form for "addLinkMenu" and "addFileMenu".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("assignMenu"));
    builderContext.append("\"");
    // HtmlComponentUtil adds its attributes to the element taken from the builder context. Every
    // anchor in this template calls it between cn (and p0, if any) and id, so all of them get the
    // same treatment.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("assignMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Assign");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItemInstant"));
    builderContext.append("\"");
    // p0 carries the command text: the literal "for me" is converted by the "typeConvertManager"
    // bean and then HTML-escaped. The same literal is also passed to checkId as a third argument
    // after the reference name.
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString("for me")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItemInstant"), "for me")));
    builderContext.append("\"");
    // "Assign to me" uses the separate reference "commandItemInstant" with the text "for me".
    // "Assign to..." below uses "commandItem" with "for ", which ends in a space.
    builderContext.append(" href=\"javascript:void(0)\">Assign to me</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // "commandItem" is shared by Assign to..., Tag..., every link type, Comment... and Command....
    // The entries differ only in the p0 text and the matching third argument given to checkId, for
    // example "add tag " for Tag....
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString("for ")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "for ")));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Assign to...</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The Tag button's text "add tag " ends in a space, like "for " above and the link-type texts
    // below.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString("add tag ")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "add tag ")));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Tag...</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addLinkMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addLinkMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Link");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One list item per string returned by IssueLinkTypeImpl.getLinkTypes(). If that list is
    // empty, the Link menu renders an empty ul.
    for (String lt : IssueLinkTypeImpl.getLinkTypes()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 is the link type name followed by a space. For a type named "depends on", p0 becomes
      // "depends on " and the visible label becomes the escaped "depends on".
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(lt + " ")));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), lt + " ")));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // The label is HTML-escaped separately from p0, because it is element text and not an
      // attribute value.
      builderContext.append(HtmlStringUtil.html(lt));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The Attach menu button is the widget that the JavaScript below looks up by "addFileMenu" to
    // register handlers, enable or disable it, and show or hide it.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addFileMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFileMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Attach");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // Attach items all use the reference "fileItem" and differ by the FileAction constant given as
    // p0 and as the checkId argument. The JavaScript shortcut handler finds each item through the
    // same constant, so the constants here and in the script must stay in step.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.UPLOAD_FILE)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.UPLOAD_FILE)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title shows the presentation of the key stroke that the "keyContainer" bean returns for
    // "AddFile". The JavaScript checks the same name in SmartUIShortCuts.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">File</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.TAKE_SCREENSHOT)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.TAKE_SCREENSHOT)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The screenshot item's tooltip uses the key stroke "TakeScreenshot", the same name the script
    // matches for this action.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Screenshot</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.PASTE_IMAGE)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // Image from Clipboard uses PASTE_IMAGE with the key stroke "PasteFromClipboard". The next
    // item uses PASTE_IMAGE_NO_PREVIEW with "PasteFromClipboardNoPreview".
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Image from Clipboard</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.PASTE_IMAGE_NO_PREVIEW)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE_NO_PREVIEW)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboardNoPreview").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Image from Clipboard Without Preview</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The parameter is unboxed here, so a null value throws NullPointerException and a value that
    // is not a Boolean throws ClassCastException. With the default from onEnter, both buttons are
    // rendered. With "mobile" set to true, only Assign, Tag, Link and Attach appear.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mobile")) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString("comment")));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "comment")));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // Comment's tooltip uses the "AddComment" key stroke. The next button uses "CommandDialog".
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddComment").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Comment...</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The Command button passes an empty p0 and an empty checkId argument, so it does not add
      // command text the way the other "commandItem" entries do.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString("")));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "")));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Command...</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Writes an indented blank line before the script block begins.
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Output written between startContentBlock and the matching endContentBlock goes to the
    // "__JAVASCRIPT_CONTENT__" block and not into the markup. The two calls must stay paired.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("//enable/disable attach menu");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("trace(\"CommandToolbar created!\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The script passes CommandToolbarGuard.registerHandlers three things: the Attach menu, found
    // through cr.findGlobal with its widget id and an empty key list; a keyboard handler function;
    // and an object holding two state callbacks.
    builderContext.append("CommandToolbarGuard.registerHandlers(Webr.component.Menu.getMenu(cr.findGlobal(\"");
    // stringLiteral escapes the widget id so that it can be placed inside the double-quoted
    // JavaScript string written just before it.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))));
    builderContext.append("\", [])), function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // When a modal dialog is visible, the handler returns true at once, so none of the four
    // shortcuts below can click an Attach item while the dialog is open.
    builderContext.append("if (Webr.component.panel.Dialog.isModalVisible()) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return true;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each shortcut test is checked in turn. On the first match, the script clicks that file item
    // and returns false. If none match, it falls through to the final return true.
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"AddFile\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The item is found through the "fileItem" widget id with the action constant as the only key.
    // This is the same value that was rendered as that item's p0, so a shortcut triggers the same
    // action as clicking the menu entry.
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "fileItem"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(FileAction.UPLOAD_FILE));
    builderContext.append("\"])).click();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The screenshot shortcut clicks the item keyed by TAKE_SCREENSHOT. It has the same form as
    // the AddFile case above.
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"TakeScreenshot\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "fileItem"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(FileAction.TAKE_SCREENSHOT));
    builderContext.append("\"])).click();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The two clipboard shortcuts click the items keyed by PASTE_IMAGE and PASTE_IMAGE_NO_PREVIEW.
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"PasteFromClipboard\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "fileItem"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(FileAction.PASTE_IMAGE));
    builderContext.append("\"])).click();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"PasteFromClipboardNoPreview\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "fileItem"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(FileAction.PASTE_IMAGE_NO_PREVIEW));
    builderContext.append("\"])).click();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Reached only when no shortcut matched, or not at all when the modal check returned earlier.
    builderContext.append("return true;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // checkedItemsUpdated enables the Attach menu only when the issue list does not report
    // multiple checked issues. For example, with two issues checked the menu is disabled, and with
    // one it is enabled.
    builderContext.append("}, {checkedItemsUpdated: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.component.Menu.getMenu(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))));
    builderContext.append("\", [])).setEnabled(!charisma.smartui.App.APP.issuesList.multipleChecked());");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // newIssueIsShown enables the menu whenever shown is truthy. Otherwise it applies the
    // multiple-checked rule: shown true gives setEnabled(true), and shown false with several
    // issues checked gives setEnabled(false).
    builderContext.append("}, newIssueIsShown: function (shown) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.component.Menu.getMenu(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))));
    builderContext.append("\", [])).setEnabled(shown ?shown :!charisma.smartui.App.APP.issuesList.multipleChecked());");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    // Closes the script block opened above. Output after this point goes back to the regular
    // markup.
    builderContext.endContentBlock();
    // Ends the output with an indented empty line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Runs the "addFileAction" callback for the given entity and action inside a transaction. Event
   * handling reaches it through the handler registered in initEventHandlers.
   */
  public void addFileActionCall(Entity i, FileAction action) {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    boolean useExecutor;
    // When the thread already holds a session and that session is the executor's own, the call
    // runs inside it without prolog, start or epilog. Otherwise prolog opens a session, and
    // useExecutor records that this call owns it, so start, exception handling and epilog apply
    // only to that session.
    if (session != null && session == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // In a long transaction, the method returns without calling the callback, and finally still
      // runs epilog. Otherwise the "addFileAction" template parameter is cast to a three-argument
      // void function and invoked with the entity, null as the middle argument, and the action. If
      // that parameter is missing, the resulting exception goes to the catch below.
      if (CustomIssueExecutor.isInLongTransaction(this)) {
        return;
      }
      ((_FunctionTypes._void_P3_E0<? super Entity, ? super Object, ? super FileAction>) getTemplateParameters().get("addFileAction")).invoke(i, null, action);
    } catch (Throwable ex) {
      // When this call owns the session, the executor's handleException receives the failure and a
      // DoNothingException is thrown in its place. When the session was inherited, runtime
      // exceptions are rethrown unchanged, and checked exceptions and Errors are wrapped in a
      // RuntimeException.
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // Closes only a session that prolog opened in this call, whether the method returned
      // normally, returned early or threw.
      if (useExecutor) {
        txExecutor.epilog(session);
      }
    }
  }

  /**
   * Shows or hides the Attach menu in the browser by adding a JavaScript eval response to this
   * component's command responses. The transaction and exception handling are the same as in
   * addFileActionCall.
   */
  public void setVisible(final boolean visible) {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    boolean useExecutor;
    if (session != null && session == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }

      // ContentBuilder.toString runs the function against a builder context tied to this component
      // and returns the text it builds. The eval response made from that text is then added as a
      // command response.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("CommandToolbarGuard.get(Webr.component.Menu.getMenu(cr.findGlobal(\"");
          // The menu is found the same way as in the rendered script: by the "addFileMenu" widget
          // id with an empty key list, then passed to CommandToolbarGuard.get.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))));
          builderContext.append("\", []))).setVisible(");
          // Boolean.toString produces "true" or "false", which are valid JavaScript literals. For
          // example, setVisible(false) emits a call that ends in ".setVisible(false);".
          builderContext.append(Boolean.toString(visible));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      // Same exception policy as addFileActionCall. Failures in a session this call owns go to
      // handleException and become a DoNothingException, and failures in an inherited session are
      // rethrown or wrapped.
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session opened by prolog in this call, on every exit path.
      if (useExecutor) {
        txExecutor.epilog(session);
      }
    }
  }
}
