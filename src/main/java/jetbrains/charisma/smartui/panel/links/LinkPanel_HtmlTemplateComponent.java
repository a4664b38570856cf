/*
 * Renders an issue's link panel as HTML: its meta issue, its subtasks, and its outward and inward
 * links grouped by link type, with each entry drawn by a Link_HtmlTemplateComponent child. A
 * before-render handler resolves an IssuesView, the meta issue and the subtasks into fields, then
 * calls load() on the view. onEnter fills parameter defaults and works out a browser flag.
 * renderTemplate writes the markup and creates or reuses the children by name, while
 * doBuildComponentTree walks the same children under the same names and conditions without writing
 * markup. Two click handlers raise a per-link-type display count kept in showOutward or showInward
 * and ask for a refresh of the panel, so the next render can draw more links of that type.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The render and tree-building passes read fields that the before-render handler fills, not the
 * raw template parameters, so both passes depend on that handler having run for the current
 * render.
 */
public class LinkPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Only onEnter uses this logger, to record a failure while reading the browser version.
   */
  protected static Log log = LogFactory.getLog(LinkPanel_HtmlTemplateComponent.class);
  /**
   * Subtasks of the issue parameter, wrapped as a sequence typed Issue. When it is empty the
   * Subtasks list is left out, and it takes part in deciding whether the panel has any content at
   * all.
   */
  private Iterable<Entity> subtasks;
  /**
   * Source of link data for the render: either the caller-supplied permittedLinkedIssues view or
   * one built from the issue. The click handlers call it directly, so they expect an earlier
   * render to have set it.
   */
  private IssuesView view;
  /**
   * Maps a link type id to how many inward links to show. It stays null until the first inward
   * show-more click, and it lives on the component, so the counts survive later renders that build
   * a fresh view.
   */
  private LongHashMap<Integer> showInward;
  /**
   * Outward counterpart of showInward, filled only by the showMore click handler and handed to a
   * freshly built view on each render.
   */
  private LongHashMap<Integer> showOutward;
  /**
   * The issue's metaIssue association, read on each render. A non-null value adds the Meta Issue
   * list and alone is enough to make the panel show content.
   */
  private Entity metaIssue;
  /**
   * True only when the user agent is UserBrowser.INTERNET_EXPLORER and its version parses to 7 or
   * lower. Every link child receives it as isIe7.
   */
  private boolean isIE7;

  /**
   * Each constructor forwards to TemplateComponent and passes null for any controller or parent it
   * is not given; the two constructors without a template name use LinkPanel.
   */
  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LinkPanel", templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent() {
    super(null, null, "LinkPanel");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render and sets view, metaIssue and subtasks, which renderTemplate and
    // doBuildComponentTree read instead of querying the issue again.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {
          // A caller may pass a ready view under permittedLinkedIssues. Only when it is absent is
          // a view built from the issue and given this component's expansion maps, so a supplied
          // view keeps whatever display counts it already has.
          IssuesView view = (IssuesView) (LinkPanel_HtmlTemplateComponent.this.getTemplateParameters().get("permittedLinkedIssues"));
          if (view == null) {
            view = IssuesView.get((Entity) (LinkPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
            // Assigns the same map objects, not copies, so counts added later by the click
            // handlers are seen through the view. Either map may still be null at this point.
            view.showInward = LinkPanel_HtmlTemplateComponent.this.showInward;
            view.showOutward = LinkPanel_HtmlTemplateComponent.this.showOutward;
          }
          LinkPanel_HtmlTemplateComponent.this.view = view;
          // The meta issue and subtasks are read from the issue on every render, so changes to
          // those associations appear after a refresh.
          LinkPanel_HtmlTemplateComponent.this.metaIssue = AssociationSemantics.getToOne((Entity) (LinkPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "metaIssue");
          LinkPanel_HtmlTemplateComponent.this.subtasks = new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany((Entity) (LinkPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "subtasks"));
          // load() runs last, after the maps have been attached in the fallback branch, and it is
          // called on both kinds of view.
          view.load();
        }
      }
    };
    // Inward show-more click. Parameter 0 is the link type id that the showMore2 anchor wrote into
    // its p0 attribute, read back as a Long.
    addEventHandler(new TemplateEventHandler(getWidget("showMore2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // When the view reports no hidden inward links for this type, the click is ignored and no
        // refresh response is added.
        if (LinkPanel_HtmlTemplateComponent.this.view.getMoreInward(HtmlComponentUtil.<Long>getParameter(0, Long.class)) > 0) {
          LongHashMap<Integer> map = LinkPanel_HtmlTemplateComponent.this.showInward;
          // Creates the map lazily on first use and stores it in the field, so renders after this
          // one pass it to any view they build.
          if (map == null) {
            LinkPanel_HtmlTemplateComponent.this.showInward = map = new LongHashMap<Integer>();
          }
          Integer show = map.get(HtmlComponentUtil.<Long>getParameter(0, Long.class));
          // The first click for a type jumps to twice MAX_SHOW, and each later click adds
          // MAX_SHOW. With a MAX_SHOW of 5, successive clicks store 10, 15 and 20 for that type
          // id.
          Integer value = (show == null ? (IssuesView.MAX_SHOW * 2) : show + IssuesView.MAX_SHOW);
          map.put(HtmlComponentUtil.<Long>getParameter(0, Long.class), value);
          // init() is called before the map is put back on the view. The refresh command is queued
          // last, so the re-render sees the updated count.
          LinkPanel_HtmlTemplateComponent.this.view.init();
          LinkPanel_HtmlTemplateComponent.this.view.showInward = map;
          Widget.addCommandResponseSafe(LinkPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(LinkPanel_HtmlTemplateComponent.this));
        }
      }
    }));

    // Outward show-more click. It follows the same steps as the inward handler, but uses
    // getMoreOutward and showOutward, with the link type id taken from the showMore anchor's p0.
    addEventHandler(new TemplateEventHandler(getWidget("showMore").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (LinkPanel_HtmlTemplateComponent.this.view.getMoreOutward(HtmlComponentUtil.<Long>getParameter(0, Long.class)) > 0) {
          // Same lazy creation as the inward case. The map is kept in the showOutward field so it
          // outlives this view instance.
          LongHashMap<Integer> map = LinkPanel_HtmlTemplateComponent.this.showOutward;
          if (map == null) {
            LinkPanel_HtmlTemplateComponent.this.showOutward = map = new LongHashMap<Integer>();
          }

          Integer show = map.get(HtmlComponentUtil.<Long>getParameter(0, Long.class));
          // Same growth rule as inward. An unseen type starts at twice MAX_SHOW, and a type that
          // already has a count grows by MAX_SHOW.
          Integer value = (show == null ? (IssuesView.MAX_SHOW * 2) : show + IssuesView.MAX_SHOW);
          map.put(HtmlComponentUtil.<Long>getParameter(0, Long.class), value);
          LinkPanel_HtmlTemplateComponent.this.view.init();
          LinkPanel_HtmlTemplateComponent.this.view.showOutward = map;
          Widget.addCommandResponseSafe(LinkPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(LinkPanel_HtmlTemplateComponent.this));
        }
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Installs an InheritTransactionExecutor as this component's executor.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected  void onEnter(){
    // FSI is defaulted to false because renderTemplate unboxes it directly in an if test, where a
    // missing value would throw NullPointerException.
    if (this.getTemplateParameters().get("FSI") == null) {
      this.getTemplateParameters().put("FSI", false);
    }

    // lightVersion is defaulted to false as well, so every Link child receives a non-null Boolean
    // for it.
    if (((Boolean)(this.getTemplateParameters().get("lightVersion"))) == null) {
      this.getTemplateParameters().put("lightVersion", false);
    }
    try {
        // Because && short-circuits, the version is parsed only for UserBrowser.INTERNET_EXPLORER.
        // A null or non-numeric version makes Float.parseFloat throw, and the catch logs it and
        // falls back to false. For example, 7.0 gives true and 8.0 gives false.
        isIE7 = UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER && Float.parseFloat(UserAgentUtil.getKnownBrowserVersion()) <= 7;
    } catch (Exception ex) {
      if (log.isErrorEnabled()) {
        log.error("Error occured", ex);
      }
        isIE7 = false;
      }

  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from the labeled linksPanel input name and the issue. It is
    // registered as the refresh element id before the hidden check, so it is set even when
    // tryRenderHidden ends the render.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linksPanel"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the render itself, nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("linksPanel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue converted to a string by the typeConvertManager bean, HTML-escaped for
    // use inside the attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same id parts used for the refresh element id above, so the div's id
    // attribute is built from the same inputs.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linksPanel"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"links-panel\"");
    builderContext.append(">");

    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Content appears only when the view has links, a meta issue exists, or at least one subtask
    // exists. Otherwise the panel div is still written, but empty, so the element with the refresh
    // id is present either way.
    if ((this.view.getSize() > 0 || !(EntityOperations.equals(this.metaIssue, null)) || !(QueryOperations.isEmpty(this.subtasks)))) {
      // FSI adds a header holding a Show as list anchor bound to the showLinksTab ref. The cast
      // relies on onEnter having put a default in place.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("FSI"))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"fsi-block\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<strong>Links </strong>&mdash; <a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showLinksTab"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showLinksTab"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Show as list</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      if (!(EntityOperations.equals(this.metaIssue, null))) {
        builderContext.appendIndent();
        builderContext.append("<ul");
        builderContext.append(" class=\"links\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<li class=\"listCaption\">Meta Issue:</li>");
        builderContext.appendNewLine();
            // Child parameters are the panel's issue, the meta issue as target, linkKey meta, and
            // the shared lightVersion and isIe7 flags.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("targetIssue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "metaIssue"));
            childTemplateParameters.put("linkKey", "meta");
            childTemplateParameters.put("lightVersion", ((Boolean) (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))));
            childTemplateParameters.put("isIe7", isIE7);
            // Looks for a child kept from the previous render under the fixed name mi. If one
            // exists it is reused with the new parameters, otherwise a new one is created. With no
            // current component, a detached child is built instead.
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if (parent != null) {
              String childTemplateName = "mi";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Link_HtmlTemplateComponent(parent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              }
              else {
              childTemplateComponent = new Link_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }

            // The child is given a ref name and registered under its template name with the
            // current component, then rendered into the same builder at the current indent.
            childTemplateComponent.setRefName("mi");
            parent = builderContext.getCurrentTemplateComponent();
            if (parent != null) {
              parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      }
      if (!(QueryOperations.isEmpty(this.subtasks))) {
        builderContext.appendIndent();
        builderContext.append("<ul");
        builderContext.append(" class=\"links\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<li class=\"listCaption\">Subtasks:</li>");
        builderContext.appendNewLine();
        // Each subtask gets its own child, named from the s prefix and the subtask entity, so a
        // refresh matches each subtask to its earlier child.
        for (Entity s : this.subtasks)  {
          builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("targetIssue", s);
            childTemplateParameters.put("linkKey", "sub");
            childTemplateParameters.put("lightVersion", ((Boolean) (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))));
            childTemplateParameters.put("isIe7", isIE7);
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if (parent != null) {
              String childTemplateName = ParameterUtil.getParameterString("s", s);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Link_HtmlTemplateComponent(parent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              }
              else {
              childTemplateComponent = new Link_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }

            childTemplateComponent.setRefName("s");
            // The subtask entity is also set as the child's call parameter, alongside the s ref
            // name.
            childTemplateComponent.setCallParam(s);
            parent = builderContext.getCurrentTemplateComponent();
            if (parent != null) {
              parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      }
      // One outward list is written per link type that has outward links, in the order
      // getLinkTypes returns the types.
      for (Long linkType : this.view.getLinkTypes())  {
        if (ListSequence.fromList(this.view.getOutwardLinks(linkType)).isNotEmpty()) {
          builderContext.appendIndent();
          builderContext.append("<ul");
          builderContext.append(" class=\"links\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<li class=\"listCaption\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // The caption comes from toName with true for the outward direction and is HTML-escaped
          // as text.
          builderContext.append(HtmlStringUtil.html(this.view.toName(linkType, true)));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
          // Each link's child gets the opposite issue as target plus the link entity itself.
          for (Link issueLink : this.view.getOutwardLinks(linkType))  {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("targetIssue", issueLink.opposite());
            childTemplateParameters.put("issueLink", issueLink.link());
            childTemplateParameters.put("lightVersion", ((Boolean) (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))));
            childTemplateParameters.put("isIe7", isIE7);
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if (parent != null) {
              // The child name and call parameter come from toId of the link and the opposite
              // issue, with the prefix ol, so outward children are named apart from the inward
              // ones, which use il.
              String childTemplateName = ParameterUtil.getParameterString("ol", this.view.toId(issueLink.link(), issueLink.opposite()));
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Link_HtmlTemplateComponent(parent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              }
              else {
              childTemplateComponent = new Link_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }

            childTemplateComponent.setRefName("ol");
            childTemplateComponent.setCallParam(this.view.toId(issueLink.link(), issueLink.opposite()));
            parent = builderContext.getCurrentTemplateComponent();
            if (parent != null) {
              parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
          }
          // The moreLinks item is written for every non-empty outward list, but the anchor inside
          // it appears only when getMoreOutward is positive.
          builderContext.appendIndent();
          builderContext.append("<li class=\"moreLinks\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          if (this.view.getMoreOutward(linkType) > 0) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showMore"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // p0 holds the link type id converted to a string. The showMore handler reads it back
            // as a Long parameter, so the conversion must round-trip.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(linkType)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showMore"), linkType)));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The loading span uses its own loading ref and is keyed by the same link type, so
            // each type's span gets a separate id.
            builderContext.append("<span");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loading"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(linkType)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loading"), linkType)));
            builderContext.append("\"");
            builderContext.append(" class=\"loading\"");
            builderContext.append(">&nbsp;</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Prints the hidden count as escaped text. For example, a count of 12 shows as 12 more
            // followed by a right angle quote.
            builderContext.append(HtmlStringUtil.html(this.view.getMoreOutward(linkType)));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(" more");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("&raquo;");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</ul>");
          builderContext.appendNewLine();
        }
      }
      builderContext.appendIndent();
      // Marks in the output where the inward lists begin.
      builderContext.append("<!--inward-->");
      builderContext.appendNewLine();
      // Inward lists repeat the outward structure, but use toName with false, children prefixed
      // il, and the showMore2 and loading2 refs, so each direction's anchors reach their own click
      // handler.
      for (Long linkType : this.view.getLinkTypes())  {
        if (ListSequence.fromList(this.view.getInwardLinks(linkType)).isNotEmpty()) {
          builderContext.appendIndent();
          builderContext.append("<ul");
          builderContext.append(" class=\"links\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<li class=\"listCaption\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(this.view.toName(linkType, false)));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
          for (Link issueLink : this.view.getInwardLinks(linkType))  {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("targetIssue", issueLink.opposite());
            childTemplateParameters.put("issueLink", issueLink.link());
            childTemplateParameters.put("lightVersion", ((Boolean) (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))));
            childTemplateParameters.put("isIe7", isIE7);
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if (parent != null) {
              // The il prefix keeps an inward child apart from an outward child built for the same
              // link and opposite issue.
              String childTemplateName = ParameterUtil.getParameterString("il", this.view.toId(issueLink.link(), issueLink.opposite()));
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Link_HtmlTemplateComponent(parent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              }
              else {
              childTemplateComponent = new Link_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }

            childTemplateComponent.setRefName("il");
            childTemplateComponent.setCallParam(this.view.toId(issueLink.link(), issueLink.opposite()));
            parent = builderContext.getCurrentTemplateComponent();
            if (parent != null) {
              parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<li class=\"moreLinks\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // The inward anchor appears only when getMoreInward is positive, which is the same test
          // the showMore2 handler applies before changing any count.
          if (this.view.getMoreInward(linkType) > 0) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showMore2"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(linkType)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showMore2"), linkType)));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loading2"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(linkType)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loading2"), linkType)));
            builderContext.append("\"");
            builderContext.append(" class=\"loading\"");
            builderContext.append(">&nbsp;</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The inward anchor text reads Show N more, while the outward one reads only N more.
            builderContext.append(" Show ");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(this.view.getMoreInward(linkType)));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(" more");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("&raquo;");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</ul>");
          builderContext.appendNewLine();
        }
      }
    }
    // Closes the panel div. This is reached whether or not any lists were written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the same content test as renderTemplate. When it fails, the panel gets no children in
    // the tree.
    if ((this.view.getSize() > 0 || !(EntityOperations.equals(this.metaIssue, null)) || !(QueryOperations.isEmpty(this.subtasks)))) {
      if (!(EntityOperations.equals(this.metaIssue, null))) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("targetIssue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "metaIssue"));
          childTemplateParameters.put("linkKey", "meta");
          childTemplateParameters.put("lightVersion", ((Boolean) (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))));

          childTemplateParameters.put("isIe7", isIE7);
          TemplateComponent parent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          if (parent != null) {
            String childTemplateName = "mi";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            // Reuses the old child with fresh parameters or creates one, then registers it with
            // the parent. On the parent-less path this method uses the parameter-only constructor,
            // and it sets no ref name or call parameter.
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Link_HtmlTemplateComponent(parent, childTemplateName, childTemplateParameters);
            }
            parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Link_HtmlTemplateComponent(childTemplateParameters);
          }
          // buildComponentTree recurses into the child's own tree instead of rendering it.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      if (!(QueryOperations.isEmpty(this.subtasks))) {
        for (Entity s : this.subtasks)  {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("targetIssue", s);
            childTemplateParameters.put("linkKey", "sub");
            childTemplateParameters.put("lightVersion", ((Boolean) (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))));
            childTemplateParameters.put("isIe7", isIE7);
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if (parent != null) {
              // Subtask children are named from s and the entity, exactly as in renderTemplate, so
              // an old child is found again by the same key.
              String childTemplateName = ParameterUtil.getParameterString("s", s);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new Link_HtmlTemplateComponent(parent, childTemplateName, childTemplateParameters);
              }
              parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new Link_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
      // Outward children are visited per link type, in the same order and with the same non-empty
      // check as the rendered lists.
      for (Long linkType : this.view.getLinkTypes())  {
        if (ListSequence.fromList(this.view.getOutwardLinks(linkType)).isNotEmpty()) {
          for (Link issueLink : this.view.getOutwardLinks(linkType))  {
            {
              Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
              childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
              childTemplateParameters.put("targetIssue", issueLink.opposite());
              childTemplateParameters.put("issueLink", issueLink.link());
              childTemplateParameters.put("lightVersion", ((Boolean) (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))));
              childTemplateParameters.put("isIe7", isIE7);
              TemplateComponent parent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent = null;
              if (parent != null) {
                // The name is built from the ol prefix and toId of the link and opposite issue,
                // matching the render pass.
                String childTemplateName = ParameterUtil.getParameterString("ol", this.view.toId(issueLink.link(), issueLink.opposite()));
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new Link_HtmlTemplateComponent(parent, childTemplateName, childTemplateParameters);
                }
                parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              } else {
                childTemplateComponent = new Link_HtmlTemplateComponent(childTemplateParameters);
              }
              TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            }
          }
        }
      }
      // Inward children mirror the outward walk, using getInwardLinks and the il prefix.
      for (Long linkType : this.view.getLinkTypes())  {
        if (ListSequence.fromList(this.view.getInwardLinks(linkType)).isNotEmpty()) {
          for (Link issueLink : this.view.getInwardLinks(linkType))  {
            { {
              Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
              childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
              childTemplateParameters.put("targetIssue", issueLink.opposite());
              childTemplateParameters.put("issueLink", issueLink.link());
              childTemplateParameters.put("lightVersion", ((Boolean) (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))));
              childTemplateParameters.put("isIe7", isIE7);
              TemplateComponent parent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent = null;
              if (parent != null) {
                // The name matches the inward child name in renderTemplate, so a component reused
                // there is the same one registered here.
                String childTemplateName = ParameterUtil.getParameterString("il", this.view.toId(issueLink.link(), issueLink.opposite()));
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new Link_HtmlTemplateComponent(parent, childTemplateName, childTemplateParameters);
                }
                parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              } else {
                childTemplateComponent = new Link_HtmlTemplateComponent(childTemplateParameters);
              }
              TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            }
            }
          }
        }
      }
    }
  }
}
