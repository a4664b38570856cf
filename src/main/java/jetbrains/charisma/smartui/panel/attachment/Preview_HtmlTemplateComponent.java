/*
 * Renders an attachment preview panel as HTML: an outer "jt-panel" div, a content div holding a
 * nested template chosen at runtime, and an author block with the attachment's author, optional
 * permitted group and creation date. The template parameter "a" supplies the attachment entity,
 * which is handed to the nested template as "file", and "template" supplies the nested template's
 * name. renderTemplate writes markup through the builder context, while doBuildComponentTree only
 * builds the component tree. Both methods get the nested component under the ref name "ptp",
 * reusing an existing child when the context has one.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Preview_HtmlTemplateComponent extends TemplateComponent {

  public Preview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> toMergeTemplateParameters) {
    super(null, parentTemplateComponent, refName, toMergeTemplateParameters);
  }

  public Preview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public Preview_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent) null, refName, templateParameters);
  }

  public Preview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Standalone form that has no controller and no parent, and uses "Preview" as its ref name.
   */
  public Preview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, (TemplateComponent) null, "Preview", templateParameters);
  }

  public Preview_HtmlTemplateComponent() {
    super(null, (TemplateComponent) null, "Preview");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter falls back to the full labeled input name of "previewPanel". The same
    // value becomes the refresh element id and, after checkId, the outer div's id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel"));
    this.setRefreshElementId(id);
    // The refresh id is set before this check, so a hidden render still has it; when
    // tryRenderHidden returns true, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is escaped with HtmlStringUtil.html before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each of the three increaseIndent calls (outer, content, author divs) is matched by one
    // decreaseIndent near the end; keep them paired when adding or removing a div.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div"); //NOI18N
    builderContext.append(" class=\"jt-panel-content\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Casts the "a" parameter to Entity, so a value of another type throws ClassCastException
      // here.
      childTemplateParameters.put("file", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // The "template" parameter must be an AttachmentPreviewTemplate, because its template name
      // is read directly and picks which component class is created.
      String childTemplateName = ((AttachmentPreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getTemplateName();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateRefName = "ptp";
        // A child recorded under "ptp" from an earlier build only gets its parameters replaced, so
        // its component state carries over between renders; a new child is created only when none
        // exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created without a parent, and its parameters are
        // set afterwards.
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The nested template is chosen at runtime, so its script dependencies are registered here.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
      childTemplateComponent.setRefName("ptp");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child with the current component, keyed by the child's template name.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The nested preview is rendered here, inside the content div and ahead of the author block.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"attach-author\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Added by ");
    // Author full name, escaped, with null as the default when the property is missing.
    builderContext.append(HtmlStringUtil.html((((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "author"), "fullName", String.class, null)))));
    builderContext.append("<br/>");
    // The then-branch is empty, so the "for" paragraph appears only when the attachment has a
    // permitted group.
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "permittedGroup"), null)) {
    } else {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      builderContext.append("for ");
      // "All Users" is used as the group's name when its name property is absent.
      builderContext.append(HtmlStringUtil.html((((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "permittedGroup"), "name", String.class, "All Users")))));
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // The "created" value (a Long) is converted to the current user's time zone and then printed
    // with the "humanDate" formatter.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "created", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the author, content and outer divs in that order, undoing the indentation added
    // above.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("file", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    String childTemplateName = ((AttachmentPreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getTemplateName();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateRefName = "ptp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
      if (childTemplateComponent == null) {
        childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = TemplateComponent.create(childTemplateName);
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("ptp");
    // Builds only the child's component tree; no HTML is produced.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
