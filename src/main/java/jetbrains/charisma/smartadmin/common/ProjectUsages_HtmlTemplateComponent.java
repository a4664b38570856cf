/*
 * Shows where something is used, given an Iterable of project entities in the "projects"
 * parameter. If the iterable is empty it writes just "Nowhere". Otherwise it writes a link whose
 * text is the project count. After the link comes a popup panel with one row per project. A row is
 * a link to that project's EditProject page when the project's UPDATE operation is accessible, and
 * plain name and short name text otherwise. The page tab in each link comes from the optional
 * "projectLinkTabId" function, or from the "defaultTab" string when no function is given.
 */
package jetbrains.charisma.smartadmin.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ProjectUsages_HtmlTemplateComponent extends TemplateComponent {
  public ProjectUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "ProjectUsages" with no parent or action controller.
   */
  public ProjectUsages_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectUsages", templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent() {
    super(null, null, "ProjectUsages");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // "projects" is read three times, for this emptiness test, for the count, and for the loop. So
    // it must be an Iterable that can be walked more than once.
    if (!(QueryOperations.isEmpty((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      // The anchor and the popup div carry the cn ref paths "usages" and "usagesPopup". Their ids
      // are derived from the component's labeled input names for the same labels and HTML-escaped.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usages"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usages"))));
      builderContext.append("\"");
      // A javascript:void(0) href makes the anchor clickable without navigating anywhere.
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The count from QueryOperations.getSize and the word "project" are passed to
      // PluralUtil.format with the pattern "%d %s". The result is escaped before output.
      builderContext.append(HtmlStringUtil.html(PluralUtil.format("%d %s", QueryOperations.getSize((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects")), "project")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usagesPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usagesPopup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("jt-panel popupComponent align-left");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"");
      builderContext.append("jt-panel-content");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each element is taken as an Entity of the Project type; the raw Iterable cast means a
      // wrong element type only fails here at run time.
      for (Entity p : (Iterable<Entity>)(Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects")) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The persistent Project class instance is looked up through DnqUtils. Its isAccessible
        // check for UPDATE on this project decides between a link and plain text.
        if (((ProjectImpl)DnqUtils.getPersistentClassInstance(p, "Project")).isAccessible(OperationImpl.UPDATE.get(), p)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // The URL is the EditProject template URI with the project as query parameter "p",
          // converted by the typeConvertManager bean, followed by "#project-tab=" and a tab id.
          // For example, with no projectLinkTabId function and defaultTab "general", the fragment
          // is "#project-tab=general". With a function, it is invoked with this project. The whole
          // URL is HTML-escaped.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("p", p, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))) + "#project-tab=" + (((_FunctionTypes._return_P1_E0<? extends String, ? super Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectLinkTabId")) == null ? ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaultTab")) : ((_FunctionTypes._return_P1_E0<? extends String, ? super Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectLinkTabId")).invoke(p))));
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // A missing name falls back to "<undefined>", while a missing shortName falls back to
            // null; both are escaped.
            builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>")));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(" (");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(p, "shortName", String.class, null)));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(")");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>")));
          builderContext.append(" (");
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(p, "shortName", String.class, null)));
          builderContext.append(")");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("Nowhere");
      builderContext.appendNewLine();
    }
  }
}
