/*
 * Renders the name cell for one workflow as HTML. A span shows the workflow's escaped name. A div
 * with popup panel classes holds the description, when it is non-empty, and a "Last update" line
 * giving the update time and, when set, the updating user. The workflow entity comes from the
 * "workflow" template parameter, which is looked up again at each use. Each element gets a "cn"
 * reference path and an id built from the same key, "name" or "namePopup".
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkflowNameCell_HtmlTemplateComponent extends TemplateComponent {
  public WorkflowNameCell_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Constructors only forward to TemplateComponent, passing null for whichever of controller or
    // parent is not given.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowNameCell_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkflowNameCell_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkflowNameCell_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name the component registers as "WorkflowNameCell" with no
   * controller and no parent.
   */
  public WorkflowNameCell_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkflowNameCell", templateParameters);
  }

  public WorkflowNameCell_HtmlTemplateComponent() {
    super(null, null, "WorkflowNameCell");
  }

  /**
   * Markup is written strictly in order; each increaseIndent after an opening div is matched by a
   * decreaseIndent before its closing tag, and adding nested elements needs matching pairs or all
   * later lines shift.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span");
    {
      builderContext.append(" cn=\"");
      // The cn attribute carries the component's ref path for "name", and the id below uses the
      // full labeled input name for the same key, so both attributes point at one element.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("name"));
      builderContext.append("\"");
    }
    // Template parameter attributes go after cn and before id on both the span and the popup div.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
      builderContext.append("\"");
    }
    builderContext.append(">");
    // The name is read as a String property and HTML-escaped, so a name containing "<" or "&" is
    // shown as text rather than parsed as markup.
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow")), "name", String.class, null)));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("namePopup"));
      builderContext.append("\"");
    }
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("namePopup"))));
      builderContext.append("\"");
    }
    {
      builderContext.append(" class=\"");
      builderContext.append("jt-panel popupComponent align-left");
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The description blob is read once for this test and again for output; null and "" both skip
    // the paragraph.
    if (StringUtils.isNotEmpty(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow")), "description"))) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow")), "description")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("Last update ");
    // The Long "updated" value is converted to the current user's time zone, formatted with the
    // "optimal" formatter, then escaped, so two viewers in different zones see different clock
    // times.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow")), "updated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimal"), null)));
    // The " by" clause appears only when updatedBy is set, and it shows that user's visible name
    // with login, escaped.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow")), "updatedBy"), null)) {
      builderContext.appendIndent();
      builderContext.append(" by ");
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow")), "updatedBy"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow")), "updatedBy"))));
      builderContext.appendNewLine();
    }
    // This newline is written either way, so when the " by" clause ran there are two line breaks
    // before the closing div and otherwise one.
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
}
