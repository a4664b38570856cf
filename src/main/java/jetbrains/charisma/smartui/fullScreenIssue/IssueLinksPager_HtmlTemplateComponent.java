/*
 * Renders a pager toolbar with first, previous, numbered page, next and last links, plus a total
 * count, all driven by the PagerInfo stored under the "pagerInfo" template parameter.
 * renderTemplate reads that PagerInfo to mark links disabled or current and to choose which page
 * buttons and ellipses appear. The click handlers read it again when the click arrives and pass a
 * guard flag and a target first-row index to getPage. getPage runs the "pagerClick" callback
 * inside the executor's transaction when the guard holds. A client-side Pager script object is
 * also emitted and given the ids of the four navigation links.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinksPager_HtmlTemplateComponent extends TemplateComponent {

  public IssueLinksPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String objectName, Map<String, Object> otherParameters) {
    super(null, parentTemplateComponent, objectName, otherParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String objectName) {
    super(null, parentTemplateComponent, objectName);
  }

  public IssueLinksPager_HtmlTemplateComponent(TemplateActionController templateActionController, String objectName, Map<String, Object> otherParameters) {
    super(templateActionController, null, objectName, otherParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String objectName, Map<String, Object> otherParameters) {
    super(templateActionController, parentTemplateComponent, objectName, otherParameters);
  }

  /**
   * Constructors without an object name register the component under the fixed name
   * "IssueLinksPager"; those without a controller or parent pass null for them.
   */
  public IssueLinksPager_HtmlTemplateComponent(Map<String, Object> otherParameters) {
    super(null, null, "IssueLinksPager", otherParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent() {
    super(null, null, "IssueLinksPager");
  }

  @Override
  protected void initEventHandlers() {
    // First page always targets row 0, guarded by hasPrevPage, so a click while already on the
    // first page invokes no callback.
    addEventHandler(new TemplateEventHandler(this.getWidget("firstPageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueLinksPager_HtmlTemplateComponent.this.getPage(((PagerInfo)IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).hasPrevPage(), 0);
      }
    }));
    // Previous page targets getPrevPageFirstRow under the same hasPrevPage guard that
    // renderTemplate uses to add the disabled class.
    addEventHandler(new TemplateEventHandler(this.getWidget("prevPageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueLinksPager_HtmlTemplateComponent.this.getPage(((PagerInfo)IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).hasPrevPage(), ((PagerInfo)IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow());
      }
    }));
    // The button index arrives as request parameter 0, which the render loop writes into each
    // pageLink's p0 attribute; the guard is negated isCurrentPageButton, so clicking the current
    // page's button does nothing. For example, clicking button 3 while button 3 is current gives
    // cond false and no callback.
    addEventHandler(new TemplateEventHandler(this.getWidget("pageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueLinksPager_HtmlTemplateComponent.this.getPage(!(((PagerInfo)IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).isCurrentPageButton(HtmlComponentUtil.getParameter(0, Integer.class).intValue())), ((PagerInfo)IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow(HtmlComponentUtil.getParameter(0, Integer.class).intValue()));
      }
    }));
    // Next and last both use hasNextPage as their guard and differ only in the row they target.
    addEventHandler(new TemplateEventHandler(this.getWidget("nextPageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueLinksPager_HtmlTemplateComponent.this.getPage(((PagerInfo)IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo)IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).getNextPageFirstRow());
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("lastPageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueLinksPager_HtmlTemplateComponent.this.getPage(((PagerInfo)IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo)IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).getLastPageFirstRow());
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // getPage reads this.executor for every click, so its transaction handling depends on the
    // executor assigned here.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> argumentDefs, TBuilderContext textContext) {
    String refreshHTMLElementId;
    // The refresh id is the "id" parameter if given, otherwise the full labeled input name of
    // "commentsPager"; the outer div gets the same id so a refresh can replace this whole toolbar.
    refreshHTMLElementId = ParameterUtil.getParameterString("id", textContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsPager"));
    this.setRefreshElementId(refreshHTMLElementId);
    // When the hidden render succeeds, none of the toolbar markup below is written.
    if (this.tryRenderHidden(argumentDefs, textContext, refreshHTMLElementId)) {
      return;
    }
    textContext.appendIndent();
    textContext.append("<div");
    textContext.append(" cn=\"");
    // The cn attribute carries the component's ref path, tying the element back to this template
    // component.
    textContext.append(textContext.getCurrentTemplateComponent().getRefPath("commentsPager"));
    textContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(textContext);
    textContext.append(" id=\"");
    // Ids go through checkId and then HTML escaping before they are written into the attribute.
    textContext.append(HtmlStringUtil.html(textContext.checkId("id", textContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsPager"))));
    textContext.append("\"");
    // ADDITIONAL TAG ATTRIBUTES (G)
    {
      textContext.append(" class=\"jt-toolbar jt-player\"");
    }
    textContext.append(">");
    textContext.appendNewLine();
    textContext.increaseIndent();
    textContext.appendIndent();
    textContext.append("<div>");
    textContext.appendNewLine();
    textContext.increaseIndent();
    textContext.appendIndent();
    textContext.append("<div class=\"jt-toolbar-item-d\">");
    textContext.appendNewLine();
    textContext.increaseIndent();
    textContext.appendIndent();
    textContext.append("<a");
    textContext.append(" cn=\"");
    textContext.append(textContext.getCurrentTemplateComponent().getRefPath("firstPageLink"));
    textContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(textContext);
    textContext.append(" id=\"");
    textContext.append(HtmlStringUtil.html(textContext.checkId("id", textContext.getCurrentTemplateComponent().getFullLabeledInputName("firstPageLink"))));
    textContext.append("\"");
    textContext.append(" title=\"");
    // The tooltip shows the presentation of the "FirstPage" keystroke taken from the keyContainer
    // bean; the other navigation links use their own keystroke names in the same way.
    textContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("FirstPage").getPresentation()));
    textContext.append("\"");
    // ADDITIONAL TAG ATTRIBUTES (G)
    {
      textContext.append(" class=\"jt-player-item ");
      // The disabled class follows the same hasPrevPage test that guards the click handler, so the
      // visual state matches the server-side behaviour.
      if (!(((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
        textContext.append("jt-player-disabled");
      }
      textContext.append(" jt-player-first\"");
      textContext.append(" href=\"");
      // The href does nothing in the browser; clicks are routed through the cn-bound event
      // handlers instead.
      textContext.append(HtmlStringUtil.html("javascript:void(0)"));
      textContext.append("\"");
    }
    textContext.append(">");
    textContext.append("&nbsp;");
    textContext.append("</a>");
    textContext.appendNewLine();
    textContext.appendIndent();
    // Appending an empty string between indent and newline writes a blank line only.
    textContext.append("");
    textContext.appendNewLine();
    textContext.decreaseIndent();
    textContext.appendIndent();
    textContext.append("</div>");
    textContext.appendNewLine();
    textContext.appendIndent();
    textContext.append("<div class=\"jt-toolbar-item-d\">");
    textContext.appendNewLine();
    textContext.increaseIndent();
    textContext.appendIndent();
    textContext.append("<a");
    textContext.append(" cn=\"");
    textContext.append(textContext.getCurrentTemplateComponent().getRefPath("prevPageLink"));
    textContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(textContext);
    textContext.append(" id=\"");
    textContext.append(HtmlStringUtil.html(textContext.checkId("id", textContext.getCurrentTemplateComponent().getFullLabeledInputName("prevPageLink"))));
    textContext.append("\"");
    textContext.append(" title=\"");
    textContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation()));
    textContext.append("\"");
    // ADDITIONAL TAG ATTRIBUTES (G)
    {
      textContext.append(" class=\"jt-player-item ");
      // The previous link uses the same hasPrevPage test as the first link, so the two are enabled
      // or disabled together.
      if (!(((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
        textContext.append("jt-player-disabled");
      }
      textContext.append(" jt-player-prev\"");
      textContext.append(" href=\"");
      textContext.append(HtmlStringUtil.html("javascript:void(0)"));
      textContext.append("\"");
    }
    textContext.append(">");
    textContext.append("&nbsp;");
    textContext.append("</a>");
    textContext.appendNewLine();
    textContext.decreaseIndent();
    textContext.appendIndent();
    textContext.append("</div>");
    textContext.appendNewLine();
    // An ellipsis cell appears before the buttons only when PagerInfo reports hidden buttons on
    // the leading side; it has no link and handles no clicks.
    if (((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
      textContext.appendIndent();
      textContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
      textContext.appendNewLine();
      textContext.increaseIndent();
      textContext.appendIndent();
      textContext.append("<div");
      textContext.append(">");
      textContext.append("...");
      textContext.append("</div>");
      textContext.appendNewLine();
      textContext.decreaseIndent();
      textContext.appendIndent();
      textContext.append("</div>");
      textContext.appendNewLine();
    }
    // Each visible page button becomes one pageLink anchor. All of them share the pageLink ref
    // path and are told apart by the p0 value, which is the index converted to a string by the
    // typeConvertManager bean.
    for (Integer pageButtonIndex : ((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonsIndexes()) {
      textContext.appendIndent();
      textContext.append("<div class=\"jt-toolbar-item-d\">");
      textContext.appendNewLine();
      textContext.increaseIndent();
      textContext.appendIndent();
      textContext.append("<a");
      textContext.append(" cn=\"");
      textContext.append(textContext.getCurrentTemplateComponent().getRefPath("pageLink"));
      textContext.append("\"");
      textContext.append(" p0=\"");
      textContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(pageButtonIndex)));
      textContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(textContext);
      textContext.append(" id=\"");
      // Passing the button index to checkId gives each repeated pageLink its own id.
      textContext.append(HtmlStringUtil.html(textContext.checkId("id", textContext.getCurrentTemplateComponent().getFullLabeledInputName("pageLink"), pageButtonIndex)));
      textContext.append("\"");
      // ADDITIONAL TAG ATTRIBUTES (G)
      {
        textContext.append(" class=\"jt-player-item ");
        // Only the button for which isCurrentPageButton is true gets the current-page class; the
        // others get just "jt-player-item".
        if (((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(pageButtonIndex)) {
          textContext.append("jt-player-current");
        }
        textContext.append("\"");
        textContext.append(" href=\"");
        textContext.append(HtmlStringUtil.html("javascript:void(0)"));
        textContext.append("\"");
      }
      textContext.append(">");
      // The visible label comes from getPageButtonPage, so the text a user sees can differ from
      // the index sent back in p0.
      textContext.append(HtmlStringUtil.html(((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonPage(pageButtonIndex)));
      textContext.append("</a>");
      textContext.appendNewLine();
      textContext.appendIndent();
      textContext.append("");
      textContext.appendNewLine();
      textContext.decreaseIndent();
      textContext.appendIndent();
      textContext.append("</div>");
      textContext.appendNewLine();
    }
    // The trailing ellipsis mirrors the leading one, shown only when PagerInfo reports hidden
    // buttons after the visible range.
    if (((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
      textContext.appendIndent();
      textContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
      textContext.appendNewLine();
      textContext.increaseIndent();
      textContext.appendIndent();
      textContext.append("<div");
      textContext.append(">");
      textContext.append("...");
      textContext.append("</div>");
      textContext.appendNewLine();
      textContext.decreaseIndent();
      textContext.appendIndent();
      textContext.append("</div>");
      textContext.appendNewLine();
    }
    textContext.appendIndent();
    textContext.append("<div class=\"jt-toolbar-item-d\">");
    textContext.appendNewLine();
    textContext.increaseIndent();
    textContext.appendIndent();
    textContext.append("<a");
    textContext.append(" cn=\"");
    textContext.append(textContext.getCurrentTemplateComponent().getRefPath("nextPageLink"));
    textContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(textContext);
    textContext.append(" id=\"");
    textContext.append(HtmlStringUtil.html(textContext.checkId("id", textContext.getCurrentTemplateComponent().getFullLabeledInputName("nextPageLink"))));
    textContext.append("\"");
    textContext.append(" title=\"");
    textContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation()));
    textContext.append("\"");
    // ADDITIONAL TAG ATTRIBUTES (G)
    {
      textContext.append(" class=\"jt-player-item ");
      // Next and last share the hasNextPage test, so they become disabled together on the final
      // page.
      if (!(((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
        textContext.append("jt-player-disabled");
      }
      textContext.append(" jt-player-next\"");
      textContext.append(" href=\"");
      textContext.append(HtmlStringUtil.html("javascript:void(0)"));
      textContext.append("\"");
    }
    textContext.append(">");
    textContext.append("&nbsp;");
    textContext.append("</a>");
    textContext.appendNewLine();
    textContext.decreaseIndent();
    textContext.appendIndent();
    textContext.append("</div>");
    textContext.appendNewLine();
    textContext.appendIndent();
    textContext.append("<div class=\"jt-toolbar-item-d\">");
    textContext.appendNewLine();
    textContext.increaseIndent();
    textContext.appendIndent();
    textContext.append("<a");
    textContext.append(" cn=\"");
    textContext.append(textContext.getCurrentTemplateComponent().getRefPath("lastPageLink"));
    textContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(textContext);
    textContext.append(" id=\"");
    textContext.append(HtmlStringUtil.html(textContext.checkId("id", textContext.getCurrentTemplateComponent().getFullLabeledInputName("lastPageLink"))));
    textContext.append("\"");
    textContext.append(" title=\"");
    textContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("LastPage").getPresentation()));
    textContext.append("\"");
    // ADDITIONAL TAG ATTRIBUTES (G)
    {
      textContext.append(" class=\"jt-player-item ");
      if (!(((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
        textContext.append("jt-player-disabled");
      }
      textContext.append(" jt-player-last\"");
      textContext.append(" href=\"");
      textContext.append(HtmlStringUtil.html("javascript:void(0)"));
      textContext.append("\"");
    }
    textContext.append(">");
    textContext.append("&nbsp;");
    textContext.append("</a>");
    textContext.appendNewLine();
    textContext.appendIndent();
    textContext.appendNewLine();
    // The script goes into the "__JAVASCRIPT_CONTENT__" block rather than inline. It builds a
    // Pager whose href options look up the four navigation link widgets by id; stringLiteral
    // escapes each id for the quoted JavaScript string.
    textContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    textContext.appendIndent();
    textContext.append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(\"");
    textContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(textContext.getCurrentTemplateComponent(), "firstPageLink"))));
    textContext.append("\", []), prevPageHref: cr.findGlobal(\"");
    textContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(textContext.getCurrentTemplateComponent(), "prevPageLink"))));
    textContext.append("\", []), nextPageHref: cr.findGlobal(\"");
    textContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(textContext.getCurrentTemplateComponent(), "nextPageLink"))));
    textContext.append("\", []), lastPageHref: cr.findGlobal(\"");
    textContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(textContext.getCurrentTemplateComponent(), "lastPageLink"))));
    textContext.append("\", [])});");
    textContext.appendNewLine();
    textContext.endContentBlock();
    // This decrease matches the increase made when the last link's item div opened; the JavaScript
    // block sits inside that div in the markup.
    textContext.decreaseIndent();
    textContext.appendIndent();
    textContext.append("</div>");
    textContext.appendNewLine();
    textContext.appendIndent();
    // The total is shown in a separate non-link toolbar item after the navigation links.
    textContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
    textContext.appendNewLine();
    textContext.increaseIndent();
    textContext.appendIndent();
    textContext.append("Total: <b>");
    // getTotalSize is HTML-escaped before it is written into the bold element.
    textContext.append(HtmlStringUtil.html(((PagerInfo)textContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize()));
    textContext.append("</b>");
    textContext.appendNewLine();
    textContext.decreaseIndent();
    textContext.appendIndent();
    textContext.append("</div>");
    textContext.appendNewLine();
    // The next two closes end the inner wrapper div and then the outer div that carries the
    // refresh id, each undoing one increaseIndent.
    textContext.decreaseIndent();
    textContext.appendIndent();
    textContext.append("</div>");
    textContext.appendNewLine();
    textContext.decreaseIndent();
    textContext.appendIndent();
    textContext.append("</div>");
    textContext.appendNewLine();
  }

  /**
   * Runs the "pagerClick" callback with issueOfIndex as the first row of the requested page, but
   * only when cond is true. Even when cond is false, a transaction owned by this call is still
   * opened and closed.
   */
  public void getPage(boolean cond, int issueOfIndex) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    // This call owns a session only when the thread has none or its session is not the executor's.
    // In that case it opens one with prolog, starts it, and must close it in epilog; otherwise it
    // runs inside the caller's session and leaves the lifecycle to the caller.
    boolean sessionLocal = session == null || session != exec.getSession();
    if (sessionLocal) {
      session = exec.prolog();
    }
    try {
      if (sessionLocal) {
        exec.start();
      }
      // The callback is a one-argument void function read from the "pagerClick" template parameter
      // at click time, so the component owner decides what changing the page means.
      if (cond) {
        ((_FunctionTypes._void_P1_E0)this.getTemplateParameters().get("pagerClick")).invoke(issueOfIndex);
      }
    }
    catch (Throwable ex) {
      // For a session owned by this call, the executor handles the failure and DoNothingException
      // is thrown in place of the original exception.
      if (sessionLocal) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      // Inside an inherited session, unchecked exceptions propagate unchanged and checked ones are
      // wrapped in a RuntimeException, leaving handling to the session's owner.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      // The finally block closes the session on success and on failure, and only when this call
      // opened it.
      if (sessionLocal) {
        exec.epilog(session);
      }
    }
  }
}
