/*
 * Renders the attachments list of an issue inside an HTML notification: each attachment becomes an
 * inline list item with a link, an author tooltip and a nested FileSize component, followed by an
 * optional notice about attachments the reader cannot see. onEnter reads the "subject" and "issue"
 * parameters and keeps the attachments for which the READ check on "subject" fails. The
 * before-render handler then stores their count in invisibleCount, and renderTemplate uses that
 * count to decide whether to print the notice. renderTemplate and doBuildComponentTree walk the
 * same attachments returned by IssueAttachmentImpl.applyPermissions: the first writes markup and
 * builds the children, the second only builds the FileSize children. Nothing is written when the
 * issue has no attachments.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.charisma.smartui.panel.attachment.FileSize_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AttachmentsPanel_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Attachments of the issue for which IssueAttachmentImpl.checkAccess with READ fails for
   * "subject". It is assigned in onEnter, counted by the before-render handler and sized again
   * when the notice text is built.
   */
  private Iterable<Entity> invisibleAttachments;
  /**
   * Count taken from invisibleAttachments just before rendering. A value of zero suppresses the
   * notice div after the list.
   */
  private int invisibleCount;

  /**
   * Each constructor passes null for whichever of the action controller or parent component it
   * does not take.
   */
  public AttachmentsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachmentsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachmentsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent and no controller, the template name defaults to "AttachmentsPanel".
   */
  public AttachmentsPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentsPanel", templateParameters);
  }

  public AttachmentsPanel_HtmlTemplateComponent() {
    super(null, null, "AttachmentsPanel");
  }

  /**
   * The handler counts invisibleAttachments, so it depends on onEnter having assigned that field
   * before rendering starts.
   */
  @Override
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        invisibleCount = QueryOperations.getSize(invisibleAttachments);

      }
    };
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * subj is final so the anonymous filter below can capture it. Both "subject" and "issue" are
   * read from this component's own template parameters.
   */
  @Override
  protected void onEnter() {

    final Entity subj = (Entity) getTemplateParameters().get("subject");
    invisibleAttachments = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) getTemplateParameters().get("issue"))).where(new IWhereFilter<Entity>() {

      // The result is inverted, so the sequence keeps what cannot be read. For example, if an
      // issue has three attachments and only one passes the READ check, two end up in
      // invisibleAttachments.
      public boolean accept(Entity it) {
        return !(IssueAttachmentImpl.checkAccess(it, subj, OperationImpl.READ.get()));
      }
    });

  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The whole panel, including the notice, depends on hasAttachments. If the issue has
    // attachments but every one of them is hidden, an empty ul is still written and the notice
    // follows it.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<ul");
      builderContext.append(" style=");
      builderContext.append("\"");
      // This literal is the same text as Const.UL_STYLE but is written inline, so editing the
      // constant does not change this list.
      builderContext.append("margin:1em 0 0 0 !important;padding:0!important");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {for (Entity attachment : IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        {
          // One li per attachment returned by applyPermissions. Its style string duplicates
          // Const.LI in the same inline way.
          builderContext.appendIndent();
          builderContext.append("<li");
          builderContext.append(" style=");
          builderContext.append("\"");
          builderContext.append("display: inline-block; font-size: 90%; list-style: none; padding:0!important;margin:0!important;");
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<a");
            // cn carries the ref path of "aLink" without escaping. p0 carries the attachment
            // converted to a string by the "typeConvertManager" bean, HTML-escaped.
            builderContext.append(" cn=");
            builderContext.append("\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("aLink"));
            builderContext.append("\"");
            builderContext.append(" p0=");
            builderContext.append("\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(attachment)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=");
            builderContext.append("\"");
            // The id comes from builderContext.checkId, keyed by the labeled input name of "aLink"
            // together with this attachment.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("aLink"), attachment)));
            builderContext.append("\"");
            builderContext.append(" title=");
            builderContext.append("\"");
            // The tooltip reads "Added by <author fullName>". When permittedGroup is set it adds "
            // for <group name>", and the name falls back to "All Users" if it is null. For
            // example, an author X with group "Developers" gives "Added by X for Developers".
            builderContext.append(HtmlStringUtil.html("Added by " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(attachment, "author"), "fullName", String.class, null) + (!(EntityOperations.equals(AssociationSemantics.getToOne(attachment, "permittedGroup"), null)) ? " for " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(attachment, "permittedGroup"), "name", String.class, "All Users") : "")));
            builderContext.append("\"");
            builderContext.append(" href=");
            builderContext.append("\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attachment, null, null, true)));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<span");
              builderContext.append(" style=");
              builderContext.append("\"");
              // A_STYLE is not final in Const, so its value is read at render time.
              builderContext.append(Const.A_STYLE);
              builderContext.append("\"");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" style=");
            builderContext.append("\"");
            builderContext.append("color: #9EA1A5");
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              // The FileSize child receives the attachment's "size" as a Long. An old child named
              // "FileSize" is reused with fresh parameters when the context still holds one;
              // otherwise a new child is created under the current component. Every iteration
              // looks up the same name.
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("size", (Long) PrimitiveAssociationSemantics.get(attachment, "size", Long.class, null));
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent != null) {
                String childTemplateName = "FileSize";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                // Without a current component the child has no parent, and its parameters are set
                // after construction.
                childTemplateComponent = new FileSize_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              // The child gets its ref name and is registered with the current component before it
              // is built, so it takes part in the component tree.
              childTemplateComponent.setRefName("FileSize");
              TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
              if (currentComponent != null) {
                currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              // Builds the child and writes its output at this point, inside the grey span.
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
      }}
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      // Uses the count cached by the before-render handler rather than recounting here.
      if (invisibleCount > 0) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          // The number comes from sizing invisibleAttachments again, and PluralUtil.format fills
          // in both the count and the word "attachment". The finished sentence is HTML-escaped.
          builderContext.append(HtmlStringUtil.html(PluralUtil.format("You don't have permissions to view %d more %s to this issue", QueryOperations.getSize(invisibleAttachments), "attachment")));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }

  }

  /**
   * Mirrors the render loop without producing output: the same hasAttachments check and the same
   * attachments, creating or reusing one FileSize child per attachment. Unlike renderTemplate, it
   * sets no ref name, and a parentless child is built through the Map constructor.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      {for (Entity attachment : IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("size", (Long) PrimitiveAssociationSemantics.get(attachment, "size", Long.class, null));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "FileSize";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Registers the child, whether new or reused, with the current component under its
            // template name.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new FileSize_HtmlTemplateComponent(childTemplateParameters);
          }
          // Recurses into the child so that its own subtree is built as well.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }}
    }

  }

}
