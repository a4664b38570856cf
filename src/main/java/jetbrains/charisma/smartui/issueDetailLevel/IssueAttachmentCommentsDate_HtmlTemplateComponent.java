/*
 * Renders one block of an issue's detail view: a comments toggle, an attachments link with a
 * thumbnail popup, and a permitted-group icon. Each piece is a child component. It is looked up by
 * a fixed name, reused with fresh parameters if it already exists, and created otherwise.
 * doBuildComponentTree builds the tree of children without markup, and renderTemplate writes the
 * HTML around the same children. Both use the same conditions and names, so the two passes agree
 * on which children exist. A client event routed through initEventHandlers calls showPopup, which
 * reads the "tpl" child and the popup widget that rendering created.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentsTitle2_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads parameters "issue", "issueChange", "propertyVisibility" and "commentsExpanded" from its
 * own template parameter map and passes subsets of them to each child.
 */
public class IssueAttachmentCommentsDate_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors that take no controller pass null for it, and those without a parent pass null
   * parent.
   */
  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The no-name constructors use "IssueAttachmentCommentsDate" as the template name.
   */
  public IssueAttachmentCommentsDate_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentCommentsDate", templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentCommentsDate");
  }

  /**
   * Registers a single handler, bound to the event path derived from "methodCall_showPopup". Only
   * that event reaches showPopup.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showPopup")) {
      public void handle() {
        IssueAttachmentCommentsDate_HtmlTemplateComponent.this.showPopup();
      }
    });
  }

  /**
   * showPopup reads the executor set here and compares its session with the thread's session to
   * decide whether to open its own transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Only missing (null) flags are set to false; an explicit true or false passed in is kept.
   * Because of this, the Boolean "commentsExpanded" later copied to the comments child is false
   * rather than null when the caller did not supply it.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  /**
   * Output order is fixed: the comments toggle if visible, then the attachments link and popup if
   * the issue has attachments, then the permitted-group icon, which is always written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The COMMENTS field's visibility is decided by the "propertyVisibility" entity. When it is
    // hidden, no "ct" child is created or rendered in this pass.
    if (PredefinedField.COMMENTS.isVisible(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute carries the component's ref path for the name. The id is the full labeled
      // input name passed through checkId and HTML-escaped, so it is safe inside the quoted
      // attribute.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleComment"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleComment"))));
      builderContext.append("\"");
      builderContext.append(" class=\"toggleComments\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // A fresh map is built on every render. The child always gets isAttribute true, plus the
      // issue, the change and the expanded flag taken from this component.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("isAttribute", true);
      childTemplateParameters.put("commentsExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
      childTemplateParameters.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, a child left under "ct" from an earlier build is reused and only
      // gets the new parameters. Without one, a new child is made.
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is built with no parent or controller and then
        // given its parameters.
        childTemplateComponent = new CommentsTitle2_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name matches the lookup name, so the next render or tree build finds this same
      // child under "ct".
      childTemplateComponent.setRefName("ct");
      TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_ != null) {
        currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its own markup at the current indent, inside the toggle div opened above.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The issue entity is wrapped as its "Issue" persistent class and asked whether it has
    // attachments. If it has none, neither the link, the popup nor the "tpl" child is produced.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
      builderContext.append("\"");
      builderContext.append(" class=\"issue-attachment\"");
      // href "javascript:void(0)" keeps a click from navigating. The anchor's only content is a
      // non-breaking space.
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The popup container is named "attachedFilesPopup", the same name showPopup uses to find
      // the widget it shows.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachedFilesPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachedFilesPopup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The inner content div is opened without a newline and closed right after the thumbnail
      // child's output, so the child's markup sits directly inside it.
      builderContext.append("<div class=\"jt-panel-content\">");
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tpl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // "tpl" is the name showPopup uses to fetch this child from the children map.
      childTemplateComponent.setRefName("tpl");
      TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_ != null) {
        currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The permitted-group icon child is built without any condition and receives only the issue.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssuePermittedGroupIcon";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("IssuePermittedGroupIcon");
    TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_ != null) {
      currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  /**
   * Builds the child tree only, no HTML, using the same visibility and attachment checks and the
   * same child names as renderTemplate. One difference: with no current component, children are
   * created through their parameter-map constructor and are not registered anywhere.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (PredefinedField.COMMENTS.isVisible(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("isAttribute", true);
      childTemplateParameters.put("commentsExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
      childTemplateParameters.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registering under the template name makes the child findable later as an old child when
        // the same component is built again.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Same attachment test as in rendering. If it fails here, the "tpl" child is never added to
    // the tree.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tpl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // As in rendering, the icon child is always added, whatever comments visibility or attachments
    // are.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssuePermittedGroupIcon";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Handles the showPopup event. It queues two responses, the thumbnail list content followed by
   * the command that opens the popup, so the content is loaded before the popup appears.
   */
  private void showPopup() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // If this thread has no session, or its session is not the executor's, a session is opened
    // with prolog and the executor owns start and epilog. Otherwise the work runs in the session
    // already open.
    if (session == null || (session != transactionExecutor.getSession())) {
      session = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }

    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Fetches the "tpl" child from this component's children and queues its loaded template as a
      // response.
      Widget.addCommandResponseSafe(((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl")), HtmlTemplate.load(((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl"))));
      // Resolves the popup widget by the parameter string for "attachedFilesPopup" and queues a
      // show command built from that widget's id.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(this.getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if ((ex) instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when prolog ran, and it gets the session prolog returned. This happens on
      // success and on failure alike.
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
