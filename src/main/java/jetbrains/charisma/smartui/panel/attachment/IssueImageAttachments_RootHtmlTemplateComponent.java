/*
 * Renders an HTML page that shows every image attachment of one issue, each with its name, a size
 * shown by a FileSize child component, and the image itself. When the page is built from an
 * action, initTemplateParameters turns the "issue" action parameter into an Entity, and
 * doHasAccess allows the page only if that issue grants READ. onEnter computes the images field,
 * which both renderTemplate and doBuildComponentTree then walk, so it must have run before either
 * of them. The images are those attachments that pass the attachment permission filter and are
 * images, ordered by their "created" property. renderTemplate emits the markup, and
 * doBuildComponentTree builds the same per-image children without writing any output.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueImageAttachments_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Null until onEnter assigns it; renderTemplate and doBuildComponentTree read it without
   * checking for null.
   */
  private Iterable<Entity> images;

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller and no parent, the template name falls back to "IssueImageAttachments", the
   * same name the controller's Action passes.
   */
  public IssueImageAttachments_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueImageAttachments", templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent() {
    super(null, null, "IssueImageAttachments");
  }

  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // The title is the issue id, the fixed text " image attachments | ", and the application name
    // from the "centralManager" bean, for example "X-12 image attachments | Tracker"; the issue is
    // read through the current template component in builderContext, not through this component.
    MapSequence.fromMap(templateParameters).put("title", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) + " image attachments | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  /**
   * The page may be shown only when the issue given by the "issue" template parameter allows the
   * READ operation to the current user.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.READ.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
  }

  protected void onEnter() {
    // visible attachments of the issue that are images, sorted by creation time
    Iterable<Entity> allowed = IssueAttachmentImpl.applyPermissions(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity)this.getTemplateParameters().get("issue")));
    // Each allowed attachment is viewed through the PersistentFile class so isImage can drop
    // non-image files; QueryOperations.query then sorts what remains, treating it as
    // "IssueAttachment" entities.
    this.images = QueryOperations.query(Sequence.fromIterable(allowed).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return ((PersistentFileImpl)DnqUtils.getPersistentClassInstance(it, "PersistentFile")).isImage(it);
      }
    }), "IssueAttachment", new SortByProperty(null, "created", true));
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An empty list renders only the "nothing" block in the else branch, and no FileSize children
    // are created for it.
    if (!(QueryOperations.isEmpty(images))) {
      for (Entity image : images) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h2");
        builderContext.append(">");
        // File names are escaped with HtmlStringUtil.html before they go into the markup; the same
        // escaping is applied to the alt text below.
        builderContext.append(HtmlStringUtil.html(((PersistentFileImpl)DnqUtils.getPersistentClassInstance(image, "PersistentFile")).getName(image)));
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">");

        // A fresh map for each image, so every FileSize child gets the size of its own image.
        Map<String, Object> childTemplateParameters = new StringHashMap();

        {
          // The size is read as a Long with a null default and handed over unformatted; turning it
          // into text is left to the FileSize component.
          childTemplateParameters.put("size", (Long)PrimitiveAssociationSemantics.get(image, "size", Long.class, null));

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "FileSize";
            // A FileSize child left over from an earlier build is reused with the new parameters,
            // and a new one is made only when none exists.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            // With no current component there is no parent to attach to, so a free-standing
            // FileSize is created and its parameters are set afterwards.
            childTemplateComponent = new FileSize_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }

          childTemplateComponent.setRefName("FileSize");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Whatever the child writes lands inside the open span of the h2, before the closing
          // tags appended next.
          buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.append("</span></h2> ");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The image URL comes from UrlUtil.getPersistentFileUrl with null for its two middle
        // arguments; it is escaped because it is placed inside a quoted attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(image, null, null, true)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html(((PersistentFileImpl)DnqUtils.getPersistentClassInstance(image, "PersistentFile")).getName(image)));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<hr/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"nothing\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h1");
      builderContext.append(">Issue has no image attachments</h1>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * This method mirrors the child handling of renderTemplate but calls buildComponentTree, so any
   * change to the per-image children must be made in both methods.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    if (!(QueryOperations.isEmpty(images))) {
      for (Entity image : images) {

        Map<String, Object> childTemplateParameters = new StringHashMap();

        {
          childTemplateParameters.put("size", (Long)PrimitiveAssociationSemantics.get(image, "size", Long.class, null));

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "FileSize";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);

            // Registration only happens when a current component exists; a child created without
            // one is built but is not attached to any parent.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else childTemplateComponent = new FileSize_HtmlTemplateComponent(childTemplateParameters);

          buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * Only a component created through an action gets parameters from the request; otherwise the
   * parameters given to the constructor come from super.
   */
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The raw "issue" string is converted into an Entity by the "typeConvertManager" bean.
      MapSequence.fromMap(rootMap).put("issue", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("issue"), Entity.class.getName()));
      if (rootMap.get("issue") == null) {
        // If the string does not resolve, for example because the issue was deleted, the page
        // fails with PageNotFoundException and the raw value in its message, instead of failing
        // later on a null issue.
        throw new PageNotFoundException("Issue [ " + action.getActionParameters().get("issue") + " ] was not found or has been removed");
      }
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
