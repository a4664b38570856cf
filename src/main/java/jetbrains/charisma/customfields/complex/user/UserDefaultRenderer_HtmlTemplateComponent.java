/*
 * Renders the default users of a user project custom field as HTML. onEnter reads the projectCF
 * template parameter and casts it to UserProjectCustomField. renderTemplate then walks that
 * field's default users in their stored order and emits one indented div per user. Constructors
 * that are not given an alternative template name use UserDefaultRenderer.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set in onEnter and read by renderTemplate, so onEnter must run before rendering.
   */
  private Entity userField;

  public UserDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String alternativeTemplateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, alternativeTemplateName, templateParameters);
  }

  public UserDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String alternativeTemplateName) {
    super(null, parentTemplateComponent, alternativeTemplateName);
  }

  public UserDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String alternativeTemplateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, alternativeTemplateName, templateParameters);
  }

  public UserDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String alternativeTemplateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, alternativeTemplateName, templateParameters);
  }

  public UserDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserDefaultRenderer", templateParameters);
  }

  public UserDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "UserDefaultRenderer");
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    this.userField = DnqUtils.cast(((Entity) this.getTemplateParameters().get("projectCF")), "UserProjectCustomField");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {


    // Users are sorted ascending by the order property kept for defaultUsers; a field with no
    // default users renders nothing.
    for (final Entity user : QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(userField, "defaultUsers")), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" style=\"margin-left: 17px\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The visible name with login is HTML-escaped, so any markup in a user's name is printed as
      // text.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
