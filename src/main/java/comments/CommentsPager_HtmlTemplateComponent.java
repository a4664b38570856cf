/*
 * Renders the comment pager toolbar as HTML. It writes first and previous links, a window of
 * numbered page buttons with "..." markers for hidden leading or trailing buttons, then next and
 * last links, a script that creates a client-side Pager, and a total count. All paging state comes
 * from the "pagerInfo" template parameter, which is cast to PagerInfo and read afresh at each use.
 * Each link's href comes from getPageUrl, which builds a CommentWidget URI carrying issueId and
 * the target first row, or returns a javascript:void(0) placeholder when the link is disabled.
 * getPageUrl opens its own transaction through the executor only when the thread is not already in
 * the executor's session.
 */
package comments;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component registered as "CommentsPager". Rendering needs a PagerInfo under "pagerInfo",
 * and building URLs needs a String under "issueId", both in the template parameters.
 */
public class CommentsPager_HtmlTemplateComponent extends TemplateComponent {

  /**
   * A component built under a parent passes a null action controller. The variants that take no
   * name fix the template name to "CommentsPager".
   */
  public CommentsPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CommentsPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public CommentsPager_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CommentsPager_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone form: no action controller and no parent, with the given parameters attached under
   * the fixed template name.
   */
  public CommentsPager_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "CommentsPager", templateParameters);
  }
  public CommentsPager_HtmlTemplateComponent() {
    super(null, null, "CommentsPager");
  }

  /**
   * getPageUrl decides whether to open a transaction by comparing getThreadSession with getSession
   * on this executor. The executor chosen here therefore governs that choice.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the pager markup into builderContext, opening each element with increaseIndent and
   * closing it with decreaseIndent. The toolbar is an outer div holding one inner div, and every
   * button sits in its own jt-toolbar-item-d div. The current template component is cast back to
   * this class to reach getPageUrl, so the component being rendered must be a
   * CommentsPager_HtmlTemplateComponent.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id;
    // The element id is looked up under "id", with the labeled input name for commentsPager passed
    // alongside. It is registered as the refresh element id before the hidden check, so the
    // registration holds even when rendering stops early.
    id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsPager"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, none of the toolbar below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of the named reference. Each link below repeats this
    // cn, template-parameter-attributes and checked-id pattern with its own reference name.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsPager"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id attribute goes through checkId under "id" and is HTML-escaped like every other
    // dynamic attribute value here.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsPager"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar jt-player\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-toolbar-item-d\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("firstPageLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("firstPageLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip is the presentation of the "FirstPage" keystroke from the keyContainer bean,
    // escaped for use inside an attribute.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("FirstPage").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-player-item ");
    // The class list is assembled piecewise. With no previous page it reads "jt-player-item
    // jt-player-disabled jt-player-first". Otherwise the disabled token is left out and a double
    // space remains before jt-player-first.
    if (!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-first");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // The first-page link always targets row 0, but it is enabled by hasPrevPage. On the first
    // page its href is therefore the javascript:void(0) placeholder instead of a URI.
    builderContext.append(HtmlStringUtil.html(((CommentsPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), 0)));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("&nbsp;");
    builderContext.append("</");
    builderContext.append("a");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-toolbar-item-d\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prevPageLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prevPageLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The previous link uses the "PrevPage" keystroke and the same hasPrevPage test as the first
    // link, so the two are always enabled or disabled together.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-player-item ");
    if (!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-prev");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // The target row is getPrevPageFirstRow. This value is passed even when the link is disabled,
    // but getPageUrl ignores it in that case.
    builderContext.append(HtmlStringUtil.html(((CommentsPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow())));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("&nbsp;");
    builderContext.append("</");
    builderContext.append("a");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
    // When PagerInfo reports hidden leading buttons, a non-clickable "..." item is written. Its
    // borderNoneHover class keeps it apart from the link items.
    if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("div class=\"jt-toolbar-item-d borderNoneHover\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("div");
      builderContext.append(">");
      builderContext.append("...");
      builderContext.append("</");
      builderContext.append("div");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</");
      builderContext.append("div");
      builderContext.append(">");
      builderContext.appendNewLine();
    }
    // Writes one item per index returned by getPageButtonsIndexes. If that collection is empty, no
    // numbered buttons appear and only the navigation links, any ellipses and the total are
    // written.
    for (Integer pageIndex : ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonsIndexes()) {
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("div class=\"jt-toolbar-item-d\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageLink"));
      builderContext.append("\"");
      // Every page button shares the "pageLink" ref path. The p0 attribute carries the button's
      // index, converted to text by the typeConvertManager bean, to tell the buttons apart.
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(pageIndex)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // checkId receives pageIndex as an extra argument, so each button's id is derived from both
      // the labeled input name and its index.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageLink"), pageIndex)));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      // Only the button that PagerInfo reports as current gets jt-player-current. The other
      // buttons keep the bare jt-player-item class followed by a trailing space.
      if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(pageIndex)) {
        builderContext.append("jt-player-current");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The current page's button is disabled by passing isEnabled=false, which gives it the
      // placeholder href. Every other button links to the first row of the page PagerInfo maps to
      // its index.
      builderContext.append(HtmlStringUtil.html(((CommentsPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(pageIndex.intValue()), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow(pageIndex.intValue()))));
      builderContext.append("\"");
      builderContext.append(">");
      // The visible label is the page number that getPageButtonPage returns for the index, not the
      // index itself.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonPage(pageIndex.intValue()))));
      builderContext.append("</");
      builderContext.append("a");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</");
      builderContext.append("div");
      builderContext.append(">");
      builderContext.appendNewLine();
    }
    // Mirrors the leading marker: a "..." item follows the buttons only when PagerInfo reports
    // hidden trailing buttons.
    if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("div class=\"jt-toolbar-item-d borderNoneHover\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("div");
      builderContext.append(">");
      builderContext.append("...");
      builderContext.append("</");
      builderContext.append("div");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</");
      builderContext.append("div");
      builderContext.append(">");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-toolbar-item-d\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextPageLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextPageLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The next link takes its tooltip from the "NextPage" keystroke.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-player-item ");
    // The next and last links both depend on hasNextPage, so on the final page both carry
    // jt-player-disabled and the placeholder href.
    if (!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage()) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-next");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // The next link targets getNextPageFirstRow.
    builderContext.append(HtmlStringUtil.html(((CommentsPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getNextPageFirstRow())));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("&nbsp;");
    builderContext.append("</");
    builderContext.append("a");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-toolbar-item-d\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lastPageLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastPageLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("LastPage").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-player-item ");
    if (!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage()) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-last");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // The last link targets getLastPageFirstRow.
    builderContext.append(HtmlStringUtil.html(((CommentsPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getLastPageFirstRow())));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("&nbsp;");
    builderContext.append("</");
    builderContext.append("a");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script lines are wrapped in the content block keyed __JAVASCRIPT_CONTENT__, which is
    // opened while the last-page item div is still open. The script builds a
    // charisma.smartui.Pager from the four navigation link widgets.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(\"");
    // Each widget id is looked up by its reference name and passed through stringLiteral before it
    // is placed inside the double-quoted cr.findGlobal argument. The script refers to the same
    // four references (firstPageLink, prevPageLink, nextPageLink, lastPageLink) that the anchors
    // above use.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "firstPageLink"))));
    builderContext.append("\", []), prevPageHref: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "prevPageLink"))));
    builderContext.append("\", []), nextPageHref: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "nextPageLink"))));
    builderContext.append("\", []), lastPageHref: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "lastPageLink"))));
    builderContext.append("\", [])});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Closes the last-page item div that was left open around the script block.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-toolbar-item-d borderNoneHover\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Total: <b>");
    // Total shows getTotalSize from PagerInfo, boxed and HTML-escaped, and does not depend on
    // which page is shown.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize())));
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The first decrease-and-close ends the inner wrapper div, and the second ends the outer
    // commentsPager div. This balances the two increaseIndent calls made at the top.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
  }

  /**
   * Returns a CommentWidget template URI built on issueId, with query parameters issueId and p. p
   * is set to targetPageFirstRow, so isEnabled=true with row 20 yields a p parameter of 20. When
   * isEnabled is false it returns "javascript:void(0)". The transaction handling below runs in
   * both cases, including when no URI is built.
   */
  public String getPageUrl(final boolean isEnabled, final int targetPageFirstRow) {
    TransientStoreSession s = this.executor.getThreadSession();
    boolean executeInsideTransaction = false;
    // A new transaction is opened only when the thread has no session or holds one other than the
    // executor's. Otherwise the call runs inside the caller's transaction.
    if (s == null || s != this.executor.getSession()) {
      executeInsideTransaction = true;
      s = this.executor.prolog();
    }
    try {
      if (executeInsideTransaction) {
        // start is called only on a session this call opened with prolog.
        this.executor.start();
      }
      // issueId is cast to String, so a non-String value under that key fails here with a
      // ClassCastException. That exception then goes through the catch below.
      return (isEnabled)? UrlUtil.getHtmlTemplateUri("CommentWidget", "issueId", new QueryParameter("issueId", (String)this.getTemplateParameters().get("issueId"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", Integer.valueOf(targetPageFirstRow), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) : "javascript:void(0)";
    } catch(Throwable ex) {
      // If this call owns the transaction, the failure is passed to handleException and a
      // DoNothingException is thrown instead of the original. If the caller owns it,
      // RuntimeExceptions propagate unchanged and other Throwables, errors included, are wrapped
      // in a RuntimeException.
      if (executeInsideTransaction) {
        this.executor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs in finally with the session returned by prolog, so a transaction this call
      // opened is closed on return and on every exception path.
      if (executeInsideTransaction) {
        this.executor.epilog(s);
      }
    }
  }
}
