/*
 * Renders a user's avatar block as HTML. A div holds two child components, both given the same
 * "user" entity, followed by a 60 by 60 image whose source is the user's avatar URL and whose alt
 * text is the user's full name. When the "editable" parameter is true, the image is wrapped in a
 * link and a second "Change avatar" link follows it. renderTemplate writes the markup and
 * registers the children as it goes, while doBuildComponentTree builds the same child tree without
 * writing anything. Both reuse a child left from an earlier pass under its template name and
 * otherwise create a new one.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.UserGroup_HtmlTemplateComponent;
import jetbrains.charisma.user.UserOnline_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Avatar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes null to the superclass for whichever of action controller or parent
   * component it does not take.
   */
  public Avatar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Avatar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Avatar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Avatar_HtmlTemplateComponent(TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without a template name argument, the template name is fixed to "Avatar".
   */
  public Avatar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Avatar", templateParameters);
  }
  public Avatar_HtmlTemplateComponent() {
    super(null, null, "Avatar");
  }
  /**
   * Stores Boolean false when "editable" is absent or null and keeps any value already set. The
   * later casts to Boolean are unboxed in if conditions, so a null there would throw
   * NullPointerException.
   */
  protected void onEnter() {

    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is looked up under "id", with the full labeled input name of "userAvatar" as the
    // second argument. It is set as the refresh element id before the hidden check, so the hidden
    // path uses the same id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().
        getFullLabeledInputName("userAvatar"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, rendering stops here and neither the div nor any child
    // markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userAvatar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same key and name as the lookup above, and its result is HTML-escaped
    // before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().
        getFullLabeledInputName("userAvatar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"userAvatar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // This indent level is undone by decreaseIndent just before the closing div, so each editable
    // branch below must leave the level as it found it.
    builderContext.increaseIndent();
    {
      // Each child gets a fresh map holding only the "user" entity, so the two children never
      // share a parameter map with each other or with this component.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().
          getTemplateParameters().get("user"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, a child kept from a previous pass under "UserGroup" is reused
      // with its parameters replaced; otherwise a new child is created under the current
      // component. Without one, a standalone child is made and its parameters are set afterwards.
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserGroup";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new UserGroup_HtmlTemplateComponent(currentTemplateComponent,
              childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new UserGroup_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set on every path, including a reused child.
      childTemplateComponent.setRefName("UserGroup");

      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      // Registers the child under its template name, which for the standalone path is whatever
      // name the no-argument constructor gave it.
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(childTemplateComponent.
            getTemplateName(), childTemplateComponent);
      }
      // The child renders in place inside the div, so UserGroup markup comes before UserOnline
      // markup.
      buildTemplateComponent(childTemplateComponent, builderContext);

    }
    {
      // Same reuse-or-create steps as the block above, for the "UserOnline" child.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().
          getTemplateParameters().get("user"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserOnline";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent,
              childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new UserOnline_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("UserOnline");

      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(childTemplateComponent.
            getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);

    }
    // In editable mode the image sits inside a link whose ref path and id come from "uploadFile",
    // with an escaped title attribute.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFile"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().
          getFullLabeledInputName("uploadFile"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Change user avatar"));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // The avatar URL is taken by looking up the persistent class instance for the "User" entity,
      // casting it to UserImpl and calling getAvatarUrl with that same entity. The result is
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(
          (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).
          getAvatarUrl((Entity)builderContext.getCurrentTemplateComponent().
          getTemplateParameters().get("user"))));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      // Width and height are fixed at 60 and passed through the same escaping as the other
      // attribute values.
      builderContext.append(HtmlStringUtil.html(60));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(60));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      // The alt text is the entity's "fullName" property read as a String, with null passed as the
      // last argument, then escaped.
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(
          (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName",
          String.class, null)));
      builderContext.append("\"");
      builderContext.append(" class=\"avatar\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      // Matches the increaseIndent before the img, so the closing tag lines up with the opening
      // link.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      // In non-editable mode the same image is written directly at the div's indent level, with no
      // link and no id.
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(
          (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).
          getAvatarUrl((Entity)builderContext.getCurrentTemplateComponent().
          getTemplateParameters().get("user"))));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(60));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(60));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(
          (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName",
          String.class, null)));
      builderContext.append("\"");
      builderContext.append(" class=\"avatar\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
    // A second text link is added only in editable mode. Its ref path and id come from
    // "uploadFile2", so it stays apart from the link around the image.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFile2"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().
          getFullLabeledInputName("uploadFile2"))));
      builderContext.append("\"");
      builderContext.append(" class=\"block\"");
      builderContext.append(" href=\"javascript:void(0)\">Change avatar</a>");
      builderContext.appendNewLine();
    }
    // Closes the div opened above, undoing the increaseIndent made after its opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same two children as renderTemplate, in the same order, without writing output.
   * Registration happens only inside the current-component branch, no ref name is set, and a
   * standalone child receives its parameters through the map constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().
          getTemplateParameters().get("user"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserGroup";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserGroup_HtmlTemplateComponent(currentTemplateComponent,
              childTemplateName, childTemplateParameters);
        }
        // A reused or new child is added to the current component under its template name, here
        // always "UserGroup" because the constructor call is given that name.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),
            childTemplateComponent);
      } else {
        // Without a current component the child is built standalone with the map constructor and
        // is not registered anywhere.
        childTemplateComponent = new UserGroup_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so that its own children are built before the next sibling is
      // handled.
      buildComponentTree(childTemplateComponent, builderContext);

    }
    {
      // Same steps as the block above, for the "UserOnline" child, again with a fresh map holding
      // only "user".
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().
          getTemplateParameters().get("user"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserOnline";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent,
              childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),
            childTemplateComponent);
      } else {
        childTemplateComponent = new UserOnline_HtmlTemplateComponent(childTemplateParameters);
      }
      // Building UserOnline after UserGroup keeps the same child order as in renderTemplate.
      buildComponentTree(childTemplateComponent, builderContext);

    }
  }
}
