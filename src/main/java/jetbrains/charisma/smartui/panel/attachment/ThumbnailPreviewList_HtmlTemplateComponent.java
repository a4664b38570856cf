/*
 * Builds the attachment area of an issue page as one div. The before-render handler loads the
 * issue's attachments, keeps the ones that pass the permission check, counts the hidden ones, and
 * stores either the single attachment with its preview template or a sorted list of at most
 * `shown` attachments. renderTemplate writes the HTML from that stored state and builds a "p"
 * preview child or "at" attachment children. doBuildComponentTree picks the same children without
 * writing markup. getAttachmentList reads `shown`, so onEnter has to set it first; at zero every
 * allowed attachment would be skipped.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ThumbnailPreviewList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Number of attachments left after the permission filter, or 0 when the issue has none. It picks
   * the branch in both render methods: 0 shows no attachment, 1 uses singleAttachment and
   * previewTemplate, and more than 1 uses visibleAttachments.
   */
  private int allowed;
  /**
   * Set only when exactly one attachment is allowed, and read only in that branch.
   */
  private Entity singleAttachment;
  /**
   * Permission-filtered attachments as a list, so the size count, getFirst and the sorted query
   * all read the same elements.
   */
  private Iterable<Entity> allowedAttachments;
  private boolean outlineLast;
  /**
   * Assigned only when allowed == 1. hasPreview is called only under that same condition, so it is
   * never read while unset.
   */
  private AttachmentPreviewTemplate previewTemplate;
  /**
   * Maximum number of attachments listed before the output switches to a count and a "View all"
   * link.
   */
  private int shown;
  /**
   * Total attachments minus allowed ones. For example, 5 on the issue with 3 allowed gives 2.
   */
  private int securedAttachmentsSize;
  /**
   * Assigned only when allowed > 1. Holds the sorted attachments, trimmed to the last `shown` when
   * there are more.
   */
  private Iterable<Entity> visibleAttachments;

  /**
   * The constructors only forward to TemplateComponent. The ones without a name use
   * "ThumbnailPreviewList", and a missing controller or parent is passed as null.
   */
  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ThumbnailPreviewList", templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent() {
    super(null, null, "ThumbnailPreviewList");
  }

  /**
   * Fills every field that renderTemplate and doBuildComponentTree read, so it has to run before
   * either of them.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The "issue" template parameter is cast to Entity. It is used both to look up the Issue
        // persistent class and as the argument to getAttachments.
        Iterable<Entity> issueAttachments = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) getTemplateParameters().get("issue"));
        int attachmentCount = QueryOperations.getSize(issueAttachments);
        // With no attachments the permission filter is skipped, and a typed empty
        // "IssueAttachment" iterable stands in for the list.
        if (attachmentCount == 0) {
          allowedAttachments = new StaticTypedIterableDecorator("IssueAttachment", EntityIterableBase.EMPTY);
          allowed = 0;
        } else {
          // The filtered result is collected once into a list sequence, and allowed is its size.
          allowedAttachments = Sequence.fromIterable(IssueAttachmentImpl.applyPermissions(issueAttachments)).toListSequence();
          allowed = QueryOperations.getSize(allowedAttachments);
        }
        // Example: 5 attachments with 4 allowed and shown = 3 gives allowed 4. getAttachmentList
        // then sorts the 4 and skips 1, keeping 3.
        if (allowed > 0) {
          if (allowed == 1) {
            Entity attachment = QueryOperations.getFirst(allowedAttachments);
            singleAttachment = attachment;
            // The preview template is chosen per file by FilePreviewFactory. renderTemplate uses
            // it to pick between the preview child and the plain attachment child.
            previewTemplate = FilePreviewFactory.getPreviewForFile(attachment);
          } else {
            visibleAttachments = getAttachmentList();
          }
        }
        // Computed in every case, including 0 - 0 = 0 when the issue has no attachments.
        securedAttachmentsSize = attachmentCount - allowed;
      }
    };
  }

  /**
   * getAttachmentList runs its query through this executor, inheriting the current transaction
   * when the thread's session matches.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Sets the visible-list cap to 3.
   */
  protected void onEnter() {
    shown = 3;
  }

  /**
   * The element id depends on the "previewList" input name and the issue. If tryRenderHidden
   * handles the component, nothing else is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewList"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewList"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The issue is written as a string attribute through the "typeConvertManager" bean and
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId takes the same inputs as the id computed above, so the div's id matches the refresh
    // element id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewList"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"attach-wrapper\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The note about inaccessible attachments appears only when the list is not truncated.
    // Example: allowed 2, secured 1, shown 3 prints the PluralUtil message with count 1. With
    // allowed 5 the count header is shown instead and this note is left out.
    if (securedAttachmentsSize > 0 && allowed <= shown) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PluralUtil.format("%d %s more you don't have access to.", securedAttachmentsSize, "attachment")));
      builderContext.appendNewLine();
    }
    // Example: allowed 7 and shown 3 prints "7 Attachments." followed by a "View all" link to the
    // full issue page.
    if (allowed > shown) {
      builderContext.appendIndent();
      builderContext.append("<strong");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(allowed));
      builderContext.append(" Attachments.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</strong>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The link targets the "Issue" template, with the issue's id as the issueId query parameter,
      // converted by the same typeConvertManager bean.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">View all</a>.");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br class=\"clr\"/>");
      builderContext.appendNewLine();
    }
    // These branches follow the state chosen in the before-render handler: nothing, one child, or
    // one child per visible attachment.
    if (allowed > 0) {
      if (allowed == 1) {
        // With a preview, a Preview component named "p" receives the template and the attachment.
        // Otherwise an Attachment component named "at" is built with previews off and actions
        // hidden.
        if (previewTemplate.hasPreview()) {
          builderContext.appendIndent();
          {
            final String childTemplateName = "p";
            Map<String, Object> currentTemplateParameters = null;
            currentTemplateParameters = new StringHashMap();
            currentTemplateParameters.put("template", previewTemplate);
            currentTemplateParameters.put("a", singleAttachment);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              // A child with the same name from the previous build is reused with fresh
              // parameters. A new one is created only when none exists. Without a current
              // component the child is built detached.
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Preview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, currentTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(currentTemplateParameters);
              }
            } else {
              childTemplateComponent = new Preview_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(currentTemplateParameters);
            }
            childTemplateComponent.setRefName("p");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              // Registers the child under its template name with the current component, so a later
              // build can find it again as the old child.
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // The child writes its own markup into the same builder context, nested inside this
            // div.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          {
            final String childTemplateName = "at";
            Map<String, Object> currentTemplateParameters = null;
            currentTemplateParameters = new StringHashMap();
            currentTemplateParameters.put("a", singleAttachment);
            currentTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            currentTemplateParameters.put("allowPreview", false);
            currentTemplateParameters.put("noActions", true);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, currentTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(currentTemplateParameters);
              }
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(currentTemplateParameters);
            }
            childTemplateComponent.setRefName("at");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendNewLine();
        }
      } else {
        for (Entity attachment : this.visibleAttachments) {
          builderContext.appendIndent();
          {
            // The child's name combines "at" with the attachment, so each attachment gets its own
            // reusable child rather than all sharing one name.
            final String childTemplateName = ParameterUtil.getParameterString("at", attachment);
            Map<String, Object> currentTemplateParameters = null;
            currentTemplateParameters = new StringHashMap();
            currentTemplateParameters.put("a", attachment);
            currentTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            currentTemplateParameters.put("allowPreview", false);
            currentTemplateParameters.put("noActions", true);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, currentTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(currentTemplateParameters);
              }
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(currentTemplateParameters);
            }
            childTemplateComponent.setRefName("at");
            // The attachment is also set as the child's call parameter, in addition to the "a"
            // template parameter.
            childTemplateComponent.setCallParam(attachment);
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendNewLine();
        }
      }
    }
    // Undoes the indent increase made after the opening div tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree with the same branch choices and child names as renderTemplate, but
   * writes no HTML. Unlike renderTemplate, it sets no ref names or call parameters, and it uses
   * the parameter-map constructors when there is no current component.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (allowed > 0) {
      if (allowed == 1) {
        if (previewTemplate.hasPreview()) {
          {
            final String childTemplateName = "p";
            Map<String, Object> currentTemplateParameters = null;
            currentTemplateParameters = new StringHashMap();
            currentTemplateParameters.put("template", previewTemplate);
            currentTemplateParameters.put("a", singleAttachment);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(currentTemplateParameters);
              } else {
                childTemplateComponent = new Preview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, currentTemplateParameters);
              }
              // The child is added directly to the current component, which is non-null in this
              // branch.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new Preview_HtmlTemplateComponent(currentTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        } else {
          {
            final String childTemplateName = "at";
            Map<String, Object> currentTemplateParameters = null;
            currentTemplateParameters = new StringHashMap();
            currentTemplateParameters.put("a", singleAttachment);
            currentTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            currentTemplateParameters.put("allowPreview", false);
            currentTemplateParameters.put("noActions", true);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(currentTemplateParameters);
              } else {
                childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, currentTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      } else {
        for (Entity attachment : this.visibleAttachments) {
          {
            // Same per-attachment name as in renderTemplate, so the rendered children match the
            // ones built here.
            final String childTemplateName = ParameterUtil.getParameterString("at", attachment);
            Map<String, Object> currentTemplateParameters = null;
            currentTemplateParameters = new StringHashMap();
            currentTemplateParameters.put("a", attachment);
            currentTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            currentTemplateParameters.put("allowPreview", false);
            currentTemplateParameters.put("noActions", true);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(currentTemplateParameters);
              } else {
                childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, currentTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
    }
  }

  /**
   * Returns allowedAttachments sorted by "created", trimmed to the last `shown` entries when
   * allowed exceeds it. It relies on allowed and allowedAttachments already being set by the
   * before-render handler.
   */
  private Iterable<Entity> getAttachmentList() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // A new session is opened only when the thread has none, or has one that differs from the
    // executor's. Otherwise the running session is reused and start/epilog are not called.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // sorted by creation date; when there are more than "shown", only the last "shown" are kept
      Iterable<Entity> attachments = QueryOperations.query(this.allowedAttachments, "IssueAttachment", new SortByProperty(null, "created", true));
      // Example: allowed 5 and shown 3 skips the first 2 in sort order and returns the remaining
      // 3. With allowed 3 the full sorted list is returned.
      return allowed > shown ? QueryOperations.skip(attachments, allowed - shown) : attachments;
    } catch (Throwable ex) {
      // When this method opened the session, the executor handles the error and DoNothingException
      // is thrown. Otherwise the error is rethrown, with checked ones wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
      }
    } finally {
      // The epilog runs only for a session opened here, on both success and failure.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
