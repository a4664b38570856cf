/*
 * Renders one issue-link entry as an `<li>`. In full mode it holds an optional delete anchor, an
 * anchor to the target issue that shows its id, and a popup div hosting a child preview component
 * named "p". In light mode it holds only a span with the target issue's id. onEnter fills in
 * default flags and caches read access to the target issue, which both renderTemplate and
 * doBuildComponentTree use when they create or reuse child "p" with identical parameters. A delete
 * click detaches the link and refreshes the parent. The "methodCall_showPreview" event loads "p"
 * and shows the popup. canDelete and showPreview open their own transaction only when the thread
 * is not already inside the executor's session.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Link_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter to whether the current user may READ the target issue, and false until then.
   * renderTemplate and doBuildComponentTree rely on it for the href, the "resolved" class on the
   * `<li>` and the child's "hasAccess" parameter.
   */
  private boolean hasAccessToTargetIssue;

  public Link_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Link_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Link_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Link_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors with no controller and no parent use the template name "Link".
   */
  public Link_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Link", templateParameters);
  }

  public Link_HtmlTemplateComponent() {
    super(null, null, "Link");
  }

  @Override
  protected void initEventHandlers() {
    // Click handler for the "delete" widget, paired with a Boolean closure that returns
    // canDelete(). The `<a>` rendered under the same ref path "delete" is the element this event
    // comes from.
    this.addEventHandler(new TemplateEventHandler(getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Picks the issue the link's "target" association is expected to hold. If targetIssue
        // reports the link as outward, the expected target is "issue"; otherwise it is
        // "targetIssue".
        Entity target = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)Link_HtmlTemplateComponent.this.getTemplateParameters().get("targetIssue"), "Issue")).isOutward((Entity)Link_HtmlTemplateComponent.this.getTemplateParameters().get("issueLink"), (Entity)Link_HtmlTemplateComponent.this.getTemplateParameters().get("targetIssue")) ? (Entity)Link_HtmlTemplateComponent.this.getTemplateParameters().get("issue") : (Entity)Link_HtmlTemplateComponent.this.getTemplateParameters().get("targetIssue");
        // Detaches only when the link's actual "target" equals the expected issue. Otherwise
        // nothing is removed, but the parent is still refreshed below.
        if (EntityOperations.equals(AssociationSemantics.getToOne((Entity)Link_HtmlTemplateComponent.this.getTemplateParameters().get("issueLink"), "target"), target)) {
          ((IssueLinkImpl)DnqUtils.getPersistentClassInstance((Entity)Link_HtmlTemplateComponent.this.getTemplateParameters().get("issueLink"), "IssueLink")).detach((Entity)Link_HtmlTemplateComponent.this.getTemplateParameters().get("issueLink"));
        }
        // Refreshes the parent template rather than this one, so the surrounding list is
        // re-rendered and a detached link no longer appears.
        Widget.addCommandResponseSafe(Link_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(Link_HtmlTemplateComponent.this.getParentTemplateComponent()));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return Link_HtmlTemplateComponent.this.canDelete();
      }
    }));
    // Before each render, stores the link's toString() as "linkKey", which renderTemplate feeds
    // into the element ids and passes to the child as "key". With a null link, "linkKey" is left
    // as it was.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity link = (Entity) Link_HtmlTemplateComponent.this.getTemplateParameters().get("issueLink");
        if (!EntityOperations.equals(link, null)) {
          Link_HtmlTemplateComponent.this.getTemplateParameters().put("linkKey", ((Object) link).toString());
        }
      }
    };
    // Server-side entry point for the client call "methodCall_showPreview". It delegates to
    // showPreview, which manages its own transaction.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showPreview")) {
      @Override
      public void handle() {
        Link_HtmlTemplateComponent.this.showPreview();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // canDelete and showPreview use this executor to decide whether to join the thread's existing
    // session or open one of their own.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // These defaults matter because renderTemplate and doBuildComponentTree unbox "lightVersion"
    // with a (Boolean) cast, which would throw on null. "isIe7" is passed to the child as is.
    if (getTemplateParameters().get("expanded") == null) {
      getTemplateParameters().put("expanded", false);
    }
    if (getTemplateParameters().get("lightVersion") == null) {
      getTemplateParameters().put("lightVersion", false);
    }
    if (getTemplateParameters().get("isIe7") == null) {
      getTemplateParameters().put("isIe7", false);
    }
    // Evaluated once per entry into the component and reused for the whole render, rather than
    // re-checked at each use.
    hasAccessToTargetIssue = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("targetIssue"), "Issue")).isAccessible(OperationImpl.READ.get(), (Entity)getTemplateParameters().get("targetIssue"));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh id combines "link", issue, targetIssue and linkKey, so two links between the
    // same issues still get distinct ids when their keys differ. tryRenderHidden may render a
    // placeholder under this id and end the method early.
    String id = ParameterUtil.getParameterString("link", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<li id=\"");
    // The same four values as the refresh id go through checkId, so the `<li>` id matches what a
    // refresh targets.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("link", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey"))));
    builderContext.append("\" class=\"");
    // The "resolved" class is added only when the target is readable and resolved. The popup div
    // below checks resolution without the access test.
    if (hasAccessToTargetIssue && ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).isResolved((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"))) {
      builderContext.append("resolved");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Light version skips the delete anchor, the issue URL, the popup and child "p". It renders
    // only the issue id in a span (see the else branch).
    if (!(Boolean) ((Link_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")) {
      // canDelete runs again here during rendering, so an anchor is emitted only for users allowed
      // to LINK both issues.
      if (((Link_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canDelete()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The "cn" attribute carries the widget ref path that connects this element to the
        // "delete" click handler registered in initEventHandlers.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Remove link"));
        builderContext.append("\"");
        builderContext.append(" class=\"delete\"");
        builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tl"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tl"))));
      builderContext.append("\"");
      builderContext.append(" class=\"link\"");
      builderContext.append(" href=\"");
      // A readable target gets the "Issue" template URI with its id as the "issueId" query
      // parameter. Otherwise the href is a no-op "javascript:void(0)". The id text below is
      // rendered either way.
      builderContext.append(HtmlStringUtil.html(hasAccessToTargetIssue ? UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) : "javascript:void(0)"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Popup container "pu". It stays a plain div until showPreview sends a show command for this
      // widget's id.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pu"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent issueContainer ");
      if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).isResolved((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"))) {
        builderContext.append("resolved");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      {
        // Parameters for child "p" are rebuilt on every render. doBuildComponentTree builds the
        // same four entries, so both paths hand the child identical input.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"));
        childTemplateParameters.put("key", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey"));
        childTemplateParameters.put("hasAccess", hasAccessToTargetIssue);
        childTemplateParameters.put("isIe7", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isIe7"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "p";
          // Reuses the child kept from the previous build, if any, and only swaps its parameters.
          // A new LinkPreview is created only on the first build.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new LinkPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the preview is built detached, with no parent and only
          // its parameters set.
          childTemplateComponent = new LinkPreview_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("p");
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          // Registering the child under its template name is what lets showPreview later find it
          // with getChildrenTemplateComponents(this).get("p").
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        // Renders the child's markup inline inside the "jt-panel-content" div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // Light markup: no anchors, no popup, no child component, just the escaped issue id.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"link\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"))));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // Closes the indentation opened after the `<li>` start tag in both branches.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the component tree without emitting HTML, mirroring renderTemplate. Light version
    // creates no child, and full version creates or reuses "p".
    if (!(Boolean) ((Link_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"));
        childTemplateParameters.put("key", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey"));
        childTemplateParameters.put("hasAccess", hasAccessToTargetIssue);
        childTemplateParameters.put("isIe7", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isIe7"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "p";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new LinkPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, registration here sits inside the non-null branch, since it
          // uses currentTemplateComponent directly.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // The detached case here goes through the parameter-map constructor, while
          // renderTemplate uses the no-argument one and then sets parameters.
          childTemplateComponent = new LinkPreview_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * True only when an issue link is present and the current user holds the LINK operation on both
   * "issue" and "targetIssue". It is called from the delete handler's guard and from
   * renderTemplate.
   */
  public boolean canDelete() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    // A new transaction is opened only when the thread has no session or one that differs from the
    // executor's. Inside a matching session, for example during rendering, the check runs in that
    // session instead.
    if ((tran = exec.getThreadSession()) == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {

      if (useExec) {
        exec.start();
      }

      // The null check comes first, so with no link both access checks are skipped and the result
      // is false.
      return !EntityOperations.equals((Entity)getTemplateParameters().get("issueLink"), null) && ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.LINK.get(), (Entity)getTemplateParameters().get("issue")) && ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("targetIssue"), "Issue")).isAccessible(OperationImpl.LINK.get(), (Entity)getTemplateParameters().get("targetIssue"));

    } catch (Throwable ex) {
      // Inside its own transaction, a failure is handed to the executor and then replaced by
      // DoNothingException. Inside an inherited session, a RuntimeException passes through
      // unchanged and a checked one is wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog closes only a transaction this method opened. An inherited session is left to its
      // owner.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Sends two client commands: load child "p" so its content is fetched, then show the "pu" popup
   * using that widget's id. It relies on "p" having been registered by a full-version build.
   */
  public void showPreview() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    // Same join-or-open rule as canDelete: it reuses the thread's session only when it is the
    // executor's own.
    if ((tran = exec.getThreadSession()) == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {

      if (useExec) {
        exec.start();
      }

      // The child is looked up by its registered name "p", the name set in renderTemplate and
      // doBuildComponentTree.
      Widget.addCommandResponseSafe(((LinkPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("p")), HtmlTemplate.load(((LinkPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("p"))));
      // The popup is addressed by the id of the widget named through
      // ParameterUtil.getParameterString("pu"), the same name the popup div was rendered under.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("pu")), HtmlPopupComponent.show(this.getWidget(ParameterUtil.getParameterString("pu")).getWidgetId()));

    } catch (Throwable ex) {
      // Failure handling matches canDelete: executor handling plus DoNothingException in its own
      // transaction, otherwise rethrow or wrap.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

}
