/*
 * Renders an HTML panel of the attachments the current viewer may see, taken from explicit comment
 * attachments, else from a comment wrapper, else from the issue itself. A before-render handler
 * picks that source, filters it by permissions and stores counts and the list to show in fields,
 * which the private predicates then read while renderTemplate writes markup. renderTemplate emits
 * a wrapper div, an optional title, a notice about hidden attachments, one Attachment child per
 * listed entity, a "View all" link and, when there are attachments, an UpdateAttachmentDialog
 * child. doBuildComponentTree creates the same children under the same names without writing
 * markup, so both passes find the same child components. The predicates unbox the fullList
 * parameter, so they depend on onEnter having filled in its default.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/*WebR HtmlTemplateComponent text start=jetbrains.charisma.smartui.panel.attachment.AttachmentPanel*/
public class AttachmentPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Maximum number of attachments listed for an issue when fullList is false; onEnter sets it to
   * 3.
   */
  private int shown;
  /**
   * Number of source attachments removed by the permission filter, for example 5 source
   * attachments with 3 allowed gives 2.
   */
  private int securedAttachmentsSize;
  /**
   * The source attachments that pass IssueAttachmentImpl.applyPermissions, before sorting or
   * trimming.
   */
  private Iterable<Entity> allowedAttachments;
  /**
   * The attachments actually rendered: the allowed ones sorted by creation, possibly trimmed to
   * the last shown entries by getAttachmentList.
   */
  private Iterable<Entity> attachments;
  /**
   * Size of allowedAttachments, used for the title count, the "View all" link and the trimming
   * arithmetic.
   */
  private int allowed;
  /**
   * When true, outline() marks the last listed attachment once and then resets this flag to false.
   */
  private boolean outlineLast;
  /**
   * True only when more than one attachment is allowed and more than one of them is an image;
   * gates the "Show all images" link.
   */
  private boolean showImagesLink;
  /**
   * Whether the chosen source has attachments at all, before permissions; gates the
   * UpdateAttachmentDialog child in both passes.
   */
  private boolean hasAttachments;
  private boolean showExtra;

  public AttachmentPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "AttachmentPanel" with no action controller or parent component.
   */
  public AttachmentPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentPanel", templateParameters);
  }

  public AttachmentPanel_HtmlTemplateComponent() {
    super(null, null, "AttachmentPanel");
  }

  /**
   * Installs the before-render handler that fills every computed field; the render predicates only
   * read those fields, so they see stale or default values if it has not run.
   */
  @Override
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Iterable<Entity> issueAttachments;
        // Sources are tried in a fixed priority: an explicit commentAttachments iterable wins over
        // commentWrapper, which wins over the issue parameter.
        if (((Iterable<Entity>) getTemplateParameters().get("commentAttachments")) != null) {
          hasAttachments = !(QueryOperations.isEmpty(((Iterable<Entity>) getTemplateParameters().get("commentAttachments"))));
          issueAttachments = ((Iterable<Entity>) getTemplateParameters().get("commentAttachments"));
        } else if (((CommentWrapper) getTemplateParameters().get("commentWrapper")) != null) {
          hasAttachments = ((CommentWrapper) getTemplateParameters().get("commentWrapper")).hasAttachments();
          issueAttachments = ((CommentWrapper) getTemplateParameters().get("commentWrapper")).getAttachments();
        } else {
          // Issue-level source: both the flag and the attachment set come from the persistent
          // Issue class applied to the issue entity.
          hasAttachments = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity) getTemplateParameters().get("issue")));
          issueAttachments = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity) getTemplateParameters().get("issue")));
        }
        // From here on every count except securedAttachmentsSize is based on the permitted subset
        // only.
        allowedAttachments = IssueAttachmentImpl.applyPermissions(issueAttachments);
        allowed = QueryOperations.getSize(allowedAttachments);
        // The && short-circuits, so the image filter query only runs when at least two attachments
        // are allowed; for example 3 allowed with 1 image leaves the link off.
        showImagesLink = allowed > 1 && QueryOperations.getSize(Sequence.fromIterable(allowedAttachments).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(it, "PersistentFile")).isImage(it);
          }
        })) > 1;
        // Counts the unfiltered source and subtracts the allowed count, e.g. 4 total and 4 allowed
        // gives 0, which suppresses the hidden-attachments notice.
        securedAttachmentsSize = QueryOperations.getSize(issueAttachments) - allowed;
        // Must run last because getAttachmentList reads allowedAttachments and allowed, which are
        // set just above.
        attachments = getAttachmentList();
      }
    };
  }

  /**
   * The inherited executor is what every predicate below compares against the thread session to
   * decide whether to open its own transaction.
   */
  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Fluent setter that returns this so it can be chained after construction.
   */
  public AttachmentPanel_HtmlTemplateComponent append$OutlineLast(boolean outlineLast_par) {
    this.outlineLast = outlineLast_par;
    return this;
  }

  @Override
  protected void onEnter() {
    // getAttachmentList, showViewAllLink and showTitle cast fullList to Boolean and unbox it, so a
    // missing value would throw; defaulting it here avoids that.
    if (getTemplateParameters().get("fullList") == null) {
      getTemplateParameters().put("fullList", false);
    }
    // noAction is forwarded to each Attachment child under the key noActions.
    if (getTemplateParameters().get("noAction") == null) {
      getTemplateParameters().put("noAction", false);
    }

    // Resets state on every entry, overwriting any outlineLast value set earlier through the
    // setters.
    outlineLast = false;
    shown = 3;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an explicit "id" parameter or, failing that, from the labeled
    // input name combined with the issue; registering it lets a refresh replace this element.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachmentsPanel"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    setRefreshElementId(id);
    // If the framework decides the panel is rendered hidden, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }


    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachmentsPanel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachmentsPanel"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    // The wrapper keeps its div even when empty; hidePanel only adds the hidden class, so a later
    // refresh has an element to replace.
    builderContext.append(" class=\"attach-wrapper ");
    if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hidePanel()) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The title block appears only in full-list mode for an issue with more than one allowed
    // attachment.
    if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showTitle()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"fsi-block\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append("><strong>");
      // Writes the allowed count followed by "Attachment" and an "s" when the count exceeds 1,
      // e.g. 4 gives "4 Attachments".
      builderContext.append(HtmlStringUtil.html(((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).allowed));
      builderContext.append(" Attachment");
      builderContext.append(HtmlStringUtil.html((((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).allowed > 1 ?
            "s" :
            "")));
      builderContext.append("</strong>");
      if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showImagesLink) {
        builderContext.appendIndent();
        builderContext.append("&nbsp;&mdash;&nbsp;<a");
        builderContext.append(" target=\"_blank\" href=\"");
        // Links to the IssueImageAttachments page with the issue as a query parameter, opened in a
        // new window.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("IssueImageAttachments", "", new QueryParameter("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">Show all images</a>");
        builderContext.appendNewLine();
      }
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    }
    if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showHiddenAttachmentInfo()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"smallText\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The secured count fills %d; PluralUtil fills %s from the word "attachment" and that count,
      // and any customMsg text is inserted just before it.
      builderContext.append(HtmlStringUtil.html(PluralUtil.format("You don't have permissions to view %d more " + (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customMsg")) != null ?
        (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customMsg") :
        "") + " %s to this issue", securedAttachmentsSize, "attachment")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    }
    // One Attachment child per rendered entity; its name is derived from the entity, so the same
    // attachment reuses its old child component across re-renders and only gets new parameters.
    for (Entity a : Sequence.fromIterable(attachments).toListSequence()) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("a", a);
      childTemplateParameters.put("noActions", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("noAction")));
      // outline(a) is evaluated per attachment in list order and may clear outlineLast, so at most
      // one child receives true.
      childTemplateParameters.put("outline", ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).outline(a));
      childTemplateParameters.put("allowPreview", true);
      // The comment wrapper, possibly null, is passed as draftComment.
      childTemplateParameters.put("draftComment", ((CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper")));
      // Each child receives a callback that opens the update dialog for its attachment and
      // refreshes this panel afterwards.
      childTemplateParameters.put("refreshAfterAttachmentUpdate", ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshAfterAttachmentUpdate());

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.<String>getParameterString("a", a);
        // Looks up a child built in an earlier pass under the same name before creating a new one.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is created standalone and is not registered with
        // any parent.
        childTemplateComponent = new Attachment_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("a");
      childTemplateComponent.setCallParam(a);

      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        // Registration is what lets getChildrenTemplateComponents find the child later by its
        // name.
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showViewAllLink()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"attach attach-msg\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // Links to the Issue page addressed by the issue id obtained from the persistent Issue
      // class.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<strong");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("View all ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).allowed));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("&rsaquo;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</strong>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    }
    // The dialog child is named from "ua" and the issue, the same key refreshAfterAttachmentUpdate
    // uses to find it, so the attachment callbacks depend on this child existing.
    if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasAttachments) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("commentWrapper", ((CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.<String>getParameterString("ua", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ua");
      childTemplateComponent.setCallParam((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // Closes the indent opened after the wrapper div was written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate without output, using identical names so
   * the render pass can reuse them through getOldChildTemplateComponent.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (Entity a : Sequence.fromIterable(attachments).toListSequence()) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("a", a);
      childTemplateParameters.put("noActions", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("noAction")));
      // outline(a) runs here as well and clears outlineLast when it matches the last attachment.
      childTemplateParameters.put("outline", ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).outline(a));
      childTemplateParameters.put("allowPreview", true);
      childTemplateParameters.put("draftComment", ((CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper")));
      childTemplateParameters.put("refreshAfterAttachmentUpdate", ((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshAfterAttachmentUpdate());

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.<String>getParameterString("a", a);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike in renderTemplate, registration happens only when a current component exists,
        // inside this branch.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component the child is built from the parameter map alone and not
        // attached to any parent.
        childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Same condition and child naming as in renderTemplate, so both passes agree on whether the
    // dialog exists.
    if (((AttachmentPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasAttachments) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("commentWrapper", ((CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.<String>getParameterString("ua", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Runs in the caller's transaction when the thread session is the executor's own; otherwise
   * opens one with prolog and start and closes it with epilog in finally. Under its own
   * transaction a failure is passed to the executor and replaced by DoNothingException; otherwise
   * it is rethrown, with checked exceptions wrapped in RuntimeException.
   */
  private Iterable<Entity> getAttachmentList() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.<TransientStoreSession>getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      // Queries the allowed attachments as IssueAttachment entities ordered by their created
      // property.
      Iterable<Entity> list = QueryOperations.<Entity>query(allowedAttachments, "IssueAttachment", new SortByProperty(null, "created", true));
      // Comment sources and full-list mode return every allowed attachment without trimming.
      if (((Iterable<Entity>) getTemplateParameters().get("commentAttachments")) != null || ((CommentWrapper) getTemplateParameters().get("commentWrapper")) != null) {
        // show all attachments for comments
        return list;
      }
      if ((Boolean) getTemplateParameters().get("fullList")) {
        return list;
      }
      // Skips the first allowed - shown entries so only the last shown remain, e.g. 5 allowed and
      // shown 3 skips 2; with 3 or fewer nothing is skipped.
      return (allowed > shown ?
        QueryOperations.<Entity>skip(list, allowed - shown) :
        list);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ?
        (RuntimeException) ex :
        new RuntimeException(ex));
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns true only for the attachment equal to the last element of attachments while
   * outlineLast is set, then clears the flag; for a list x, y, z this yields false, false, true,
   * and later calls all return false. Uses the same transaction handling as getAttachmentList.
   */
  public boolean outline(Entity a) {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.<TransientStoreSession>getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      if (outlineLast) {
        boolean outline = EntityOperations.equals(a, QueryOperations.<Entity>getLast(attachments));
        if (outline) {
          outlineLast = false;
        }
        return outline;
      }
      return false;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ?
        (RuntimeException) ex :
        new RuntimeException(ex));
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * For a comment wrapper the panel hides when the wrapper reports no attachments; otherwise it
   * hides only when nothing is allowed and nothing was filtered out, so 0 allowed with 2 secured
   * stays visible to show the permissions notice.
   */
  private boolean hidePanel() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.<TransientStoreSession>getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      if (((CommentWrapper) getTemplateParameters().get("commentWrapper")) != null) {
        return !(((CommentWrapper) getTemplateParameters().get("commentWrapper")).hasAttachments());
      }
      return allowed <= 0 && securedAttachmentsSize <= 0;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ?
        (RuntimeException) ex :
        new RuntimeException(ex));
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * The transaction wrapper covers only creating the callback, not its later invocation. When
   * invoked with an attachment, the callback finds the "ua" dialog child and calls showDlg with
   * the issue and that attachment; on completion it queues a refresh of this panel as a command
   * response and then runs the optional attachmentUpdated parameter.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> refreshAfterAttachmentUpdate() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.<TransientStoreSession>getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity a) {
          ((UpdateAttachmentDialog_HtmlTemplateComponent) TemplateComponent.<UpdateAttachmentDialog_HtmlTemplateComponent>getChildrenTemplateComponents(AttachmentPanel_HtmlTemplateComponent.this).get(ParameterUtil.<String>getParameterString("ua", (Entity) getTemplateParameters().get("issue")))).showDlg(((Entity) getTemplateParameters().get("issue")), a, new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(Entity ia) {
              Widget.addCommandResponseSafe(AttachmentPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AttachmentPanel_HtmlTemplateComponent.this));
              if (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("attachmentUpdated")) != null) {
                ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("attachmentUpdated")).invoke();
              }
            }
          });
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ?
        (RuntimeException) ex :
        new RuntimeException(ex));
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * The "View all" link appears only for an issue source not in full-list mode whose allowed count
   * exceeds shown, e.g. 5 allowed with shown 3; the link text shows the full count, 5.
   */
  private boolean showViewAllLink() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.<TransientStoreSession>getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      return ((Iterable<Entity>) getTemplateParameters().get("commentAttachments")) == null && ((CommentWrapper) getTemplateParameters().get("commentWrapper")) == null && !((Boolean) getTemplateParameters().get("fullList")) && allowed > shown;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ?
        (RuntimeException) ex :
        new RuntimeException(ex));
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Requires an issue source, attachments present, full-list mode and more than one allowed
   * attachment; comment sources never get a title.
   */
  private boolean showTitle() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.<TransientStoreSession>getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      return ((Iterable<Entity>) getTemplateParameters().get("commentAttachments")) == null && ((CommentWrapper) getTemplateParameters().get("commentWrapper")) == null && hasAttachments && ((Boolean) getTemplateParameters().get("fullList")) && allowed > 1;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ?
        (RuntimeException) ex :
        new RuntimeException(ex));
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Explicit comment attachments with at least one allowed entry never show the notice; otherwise
   * it shows when there is no comment wrapper and at least one attachment was filtered out, so
   * commentAttachments with 0 allowed and 2 secured still show it.
   */
  private boolean showHiddenAttachmentInfo() {

    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.<TransientStoreSession>getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      if (((Iterable<Entity>) getTemplateParameters().get("commentAttachments")) != null && allowed > 0) {
        return false;
      }
      return ((CommentWrapper) getTemplateParameters().get("commentWrapper")) == null && securedAttachmentsSize > 0;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ?
        (RuntimeException) ex :
        new RuntimeException(ex));
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Static accessor that reads the flag, or returns false for a null instance.
   */
  public static boolean get$OutlineLast(AttachmentPanel_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.outlineLast;
    }
    return false;
  }

  /**
   * Returns the value written, or false without writing anything when the instance is null.
   */
  public static boolean set$OutlineLast(AttachmentPanel_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.outlineLast = value;
      return value;
    }
    return false;
  }
}
/*WebR HtmlTemplateComponent text end*/
