/*
 * Renders a paging toolbar for an issue list as HTML and connects it to client script.
 * renderTemplate reads the "pagerInfo", "createdIssuesCount", "searchRequest" and "filterData"
 * template parameters. On the left it writes first, previous, numbered, next and last page links;
 * on the right it writes a found-issues count and a page-size select bound to the search request's
 * resultsPerPage field. Each link's href comes from getPageUrl, which builds an "Issues" template
 * URI from the filter's project short name, its query and a row offset, or returns a no-op script
 * URL when the link is disabled. After the markup, a script block builds a client-side Pager from
 * the link widget ids, and setVisible later shows or hides the toolbar through an eval command
 * response. getPageUrl and setVisible both run their work inside a transaction of the executor
 * that createExecutor assigns.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Declares no fields of its own; all data comes from the template parameter map and the inherited
 * executor field.
 */
public class BottomToolbar_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Constructors that take a parent template component pass null for the action controller; the
   * one taking only a controller and a template name passes null for the parent.
   */
  public BottomToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public BottomToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public BottomToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public BottomToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The two constructors without a template name fix it to "BottomToolbar" and pass null for both
   * the controller and the parent.
   */
  public BottomToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BottomToolbar", templateParameters);
  }
  public BottomToolbar_HtmlTemplateComponent() {
    super(null, null, "BottomToolbar");
  }

  /**
   * getPageUrl and setVisible both read executor without a null check, so this must have run
   * before either is called, or exec.getThreadSession() throws a NullPointerException.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the toolbar into builderContext in document order. Every increaseIndent is matched by a
   * later decreaseIndent, so adding or removing an element means keeping those pairs balanced;
   * otherwise the indentation of all later output shifts. pagerInfo is cast again from the
   * template parameters at each use, so a missing entry fails with a NullPointerException at the
   * first use.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" request parameter when one is given, and otherwise the full labeled input name
    // of "bottomToolbar"; the same default name is passed to checkId below for the div's id
    // attribute.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bottomToolbar"));
    // Set before the hidden check, so the refresh element id is recorded even when tryRenderHidden
    // ends rendering early.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is written, not even the script block at the
    // end of this method.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    // The cn attribute carries the reference path of "bottomToolbar". The id is passed through
    // HtmlStringUtil.html, so quotes and angle brackets in it cannot break out of the attribute.
    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bottomToolbar"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bottomToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar jt-player\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"jt-toolbar-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Page links are written only when getTotalSize is greater than getPageSize. With 120 found
    // and a page size of 50 they appear; with 50 and 50, or with 30 and 50, the left cell stays
    // empty, but the count and the selector on the right are still written.
    if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() > ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageSize()) {
      
      builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Links to row 0. The title is the presentation of the "FirstPage" key stroke from the
      // keyContainer bean, escaped for the attribute.
      builderContext.appendIndent();builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("firstPageLink"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("firstPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("FirstPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      // The class value opens with "jt-player-item " and the optional class goes before the type
      // class. A disabled link gets "jt-player-item jt-player-disabled jt-player-first"; an
      // enabled one gets "jt-player-item  jt-player-first" with a double space.
      if (!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" jt-player-first\"");
      builderContext.append(" href=\"");
      // getPageUrl receives hasPrevPage as its enabled flag, so a link styled as disabled also
      // gets the "javascript:void(0)" href instead of a real URL.
      builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), 0)));
      builderContext.append("\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prevPageLink"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prevPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      if (!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" jt-player-prev\"");
      builderContext.append(" href=\"");
      // Same enabling rule as the first-page link, but the target is getPrevPageFirstRow instead
      // of 0.
      builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow())));
      builderContext.append("\">&nbsp;</a>");
      builderContext.appendNewLine();
      // A "..." text cell is written before the numbered buttons only when
      // hasInvisibleLeadingPageButtons is true; the matching trailing cell comes after the loop.
      if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
        
        builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item jt-player-text\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<div");
        builderContext.append(">...</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      // Writes one cell per page button, for indexes 0 up to getPageButtonsCount() minus one. A
      // count of 0 writes no buttons, but the previous and next links are still written.
      for (int index = 0; index < ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonsCount(); index++) {
        
        builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageLink"));
        builderContext.append("\"");
        // p0 holds the button index as text from the typeConvertManager bean, for example "2" for
        // the third button, and not the page number shown on the button.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(index)));
        builderContext.append("\"");
        jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing index to checkId lets each button's id differ, even though all buttons share the
        // "pageLink" labeled name and reference path.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageLink"), index)));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-player-item ");
        // The current page's button is marked with jt-player-current instead of being disabled,
        // but its href is still inert, because getPageUrl receives the negated
        // isCurrentPageButton.
        if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(index)) {
          builderContext.append("jt-player-current");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // With three buttons where index 1 is current, buttons 0 and 2 link to
        // getPageButtonFirstRow(0) and getPageButtonFirstRow(2), and button 1 gets
        // "javascript:void(0)".
        builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(index)), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow(index))));
        builderContext.append("\">");
        // The visible label is getPageButtonPage(index), boxed and escaped; the index itself
        // appears only in p0 and the id.
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonPage(index))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        // Appends an indent followed by an empty string, which only puts a blank indented line
        // after each link.
        builderContext.appendIndent();builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      // A trailing "..." cell is written when hasInvisibleTrailingPageButtons is true,
      // independently of the leading one; both, one or neither can appear.
      if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
        
        builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item jt-player-text\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<div");
        builderContext.append(">...</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      // This decrease and the closing tag below belong to the cell opened for the previous-page
      // link; that cell also holds the "..." cells and the numbered button cells.
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Targets getNextPageFirstRow. Both its disabled class and its inert href follow
      // hasNextPage, with the title taken from the "NextPage" key stroke.
      builderContext.appendIndent();builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextPageLink"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      if (!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" jt-player-next\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getNextPageFirstRow())));
      builderContext.append("\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</td>");
      builderContext.appendNewLine();
      // The last-page link is written only when isExactTotalSize is true; otherwise there is no
      // link to it.
      if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isExactTotalSize()) {
        
        builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lastPageLink"));
        builderContext.append("\"");
        jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastPageLink"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("LastPage").getPresentation()));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-player-item ");
        // The last-page link reuses hasNextPage for both its disabled class and its href, so it is
        // enabled exactly when the next-page link is, and its target is getLastPageFirstRow.
        if (!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
          builderContext.append("jt-player-disabled");
        }
        builderContext.append(" jt-player-last\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getLastPageFirstRow())));
        builderContext.append("\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</td>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<td align=\"right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item jt-player-text\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append(InlineClassIdMap.getInstance().getId("BottomToolbar_4hikwa_a0a0a0a0a0a0b0a0a0a0"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("Found: ");
    // Adds createdIssuesCount to the pager total: 120 found plus 3 created prints "Found: 123
    // issues". The Integer cast fails if that parameter is missing or is not an Integer.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() + ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssuesCount")).intValue())));
    // Appends "+" when isExactTotalSize is false, so the same numbers print as "Found: 123+
    // issues".
    builderContext.append(HtmlStringUtil.html((!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isExactTotalSize()) ? "+" : "")));
    builderContext.append(" issues ");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Registers the page-size input. Its initial bound value is the searchRequest entity's
    // resultsPerPage field, read as Integer with a null default. The ValuePopulator handles a
    // submitted value. The result is cast to Integer and unboxed into selectedOption, which marks
    // the selected option below.
    final int selectedOption = (Integer)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "resultsPerPage", Integer.class, null), new ValuePopulator() {public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        // Runs with the provider it is given, not the outer builderContext. It stores the
        // submitted value, read as int, in resultsPerPage, then adds a field binding for that
        // entity id and field name.
        BoundValue<Integer> typedBv = (BoundValue<Integer>)bv;
        PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "resultsPerPage", typedBv.getParameterValue(int.class), Integer.class);
        typedBv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")).getId(), "resultsPerPage"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesPerPage"), true), false);
    // Option labels: Integer.MAX_VALUE is shown as "All", and any other size is shown as its
    // decimal text, so 25 shows as "25".
    _FunctionTypes._return_P1_E0<? extends String, ? super Integer> optionText = new _FunctionTypes._return_P1_E0<String, Integer>() {
      public String invoke(Integer it) {
        return (it == Integer.MAX_VALUE ? "All" : "" + it);
      }
    };
    builderContext.appendIndent();builderContext.append("<select");
    builderContext.append(" name=\"");
    // The select's name is built from the same "issuesPerPage" labeled name that the input
    // registration above uses, escaped for the attribute.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesPerPage"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesPerPage"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesPerPage"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input jt-input jt-player-selector\"");
    builderContext.append(">");
    // Writes one option per entry of PagerInfo.PAGE_SIZES, in that order. The value comes from
    // typeConvertManager and the label from optionText, so Integer.MAX_VALUE gets its numeric
    // value with the label "All".
    for (Integer currentOption : PagerInfo.PAGE_SIZES) {
      
      builderContext.appendIndent();builderContext.append("<option");
      // selectedOption is autoboxed and compared with Integer.equals, so a stored 25 selects the
      // option 25 whatever Integer instance PAGE_SIZES holds. If no entry matches, no option is
      // marked selected.
      if (isEqualOrBothNull(currentOption, selectedOption)) {
        builderContext.append(" selected=\"selected\"");
      }
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
      builderContext.append("</option>");
      builderContext.appendNewLine();
    }
    // The closing tag is appended without an indent; the doubled appendNewLine leaves a blank line
    // before the cell is closed.
    builderContext.append("</select>");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<td class=\"jt-toolbar-item jt-player-text\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div");
    // Static label next to the selector, in its own text cell.
    builderContext.append("> per page</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    // Closes the outer div opened at the top; the indent now returns to where renderTemplate
    // started.
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the "__JAVASCRIPT_CONTENT__" content block rather than inline in the
    // markup; startContentBlock and endContentBlock must stay paired around it.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    // Builds the client Pager with four hrefs, each found through cr.findGlobal using a link's
    // widget id.
    builderContext.appendIndent();builderContext.append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(\"");
    // BaseHtmlStringUtil.stringLiteral escapes each widget id before it goes inside the
    // double-quoted JavaScript string.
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
    
  }
  
  /**
   * Returns a URI for the "Issues" template with a projectKey parameter from the filter project's
   * shortName, a q parameter from the filter's input query, and a p parameter from targetPage. If
   * enabled is false it returns "javascript:void(0)" without reading filterData. The entity read
   * happens inside a transaction from the executor.
   */
  public String getPageUrl(final boolean enabled, final int targetPage) {
    // Open a transaction of our own unless the thread already runs in the executor's session.
    ITransactionExecutor exec=executor;
    final boolean useExec;
    TransientStoreSession tran=exec.getThreadSession();
    // A new session is opened with prolog when the thread has none or is bound to a session other
    // than the executor's; otherwise the current one is reused and useExec stays false.
    if (tran==null || tran!=exec.getSession()) {
      tran=exec.prolog();
      useExec=true;
    } else {
      useExec=false;
    }
    try {
      // start is called only for a session opened here; when an existing one is reused, this
      // method neither starts nor ends it.
      if (useExec) exec.start();
      
            // A negative targetPage passes null as the p value, while 0 is kept, so the first-page
            // link's 0 still reaches the QueryParameter. Each parameter gets the
            // typeConvertManager bean for its conversion.
            return (enabled ? UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String)PrimitiveAssociationSemantics.get(((FilterData)getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ((FilterData)getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", (targetPage >= 0 ? targetPage : null), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))) : "javascript:void(0)");
          
    } catch(Throwable ex) {
      // For a transaction opened here, the failure goes to handleException and the caller receives
      // a DoNothingException instead of the original throwable.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      // In a reused transaction, runtime exceptions are rethrown unchanged, and checked exceptions
      // or errors are wrapped in a RuntimeException.
      if (ex instanceof RuntimeException) throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      // epilog runs in finally, so a session opened by prolog is closed on both success and
      // failure; a reused session is left untouched.
      if (useExec) exec.epilog(tran);
    }
  }
  
  /**
   * Queues a command response instead of returning a value. The response evaluates script that
   * calls setVisible with the given flag on the toolbar's client object, found by the
   * "bottomToolbar" widget id. It uses the same transaction handling as getPageUrl.
   */
  public void setVisible(final boolean visible) {
    ITransactionExecutor exec=executor;
    final boolean useExec;
    TransientStoreSession tran=exec.getThreadSession();
    if (tran==null || tran!=exec.getSession()) {
      tran=exec.prolog();
      useExec=true;
    } else {
      useExec=false;
    }
    try {
      if (useExec) exec.start();
      
            // ContentBuilder.toString renders the callback into a string, and the JS response
            // factory wraps that string as an eval response added to this component's command
            // responses.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();builderContext.appendIndent();builderContext.append("$(cr.findGlobal(\"");
                // The widget id is escaped with stringLiteral, so the findGlobal argument stays a
                // valid JavaScript string.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bottomToolbar"))));
                builderContext.append("\", [])).setVisible(");
                // Boolean.toString writes the bare literal true or false into the generated call.
                builderContext.append(Boolean.toString(visible));
                builderContext.append(");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, this)));
          
    } catch(Throwable ex) {
      // Same failure handling as getPageUrl: a transaction opened here turns any error into
      // handleException followed by a DoNothingException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useExec) exec.epilog(tran);
    }
  }
  
  /**
   * When o1 is non-null the result is o1.equals(o2); when o1 is null it is true only if o2 is also
   * null. For example, (null, null) gives true and (null, 5) gives false.
   */
  private static boolean isEqualOrBothNull(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
  
}
