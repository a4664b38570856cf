/*
 * Renders a user's name, preceded by that user's online-status child component. The name is a link
 * to the user's page when the viewer may read the user's profile, and plain text otherwise. Both
 * renderTemplate and doBuildComponentTree create or reuse a UserOnline child, pass it only the
 * user parameter and attach it to the current component. The first method then renders the child
 * in place, while the second only builds it into the component tree. The user entity is read
 * through the builder context's current component each time.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserInfo_HtmlTemplateComponent extends TemplateComponent  {
  public UserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserInfo", templateParameters);
  }

  public UserInfo_HtmlTemplateComponent() {
    super(null, null, "UserInfo");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // A fresh map is made on each render, so the child sees only the user value from this render.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserOnline";
      // If the context holds an earlier child under this name, it is reused and only its
      // parameters are replaced. Otherwise a new child is made with the current component as its
      // parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is made detached with no parent and is given its
      // parameters afterwards.
      childTemplateComponent = new UserOnline_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("UserOnline");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    // The child is registered under its template name, which is UserOnline for every child newly
    // made in this method.
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The status markup is written before the name, so it appears ahead of the link or span in the
    // output.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The READ check is made on the user's profile entity, not on the user, and its result picks
    // between a link and a plain span.
    if (((UserProfileImpl)DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"user-name\"");
      builderContext.append(" href=\"");
      // Example: a user with login x links to the User template URI with userLogin=x. A missing
      // login becomes the literal <no user>.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      // The link text is the visible name from UserImpl, not the login, passed through
      // HtmlStringUtil.html.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"user-name\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Shows the same visible name as the link branch, wrapped in an indented span with no href.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Mirrors the child setup in renderTemplate but only builds the component tree. Here the child
   * is added to the current component inside the non-null branch, and a detached child receives
   * its parameters through its constructor instead of a setter.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserOnline";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new UserOnline_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
