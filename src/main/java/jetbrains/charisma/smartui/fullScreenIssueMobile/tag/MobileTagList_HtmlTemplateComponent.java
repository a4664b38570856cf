/*
 * Renders the tags of an issue as an HTML list, one item per tag name. The tags come from the
 * issue's getTags with the current user's resident, so the list depends on who is viewing. The ul
 * gets a refresh id and a reference path so the list can be refreshed on its own. No indent or
 * newline is written, so the list is rendered inline.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The tags of the issue that the current user sees, as a list on the mobile issue page.
 */
public class MobileTagList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes its arguments to TemplateComponent, with null for a missing controller
   * or parent. The last two use the template name "MobileTagList".
   */
  public MobileTagList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileTagList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileTagList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileTagList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileTagList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileTagList", templateParameters);
  }

  public MobileTagList_HtmlTemplateComponent() {
    super(null, null, "MobileTagList");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The "issue" parameter is the issue entity. It is required, because getTags is called with
    // it.
    Entity issue = (Entity) templateParameters.get("issue");
    // The refresh id is the "id" request parameter, or by default the labeled name of tagList.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("tagList"));
    setRefreshElementId(id);
    builderContext.append("<ul cn=\"");
    builderContext.append(getRefPath("tagList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("tagList"))));
    // The data attributes and the list theme from MobileUtil are written as plain attributes, and
    // the theme is HTML-escaped.
    builderContext.append("\" class=\"m-tags\" data-role=\"listview\" data-inset=\"true\" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getListTheme()));
    builderContext.append("\">");
    // The issue is cast to IssueImpl to reach getTags. The current resident is passed, so each
    // viewer gets their own set of tags.
    for (Entity tag : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTags(CurrentUserResidence.getResident(), issue)) {
      builderContext.append("<li>");
      // A tag with no name gives an empty item rather than a missing one.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(tag, "name", String.class, "")));
      builderContext.append("</li>");
    }
    builderContext.append("</ul>");
  }
}
