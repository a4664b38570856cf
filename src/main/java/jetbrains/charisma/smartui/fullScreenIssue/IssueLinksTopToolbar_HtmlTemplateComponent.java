/*
 * Renders an issue's links toolbar: one search link per category of linked issues (with comments,
 * with attachments, all), a row of detail-level view switches, and a hidden ticker that pushes
 * each link's result count to the page once it is known. Before each render, the before-render
 * handler rebuilds the three items and the pending list. renderTemplate and doBuildComponentTree
 * both walk that list and attach a "searchLink" child per item. On every ticker tick, each ready
 * item's count is written into its child's size span by a JavaScript eval response, and the item
 * leaves the list. The ticker stops once the list is empty.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinksTopToolbar_HtmlTemplateComponent extends TemplateComponent {
  private LinksToolbarItem withComments;
  private LinksToolbarItem withAttachments;
  private LinksToolbarItem allLinks;
  /**
   * Items whose counts have not yet been sent to the client. It is shared by the before-render
   * handler (which fills it), renderTemplate and doBuildComponentTree (which build one child per
   * entry) and the tick handler (which removes entries). It stays null until the before-render
   * handler has run, so both build methods depend on that handler running first.
   */
  private List<LinksToolbarItem> inProgressItems;

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller the component falls back to the template name
   * "IssueLinksTopToolbar".
   */
  public IssueLinksTopToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinksTopToolbar", templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent() {
    super(null, null, "IssueLinksTopToolbar");
  }

  /**
   * Registers two handlers: a before-render hook that builds the toolbar items from the "issue"
   * template parameter, and a handler for the toolbarLinksTicker widget's "tick" event that
   * delivers finished counts.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
    
        // Each item starts from a query over the links of the issue in the "issue" parameter. The
        // first two add a "has" condition on comments or attachments, and the third keeps the bare
        // links query. The second constructor argument is the label, which is also the key used
        // later to locate the item's size span.
        withComments = new LinksToolbarItem(new QueryBuilder().appendLinks((Entity) getTemplateParameters().get("issue")).appendHas(PredefinedField.COMMENTS).toQuery(), "with comments");
        withAttachments = new LinksToolbarItem(new QueryBuilder().appendLinks((Entity) getTemplateParameters().get("issue")).appendHas(PredefinedField.ATTACHMENTS).toQuery(), "with attachments");
        allLinks = new LinksToolbarItem(new QueryBuilder().appendLinks((Entity) getTemplateParameters().get("issue")).toQuery(), "all");
        // The list order (comments, attachments, all) sets the order in which the search links are
        // rendered, left to right.
        inProgressItems = ListSequence.fromListAndArray(new ArrayList<LinksToolbarItem>(), withComments, withAttachments, allLinks);
      }
    };
    this.addEventHandler(new TemplateEventHandler(this.getWidget("toolbarLinksTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // An explicit Iterator is used so that finished items can be dropped with i.remove() while
        // the loop is still running. Removing through the list itself inside a for-each loop would
        // throw ConcurrentModificationException.
        Iterator<LinksToolbarItem> i = ListSequence.fromList(inProgressItems).iterator();
        while (i.hasNext()) {
          LinksToolbarItem toolbarItem = i.next();
      
          // Only ready items are reported. A pending item stays in the list and is checked again
          // on the next tick, so every item is sent exactly once.
          if (toolbarItem.isReady()) {
        
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                // Locates the "sizeSpan" widget of the "searchLink" child and selects the instance
                // keyed by this item's text, for example "with comments", so each of the three
                // spans is targeted separately.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "searchLink"), "sizeSpan"))));
                builderContext.append("\", [\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(toolbarItem.getText()));
                builderContext.append("\"]).innerHTML = \"");
                // Text appended between saveBuffer and restoreBuffer is escaped as a JavaScript
                // string literal before it joins the script. With a size of 12, the span's
                // innerHTML becomes " (12)". The size is HTML-escaped first, since it is inserted
                // as markup.
                builderContext.saveBuffer();
                builderContext.append(" (");
                builderContext.append(HtmlStringUtil.html(toolbarItem.getSize()));
                builderContext.append(")");
                builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
                builderContext.append("\";");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, IssueLinksTopToolbar_HtmlTemplateComponent.this)));
            // send content for ready item as completion         
        
            i.remove();
          }
        }
    
        // Once every item has reported, the tick widget is told to stop, so no further tick events
        // arrive for this toolbar.
        if (ListSequence.fromList(inProgressItems).isEmpty()) {
          // everything is ready   
      
          // stop ticker, if nothing more is pending 
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("toolbarLinksTicker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("toolbarLinksTicker")).getWidgetId()));
        }
      }
    }

    ));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the toolbar markup. It needs inProgressItems to be set by the before-render handler,
   * because the for-each loop below reads it directly.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One ToolbarSearchLink child per pending item, each followed by a separator. The "item"
    // parameter is the only value passed to the child.
    for (LinksToolbarItem item : inProgressItems) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("item", item);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "searchLink";
        // A child left over from the previous render under the same name is reused and only given
        // the new parameters, so its widget identity carries over between renders. Otherwise a
        // fresh child is created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // no current component: build a detached child
        childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Every child gets the ref name "searchLink". The tick handler's lookup of "searchLink" and
      // its "sizeSpan" depends on this name.
      childTemplateComponent.setRefName("searchLink");
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d viewOption\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One anchor per detail level, in DetailLevelImpl.getSorted() order. Each anchor carries the
    // level converted to a string as p0, its title, and its styleClass as a CSS class.
    for (Entity dl : DetailLevelImpl.getSorted()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detailLevelLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 holds the string form of the detail-level entity produced by the typeConvertManager
      // bean. The checkId call two lines below also takes dl, so each anchor's id is tied to its
      // level.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(dl)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelLink"), dl)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(dl, "title", String.class, null)));
      builderContext.append("\"");
      builderContext.append(" class=\"view ");
      builderContext.append((String)PrimitiveAssociationSemantics.get(dl, "styleClass", String.class, null));
      builderContext.append(" ");
      // The anchor whose level equals the detail level of the "searchRequest" template parameter
      // gets the extra "active" class. All others keep only "view" and their style class.
      if (EntityOperations.equals(((SearchRequestImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "SearchRequest")).getDetailLevel((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")), dl))
        builderContext.append("active");
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span>&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toolbarLinksTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toolbarLinksTicker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The ticker span is rendered hidden, with an interval attribute of 3000. This span is the
    // toolbarLinksTicker widget whose "tick" events drive the handler in initEventHandlers.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(3000)));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append(">");
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Emitted into the JavaScript content block: hands the application three detailLevelLink
    // instances, keyed by the string forms of the SUMMARY, PROPERTIES and DESCRIPTION levels, in
    // that order.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.setDetailLevelLinks([cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "detailLevelLink"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.SUMMARY.get())));
    builderContext.append("\"]), cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "detailLevelLink"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.PROPERTIES.get())));
    builderContext.append("\"]), cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "detailLevelLink"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.DESCRIPTION.get())));
    builderContext.append("\"])]);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Builds the same "searchLink" children as renderTemplate, one per pending item, but without
   * writing markup. This keeps the component tree consistent with the rendered page, so later
   * events can resolve the children. An old child is reused with new parameters; otherwise a new
   * one is created.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (LinksToolbarItem item : inProgressItems) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("item", item);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "searchLink";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration under the current component is what makes the child reachable through
        // getChildTemplateComponent in the tick handler. A detached child built when there is no
        // current component is not registered.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // no current component: build a detached child
        childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
