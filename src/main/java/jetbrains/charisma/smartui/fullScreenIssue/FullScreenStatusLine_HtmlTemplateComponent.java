/*
 * Renders a status line for one issue inside a search result: its position among the issues a
 * query found, previous and next links, and a link back to the result list. On entry, a non-empty
 * query starts a PageDataCalculator. Its completion callback replaces the pageData field and
 * queues a re-render. Until then pageData is CALCULATING, and a hidden ticker widget drives the
 * calculator through tick events. The navigation handlers take the result at once with
 * getPageDataImmediately if it is still pending. Each private helper runs inside the component's
 * transaction executor, joining the thread's session when it matches and otherwise opening and
 * closing its own.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Its state lives in two fields: onEnter sets them, the calculator callback, gotoPage and
 * backToIssueListServer replace pageData, and renderTemplate reads it through the helpers.
 */
public class FullScreenStatusLine_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Assigned only in onEnter when the trimmed query is non-empty and null otherwise, which is why
   * onDestroy checks for null and the tick handler asserts non-null.
   */
  private PageDataCalculator pageDataCalculator;
  /**
   * Either one of the sentinels NO_PAGER (no query) or CALCULATING (result pending), or a finished
   * result from the calculator callback or getPageDataImmediately; rendering and the helpers
   * compare it to the sentinels by identity.
   */
  private PageData pageData;
  public FullScreenStatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public FullScreenStatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public FullScreenStatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public FullScreenStatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone form with no action controller and no parent, and the template name fixed to
   * FullScreenStatusLine.
   */
  public FullScreenStatusLine_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FullScreenStatusLine", templateParameters);
  }
  public FullScreenStatusLine_HtmlTemplateComponent() {
    super(null, null, "FullScreenStatusLine");
  }
  /**
   * Registers three events: the ticker's tick, which advances the pending calculation, and the two
   * client-callable methods gotoPage and backToIssueListServer, reached through their methodCall_
   * event paths.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("waitPageDataTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The ticker is rendered only while pageData is CALCULATING, and that state is set only
        // right after the calculator is created, so a tick from the rendered page finds a
        // calculator.
        assert pageDataCalculator != null : "This event shouldn't be sent when there is no pager calculation";
        pageDataCalculator.tick();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_gotoPage")) {
      @Override
      public void handle() {
        // The client sends __param__nextPage as a Boolean; true moves to the next issue and false
        // to the previous one.
        gotoPage(ControllerOperations.<Boolean>getEventParameter("__param__nextPage", Boolean.class).booleanValue());
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_backToIssueListServer")) {
      @Override
      public void handle() {
        backToIssueListServer();
      }
    });
  }

  protected void createExecutor() {
    // The helpers below read this.executor at call time, so it must exist before rendering or any
    // event handler runs.
    executor = new InheritTransactionExecutor();
  }
  protected void onEnter() {
    // Normalizes the query in place: null becomes the empty string and surrounding whitespace is
    // dropped, so "  bug " becomes "bug". Later reads of the parameter see the trimmed form, and a
    // blank query counts as empty.
    getTemplateParameters().put("query", StringUtils.defaultString(StringUtils.trim((String)getTemplateParameters().get("query"))));
    if (StringUtils.isNotEmpty((String)getTemplateParameters().get("query"))) {
      // CALCULATING is set before start so that a render happening before the callback shows "?"
      // placeholders, both links and the ticker.
      pageData = PageData.CALCULATING;
      pageDataCalculator = new PageDataCalculator();
      pageDataCalculator.start(new _FunctionTypes._void_P1_E0<PageData>() {
        @Override
        public void invoke(PageData pageData) {
          // Runs when the calculation finishes. It stores the result and queues a refresh of this
          // component, so the redraw shows the real index and size and omits the ticker.
          FullScreenStatusLine_HtmlTemplateComponent.this.pageData = pageData;
          Widget.addCommandResponseSafe(FullScreenStatusLine_HtmlTemplateComponent.this, HtmlTemplate.refresh(FullScreenStatusLine_HtmlTemplateComponent.this));
        }
      }, (Entity)getTemplateParameters().get("issue"), (String)getTemplateParameters().get("projectKey"), (String)getTemplateParameters().get("query"));
    } else {
      // Without a query there is nothing to page through. renderTemplate then writes only the
      // back-to-search link inside the div.
      pageData = PageData.NO_PAGER;
    }
  }
  protected void onDestroy() {
    // The try/finally makes super.onDestroy run even if stopping the calculator throws.
    try {
      // Null when onEnter saw an empty query, because no calculator was started.
      if (pageDataCalculator != null) {
        pageDataCalculator.stop();
      }
    } finally {
      super.onDestroy();
    }
  }
  
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext context) {
    // An explicit id parameter overrides the generated labeled name. The same id is registered as
    // the element to replace on refresh, and the calculator callback triggers that refresh.
    String id = ParameterUtil.getParameterString("id", context.getCurrentTemplateComponent().getFullLabeledInputName("fullScreenStatusLine"));
    setRefreshElementId(id);

    // When tryRenderHidden reports that it produced the output, nothing below is written.
    if (tryRenderHidden(templateParameters, context, id)) {
      return;
    }
    {
      context.appendIndent();
      context.append("<div");
      {
        context.append(" cn=\"");
        context.append(context.getCurrentTemplateComponent().getRefPath("fullScreenStatusLine"));
        context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(context);
      }
      context.append(" id=\"");
      context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("fullScreenStatusLine"))));
      context.append("\"");
      context.append(" class=\"statusLine\"");
      context.append(">");
      context.appendNewLine();
      context.increaseIndent();

      // The pager list and its scripts appear only when a query exists. With NO_PAGER the div
      // holds just the back link.
      if (pageData != PageData.NO_PAGER) {
        {
          context.appendIndent();
          context.append("<ul class=\"issuesFound clearfix\">");
          context.appendNewLine();
          context.increaseIndent();

          {
            // While the result is pending, showPrevUrl returns true, so the link is shown before
            // the neighbor is known. A click then forces the result in gotoPage and may answer
            // with "No previous issue found".
            if (((FullScreenStatusLine_HtmlTemplateComponent)context.getCurrentTemplateComponent()).showPrevUrl()) {
              {
                context.appendIndent();
                context.append("<li>");
                context.appendNewLine();
                context.increaseIndent();
                {
                  context.appendIndent();
                  context.append("<a");
                  {
                    context.append(" cn=\"");
                    context.append(context.getCurrentTemplateComponent().getRefPath("gotoPrevIssueLink"));
                    context.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(context);
                  }
                  context.append(" id=\"");
                  context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("gotoPrevIssueLink"))));
                  context.append("\"");
                  context.append(" title=\"");
                  // The tooltip takes the PrevIssue key binding from the keyContainer bean and
                  // reads as its description followed by its key presentation in parentheses,
                  // HTML-escaped.
                  context.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevIssue").getDescription() + " (" + ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevIssue").getPresentation() + ")"));
                  context.append("\"");
                  context.append(" class=\"nav-btn-wrapper\"");
                  context.append(" href=\"javascript:void(0)\">");
                  context.appendNewLine();
                  context.increaseIndent();
                  {
                    context.appendIndent();
                    context.append("<span");
                    context.append(" class=\"back\"");
                    context.append("></span>");
                    context.appendNewLine();
                  }
                  context.decreaseIndent();
                  context.appendIndent();
                  context.append("</a>");
                  context.appendNewLine();
                }
                context.decreaseIndent();
                context.appendIndent();
                context.append("</li>");
                context.appendNewLine();
              }
            }

            {
              context.appendIndent();
              context.append("<li>");
              context.appendNewLine();
              context.increaseIndent();
              {
                context.appendIndent();
                // Index and size come from helpers that substitute "?" for unknown values, so
                // during calculation the line can read "Showing issue #? of ? found".
                context.append("Showing issue #<b>");
                context.append(HtmlStringUtil.html(((FullScreenStatusLine_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getIndexOfIssueString()));
                context.append("</b>");
                context.append(" of <b>");
                context.append(HtmlStringUtil.html(((FullScreenStatusLine_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getSizeString()));
                context.append("</b>");
                context.append(" found");
                context.appendNewLine();
              }
              context.decreaseIndent();
              context.appendIndent();
              context.append("</li>");
              context.appendNewLine();
            }

            // Same rule as the previous link: shown while pending, or when a non-empty next url
            // exists.
            if (((FullScreenStatusLine_HtmlTemplateComponent)context.getCurrentTemplateComponent()).showNextUrl()) {
              {
                context.appendIndent();
                context.append("<li>");
                context.appendNewLine();
                context.increaseIndent();
                {
                  context.appendIndent();
                  context.append("<a");
                  {
                    context.append(" cn=\"");
                    context.append(context.getCurrentTemplateComponent().getRefPath("gotoNextIssueLink"));
                    context.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(context);
                  }
                  context.append(" id=\"");
                  context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("gotoNextIssueLink"))));
                  context.append("\"");
                  context.append(" title=\"");
                  // Same tooltip pattern as the previous link, built from the NextIssue key
                  // binding.
                  context.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextIssue").getDescription() + " (" + ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextIssue").getPresentation() + ")"));
                  context.append("\"");
                  context.append(" class=\"nav-btn-wrapper\"");
                  context.append(" href=\"javascript:void(0)\">");
                  context.appendNewLine();
                  context.increaseIndent();
                  {
                    context.appendIndent();
                    context.append("<span");
                    context.append(" class=\"next\"");
                    context.append("></span>");
                    context.appendNewLine();
                  }
                  context.decreaseIndent();
                  context.appendIndent();
                  context.append("</a>");
                  context.appendNewLine();
                }
                context.decreaseIndent();
                context.appendIndent();
                context.append("</li>");
                context.appendNewLine();
              }
            }
          }
          context.decreaseIndent();
          context.appendIndent();
          context.append("</ul>");
          context.appendNewLine();
        }
        context.appendIndent();
        context.appendNewLine();
        // The client-side Pager gets the next and previous link widgets, looked up by their widget
        // ids through cr.findGlobal, as its page targets.
        context.startContentBlock("__JAVASCRIPT_CONTENT__");
        {
          context.appendIndent();
          context.append("var pager = new charisma.smartui.Pager({nextPageHref: cr.findGlobal(\"");
          context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "gotoNextIssueLink"))));
          context.append("\", []), prevPageHref: cr.findGlobal(\"");
          context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "gotoPrevIssueLink"))));
          context.append("\", [])});");
          context.appendNewLine();
        }
        context.endContentBlock();

        // The ticker exists only while the result is pending. Once the callback stores real data
        // and the component refreshes, the re-render leaves it out.
        if (pageData == PageData.CALCULATING) {
          {
            context.appendIndent();
            context.append("<span");
            {
              context.append(" cn=\"");
              context.append(context.getCurrentTemplateComponent().getRefPath("waitPageDataTicker"));
              context.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(context);
            }
            context.append(" id=\"");
            context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("waitPageDataTicker"))));
            context.append("\"");
            context.append(" interval=\"");
            // The interval value 5000 is converted to text by the typeConvertManager bean. Each
            // tick reaches the tick handler registered in initEventHandlers, which calls
            // pageDataCalculator.tick().
            context.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(5000)));
            context.append("\"");
            context.append(" class=\"hidden\"");
            context.append("></span>");
            context.appendNewLine();
          }
          context.appendIndent();
          context.appendNewLine();
          context.startContentBlock("__JAVASCRIPT_CONTENT__");
          {
            context.appendIndent();
            context.append("//Tick to check if results are already calculated");
            context.appendNewLine();
            context.appendIndent();
            context.append("cr.findGlobal(\"");
            // The widget id goes through stringLiteral, so it is embedded safely inside the
            // JavaScript double-quoted string.
            context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(context.getCurrentTemplateComponent(), "waitPageDataTicker"))));
            context.append("\", []).ontick(0);");
            context.appendNewLine();
          }
          context.endContentBlock();
        }
      }

      {
        context.appendIndent();
        context.append("<a");
        {
          context.append(" cn=\"");
          context.append(context.getCurrentTemplateComponent().getRefPath("backToSearch"));
          context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(context);
        }
        context.append(" id=\"");
        context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("backToSearch"))));
        context.append("\"");
        context.append(" title=\"");
        // The GoBack key binding supplies the tooltip in the same "description (presentation)"
        // form as the pager links.
        context.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("GoBack").getDescription() + " (" + ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("GoBack").getPresentation() + ")"));
        context.append("\"");
        context.append(" href=\"");
        // The href points at the list page that holds this issue, using the offset arithmetic in
        // getBackToIssueListUrl. With an unknown index, p is null.
        context.append(HtmlStringUtil.html(((FullScreenStatusLine_HtmlTemplateComponent)context.getCurrentTemplateComponent()).getBackToIssueListUrl(pageData.getIndexOfIssue())));
        context.append("\"");
        context.append(">");
        context.appendNewLine();
        context.increaseIndent();
        {
          context.appendIndent();
          context.append("<span");
          context.append(" class=\"nav-btn-wrapper\"");
          context.append("><span");
          context.append(" class=\"back\"");
          context.append("></span></span> Back to Search");
          context.appendNewLine();
        }
        context.decreaseIndent();
        context.appendIndent();
        context.append("</a>");
        context.appendNewLine();
      }
    }
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }
  
  
  /**
   * Handles a previous or next click. The preamble shared by every helper works like this: if the
   * thread already holds the executor's session, the call joins it and leaves commit and cleanup
   * to the owner. Otherwise it opens a session with prolog, starts it, and closes it with epilog
   * in finally.
   */
  private void gotoPage(final boolean nextPage) {
    {
      ITransactionExecutor executor = this.executor;
      TransientStoreSession session = executor.getThreadSession();
      boolean shouldEpilog;
      if (session != null && session == executor.getSession()) {
        shouldEpilog = false;
      } else {
        session = executor.prolog();
        shouldEpilog = true;
      }
      try {
        if (shouldEpilog) {
          executor.start();
        }
        // A click can arrive before the calculation finishes; instead of waiting for the callback,
        // it takes the result now and keeps it for later renders.
        if (pageData == PageData.CALCULATING) {
          pageData = pageDataCalculator.getPageDataImmediately();
        }
            // Picks the url for the chosen direction. A null url means there is no neighbor that
            // way and leads to the info message instead of a redirect.
            final String url = nextPage ? pageData.getNextIssueUrl() : pageData.getPrevIssueUrl();
            if (url != null) {
              // Before redirecting, it passes QueryFetcher.put the fromIssueId parameter, the
              // target's id for the same direction, the project key and the trimmed query.
              new QueryFetcher().put((String)getTemplateParameters().get("fromIssueId"), nextPage ? pageData.getNextId() : pageData.getPrevId(), (String)getTemplateParameters().get("projectKey"), (String)getTemplateParameters().get("query"));
              // The response is JavaScript evaluated on the client. The url goes through
              // stringLiteral in both branches, so quotes in it cannot end the literal early.
              addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                @Override
                public void invoke(TBuilderContext context) {
                  {
                    context.appendIndent();
                    {
                      context.appendIndent();
                      // Internet Explorer branch: it sets the PAGE_CHANGED flag, then navigates by
                      // appending a temporary anchor with the target href and clicking it. Other
                      // browsers use Webr.Event.redirect with the same url.
                      context.append("if (Webr.util.Util.isIE) {");
                      context.appendNewLine();
                      context.increaseIndent();
                      {
                        context.appendIndent();
                        context.append("Webr.event.ResponseServerEventListener.PAGE_CHANGED = true;");
                        context.appendNewLine();
                        context.appendIndent();
                        context.append("var anchor = document.createElement(\"a\");");
                        context.appendNewLine();
                        context.appendIndent();
                        context.append("anchor.href = \"");
                        context.append(BaseHtmlStringUtil.stringLiteral(url));
                        context.append("\";");
                        context.appendNewLine();
                        context.appendIndent();
                        context.append("document.body.appendChild(anchor);");
                        context.appendNewLine();
                        context.appendIndent();
                        context.append("anchor.click();");
                        context.appendNewLine();
                      }
                      context.decreaseIndent();
                      context.appendIndent();
                      context.append("}");
                      context.append(" else {");
                      context.appendNewLine();
                      context.increaseIndent();
                      {
                        context.appendIndent();
                        context.append("Webr.Event.redirect(\"");
                        context.append(BaseHtmlStringUtil.stringLiteral(url));
                        context.append("\");");
                        context.appendNewLine();
                      }
                      context.decreaseIndent();
                      context.appendIndent();
                      context.append("}");
                      context.appendNewLine();
                    }
                    context.appendNewLine();
                    context.appendNewLine();
                  }
                }
              }, false, this)));
            } else {
              // Tells the user there is nothing to move to, such as "No next issue found", with
              // 3000 passed as the message's display duration.
              Widget.addCommandResponseSafe(FullScreenStatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(FullScreenStatusLine_HtmlTemplateComponent.this, "No " + (nextPage ? "next" : "previous") + " issue found", 3000));
            }
      } catch (Throwable ex) {
        if (shouldEpilog) {
          executor.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      } finally {
        // Closes only a session this call opened itself; a joined session belongs to the caller.
        if (shouldEpilog) {
          executor.epilog(session);
        }
      }
    }
  }
  
  private boolean showPrevUrl() {
    {
      ITransactionExecutor executor = this.executor;
      TransientStoreSession session = executor.getThreadSession();
      boolean shouldEpilog;
      if (session != null && session == executor.getSession()) {
        shouldEpilog = false;
      } else {
        session = executor.prolog();
        shouldEpilog = true;
      }
      try {
        if (shouldEpilog) {
          executor.start();
        }
        // True while pending, so the link is drawn before the neighbor is known. Otherwise only a
        // non-empty previous url shows it; both null and "" hide it.
        return pageData == PageData.CALCULATING || StringUtils.isNotEmpty(pageData.getPrevIssueUrl());
      } catch (Throwable ex) {
        if (shouldEpilog) {
          executor.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (shouldEpilog) {
          executor.epilog(session);
        }
      }
    }
  }
  
  private boolean showNextUrl() {
    {
      ITransactionExecutor executor = this.executor;
      TransientStoreSession session = executor.getThreadSession();
      boolean shouldEpilog;
      if (session != null && session == executor.getSession()) {
        shouldEpilog = false;
      } else {
        session = executor.prolog();
        shouldEpilog = true;
      }
      try {
        if (shouldEpilog) {
          executor.start();
        }
        // Mirrors showPrevUrl for the next direction.
        return pageData == PageData.CALCULATING || StringUtils.isNotEmpty(pageData.getNextIssueUrl());
      } catch (Throwable ex) {
        if (shouldEpilog) {
          executor.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (shouldEpilog) {
          executor.epilog(session);
        }
      }
    }
  }
  
  private String getIndexOfIssueString() {
    {
      ITransactionExecutor executor = this.executor;
      TransientStoreSession session = executor.getThreadSession();
      boolean shouldEpilog;
      if (session != null && session == executor.getSession()) {
        shouldEpilog = false;
      } else {
        session = executor.prolog();
        shouldEpilog = true;
      }
      try {
        if (shouldEpilog) {
          executor.start();
        }
        // A null index renders as "?". Otherwise the number is shown as it is, e.g. 7 becomes "7".
        return pageData.getIndexOfIssue() == null ? "?" : String.valueOf(pageData.getIndexOfIssue());
      } catch (Throwable ex) {
        if (shouldEpilog) {
          executor.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (shouldEpilog) {
          executor.epilog(session);
        }
      }
    }
  }
  
  private String getSizeString() {
    {
      ITransactionExecutor executor = this.executor;
      TransientStoreSession session = executor.getThreadSession();
      boolean shouldEpilog;
      if (session != null && session == executor.getSession()) {
        shouldEpilog = false;
      } else {
        session = executor.prolog();
        shouldEpilog = true;
      }
      try {
        if (shouldEpilog) {
          executor.start();
        }
        // The size is unknown until the calculation finishes, so CALCULATING gives "?" rather than
        // asking the sentinel for a size.
        return pageData == PageData.CALCULATING ? "?" : String.valueOf(pageData.getSize());
      } catch (Throwable ex) {
        if (shouldEpilog) {
          executor.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (shouldEpilog) {
          executor.epilog(session);
        }
      }
    }
  }
  
  /**
   * Server-side counterpart of the back link's href. It forces a pending result so the list opens
   * on the page that holds the issue, then queues a redirect response.
   */
  private void backToIssueListServer() {
    {
      ITransactionExecutor executor = this.executor;
      TransientStoreSession session = executor.getThreadSession();
      boolean shouldEpilog;
      if (session != null && session == executor.getSession()) {
        shouldEpilog = false;
      } else {
        session = executor.prolog();
        shouldEpilog = true;
      }
      try {
        if (shouldEpilog) {
          executor.start();
        }
        // Replaces the sentinel for good, so later renders show real data, as in gotoPage.
        if (pageData == PageData.CALCULATING) {
          pageData = pageDataCalculator.getPageDataImmediately();
        }
        Integer issueIndex = pageData.getIndexOfIssue();
    
        Widget.addCommandResponseSafe(FullScreenStatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(FullScreenStatusLine_HtmlTemplateComponent.this, getBackToIssueListUrl(issueIndex)));
      } catch (Throwable ex) {
        if (shouldEpilog) {
          executor.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (shouldEpilog) {
          executor.epilog(session);
        }
      }
    }
  }
  
  /**
   * Builds the Issues list URL for the current query and project, positioned at the page that
   * contains issueIndex.
   */
  private String getBackToIssueListUrl(Integer issueIndex) {
    {
      ITransactionExecutor executor = this.executor;
      TransientStoreSession session = executor.getThreadSession();
      boolean shouldEpilog;
      if (session != null && session == executor.getSession()) {
        shouldEpilog = false;
      } else {
        session = executor.prolog();
        shouldEpilog = true;
      }
      try {
        if (shouldEpilog) {
          executor.start();
        }
        // Stays null when the index is unknown, so the p query parameter is built with a null
        // value.
        Integer issuePageNumber = null;
        // Integer division rounds down to the first offset of the page. For example, index 23 with
        // 10 per page gives 23/10 = 2, then 2*10 = 20, and index 9 gives 0. resultsPerPage must be
        // present and non-zero for this to work.
        if (issueIndex != null) {
          int perPage = (Integer)getTemplateParameters().get("resultsPerPage");
          // offset of the first issue on the page that contains the issue
          issuePageNumber = (issueIndex / perPage) * perPage;
        }
        // Joins the Issues template URI, carrying q, projectKey and p, with an #issueid fragment
        // naming the current issue. A removed issue entity gets no fragment, leaving only the list
        // URL.
        return UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", (String)getTemplateParameters().get("query"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", (String)getTemplateParameters().get("projectKey"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", issuePageNumber, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))) + (EntityOperations.isRemoved((Entity)getTemplateParameters().get("issue")) ? "" : "#issueid=" + ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getId((Entity)getTemplateParameters().get("issue")));
      } catch (Throwable ex) {
        if (shouldEpilog) {
          executor.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (shouldEpilog) {
          executor.epilog(session);
        }
      }
    }
  }
}
