/*
 * Renders a panel with two tabs, "issues" and "comments", each holding a child template component
 * ("fic" and "ficc") fed from this component's parameters filteredIssues, project, after and
 * before. doBuildComponentTree and renderTemplate derive the same child parameters and reuse a
 * child from the previous render by ref name when one exists. A tabactivate event on the
 * "changePanel" widget unloads the child of the tab being left and loads the child of the tab
 * being shown. update() stores new parameter values inside a transaction and queues a load and
 * refresh of this component's element.
 */
package jetbrains.charisma.notification;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads its parameters by cast: filteredIssues as Iterable<Entity>, project as Entity, after and
 * before as Long, so callers must put values of those types under those keys.
 */
public class UsagesPanel_HtmlTemplateComponent extends TemplateComponent {
  
  public UsagesPanel_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, templateName, templateParameters);
  }
  
  public UsagesPanel_HtmlTemplateComponent(TemplateActionController controller, String templateName, Map<String, Object> templateParameters) {
    super(controller, null, templateName, templateParameters);
  }
  
  /**
   * With no template name given, the name defaults to "UsagesPanel", and there is no controller or
   * parent component.
   */
  public UsagesPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsagesPanel", templateParameters);
  }
  
  /**
   * Unlike the other constructors, this one passes no parameter map to the superclass, so
   * parameters must be set before rendering.
   */
  public UsagesPanel_HtmlTemplateComponent() {
    super(null, null, "UsagesPanel");
  }
  
  public UsagesPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public UsagesPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  
  @Override
  protected void initEventHandlers() {
    // The handler reads the "index" event parameter, where 0 is the first tab ("issues") and 1 the
    // second ("comments"); any other index does nothing.
    addEventHandler(new TemplateEventHandler(getWidget("changePanel").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // For index 0, the comments child "ficc" is unloaded first and the issues child "fic"
        // loaded after it. Index 1 does the reverse, so only the active tab's child stays loaded.
        if (ControllerOperations.getEventParameter("index", Integer.class) == 0) {
          Widget.addCommandResponseSafe(TemplateComponent.<FoundIssueCommentsChanges_HtmlTemplateComponent>getChildrenTemplateComponents(UsagesPanel_HtmlTemplateComponent.this).get("ficc"), HtmlTemplate.unload(TemplateComponent.<FoundIssueCommentsChanges_HtmlTemplateComponent>getChildrenTemplateComponents(UsagesPanel_HtmlTemplateComponent.this).get("ficc")));
          Widget.addCommandResponseSafe(TemplateComponent.<FoundIssueChanges_HtmlTemplateComponent>getChildrenTemplateComponents(UsagesPanel_HtmlTemplateComponent.this).get("fic"), HtmlTemplate.load(TemplateComponent.<FoundIssueChanges_HtmlTemplateComponent>getChildrenTemplateComponents(UsagesPanel_HtmlTemplateComponent.this).get("fic")));
        } else if (ControllerOperations.getEventParameter("index", Integer.class) == 1) {
          Widget.addCommandResponseSafe(TemplateComponent.<FoundIssueChanges_HtmlTemplateComponent>getChildrenTemplateComponents(UsagesPanel_HtmlTemplateComponent.this).get("fic"), HtmlTemplate.unload(TemplateComponent.<FoundIssueChanges_HtmlTemplateComponent>getChildrenTemplateComponents(UsagesPanel_HtmlTemplateComponent.this).get("fic")));
          Widget.addCommandResponseSafe(TemplateComponent.<FoundIssueCommentsChanges_HtmlTemplateComponent>getChildrenTemplateComponents(UsagesPanel_HtmlTemplateComponent.this).get("ficc"), HtmlTemplate.load(TemplateComponent.<FoundIssueCommentsChanges_HtmlTemplateComponent>getChildrenTemplateComponents(UsagesPanel_HtmlTemplateComponent.this).get("ficc")));
        }
      }
    }));
  }
  
  @Override
  protected void createExecutor() {
    // update() relies on this executor to find out whether it is already inside the caller's
    // transaction or must open its own.
    executor = new InheritTransactionExecutor();
  }
  
  @Override
  protected void renderTemplate(Map<String, Object> _params, TBuilderContext _ctx) {
    // The fallback argument is the full labeled input name of "changePanel", and the same name is
    // passed to checkId below for the element's id attribute.
    String id = ParameterUtil.getParameterString("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("changePanel"));
    // Recording the id lets later refresh responses target this element.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else of the panel is written.
    if (tryRenderHidden(_params, _ctx, id)) {
      return;
    }
    _ctx.appendIndent();
    _ctx.append("<div");
    _ctx.append(" cn=\"");
    _ctx.append(_ctx.getCurrentTemplateComponent().getRefPath("changePanel"));
    _ctx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_ctx);
    _ctx.append(" id=\"");
    // The id is HTML-escaped because it can come from a request parameter.
    _ctx.append(HtmlStringUtil.html(_ctx.checkId("id", _ctx.getCurrentTemplateComponent().getFullLabeledInputName("changePanel"))));
    _ctx.append("\"");
    _ctx.append(" class=\"jt-panel\"");
    _ctx.append(">");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<div class=\"jt-tabpanel-body\">");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<div class=\"jt-tabpanel-navigation\">");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<tbody>");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<tr>");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<td align=\"left\">");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<tbody>");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<tr>");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    _ctx.appendIndent();
    _ctx.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    _ctx.append(HtmlStringUtil.html("issues"));
    _ctx.append("\">");
    _ctx.append(HtmlStringUtil.html("issues"));
    _ctx.append("</td>");
    _ctx.appendNewLine();
    // The tab body written between here and endContentBlock is stored under the same key that
    // addContentPlaceholder uses inside the jt-tabpanel-content div, so the bodies appear there
    // and not inside the navigation table.
    _ctx.startContentBlock("__TAB_PANEL_ITEM_BODY_" + "changePanel");
        _ctx.appendIndent();
        _ctx.append("<div class=\"jt-panel-inactive\">");
        Map<String, Object> _params0 = new StringHashMap<Object>();
      // Uses filteredIssues when it is non-empty and otherwise every issue reachable through the
      // project's "issues" association, typed as "Issue". For example, an empty filteredIssues
      // list makes the tab show all of the project's issues.
      _params0.put("issues", ((!(QueryOperations.isEmpty((Iterable<Entity>)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("filteredIssues")))) ? (Iterable<Entity>)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("filteredIssues") : new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany((Entity)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("project"), "issues"))));
      // The parent's "after" and "before" become the child's "start" and "end".
      _params0.put("start", (Long)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("after"));
      _params0.put("end", (Long)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("before"));
        TemplateComponent root1 = _ctx.getCurrentTemplateComponent();
        TemplateComponent child1;
        if (root1 != null) {
          // reuse the child from the previous render if there is one
          child1 = _ctx.getOldChildTemplateComponent("fic");
          if (child1 == null) {
            child1 = new FoundIssueChanges_HtmlTemplateComponent(root1, "fic", _params0);
          } else {
            // A reused child gets the freshly built map, so it renders with the current values and
            // not the ones from its last render.
            child1.setTemplateParameters(_params0);
          }
        } else {
          // With no current component, the child stands alone: it has no parent, and it is not
          // registered below.
          child1 = new FoundIssueChanges_HtmlTemplateComponent();
          child1.setTemplateParameters(_params0);
        }
        // The event handler looks the child up by this ref name, and the next render passes the
        // same name to getOldChildTemplateComponent.
        child1.setRefName("fic");
        TemplateComponent parent1 = _ctx.getCurrentTemplateComponent();
        if (parent1 != null) {
          // Registering the child lets the tabactivate handler find it through
          // getChildrenTemplateComponents.
          parent1.addChildTemplateComponent(child1.getTemplateName(), child1);
        }
        // The child's markup is written inline into the inactive div, which becomes part of the
        // stored tab body.
        TemplateComponent.buildTemplateComponent(child1, _ctx);
      _ctx.append("</div>");
      _ctx.appendNewLine();
      _ctx.endContentBlock();
       _ctx.appendIndent();
       _ctx.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
       _ctx.appendNewLine();
    _ctx.appendIndent();
    _ctx.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    _ctx.append(HtmlStringUtil.html("comments"));
    _ctx.append("\">");
    _ctx.append(HtmlStringUtil.html("comments"));
    _ctx.append("</td>");
    _ctx.appendNewLine();
    _ctx.startContentBlock("__TAB_PANEL_ITEM_BODY_" + "changePanel");
        _ctx.appendIndent();
        // Both tab bodies begin inside a jt-panel-inactive div; the load and unload commands from
        // the event handler switch which one is shown.
        _ctx.append("<div class=\"jt-panel-inactive\">");
        Map<String, Object> _params2 = new StringHashMap<Object>();
      // The comments child is given the project itself, not the filtered issue list, so filtering
      // does not narrow this tab.
      _params2.put("project", (Entity)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      _params2.put("start", (Long)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("after"));
      _params2.put("end", (Long)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("before"));
        TemplateComponent root3 = _ctx.getCurrentTemplateComponent();
        TemplateComponent child3;
        if (root3 != null) {
          child3 = _ctx.getOldChildTemplateComponent("ficc");
          if (child3 == null) {
            child3 = new FoundIssueCommentsChanges_HtmlTemplateComponent(root3, "ficc", _params2);
          } else {
            child3.setTemplateParameters(_params2);
          }
        } else {
          child3 = new FoundIssueCommentsChanges_HtmlTemplateComponent();
          child3.setTemplateParameters(_params2);
        }
        child3.setRefName("ficc");
        TemplateComponent parent3 = _ctx.getCurrentTemplateComponent();
        if (parent3 != null) {
          parent3.addChildTemplateComponent(child3.getTemplateName(), child3);
        }
        new AbstractWrapper(child3) {
          public boolean shouldRenderUnWrapped(TBuilderContext _ctx) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(child3, _ctx);
      _ctx.append("</div>");
      _ctx.appendNewLine();
      _ctx.endContentBlock();
       _ctx.appendIndent();
       _ctx.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
       _ctx.appendNewLine();
    // The closing tags go in the reverse order of the opening ones, and each one is preceded by an
    // indent decrease so the output stays aligned.
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</tr>");
    _ctx.appendNewLine();
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</tbody>");
    _ctx.appendNewLine();
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</table>");
    _ctx.appendNewLine();
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</td>");
    _ctx.appendNewLine();
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</tr>");
    _ctx.appendNewLine();
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</tbody>");
    _ctx.appendNewLine();
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</table>");
    _ctx.appendNewLine();
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</div>");
    _ctx.appendNewLine();
    _ctx.appendIndent();
    _ctx.append("<div class=\"jt-tabpanel-content\">");
    _ctx.appendNewLine();
    _ctx.increaseIndent();
    // The stored tab bodies under this key are emitted here.
    _ctx.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_" + "changePanel");
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</div>");
    _ctx.appendNewLine();
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</div>");
    _ctx.appendNewLine();
    _ctx.decreaseIndent();
    _ctx.appendIndent();
    _ctx.append("</div>");
    _ctx.appendNewLine();
  }
  
  @Override
  
  protected void doBuildComponentTree(Map<String, Object> _params, TBuilderContext _ctx) {
    // Derives the children's parameters exactly as renderTemplate does; if one of them changes,
    // the other must change the same way, or the component tree and the rendered output will hold
    // different values.
    Map<String, Object> _params0 = new StringHashMap<Object>();
    _params0.put("issues", ((!(QueryOperations.isEmpty((Iterable<Entity>)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("filteredIssues")))) ? (Iterable<Entity>)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("filteredIssues") : new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany((Entity)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("project"), "issues"))));
    _params0.put("start", (Long)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("after"));
    _params0.put("end", (Long)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("before"));
    TemplateComponent root1 = _ctx.getCurrentTemplateComponent();
    TemplateComponent child1;
    if (root1 != null) {
      child1 = _ctx.getOldChildTemplateComponent("fic");
      if (child1 != null) {
        child1.setTemplateParameters(_params0);
      } else {
        child1 = new FoundIssueChanges_HtmlTemplateComponent(root1, "fic", _params0);
      }
      // The child is registered under its template name, which is "fic" when it is newly created
      // here. Unlike renderTemplate, this method sets no ref name.
      root1.addChildTemplateComponent(child1.getTemplateName(), child1);
    } else {
      // With no current component, the child is built from the parameter map alone, with no
      // parent.
      child1 = new FoundIssueChanges_HtmlTemplateComponent(_params0);
    }
    // Builds the child's own subtree before moving on to the comments child.
    TemplateComponent.buildComponentTree(child1, _ctx);
    Map<String, Object> _params2 = new StringHashMap<Object>();
    _params2.put("project", (Entity)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    _params2.put("start", (Long)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("after"));
    _params2.put("end", (Long)_ctx.getCurrentTemplateComponent().getTemplateParameters().get("before"));
    TemplateComponent root3 = _ctx.getCurrentTemplateComponent();
    TemplateComponent child3;
    if (root3 != null) {
      child3 = _ctx.getOldChildTemplateComponent("ficc");
      if (child3 != null) {
        child3.setTemplateParameters(_params2);
      } else {
        child3 = new FoundIssueCommentsChanges_HtmlTemplateComponent(root3, "ficc", _params2);
      }
      root3.addChildTemplateComponent(child3.getTemplateName(), child3);
    } else {
      child3 = new FoundIssueCommentsChanges_HtmlTemplateComponent(_params2);
    }
    TemplateComponent.buildComponentTree(child3, _ctx);
  }
  
  /**
   * Stores the four values as this component's parameters and then queues reload commands, so the
   * next render rebuilds both children from them.
   */
  public void update(Iterable<Entity> filtered, Entity project, Long after, Long before) {
    ITransactionExecutor _tr = executor;
    boolean _run = false;
    TransientStoreSession _ss = _tr.getThreadSession();
    // A transaction is opened here only when the thread has no session or a different one from the
    // executor's; otherwise the work joins the caller's transaction.
    if (_ss == null || _ss != _tr.getSession()) {
      _run = true;
      _ss = _tr.prolog();
    }
    try {
      if (_run) {
        // start runs only when this call opened the session, matching the epilog in finally.
        _tr.start();
      }
      // These keys must match the ones read by renderTemplate and doBuildComponentTree.
      getTemplateParameters().put("filteredIssues", filtered);
      getTemplateParameters().put("project", project);
      getTemplateParameters().put("after", after);
      getTemplateParameters().put("before", before);
      // load is queued before refresh, so both responses for this component reach the client in
      // that order.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable t) {
      if (_run) {
        // When this call owns the transaction, the executor handles the failure and
        // DoNothingException is thrown to the caller in its place.
        _tr.handleException(t);
        throw new DoNothingException();
      } else {
        // Inside a caller's transaction the error goes back up unchanged, and a checked exception
        // is wrapped in a RuntimeException because the method declares none.
        if (t instanceof RuntimeException) {
          throw ((RuntimeException)t);
        } else {
          throw (new RuntimeException(t));
        }
      }
    } finally {
      if (_run) {
        // Closes only the session this call opened, and runs on both success and failure.
        _tr.epilog(_ss);
      }
    }
  }
}
