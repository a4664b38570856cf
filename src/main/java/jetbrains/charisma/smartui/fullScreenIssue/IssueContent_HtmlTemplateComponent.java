/*
 * Renders the full-screen issue body as one div holding two child components: an IssueContainer
 * under the name "icr" and an IssueTabs under "it", each fed a selection of this component's
 * template parameters. The children are wired to refresh each other. The container's
 * attachmentUpdated callback redraws the comments component "c" inside the tabs, and the tabs'
 * callback redraws the attachment panel "ap" inside the container. A click handler on that panel's
 * deleteFile widget redraws the history component "h" in the tabs. renderTemplate writes markup
 * while building both children, while doBuildComponentTree builds the same children without
 * writing markup.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueContent_HtmlTemplateComponent extends TemplateComponent {

  public IssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone construction fixes the template name to "IssueContent" with no controller and no
   * parent.
   */
  public IssueContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueContent", templateParameters);
  }

  public IssueContent_HtmlTemplateComponent() {
    super(null, null, "IssueContent");
  }

  protected void initEventHandlers() {
    // The before-render step is a no-op here; all work happens in renderTemplate.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
      }
    };
    // The event is found by walking from this component to child "icr", then its child "ap", then
    // the child named by the "ua" parameter string of the issue parameter, and taking the click
    // event of its "deleteFile" widget, so the handler is tied to the issue held when
    // initEventHandlers runs.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "icr"), "ap"), ParameterUtil.getParameterString("ua", ((Entity) getTemplateParameters().get("issue")))).getWidget("deleteFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The lookup runs at click time, so it finds whichever tabs and history children exist
        // then. If the tabs have no "h" child, history is null and nothing is refreshed.
        IssueHistory_HtmlTemplateComponent history = (IssueHistory_HtmlTemplateComponent)getChildrenTemplateComponents(((IssueTabs_HtmlTemplateComponent)getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("it"))).get("h");
        if (history != null) {
          Widget.addCommandResponseSafe(history, HtmlTemplate.refresh(history));
        }
      }
    }));
  }

  protected void createExecutor() {
    // The refresh* methods below compare the thread's session with this executor's session to
    // decide whether to open their own transaction.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is resolved from the "id" parameter together with the full labeled name of
    // "fsi" and recorded before any markup is written. If tryRenderHidden returns true, rendering
    // stops and no div is emitted.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fsi"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "fsi". The id attribute below goes through checkId
    // and is then HTML-escaped with HtmlStringUtil.html.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fsi"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fsi"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Parameters for the "icr" container: the issue and the callbacks are the same objects taken
    // from this component's parameters, while attachmentUpdated is a closure made fresh on each
    // render.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("onEditFinish", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
    childTemplateParameters.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
    childTemplateParameters.put("onProjectChange", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onProjectChange"));
    childTemplateParameters.put("voteChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
    childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
    // The cast requires the current template component to be an IssueContent. Its
    // refreshCommentsAttachments closure lets the container redraw the comments under the tabs
    // whenever the container invokes attachmentUpdated.
    childTemplateParameters.put("attachmentUpdated", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshCommentsAttachments());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "icr";
      // A child left from the previous build under the same name is reused and only receives the
      // new parameter map, so it keeps its own fields. Otherwise a new IssueContainer is created
      // with this component as parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the container is made with the no-argument constructor and no
      // parent, and the registration step below is skipped.
      childTemplateComponent = new IssueContainer_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("icr");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // The child is registered under its template name, which is "icr" when it was created in the
      // branch above. The getChildrenTemplateComponents(...).get("icr") lookups in the closures
      // depend on this entry.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The container is built inside this div before the tabs, so its markup comes first.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The tabs get a different set of parameters. It has no onEditFinish, onProjectChange or
    // voteChanged, but adds replyTo, searchRequest and filterData, plus an attachmentUpdated
    // closure that redraws the attachment panel inside the container.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters1.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
    childTemplateParameters1.put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
    childTemplateParameters1.put("attachmentUpdated", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "it";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new IssueTabs_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new IssueTabs_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("it");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The tabs render after the container, and the closing div follows them.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children with the same parameter maps as renderTemplate, but through
   * buildComponentTree, so no markup is written. Unlike renderTemplate, no ref name is set here.
   * With no current component, children are made with the parameter-map constructor and are
   * attached to no parent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("onEditFinish", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
    childTemplateParameters.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
    childTemplateParameters.put("onProjectChange", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onProjectChange"));
    childTemplateParameters.put("voteChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
    childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
    childTemplateParameters.put("attachmentUpdated", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshCommentsAttachments());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "icr";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssueContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration happens only in this branch, so a build without a current component leaves
      // the child unattached.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new IssueContainer_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters1.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
    childTemplateParameters1.put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
    // As in renderTemplate, the tabs' attachmentUpdated is a new closure on each build.
    childTemplateParameters1.put("attachmentUpdated", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "it";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new IssueTabs_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new IssueTabs_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Builds the closure handed to the tabs as attachmentUpdated. When the thread's session is not
   * this executor's, prolog opens a session and start begins a transaction around the closure's
   * creation only. invoke runs later, outside that transaction.
   */
  private _FunctionTypes._void_P0_E0 refreshIssueAttachments() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // reuse the thread's session when it already belongs to this executor
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      // prolog returns the session that epilog must later receive, and useExecutor records that
      // this call owns it.
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Both lookups, "icr" and then "ap", run at invoke time, so the closure reaches
          // whichever attachment panel exists at that moment. The same panel is passed to
          // addCommandResponseSafe and to HtmlTemplate.refresh.
          Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent)getChildrenTemplateComponents(((IssueContainer_HtmlTemplateComponent)getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("icr"))).get("ap")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent)getChildrenTemplateComponents(((IssueContainer_HtmlTemplateComponent)getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("icr"))).get("ap"))));
        }
      };
    } catch (Throwable ex) {
      // If this call owns the transaction, the failure goes to handleException and is replaced by
      // DoNothingException. Inside an inherited session, a RuntimeException is rethrown as is and
      // any other Throwable is wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        // epilog runs after success and failure alike, but only for a session this call opened
        // with prolog.
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Uses the same transaction handling as refreshIssueAttachments. The resulting closure is given
   * to the container and redraws the comments component "c" inside the tabs "it".
   */
  private _FunctionTypes._void_P0_E0 refreshCommentsAttachments() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // reuse the thread's session when it already belongs to this executor
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The "it" and "c" lookups run at invoke time, not when the closure is created, so a
          // tabs child rebuilt since then is still found.
          Widget.addCommandResponseSafe(((Comments_HtmlTemplateComponent)getChildrenTemplateComponents(((IssueTabs_HtmlTemplateComponent)getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("it"))).get("c")), HtmlTemplate.refresh(((Comments_HtmlTemplateComponent)getChildrenTemplateComponents(((IssueTabs_HtmlTemplateComponent)getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("it"))).get("c"))));
        }
      };
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        // As above, an owned transaction reports the failure through handleException and throws
        // DoNothingException instead of the original error.
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
