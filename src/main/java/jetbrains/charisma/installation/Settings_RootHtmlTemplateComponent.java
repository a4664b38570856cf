/*
 * Admin page that shows the setup form inline by embedding a SetupContent child with "inline" set
 * to true. Both the render pass and the component-tree pass obtain that child through content(),
 * which reuses the previous child of the same name when there is one. Access requires the
 * ADMIN_APP permission, and the layout title is "Settings | " followed by the application name.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The administration page of the server settings once setup is done: the setup form, saved in
 * place.
 */
public class Settings_RootHtmlTemplateComponent extends TemplateComponent {
  public Settings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Settings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Settings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Settings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Settings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Settings", templateParameters);
  }

  public Settings_RootHtmlTemplateComponent() {
    super(null, null, "Settings");
  }

  /**
   * A fresh parameter map is built on each call. LayoutUtil.child creates the SetupContent child
   * on first use through the factory, which passes this map. On later builds it reuses the old
   * child, gives it this map and registers it on the current component.
   */
  private TemplateComponent content(TBuilderContext builderContext) {
    final Map<String, Object> parameters = new StringHashMap<Object>();
    parameters.put("inline", true);
    return LayoutUtil.child(builderContext, "SetupContent", parameters, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new SetupContent_HtmlTemplateComponent(parent, "SetupContent", parameters);
      }
    });
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Loads the current resident as its persistent User and checks ADMIN_APP; the same resident is
    // also passed as the second argument of hasPermission.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    templateParameters.put("title", "Settings | " + LayoutUtil.getApplicationName());
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When the page is served through an action controller, it starts from an empty StringHashMap;
    // otherwise the superclass supplies the initial parameters.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Both rendering and tree building go through content(), so the child is found or created the
    // same way in each pass.
    TemplateComponent.buildTemplateComponent(content(builderContext), builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    TemplateComponent.buildComponentTree(content(builderContext), builderContext);
  }
}
