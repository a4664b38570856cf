/*
 * Renders the "roles" parameter as a table with one row per user role. Each row shows the role
 * name and a comma-separated list of the role's projects. When "editable" is true, each row also
 * gets an Edit link and a Remove link. Both links carry the user role converted to a string by
 * typeConvertManager: Edit as attribute p0, and Remove as the __param__ur argument of a call to
 * the parent's unassignRole method.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The roles of a user or group, each with the projects it holds in ("all projects" when none).
 * When "editable", each row has an edit link (its parameter 0 is the user role) and a remove link
 * that calls the parent's unassignRole.
 */
public class UserRole_HtmlTemplateComponent extends TemplateComponent {
  public UserRole_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserRole_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserRole_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserRole_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserRole_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserRole", templateParameters);
  }

  public UserRole_HtmlTemplateComponent() {
    super(null, null, "UserRole");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Only a Boolean TRUE enables editing; a missing value or the string "true" gives a read-only
    // table.
    boolean editable = Boolean.TRUE.equals(templateParameters.get("editable"));
    TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    builderContext.appendIndent();
    builderContext.append("<table class=\"jt-table user-roles\">");
    builderContext.appendNewLine();
    // Row counter passed to checkId, so that the Edit links in different rows get distinct ids.
    int index = 0;
    // "roles" must be an Iterable of entities; a missing value makes this loop throw
    // NullPointerException.
    for (Entity userRole : (Iterable<Entity>) templateParameters.get("roles")) {
      builderContext.appendIndent();
      builderContext.append("<tr><td class=\"role\">");
      // "<no role>" is the default passed to the name lookup. It is HTML-escaped, so the angle
      // brackets show as text.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(userRole, "role"), "name", String.class, "<no role>")));
      builderContext.append("</td><td class=\"projects\">");
      StringBuilder projects = new StringBuilder();
      for (Entity project : AssociationSemantics.getToMany(userRole, "projects")) {
        // The separator is added only once the builder is non-empty: projects "Alpha" and "Beta"
        // give "Alpha, Beta".
        projects.append((projects.length() == 0 ? "" : ", ")).append(PrimitiveAssociationSemantics.get(project, "name", String.class, ""));
      }
      // A role with no projects reads "All projects", since an empty project set stands for every
      // project.
      builderContext.append(HtmlStringUtil.html((projects.length() == 0 ? "All projects" : projects.toString())));
      builderContext.append("</td>");
      if (editable) {
        builderContext.append("<td><a cn=\"");
        builderContext.append(getRefPath("editRole"));
        builderContext.append("\" p0=\"");
        builderContext.append(HtmlStringUtil.html(converter.toString(userRole)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("editRole"), index)));
        builderContext.append("\" href=\"javascript:void(0)\">Edit</a> <a href=\"javascript:void(0)\" onclick=\"");
        // Two layers of escaping: stringLiteral makes the event path and role string valid inside
        // JavaScript string literals, and html() then escapes the whole script for the
        // double-quoted onclick attribute.
        builderContext.append(HtmlStringUtil.html("Webr.Event.callMethod(\"" + BaseHtmlStringUtil.stringLiteral(getParentTemplateComponent().getEventPath("methodCall_unassignRole")) + "\", {__param__ur: \"" + BaseHtmlStringUtil.stringLiteral(converter.toString(userRole)) + "\"});"));
        builderContext.append("\">Remove</a></td>");
      }
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // Counts every row, so ids follow the row position.
      index++;
    }
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }
}
