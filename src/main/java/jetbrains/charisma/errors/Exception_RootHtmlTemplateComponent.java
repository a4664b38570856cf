/*
 * Renders an error page for the exception the servlet container left in the request, and lets the
 * user send that exception with free-text details or go back to the issue list. Before each
 * render, the before-render handler copies the request's error exception into the throwable field.
 * The heading, the nested dump child and report all read that field. showAsBSoD, driven by a
 * system property, decides the heading text, the layout's root class, whether the show-details
 * button appears and whether the dump child is hidden. Client events reach report and backToList
 * through the handlers registered in initEventHandlers, and each of these methods runs inside the
 * executor's transaction.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

@SuppressWarnings("all")
public class Exception_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The exception shown and reported. It is null until the before-render handler runs, and stays
   * null if the request has no error attribute, in which case report posts null.
   */
  private Throwable throwable;
  /**
   * Epoch milliseconds stamped in initTemplateProperties and passed to getSystemInfo when building
   * the default text of the details box.
   */
  private Long thrownAt;

  /**
   * A component built with a parent but no action controller gets its parameters from the
   * superclass in initTemplateParameters.
   */
  public Exception_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Exception_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * A component built with an action controller starts from an empty parameter map, because
   * initTemplateParameters takes its first branch.
   */
  public Exception_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Exception_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The forms without a name fix the template name to "Exception".
   */
  public Exception_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Exception", templateParameters);
  }

  public Exception_RootHtmlTemplateComponent() {
    super(null, null, "Exception");
  }

  @Override
  protected void initEventHandlers() {
    // Reads the standard servlet error attribute on every render, so the field follows the request
    // being rendered rather than the one that created the component.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Exception_RootHtmlTemplateComponent.this.throwable = (Throwable)BaseApplication.getRequest().getAttribute("javax.servlet.error.exception");
      }
    };
    // The report event carries the text area's content under "__param__details" and hands it to
    // report as a String.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_report")) {
      @Override
      public void handle() {

        Exception_RootHtmlTemplateComponent.this.report(ControllerOperations.getEventParameter("__param__details", String.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_backToList")) {
      @Override
      public void handle() {

        Exception_RootHtmlTemplateComponent.this.backToList();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Supplies the executor whose thread session report, showAsBSoD and backToList join, or that
    // they open temporarily.
    this.executor = new PerRequestTransactionExecutor();
  }

  protected void initTemplateProperties() {
    this.thrownAt = System.currentTimeMillis();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext _builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "internal error");
    // Yields "bsod" when showAsBSoD is true and "bsod exception" when it is false. The cast
    // requires the builder's current component to be of this class.
    MapSequence.fromMap(templateParameters).put("rootClass", "bsod" + (((Exception_RootHtmlTemplateComponent)(_builderContext.getCurrentTemplateComponent())).showAsBSoD() ? "" : " exception"));
  }

  /**
   * Writes the heading, a panel holding the details text area, a row of buttons and then the
   * nested exception dump, raising and lowering the indent in matching pairs so that the markup
   * nests.
   */
  protected void renderTemplate(Map<String, Object> $root$, TBuilderContext _builderContext) {
    _builderContext.appendIndent();_builderContext.append("<h1>");_builderContext.appendNewLine();
    _builderContext.increaseIndent();

    // In this mode the heading shows the HTML-escaped message taken from ExceptionUtil; otherwise
    // it shows a fixed apology.
    if (((Exception_RootHtmlTemplateComponent)(_builderContext.getCurrentTemplateComponent())).showAsBSoD()) {
      _builderContext.appendIndent();_builderContext.append(HtmlStringUtil.html(ExceptionUtil.getMessage(throwable)));_builderContext.appendNewLine();
    } else {
      _builderContext.appendIndent();_builderContext.append("Oops! Something went wrong");_builderContext.appendNewLine();
    }

    _builderContext.decreaseIndent();
    _builderContext.appendIndent();_builderContext.append("</h1>");_builderContext.appendNewLine();_builderContext.appendIndent();_builderContext.append("<div");_builderContext.append(" class=\"jt-panel ");
    _builderContext.append(InlineClassIdMap.getInstance().getId("Exception_g5asor_b0a0b0"));_builderContext.append("\"");
    _builderContext.append(">");_builderContext.appendNewLine();_builderContext.increaseIndent();_builderContext.appendIndent();_builderContext.append("<div class=\"jt-panel-title\">Please, provide some additional details about the problem, e.g." +
      " steps to reproduce, recent activities, etc.</div>");_builderContext.appendNewLine();
    _builderContext.appendIndent();_builderContext.append("<div class=\"jt-bl-wrapper\">");_builderContext.appendNewLine();_builderContext.increaseIndent();_builderContext.appendIndent();
    _builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");_builderContext.appendNewLine();_builderContext.increaseIndent();_builderContext.appendIndent();_builderContext.append("<div");_builderContext.append(" class=\"jt-panel\"");_builderContext.append(">");
    _builderContext.appendNewLine();_builderContext.increaseIndent();_builderContext.appendIndent();_builderContext.append("<div class=\"jt-bl-wrapper\">");_builderContext.appendNewLine();_builderContext.increaseIndent();
    _builderContext.appendIndent();_builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");_builderContext.appendNewLine();_builderContext.increaseIndent();_builderContext.appendIndent();
    _builderContext.append("<div");_builderContext.append(">");_builderContext.appendNewLine();_builderContext.increaseIndent();_builderContext.appendIndent();_builderContext.append("<textarea");_builderContext.append(" name=\"");
    // The text area's name is the labeled input name for "details", escaped. getRefPath gives the
    // cn value that ties the element to this component.
    _builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("details"))));_builderContext.append("\"");
    _builderContext.append(" cn=\"");_builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("details"));_builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(_builderContext);_builderContext.append(" id=\"");
    _builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("details"))));_builderContext.append("\"");_builderContext.append(" rows=\"");
    _builderContext.append(HtmlStringUtil.html(10));_builderContext.append("\"");_builderContext.append(" class=\"jt-input ");
    _builderContext.append(InlineClassIdMap.getInstance().getId("Exception_g5asor_b2a0a0a0a0a0a0a0a0a1a1a"));
    // Registers the details input with a default of two newlines, an "===Environment details==="
    // marker and getSystemInfo(thrownAt), together with the value posted under the same input
    // name. The returned text is written escaped as the box content.
    _builderContext.append("\"");_builderContext.append(">");_builderContext.append(HtmlStringUtil.html(_builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(("\n\n===Environment details===" + TrackerBugReporter.get().getSystemInfo(thrownAt))), ParameterUtil.getParameterStringWithPost(_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("details"), true), false)));_builderContext.append("</textarea>");
    // The script that focuses the details widget goes into the JavaScript content block, not
    // inline with the markup.
    _builderContext.appendNewLine();_builderContext.appendIndent();_builderContext.appendNewLine();_builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");_builderContext.appendIndent();
    _builderContext.append("cr.findGlobal(\"");_builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_builderContext.getCurrentTemplateComponent(), "details"))));_builderContext.append("\", []).focus();");
    _builderContext.appendNewLine();_builderContext.endContentBlock();_builderContext.decreaseIndent();_builderContext.appendIndent();_builderContext.append("</div>");_builderContext.appendNewLine();
    _builderContext.decreaseIndent();_builderContext.appendIndent();_builderContext.append("</div>");_builderContext.appendNewLine();_builderContext.decreaseIndent();_builderContext.appendIndent();
    _builderContext.append("</div>");_builderContext.appendNewLine();_builderContext.decreaseIndent();_builderContext.appendIndent();_builderContext.append("</div>");
    _builderContext.appendNewLine();_builderContext.decreaseIndent();_builderContext.appendIndent();_builderContext.append("</div>");_builderContext.appendNewLine();
    _builderContext.decreaseIndent();_builderContext.appendIndent();_builderContext.append("</div>");_builderContext.appendNewLine();_builderContext.appendIndent();
    _builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");_builderContext.appendNewLine();_builderContext.increaseIndent();

    // The show-details button appears only outside this mode. It pairs with the dump child, which
    // receives hide as the negation of the same test.
    if (!(((Exception_RootHtmlTemplateComponent)(_builderContext.getCurrentTemplateComponent())).showAsBSoD())) {
      _builderContext.appendIndent();_builderContext.append("<button");_builderContext.append(" cn=\"");_builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("showExceptionButton"));
      _builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(_builderContext);_builderContext.append(" id=\"");_builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showExceptionButton"))));
      _builderContext.append("\"");_builderContext.append(" class=\"jt-button ");_builderContext.append(InlineClassIdMap.getInstance().getId("Exception_g5asor_b1a0a0a0a0b1a1a"));
      _builderContext.append("\"");_builderContext.append(">");_builderContext.appendNewLine();_builderContext.increaseIndent();_builderContext.appendIndent();_builderContext.append("Show error details");
      _builderContext.appendNewLine();_builderContext.decreaseIndent();_builderContext.appendIndent();_builderContext.append("</button>");_builderContext.appendNewLine();
    }

    _builderContext.appendIndent();_builderContext.append("<button");_builderContext.append(" cn=\"");_builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("backButton"));
    _builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(_builderContext);_builderContext.append(" id=\"");_builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backButton"))));
    _builderContext.append("\"");_builderContext.append(" class=\"jt-button\"");_builderContext.append(">Back</button>");_builderContext.appendNewLine();
    _builderContext.appendIndent();_builderContext.append("");_builderContext.appendNewLine();_builderContext.appendIndent();
    _builderContext.append("<button");_builderContext.append(" cn=\"");_builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("backToListButton"));_builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_builderContext);_builderContext.append(" id=\"");_builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backToListButton"))));_builderContext.append("\"");
    _builderContext.append(" class=\"jt-button\"");_builderContext.append(">Back to issue list</button>");_builderContext.appendNewLine();_builderContext.appendIndent();_builderContext.append("<button");
    _builderContext.append(" cn=\"");_builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("reportButton"));_builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(_builderContext);
    _builderContext.append(" id=\"");_builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reportButton"))));_builderContext.append("\"");
    _builderContext.append(" class=\"jt-button\"");_builderContext.append(">Report</button>");_builderContext.appendNewLine();_builderContext.decreaseIndent();_builderContext.appendIndent();
    _builderContext.append("</div>");_builderContext.appendNewLine();_builderContext.decreaseIndent();_builderContext.appendIndent();_builderContext.append("</div>");
    // Child "ed" gets parameters t for the throwable and hide. An existing child with that name is
    // reused with new parameters, which keeps its state across renders. With no current component,
    // a standalone dump is built. The child is then attached and written into the output.
    _builderContext.appendNewLine();{Map<String,Object> childTemplateParameters = new StringHashMap<Object>();childTemplateParameters.put("t", throwable);childTemplateParameters.put("hide", !(((Exception_RootHtmlTemplateComponent)(_builderContext.getCurrentTemplateComponent())).showAsBSoD()));TemplateComponent currentTemplateComponent = _builderContext.getCurrentTemplateComponent();TemplateComponent childTemplateComponent;if ((currentTemplateComponent != null)) {String childTemplateName = "ed";childTemplateComponent = _builderContext.getOldChildTemplateComponent(childTemplateName);if ((childTemplateComponent == null)) {childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);} else {childTemplateComponent.setTemplateParameters(childTemplateParameters);}} else {childTemplateComponent = new ExceptionDump_HtmlTemplateComponent();childTemplateComponent.setTemplateParameters(childTemplateParameters);}childTemplateComponent.setRefName("ed");TemplateComponent currentComponent = _builderContext.getCurrentTemplateComponent();
  if ((currentComponent != null)) {currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);}TemplateComponent.buildTemplateComponent(childTemplateComponent, _builderContext);}
  }

  /**
   * Builds the same "ed" child with the same parameters but only assembles the component tree,
   * writing no markup. The name must match the one in renderTemplate so that the child is found
   * again as the old child.
   */
  protected void doBuildComponentTree(Map<String, Object> $root$, TBuilderContext _builderContext) {
    {Map<String,Object> childTemplateParameters = new StringHashMap<Object>();childTemplateParameters.put("t", throwable);childTemplateParameters.put("hide", !(((Exception_RootHtmlTemplateComponent)(_builderContext.getCurrentTemplateComponent())).showAsBSoD()));TemplateComponent currentTemplateComponent = _builderContext.getCurrentTemplateComponent();TemplateComponent childTemplateComponent;if ((currentTemplateComponent != null)) {String childTemplateName = "ed";childTemplateComponent = _builderContext.getOldChildTemplateComponent(childTemplateName);if ((childTemplateComponent != null)) {childTemplateComponent.setTemplateParameters(childTemplateParameters);} else {childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);}currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);} else {childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(childTemplateParameters);}TemplateComponent.buildComponentTree(childTemplateComponent, _builderContext);}
  }

  /**
   * Sends the throwable and the user's text to TrackerBugReporter, then queues a client response
   * that depends on whether the post succeeded.
   */
  public void report(String details) {
    ITransactionExecutor _tx$ = this.executor;
    TransientStoreSession _session$ = _tx$.getThreadSession();
    // A temporary session is opened when the thread has none, or has one that is not the
    // executor's. Only in that case does this method start it, close it in finally, and on failure
    // pass the error to the executor and throw DoNothingException.
    boolean _tempSession$ = _session$ == null || _session$ != _tx$.getSession();
    if (_tempSession$) {
      _session$ = _tx$.prolog();
    }
    try {
      if (_tempSession$) {
        _tx$.start();
      }

      TrackerBugReporter.ReportStatus status = TrackerBugReporter.get().postException(throwable, details);
      if (status.isSucceed()) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showSystemMessageDefault(this, status.getMessage()));
        // On success, the status message is shown and a script is queued that redirects to the
        // Issues template URI, built with "projectKey", after 3000 ms, that is three seconds.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("window.setTimeout(function () {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.redirect(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}, 3000);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else {
        // On failure, the status message is shown as an error, with 10000 passed to
        // showErrorMessage, and the user stays on the page.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, status.getMessage(), 10000));
      }
    } catch (Throwable _t$) {
      if (_tempSession$) {
        _tx$.handleException(_t$);
        throw new DoNothingException();
      }
      // When the session belongs to the caller, runtime exceptions propagate unchanged and checked
      // ones are wrapped, leaving cleanup to whoever owns the session.
      if (_t$ instanceof RuntimeException) {
        throw (RuntimeException)_t$;
      }
      throw new RuntimeException(_t$);
    } finally {
      if (_tempSession$) {
        _tx$.epilog(_session$);
      }
    }
  }

  /**
   * True only when the system property "youtrack.fatal.error.notification" equals "enabled",
   * ignoring case. "ENABLED" gives true; an unset property falls back to "disabled" and gives
   * false. It is evaluated several times per render, and each call re-reads the property inside
   * the transaction wrapper.
   */
  public boolean showAsBSoD() {
    ITransactionExecutor _tx$ = this.executor;
    TransientStoreSession _session$ = _tx$.getThreadSession();
    boolean _tempSession$ = _session$ == null || _session$ != _tx$.getSession();
    if (_tempSession$) {
      _session$ = _tx$.prolog();
    }
    try {
      if (_tempSession$) {
        _tx$.start();
      }

      return "enabled".equalsIgnoreCase(System.getProperty("youtrack.fatal.error.notification", "disabled"));
    } catch (Throwable _t$) {
      if (_tempSession$) {
        _tx$.handleException(_t$);
        throw new DoNothingException();
      }
      if (_t$ instanceof RuntimeException) {
        throw (RuntimeException)_t$;
      }
      throw new RuntimeException(_t$);
    } finally {
      if (_tempSession$) {
        _tx$.epilog(_session$);
      }
    }
  }

  public void backToList() {
    ITransactionExecutor _tx$ = this.executor;
    TransientStoreSession _session$ = _tx$.getThreadSession();
    boolean _tempSession$ = _session$ == null || _session$ != _tx$.getSession();
    if (_tempSession$) {
      _session$ = _tx$.prolog();
    }
    try {
      if (_tempSession$) {
        _tx$.start();
      }

      // Queues a redirect to the same Issues URI that report uses after a successful post.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
    } catch (Throwable _t$) {
      if (_tempSession$) {
        _tx$.handleException(_t$);
        throw new DoNothingException();
      }
      if (_t$ instanceof RuntimeException) {
        throw (RuntimeException)_t$;
      }
      throw new RuntimeException(_t$);
    } finally {
      if (_tempSession$) {
        _tx$.epilog(_session$);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    else return super.initTemplateParameters();
  }
}
