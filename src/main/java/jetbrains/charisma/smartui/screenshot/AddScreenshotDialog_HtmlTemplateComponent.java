/*
 * Builds a screenshot dialog that loads a Java applet into the page and relays its results to the
 * server. The three public entry points pass their own action name to showDlg. showDlg checks that
 * an attachment may be created, stores the issue, draft wrapper, callback and action name in
 * fields, and then either loads the template or sends a client script that checks Java support
 * again. renderTemplate writes the dialog markup plus a script that probes Java, shows install
 * hints or polls until the applet starts, and hands the applet widget ids, issue data and session
 * values. Hidden buttons whose ids reach the applet are wired in initEventHandlers, and the
 * afterSubmit button leads to the onSave callback. The loaded flag, cleared in onEnter, picks
 * which of the two showDlg paths runs.
 */
package jetbrains.charisma.smartui.screenshot;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.IHtmlPanel;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.constants.WebrConstants;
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
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the screenshot dialog. Its state is the issue, the draft wrapper, the
 * onSave callback and the action name, all written together by showDlg. Rendering and afterSubmit
 * read those fields later, so they always reflect the most recent showDlg call. The loaded flag
 * records whether the markup has already been sent to the client during the current entry.
 */
public class AddScreenshotDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the name of the public entry point that opened the dialog: "takeScreenshot",
   * "pasteFromClipboard" or "pasteFromClipboardNoPreview". renderTemplate writes it into the
   * applet parameters as actionName, so one rendered applet can tell the three actions apart.
   */
  private String actionName;
  /**
   * The issue entity that receives the attachment. renderTemplate reads it for issueId, issueKey
   * and the project's groups, and afterSubmit passes it to onSave. showDlg assigns it before it
   * loads or refreshes the template, so rendering through showDlg sees the current issue.
   */
  private Entity issue;
  /**
   * The draft wrapper from the most recent showDlg call. It is assigned together with the other
   * dialog fields after the access check.
   */
  private CommentWrapper draftWrapper;
  /**
   * Becomes true once showDlg has queued the template load. Later showDlg calls then send only a
   * client script instead of loading again. onEnter resets it, so each new entry into the
   * component loads the markup afresh.
   */
  private boolean loaded;
  /**
   * Callback that afterSubmit runs with the stored issue. It may be null, and afterSubmit then
   * skips it and only hides the dialog.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;

  /**
   * The constructors differ only in what they forward to TemplateComponent: either a parent
   * component or an action controller, with or without template parameters. The forms that take no
   * template name use "AddScreenshotDialog".
   */
  public AddScreenshotDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddScreenshotDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddScreenshotDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddScreenshotDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Builds a root component with no controller and no parent, using the fixed template name
   * "AddScreenshotDialog" and the given parameters.
   */
  public AddScreenshotDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddScreenshotDialog", templateParameters);
  }

  public AddScreenshotDialog_HtmlTemplateComponent() {
    super(null, null, "AddScreenshotDialog");
  }

  @Override
  protected void initEventHandlers() {
    // The afterSubmit button is rendered hidden, and its id is passed to the applet as
    // afterSubmitButtonId. Clicking it runs afterSubmit, which calls onSave and then hides the
    // dialog.
    addEventHandler(new TemplateEventHandler(getWidget("afterSubmit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        AddScreenshotDialog_HtmlTemplateComponent.this.afterSubmit();
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("install").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Install queues a JavaScript eval response that opens the JavaPluginFrameInstall template
        // URI in a new window. stringLiteral escapes the URI so it can sit inside the
        // double-quoted JavaScript string.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            {
              {
                builderContext.appendIndent();
              }
            }
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("window.open(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("JavaPluginFrameInstall", "")));
            builderContext.append("\", \"_blank\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, AddScreenshotDialog_HtmlTemplateComponent.this)));
        // The dialog panel is hidden after the window-open script has been queued. Both commands
        // travel in the same response, so the install page opens and the dialog closes together.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")), IHtmlPanel.setVisible(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")).getWidgetId(), false));
      }
    }));
    // Cancel under the loading text or the install hints hides the dialog, as Install does.
    addEventHandler(new TemplateEventHandler(getWidget("cancelLoading").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The panel is looked up by the "addScreenshotDialog" widget name, which is the same name
        // Install and afterSubmit use to hide it.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")), IHtmlPanel.setVisible(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")).getWidgetId(), false));
      }
    }));
    // The refresh button is hidden. showDlg's client script clicks it when the dialog is already
    // loaded and Java looks available. Re-rendering then rebuilds the markup and script from the
    // fields showDlg just set, including a new applet tag carrying the new action name.
    addEventHandler(new TemplateEventHandler(getWidget("refresh").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Widget.addCommandResponseSafe(AddScreenshotDialog_HtmlTemplateComponent.this, HtmlTemplate.refresh(AddScreenshotDialog_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Every transaction wrapper in this class reads this executor. It asks the executor for the
    // thread session and the executor's session, and compares them to decide whether to open its
    // own transaction.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Clearing the flag on entry makes the next showDlg load the template rather than send the
    // re-check script to a page that may no longer hold the dialog.
    loaded = false;
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      {
        // The element id comes from the "id" parameter, or defaults to the full labeled input name
        // of addScreenshotDiv. setRefreshElementId makes a later refresh replace that same
        // element. When tryRenderHidden returns true, the method stops and writes nothing more.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addScreenshotDiv"));
        setRefreshElementId(id);
        if (tryRenderHidden(rootMap, builderContext, id)) {
          return;
        }
      }
    }
    {
      {
        builderContext.appendIndent();
      }
    }
    // The outer div is the element that refresh replaces, and the script later appends the applet
    // tag to it. Its id goes through checkId and is HTML-escaped.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addScreenshotDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addScreenshotDiv"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Dialog panel. The client-side setVisible calls and the server-side IHtmlPanel.setVisible
    // calls both act on this widget's id.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addScreenshotDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addScreenshotDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Anchor with a void href, placed in the tools bar and named getFocus. It gives the dialog an
    // element that can take focus.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("Applet");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The "Loading..." text has no display:none, unlike every hint block below. It is visible as
    // soon as the dialog is shown and stays until the applet starts and the dialog is hidden.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Text"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Text"))));
    builderContext.append("\"");
    builderContext.append(" style=\"text-align: center\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<b>Loading...</b>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The submessage panel groups the hint blocks. All of them start hidden, and the script fades
    // in only the one that fits the detected case.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submessage"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submessage"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Hint shown only in the script's branch where the browser string contains "Chrome" and
    // navigator.vendor contains "apple". In that branch it is paired with the Close button instead
    // of Install.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("appletsNotSupportedOSXChrome"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("appletsNotSupportedOSXChrome"))));
    builderContext.append("\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("Currently, applets are not supported by Chrome in OS X browser. ");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("To use this feature, you can:");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<li>use another browser</li>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("take a screen-shot with a built-in tool and then attach the image via <link>Attach File...</link>dialog.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Shown by the render script's unsupported branch and by showDlg's re-check script. Both
    // scripts fade it in together with the Install and Cancel buttons.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("doesntSupport"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("doesntSupport"))));
    builderContext.append("\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">Your browser does not support Java 1.5.0 or higher. Install it?</div>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Shown only by the polling loop, once waitingTime exceeds 5000 and isStarted keeps throwing
    // while Install is still hidden.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("seemsNotToSupport"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("seemsNotToSupport"))));
    builderContext.append("\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">Your browser seems not to support Java 1.5.0 or higher. Install it?</div>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Starts hidden, and every branch of both scripts that resets the hints hides it again.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("errorLoadingApplet"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("errorLoadingApplet"))));
    builderContext.append("\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">Error loading applet. Try to reload</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The Install, Cancel, Close and Reload buttons are written in one run, so they sit next to
    // each other with no whitespace between them. Each starts hidden, and the scripts fade in or
    // show only the ones that fit the current case.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("install"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("install"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">Install</button><button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelLoading"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelLoading"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">Cancel</button><button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeLoading"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeLoading"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">Close</button><button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reload"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reload"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">Reload</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The south bar holds only hidden buttons. Their ids are passed to the applet in its
    // parameters, which puts them in the page for the applet to use.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Hidden button with a no-break space as its label. Its id is passed as afterSubmitButtonId,
    // and its click handler runs afterSubmit.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("afterSubmit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("afterSubmit"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">&nbsp;</button>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Hidden button that showDlg's re-check script clicks to make the server re-render the dialog.
    // Its id is not passed to the applet.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refresh"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refresh"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">&nbsp;</button>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // cantAttach, cantPaste, noImageInClipboard, cantScreenshot and quickTime are hidden buttons
    // with blank labels. Their ids are passed to the applet under the matching ...ButtonId
    // parameter names.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cantAttach"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cantAttach"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">&nbsp;</button>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cantPaste"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cantPaste"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">&nbsp;</button>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noImageInClipboard"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noImageInClipboard"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">&nbsp;</button>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cantScreenshot"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cantScreenshot"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">&nbsp;</button>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("quickTime"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("quickTime"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">&nbsp;</button>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The Cancel button in the south bar is passed to the applet as closeDialogButtonId. It is a
    // different element from cancelLoading, which is the Cancel shown next to the install hints.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">Cancel</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.appendNewLine();
    // Everything up to endContentBlock goes into the "__JAVASCRIPT_CONTENT__" block rather than
    // inline into the markup. The outer div is closed only after that block has ended.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    {
      {
        builderContext.appendIndent();
      }
    }
    // The whole client script runs inside the jQuery.getScript callback. It depends on deployJava,
    // which exists only once deployJava.js has loaded from the classpath resource URI.
    builderContext.append("jQuery.getScript(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("js/deployJava.js")));
    builderContext.append("\", function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("var browser = deployJava.getBrowser();");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // safari is true only when the browser string is exactly "Safari". chrome is true when the
    // string contains "Chrome". unknown is true for "Opera", "?" or any chrome match, and it skips
    // the Java version check in the test below.
    builderContext.append("var safari = \"Safari\" == browser;");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("var chrome = browser.indexOf(\"Chrome\") >= 0;");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("var unknown = \"Opera\" == browser || \"?\" == browser || chrome;");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // This test picks the hint path. Example: a browser string "X" with no Java 1.5.0 gives safari
    // false and unknown false, while isJavaInstalled returns false, so the test is true and the
    // hints show. With "Opera", unknown is true, so the test is false and the applet is created
    // without any version check.
    builderContext.append("if ((safari && (!navigator.javaEnabled())) || ((!safari) && ((!unknown) && (!(deployJava.isJavaInstalled(\"1.5.0\")))))) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The dialog shows with the hints, as in showDlg's re-check (dialogs show only when set visible).
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
    builderContext.append("\", []).setVisible(true);");
    // Inside the hint path, a chrome match with an "apple" vendor shows the OS X hint and the
    // Close button. Every other case shows the doesntSupport text, Install and Cancel. The buttons
    // fade in over 1200 ms against 1000 ms for the text, so they finish appearing after it.
    builderContext.append("if (chrome && navigator.vendor && (navigator.vendor.toLowerCase().indexOf(\"apple\") != -1)) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "appletsNotSupportedOSXChrome"))));
    builderContext.append("\", [])).fadeIn(1000);");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "closeLoading"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "doesntSupport"))));
    builderContext.append("\", [])).fadeIn(1000);");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The applet path first hides every hint and the Install, Close and Reload buttons, and shows
    // only cancelLoading. This way a re-render after refresh does not leave hints from an earlier
    // attempt on screen.
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "doesntSupport"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "appletsNotSupportedOSXChrome"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "seemsNotToSupport"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "errorLoadingApplet"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
    builderContext.append("\", [])).show();");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "closeLoading"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "reload"))));
    builderContext.append("\", [])).hide();");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Shows the dialog at once with the Loading text. It is hidden again when polling finds the
    // applet started.
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
    builderContext.append("\", []).setVisible(true);");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // waitingTime starts at 200 to match the first timeout, and it grows by 50 on each poll that
    // does not see the applet started. firstCallToWaitDialog makes the set-visible call in the
    // polling loop run only once.
    builderContext.append("var firstCallToWaitDialog = true;");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("var waitingTime = 200;");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("var waitApplet = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The element looked up here is the applet created by func, because both use the id
    // "jetshotapplet". Until the applet is ready, the element may be missing or its isStarted call
    // may throw, and the catch absorbs that.
    builderContext.append("var jetShot = document.getElementById(\"jetshotapplet\");");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("var started = false;");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("try {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("if (jetShot && jetShot.isStarted() == true) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("started = true;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("} catch (exc) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("//waiting for too long: may be java detection has made a mistake");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The return sits inside the over-5000 block, so a throw that comes earlier falls through and
    // polling continues. Example: 97 polls without a start raise waitingTime to 200 + 97 × 50 =
    // 5050. The next throw then shows seemsNotToSupport with Install and Cancel, unless Install is
    // already visible, and polling stops.
    builderContext.append("if (waitingTime > 5000) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("if ($(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
    builderContext.append("\", [])).is(\":hidden\")) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "seemsNotToSupport"))));
    builderContext.append("\", [])).fadeIn(1000);");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
    builderContext.append("\", [])).fadeIn(1200);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("return ;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // Once the applet reports that it has started, the dialog is hidden and no further timeout is
    // scheduled, so polling ends.
    builderContext.append("if (started) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
    builderContext.append("\", []).setVisible(false);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // On the first poll that does not see the applet started, the dialog is set visible. Each such
    // poll then adds 50 to waitingTime and schedules the next poll 50 ms later.
    builderContext.append("if (firstCallToWaitDialog) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("firstCallToWaitDialog = false;");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("//show loading - user is wating for 200ms already");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
    builderContext.append("\", []).setVisible(true);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("waitingTime += 50;");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("window.setTimeout(waitApplet, 50);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("};");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The first poll runs 200 ms after this point, which matches the starting value of
    // waitingTime.
    builderContext.append("window.setTimeout(waitApplet, 200);");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("//create applet tag");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("var func = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    // The applet is positioned absolutely at 1 × 1 px just outside the top-right corner, so it
    // stays out of view. Its code comes from the agent.jar classpath resource, whose URI is
    // escaped as a JavaScript string.
    builderContext.append("var attributes = {id: \"jetshotapplet\", style: \"position: absolute; top:-1px; right:-1px; width:1px; height:1px\",");
    builderContext.append(" code: \"jetbrains.charisma.jetshot.light.JetShotApplet.class\", codebase: \".\", archive: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("agent.jar")));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("var proxy = \"");
    // The proxy value is the server-side HTTP_VIA request header, written into the page as a
    // string. When that value is empty on the client, the script switches to the value of the VIA
    // header, which the server also embedded.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(BaseApplication.getRequest().getHeader("HTTP_VIA")));
    builderContext.append("\";");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("if (proxy == null || proxy.length == 0) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("proxy = \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(BaseApplication.getRequest().getHeader("VIA")));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("var parameters = {closeDialogButtonId: \"");
    // Each button id is looked up on the current template component, cast to this class, by widget
    // name. The ids therefore match the hidden elements this render wrote.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cancel")).getWidgetId()));
    builderContext.append("\", noImageInClipboardButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("noImageInClipboard")).getWidgetId()));
    builderContext.append("\", cantScreenshotButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cantScreenshot")).getWidgetId()));
    builderContext.append("\", cantPasteButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cantPaste")).getWidgetId()));
    builderContext.append("\", cantAttachButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("cantAttach")).getWidgetId()));
    builderContext.append("\", afterSubmitButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("afterSubmit")).getWidgetId()));
    builderContext.append("\", quickTimeButtonId: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("quickTime")).getWidgetId()));
    builderContext.append("\", issueId: \"");
    // issueId is the stored issue converted to a string by the typeConvertManager bean. The
    // conversion uses the field of the component being rendered.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue)));
    builderContext.append("\", issueKey: \"");
    // issueKey is the literal "New Issue" while the issue is a draft. Otherwise it is the issue id
    // from IssueImpl.getId.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue) ? "New Issue" : (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue))));
    builderContext.append("\", actionName: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(actionName));
    builderContext.append("\", permittedGroups: \"");
    // permittedGroups takes the groups from getSortedGroupsForVisibility for the issue's project,
    // reads each group's name with "All Users" passed as the default, and joins the names with
    // commas in that order.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(issue, "project"))).select(new ISelector<Entity, String>() {
      @Override
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
      }
    }), ",")));
    builderContext.append("\", appBaseUrl: \"");
    // appBaseUrl is the baseUrl property of the NotificationsConfig instance, read with null as
    // the default.
    builderContext.append(BaseHtmlStringUtil.stringLiteral((String) PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "baseUrl", String.class, null)));
    builderContext.append("\", proxy: proxy, mayscript: \"true\", ");
    // The applet receives the current principal's cookie name and value from the principalManager
    // bean, plus the JSESSIONID name and the id of the current HTTP session.
    builderContext.append("principalCookieName: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((PrincipalManager) ServiceLocator.getBean("principalManager")).getClientPrincipalName()));
    builderContext.append("\", principalCookie: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((PrincipalManager) ServiceLocator.getBean("principalManager")).getClientPrincipalValue()));
    builderContext.append("\", ");
    builderContext.append("jsessionCookieName: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(WebrConstants.JSESSIONID()));
    builderContext.append("\", jsessionCookie: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(BaseApplication.getRequest().getSession().getId()));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("//append to body");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // deployJava builds the applet tag from attributes and parameters, and the tag is appended
    // inside addScreenshotDiv. A refresh that replaces that div therefore removes the applet too.
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDiv"))));
    builderContext.append("\", [])).append($(deployJava.getAppletTag(attributes, parameters)));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("};");
    builderContext.appendNewLine();
    {
      {
        builderContext.appendIndent();
      }
    }
    // func runs 10 ms later, after the dialog has been set visible and the first poll has been
    // scheduled.
    builderContext.append("window.setTimeout(func, 10);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    {
      {
        builderContext.appendIndent();
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Opens the dialog for the screenshot action. When the executor's thread session is its own
   * session, the method joins the running transaction. Otherwise it calls prolog, then start, and
   * then epilog in finally. On failure it either reports through handleException or rethrows, as
   * described below.
   */
  public void takeScreenshot(Entity issue, CommentWrapper draftWrapper, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // ownsTransaction controls three steps: whether start runs, how a failure is reported, and
    // whether epilog closes the session that prolog opened.
    if (threadSession != null && (threadSession == txExecutor.getSession())) {
      ownsTransaction = false;
    } else {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      showDlg(issue, draftWrapper, onSave, "takeScreenshot");
    } catch (Throwable ex) {
      if (ownsTransaction) {
        // An owned transaction hands the error to the executor and throws DoNothingException. A
        // joined one rethrows RuntimeExceptions unchanged and wraps any other Throwable in a
        // RuntimeException.
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }
  /**
   * Same transaction wrapper as takeScreenshot, but it passes "pasteFromClipboard" as the action
   * name to showDlg.
   */
  public void pasteFromClipboard(Entity issue, CommentWrapper draftWrapper, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (threadSession != null && (threadSession == txExecutor.getSession())) {
      ownsTransaction = false;
    } else {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      showDlg(issue, draftWrapper, onSave, "pasteFromClipboard");
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }
  /**
   * Same transaction wrapper again, with the action name "pasteFromClipboardNoPreview".
   */
  public void pasteFromClipboardNoPreview(Entity issue, CommentWrapper draftWrapper, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (threadSession != null && (threadSession == txExecutor.getSession())) {
      ownsTransaction = false;
    } else {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      showDlg(issue, draftWrapper, onSave, "pasteFromClipboardNoPreview");
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Stores the dialog state and then shows the dialog. It uses the same ownership test as the
   * public methods, so whether it opens its own transaction depends on what the executor reports
   * when the call arrives. The actionName parameter ends up in the applet parameters the next time
   * the template renders.
   */
  private void showDlg(Entity issue, CommentWrapper draftWrapper, _FunctionTypes._void_P1_E0<? super Entity> onSave, String actionName) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (threadSession != null && (threadSession == txExecutor.getSession())) {
      ownsTransaction = false;
    } else {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The access check runs before any field is assigned. If it throws, the fields keep their
      // values from the previous call. Its message ends with "a comment." when draftWrapper is
      // non-null and with "this issue." otherwise.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        @Override
        public Boolean invoke() {
          return IssueAttachmentImpl.canCreateAttachment(issue);
        }
      }, "You can't add an attachment to " + ((draftWrapper != null ? "a comment." : "this issue.")));
      this.issue = issue;
      this.draftWrapper = draftWrapper;
      this.onSave = onSave;
      this.actionName = actionName;
      if (loaded) {
        // Dialog is already rendered: re-check Java support on the client, then refresh or show install hints
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            {
              {
                builderContext.appendIndent();
              }
            }
            {
              {
                builderContext.appendIndent();
              }
            }
            // The browser classification repeats the render script's logic and uses the deployJava
            // object that the first load already placed in the page.
            builderContext.append("var browser = deployJava.getBrowser();");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("var safari = \"Safari\" == browser;");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("var chrome = browser.indexOf(\"Chrome\") >= 0;");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("var unknown = \"Opera\" == browser || \"?\" == browser || chrome;");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            // This is the logical negation of the render script's hint test. Example: with the
            // browser string "Safari" and Java enabled, the test is true, the hidden refresh
            // button is clicked, and the server re-renders with the fields just stored.
            builderContext.append("if ((safari && navigator.javaEnabled()) || (!safari && (unknown || deployJava.isJavaInstalled(\"1.5.0\")))) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "refresh"))));
            builderContext.append("\", [])).click();");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("} else {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              {
                builderContext.appendIndent();
              }
            }
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            // When Java does not look available, the script hides every hint and button, shows the
            // dialog, and fades in doesntSupport, Install and Cancel. Unlike the render script, it
            // has no separate OS X branch.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "doesntSupport"))));
            builderContext.append("\", [])).hide();");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "appletsNotSupportedOSXChrome"))));
            builderContext.append("\", [])).hide();");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "seemsNotToSupport"))));
            builderContext.append("\", [])).hide();");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "errorLoadingApplet"))));
            builderContext.append("\", [])).hide();");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
            builderContext.append("\", [])).hide();");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
            builderContext.append("\", [])).hide();");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "closeLoading"))));
            builderContext.append("\", [])).hide();");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "reload"))));
            builderContext.append("\", [])).hide();");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "addScreenshotDialog"))));
            builderContext.append("\", []).setVisible(true);");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "doesntSupport"))));
            builderContext.append("\", [])).fadeIn(1000);");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "install"))));
            builderContext.append("\", [])).fadeIn(1200);");
            builderContext.appendNewLine();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "cancelLoading"))));
            builderContext.append("\", [])).fadeIn(1200);");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            {
              {
                builderContext.appendIndent();
              }
            }
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else {
        // The first call queues the template load, which renders with the fields assigned above.
        // loaded is set only after that call returns, so a failure while queuing leaves the next
        // call on the load path.
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
        loaded = true;
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Runs when the hidden afterSubmit button is clicked, inside the same transaction wrapper as the
   * public methods. It calls onSave with the stored issue when a callback is set, and then hides
   * the dialog panel.
   */
  public void afterSubmit() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (threadSession != null && (threadSession == txExecutor.getSession())) {
      ownsTransaction = false;
    } else {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      if (onSave != null) {
        onSave.invoke(issue);
      }
      // The hide command is queued after the callback. If onSave throws, the dialog stays visible
      // and the error goes through the wrapper.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")), IHtmlPanel.setVisible(getWidget(ParameterUtil.getParameterString("addScreenshotDialog")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(threadSession);
      }
    }
  }


}
