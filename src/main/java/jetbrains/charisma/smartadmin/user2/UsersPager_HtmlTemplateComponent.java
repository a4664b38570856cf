/*
 * Renders the paging toolbar for a user list as HTML and builds the URL behind each of its page
 * links. It shows a "Found: N users" count and, when the total exceeds the page size, that page
 * size. It then emits first, previous, numbered, next and last links, plus a script that hands the
 * four navigation link widgets to a client-side pager. renderTemplate reads everything from the
 * template parameters: "pagerInfo" (a PagerInfo) and "perPage" for layout, and "query", "group",
 * "role", "permission", "project", "online" and "reporter" inside getPageUrl. getPageUrl runs its
 * URL building through the executor set in createExecutor. onEnter fills in "online" before
 * rendering.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UsersPager_HtmlTemplateComponent extends TemplateComponent {
  public UsersPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UsersPager_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UsersPager_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With only a parameter map, the template name defaults to "UsersPager", and both the action
   * controller and the parent component are null.
   */
  public UsersPager_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersPager", templateParameters);
  }

  public UsersPager_HtmlTemplateComponent() {
    super(null, null, "UsersPager");
  }

  @Override
  protected void createExecutor() {
    // getPageUrl reads this.executor for every link URL, so the executor must exist before
    // renderTemplate builds any href.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Stores an explicit false for "online" when the caller gave none, so the (Boolean) cast in
    // getPageUrl always finds a value to pass as the "online" query parameter.
    if (this.getTemplateParameters().get("online") == null) {
      this.getTemplateParameters().put("online", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from ParameterUtil for the "id" parameter, with the full labeled input
    // name of "bottomToolbar" as the second argument. The same id is registered as the refresh
    // element, and if tryRenderHidden returns true nothing else is rendered.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bottomToolbar"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bottomToolbar"));
    builderContext.append("\"");
    // The attributes added here belong to the outer toolbar div, because they are appended before
    // its opening tag is closed at the ">" below.
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // attribute: id      
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bottomToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar jt-player\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append(InlineClassIdMap.getInstance().getId("UsersPager_r6f7zo_a0a0a0a0a0a0"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Found: ");
    // Calls getTotalSize on the "pagerInfo" parameter. If that parameter is absent, the method
    // call throws a NullPointerException before any link is rendered.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize()));
    builderContext.append(" users ");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The page-size block appears only when the total strictly exceeds "perPage". For example, 45
    // users with perPage 20 shows "Users per page: 20", while exactly 20 users hides it. A missing
    // "perPage" fails when the Integer is unboxed.
    if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() > (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("perPage")) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Users per page: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(webr.framework.function.HtmlStringUtil.html((java.lang.Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("perPage")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the right-hand info div opened with class jt-toolbar-d-right. The navigation links go
    // into the plain div opened next.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("firstPageLink"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // attribute: id      
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("firstPageLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip is the presentation of the "FirstPage" key stroke from the "keyContainer" bean,
    // so the hint tracks whatever key binding that container holds.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("FirstPage").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-player-item ");
    // The same hasPrevPage test drives both the disabled class here and the enabled flag of the
    // href below, so a greyed-out button also gets a non-navigating link.
    if (!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-first\"");
    // attribute: href
    builderContext.append(" href=\"");
    // The first-page link targets start row 0. When there is no previous page, getPageUrl returns
    // "javascript:void(0)" instead of a Users URL.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), 0)));
    builderContext.append("\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string between an indent and a newline leaves a blank indented line after
    // the anchor.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prevPageLink"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // attribute: id      
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prevPageLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-player-item ");
    if (!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-prev\"");
    // attribute: href
    builderContext.append(" href=\"");
    // Uses the previous page's first row as the target. Like the first-page link, it is disabled
    // exactly when hasPrevPage is false.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow())));
    builderContext.append("\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // An ellipsis item stands in for page buttons hidden before the visible range; the matching
    // trailing check comes after the loop.
    if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">...</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Each value from getPageButtonsIndexes is used in several ways: as the "p0" attribute, as a
    // suffix that makes the element id unique, as the argument for the current-page test, as the
    // source of the link's first row, and as the source of the displayed page number.
    for (Integer _id : ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonsIndexes()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The button index is turned into text through the "typeConvertManager" bean before being
      // HTML-escaped into "p0".
      builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(_id)));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // attribute: id      
      builderContext.append(" id=\"");
      // Passing _id to checkId as an extra argument distinguishes the ids of the repeated
      // "pageLink" anchors, which all share one labeled input name.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageLink"), _id)));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      // Only the button for which isCurrentPageButton is true gets jt-player-current. Other
      // buttons keep just jt-player-item.
      if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(_id)) {
        builderContext.append("jt-player-current");
      }
      builderContext.append("\"");
      // attribute: href
      builderContext.append(" href=\"");
      // The enabled flag is the negation of isCurrentPageButton, so the current page's button
      // links to "javascript:void(0)". Every other button links to the first row of its own page.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPageUrl(!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(_id)), ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow(_id))));
      builderContext.append("\">");
      // The visible label is getPageButtonPage(_id), not _id itself, so the text shown can differ
      // from the index used for ids and "p0".
      builderContext.append(webr.framework.function.HtmlStringUtil.html(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonPage(_id)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Mirrors the leading ellipsis: it is shown only when PagerInfo reports page buttons hidden
    // after the visible range.
    if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">...</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextPageLink"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // attribute: id      
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextPageLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-player-item ");
    // hasNextPage controls both this disabled class and the enabled flag of the next-page href,
    // keeping the two consistent.
    if (!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-next\"");
    // attribute: href
    builderContext.append(" href=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getNextPageFirstRow())));
    builderContext.append("\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lastPageLink"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // attribute: id      
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastPageLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("LastPage").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-player-item ");
    // The last-page link is disabled under the same condition as the next-page link: no next page
    // exists.
    if (!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-last\"");
    // attribute: href
    builderContext.append(" href=\"");
    // Targets the first row of the last page, which getPageUrl places in the "start" query
    // parameter when a next page exists.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getLastPageFirstRow())));
    builderContext.append("\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the "__JAVASCRIPT_CONTENT__" content block between startContentBlock
    // and endContentBlock, not into the markup stream. It builds a charisma.smartui.Pager whose
    // four hrefs are found with cr.findGlobal from the widget ids of the first, prev, next and
    // last links, each escaped as a string literal.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(\"");
    builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(jetbrains.mps.webr.runtime.templateComponent.Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "firstPageLink"))));
    builderContext.append("\", []), prevPageHref: cr.findGlobal(\"");
    builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(jetbrains.mps.webr.runtime.templateComponent.Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "prevPageLink"))));
    builderContext.append("\", []), nextPageHref: cr.findGlobal(\"");
    builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(jetbrains.mps.webr.runtime.templateComponent.Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "nextPageLink"))));
    builderContext.append("\", []), lastPageHref: cr.findGlobal(\"");
    builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(jetbrains.mps.webr.runtime.templateComponent.Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "lastPageLink"))));
    builderContext.append("\", [])});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // The last-page item's div is still open at this point. These three closing tags close that
    // item, then the link container, then the outer toolbar div, and each decreaseIndent undoes
    // one earlier increaseIndent.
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
  }

  /**
   * Returns the Users template URL for a page link, or "javascript:void(0)" when enabled is false.
   * Callers pass a first row into targetPage, which becomes the "start" query parameter; for
   * example, getPageUrl(true, 40) yields start 40, and getPageUrl(false, 40) ignores the 40. The
   * current filter parameters are copied into the query so that paging keeps them.
   */
  public String getPageUrl(boolean enabled, int targetPage) {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = null;
    // A new transaction is begun only when the thread has no session or has one that differs from
    // the executor's session. Otherwise the call runs inside the caller's existing session, and
    // prolog, start and epilog are all skipped.
    boolean __local_startedTransaction__ = null == (transientSession = transactionExecutor.getThreadSession()) || transientSession != transactionExecutor.getSession();
    if (__local_startedTransaction__) {
      // prolog returns the session that the finally block later hands to epilog, so it must be
      // kept in transientSession.
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (__local_startedTransaction__) {
        transactionExecutor.start();
      }

            // Every QueryParameter is converted through the "typeConvertManager" bean. The entity
            // filters (group, role, permission, project) and the reporter filter are taken
            // straight from the template parameters, so any of them may be null when a filter is
            // unset.
            return enabled ? UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter("query", (String) getTemplateParameters().get("query"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("start", targetPage, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("group", (Entity) getTemplateParameters().get("group"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("role", (Entity) getTemplateParameters().get("role"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("permission", (Entity) getTemplateParameters().get("permission"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("project", (Entity) getTemplateParameters().get("project"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("online", (Boolean) getTemplateParameters().get("online"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("reporter", (ReporterFilter) getTemplateParameters().get("reporter"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))) : "javascript:void(0)";
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor's handleException deals with the
      // failure, and a DoNothingException is thrown in place of the original exception.
      if (__local_startedTransaction__) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      // Inside a borrowed transaction, a runtime exception is rethrown unchanged and a checked one
      // is wrapped in RuntimeException, leaving handling to the outer transaction's owner.
      if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs in finally only for a transaction begun here. This closes it after both a
      // normal return and a thrown exception, including the DoNothingException path.
      if (__local_startedTransaction__) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
}
