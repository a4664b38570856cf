/*
 * Renders one table row listing what changed along with a comment: a title, optional panels for
 * added and removed attachments, and then the change's diff markup. The "change" template
 * parameter, an IssueHistoryItem, drives everything. beforeRenderHandler turns it into two flags,
 * hasChange ORs them, and both renderTemplate and doBuildComponentTree do nothing unless hasChange
 * is true. The flags must therefore be computed before either method runs. Both methods create or
 * reuse two AttachmentPanel children named "aa" (added) and "ar" (removed), taking an old child of
 * that name when the builder still has one. They register the children under the current component
 * before building them, in the same order.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssue.IssueChangeUtil;
import jetbrains.charisma.smartui.issueCommon.IssueHistoryItem;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentRelatedChange_HtmlTemplateComponent extends TemplateComponent {

  /**
   * True only when a "change" item exists and IssueChangeUtil does not consider its diff empty. It
   * also picks the title text.
   */
  private boolean textChange;
  /**
   * True only when a "change" item exists and it has at least one added or one removed attachment.
   * It enables both attachment panels.
   */
  private boolean attachmentChange;

  public CommentRelatedChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentRelatedChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentRelatedChange", templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent() {
    super(null, null, "CommentRelatedChange");
  }

  @Override
  protected void initEventHandlers() {
    // This handler recomputes both flags before each render from the current "change" parameter,
    // so a re-render with new parameters replaces stale values.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // When "change" is absent, hasItem is false and both flags end up false, so nothing is
        // rendered and no field of a null item is read.
        final boolean hasItem = (IssueHistoryItem)CommentRelatedChange_HtmlTemplateComponent.this.getTemplateParameters().get("change") != null;
        // For example, no added attachments and one removed attachment gives true. Both queries
        // empty gives false.
        CommentRelatedChange_HtmlTemplateComponent.this.attachmentChange = hasItem && (!QueryOperations.isEmpty(((IssueHistoryItem)CommentRelatedChange_HtmlTemplateComponent.this.getTemplateParameters().get("change")).addedAttachments) || !QueryOperations.isEmpty(((IssueHistoryItem)CommentRelatedChange_HtmlTemplateComponent.this.getTemplateParameters().get("change")).removedAttachments));
        CommentRelatedChange_HtmlTemplateComponent.this.textChange = hasItem && !IssueChangeUtil.changeIsEmpty(((IssueHistoryItem)CommentRelatedChange_HtmlTemplateComponent.this.getTemplateParameters().get("change")).diff);
      }
    };
  }

  @Override
  protected void createExecutor() {
    // hasChange uses this executor to decide whether to open its own transaction.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // When neither flag is set, the component emits no markup at all, not even an empty row.
    if (((CommentRelatedChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasChange()) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();builderContext.appendIndent();
      // The row's first two columns are left empty, so the content sits in the third cell.
      builderContext.append("<td");
      builderContext.append(" colspan=\"2\"");
      builderContext.append("></td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"comment-and-change\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"comment-change-wrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"comment-change-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();builderContext.appendIndent();
      // textChange takes precedence. Both flags true gives "Related Changes", and only attachments
      // changed gives "Related Attachments".
      builderContext.append(HtmlStringUtil.html(this.textChange ? "Related Changes" : "Related Attachments"));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The added and removed panels are both emitted whenever either list is non-empty. One of
      // them may therefore get an empty attachment list.
      if (this.attachmentChange) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"change-wrapper\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Only the added panel receives the "attachmentUpdated" callback. The removed panel
        // instead gets "noAction" set to true.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("commentAttachments", ((IssueHistoryItem)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).addedAttachments);
        childTemplateParameters.put("fullList", true);
        childTemplateParameters.put("attachmentUpdated", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
        childTemplateParameters.put("customMsg", "added");

        final TemplateComponent addedParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent addedChild;
        if (addedParent != null) {
          // Reusing the old child named "aa" keeps the existing component instance across
          // re-renders, and only its parameters are replaced.
          final String childTemplateName = "aa";
          addedChild = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (addedChild == null) {
            addedChild = new AttachmentPanel_HtmlTemplateComponent(addedParent, childTemplateName, childTemplateParameters);
          } else {
            addedChild.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component there is no tree to reuse from, so a standalone panel is
          // built and given the parameters afterwards.
          addedChild = new AttachmentPanel_HtmlTemplateComponent();
          addedChild.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set in every branch, so the child is addressable as "aa" however it was
        // obtained.
        addedChild.setRefName("aa");
        final TemplateComponent addedParentForTree = builderContext.getCurrentTemplateComponent();
        if (addedParentForTree != null) {
          addedParentForTree.addChildTemplateComponent(addedChild.getTemplateName(), addedChild);
        }
        // The child's markup is written into the same builder at this point, between the wrapper
        // div and the "inline old" div.
        TemplateComponent.buildTemplateComponent(addedChild, builderContext);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"inline old\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();builderContext.appendIndent();
        // The removed list is rendered inside the "inline old" div and, unlike the added panel,
        // gets no update callback.
        Map<String, Object> removedParameters = new StringHashMap();
        removedParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        removedParameters.put("commentAttachments", ((IssueHistoryItem)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).removedAttachments);
        removedParameters.put("fullList", true);
        removedParameters.put("noAction", true);
        removedParameters.put("customMsg", "deleted");

        final TemplateComponent removedParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent removedChild;
        if (removedParent != null) {
          final String childTemplateName = "ar";
          removedChild = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (removedChild == null) {
            removedChild = new AttachmentPanel_HtmlTemplateComponent(removedParent, childTemplateName, removedParameters);
          } else {
            removedChild.setTemplateParameters(removedParameters);
          }
        } else {
          removedChild = new AttachmentPanel_HtmlTemplateComponent();
          removedChild.setTemplateParameters(removedParameters);
        }
        // The ref name is set in every branch, so the child is addressable as "ar" however it was
        // obtained.
        removedChild.setRefName("ar");
        final TemplateComponent removedParentForTree = builderContext.getCurrentTemplateComponent();
        if (removedParentForTree != null) {
          removedParentForTree.addChildTemplateComponent(removedChild.getTemplateName(), removedChild);
        }
        TemplateComponent.buildTemplateComponent(removedChild, builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // This closes the "change-wrapper" div opened for the attachment block.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // The diff is appended without escaping, so it must already be markup. It is emitted
      // whenever hasChange is true, including when only attachments changed.
      builderContext.append(((IssueHistoryItem)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).diff);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
  }
  /**
   * This method builds the child component tree without producing output. Its condition matches
   * the render branch that creates the panels, so the same "aa" and "ar" children exist in both
   * passes.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((CommentRelatedChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasChange() && this.attachmentChange) {

      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("commentAttachments", ((IssueHistoryItem)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).addedAttachments);
      childTemplateParameters.put("fullList", true);
      childTemplateParameters.put("attachmentUpdated", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      childTemplateParameters.put("customMsg", "added");
      final TemplateComponent addedParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent addedChild;
      if (addedParent != null) {
        final String childTemplateName = "aa";
        addedChild = builderContext.getOldChildTemplateComponent(childTemplateName);
        // An existing child keeps its instance and only gets fresh parameters. Otherwise a new
        // panel is created under this parent with the template name "aa".
        if (addedChild != null) {
          addedChild.setTemplateParameters(childTemplateParameters);
        } else {
          addedChild = new AttachmentPanel_HtmlTemplateComponent(addedParent, childTemplateName, childTemplateParameters);
        }
        // Registering under the child's template name lets a later pass find it as an old child.
        addedParent.addChildTemplateComponent(addedChild.getTemplateName(), addedChild);
      } else {
        // Without a parent, the panel gets its parameters through the constructor and is not added
        // to any tree.
        addedChild = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      // The tree is built recursively into the child before the removed panel is handled, which
      // keeps the same order as in rendering.
      TemplateComponent.buildComponentTree(addedChild, builderContext);

      final Map<String, Object> removedParameters = new StringHashMap();
      removedParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      removedParameters.put("commentAttachments", ((IssueHistoryItem)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).removedAttachments);
      removedParameters.put("fullList", true);
      // These parameters must match the render pass ("fullList", "noAction", "deleted") so the
      // rebuilt child is configured as the rendered one.
      removedParameters.put("noAction", true);
      removedParameters.put("customMsg", "deleted");
      final TemplateComponent removedParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent removedChild;
      if (removedParent != null) {
        final String childTemplateName = "ar";
        removedChild = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (removedChild != null) {
          removedChild.setTemplateParameters(removedParameters);
        } else {
          removedChild = new AttachmentPanel_HtmlTemplateComponent(removedParent, childTemplateName, removedParameters);
        }
        removedParent.addChildTemplateComponent(removedChild.getTemplateName(), removedChild);
      } else {
        removedChild = new AttachmentPanel_HtmlTemplateComponent(removedParameters);
      }
      TemplateComponent.buildComponentTree(removedChild, builderContext);
    }
  }
  /**
   * The result is only as current as the last beforeRenderHandler run. Before any run both fields
   * hold their default false, so the result is false. It uses the same owned-or-borrowed
   * transaction steps as the preview component's class lookup.
   */
  protected boolean hasChange() {
    final ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession transaction = txExecutor.getThreadSession();
    final boolean ownsTransaction = transaction == null || transaction != txExecutor.getSession();
    if (ownsTransaction) {
      transaction = txExecutor.prolog();
      
    }
    try {if (ownsTransaction) {
        txExecutor.start();
      }
      // For example, attachmentChange false and textChange true gives true. Both false suppresses
      // the row and the child tree.
      return this.attachmentChange || this.textChange;
    } catch (Throwable ex) {
      // Inside an owned transaction the error is handed to the executor and replaced by a
      // DoNothingException. Otherwise it propagates to the caller's transaction.
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(transaction);
      }
    }
  }
}
