/*
 * Renders the custom fields configuration page as a panel with a tab strip. The first tab holds a
 * CustomFieldsList_HtmlTemplateComponent child named "cfl"; after it comes one tab per
 * CustomFieldTypeEditor from the "customFieldTypesEditor" bean, sorted by name, each rendering the
 * editor's own template by name. doBuildComponentTree creates or reuses the same children in the
 * same order without writing markup, and renderTemplate repeats that lookup while writing HTML, so
 * the two must agree on child names and ref keys. Tab bodies go into a named content block and are
 * emitted later at a placeholder, so headers and bodies land in separate regions. A "tabactivate"
 * event re-sends the activated tab's child, and access needs the app-admin or create-project
 * permission.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditor;
import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditors;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CustomFieldsConfiguration_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that take no controller pass null for it, and those without a parent pass null
   * for the parent; the two standalone forms fix the template name to "CustomFieldsConfiguration".
   */
  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomFieldsConfiguration", templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent() {
    super(null, null, "CustomFieldsConfiguration");
  }

  /**
   * Only one event is handled: "tabactivate" on the "customFieldsConfiguration" widget, which is
   * the tab container div written in renderTemplate.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("customFieldsConfiguration").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The child key is built from "cfte" and the event's "tabId", the same way renderTemplate
        // and doBuildComponentTree build each editor child's ref name from the editor name, which
        // is also that tab's tabid. The matching child is loaded into HTML and sent back as a
        // command response.
        Widget.addCommandResponseSafe((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldsConfiguration_RootHtmlTemplateComponent.this).get(ParameterUtil.getParameterString("cfte", ControllerOperations.getEventParameter("tabId", String.class))), HtmlTemplate.load((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldsConfiguration_RootHtmlTemplateComponent.this).get(ParameterUtil.getParameterString("cfte", ControllerOperations.getEventParameter("tabId", String.class)))));
      }
    }));
  }

  protected void createExecutor() {
    // Every request handled by this component runs through a per-request transaction executor.
    this.executor = new PerRequestTransactionExecutor();
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The page title is the fixed label followed by the application name read from the
    // "centralManager" bean at fill time.
    MapSequence.fromMap(templateParameters).put("title", "Custom Fields Configuration | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is granted when the resident user holds either ADMIN_APP or CREATE_PROJECT, both
    // checked in the scope of the current user's residence. Evaluation stops at the first
    // permission that passes.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter together with the full labeled input name of
    // "main". It is also the refresh target, so a later refresh replaces this outer panel div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"));
    setRefreshElementId(id);
    // When the hidden-render path handles the component it returns true and none of the markup
    // below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append(/*context*/"<div");
    builderContext.append(/*context*/" cn=\"");
    builderContext.append(/*context*/builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append(/*context*/"\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(/*context*/" id=\"");
    builderContext.append(/*expression*/HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append(/*context*/"\"");
    builderContext.append(/*context*/" class=\"jt-panel\"");
    builderContext.append(/*context*/">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<div class=\"jt-panel-title\">Custom fields configuration</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<div");
    builderContext.append(/*context*/" cn=\"");
    builderContext.append(/*context*/builderContext.getCurrentTemplateComponent().getRefPath("customFieldsConfiguration"));
    builderContext.append(/*context*/"\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(/*context*/" id=\"");
    builderContext.append(/*expression*/HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsConfiguration"))));
    builderContext.append(/*context*/"\"");
    builderContext.append(/*context*/" class=\"jt-panel\"");
    builderContext.append(/*context*/" watchState=\"");
    builderContext.append(/*expression*/HtmlStringUtil.html("tab"));
    builderContext.append(/*context*/"\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(/*expression*/HtmlStringUtil.html("Custom Fields"));
    builderContext.append(/*context*/"\" title=\"");
    builderContext.append(/*expression*/HtmlStringUtil.html("Custom Fields"));
    builderContext.append(/*context*/"\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<div class=\"jt-panel-title\">Custom Fields</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</td>");
    builderContext.appendNewLine();
    // From here to endContentBlock, output is collected under the
    // "__TAB_PANEL_ITEM_BODY_customFieldsConfiguration" key instead of being written in place.
    // Every tab body uses this key, and they all come out together at addContentPlaceholder inside
    // the jt-tabpanel-content div.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_customFieldsConfiguration");
    builderContext.appendIndent();
    builderContext.append(/*context*/"<div class=\"jt-panel-inactive\">");
    // Each render gets a fresh, empty parameter map for the child. The parameters are not carried
    // over from the previous render.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cfl";
      // Reusing the previous render's "cfl" child keeps its component state across re-renders. A
      // new CustomFieldsList component is created only when none exists yet.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent to attach to, so the child is built
      // standalone.
      childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("cfl");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();;
    if (currentTemplateComponent1 != null) {
      // The child is registered under its template name. The tabactivate handler and the next
      // render find children through this registration.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The list is built inline, so its markup lands inside the inactive div within the content
    // block.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append(/*context*/"</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // A separator cell follows every tab header, including the last one.
    builderContext.append(/*context*/"<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    // Editors are sorted by name, with the flag set to ascending. Tab order therefore follows
    // editor names, not registration order; for example, editors named "b" and "a" give the tab
    // order "a", "b".
    for (CustomFieldTypeEditor editor : ListSequence.fromList(((CustomFieldTypeEditors) ServiceLocator.getBean("customFieldTypesEditor")).getEditors()).sort(new ISelector<CustomFieldTypeEditor, Comparable<?>>() {
      public Comparable<?> select(CustomFieldTypeEditor it) {
        return it.getName();
      }
    }, true)) {
      builderContext.appendIndent();
      builderContext.append(/*context*/"<td class=\"jt-tabpanel-item\" tabid=\"");
      builderContext.append(/*expression*/HtmlStringUtil.html(editor.getName()));
      builderContext.append(/*context*/"\" title=\"");
      builderContext.append(/*expression*/HtmlStringUtil.html(editor.getName()));
      builderContext.append(/*context*/"\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(/*context*/"<div class=\"jt-panel-title\">");
      builderContext.append(/*expression*/HtmlStringUtil.html(editor.getName()));
      builderContext.append(/*context*/"</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append(/*context*/"</td>");
      builderContext.appendNewLine();
      builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_customFieldsConfiguration");
      builderContext.appendIndent();
      builderContext.append(/*context*/"<div class=\"jt-panel-inactive\">");
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      // Each editor supplies a template name, and its body component is created by that name
      // instead of a fixed class.
      String childTemplateName = editor.getTemplate();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        // The ref name combines "cfte" with the editor name, so each editor's component is found
        // again on the next render. It is the same key the tabactivate handler rebuilds from the
        // tab id.
        String childTemplateRefName = ParameterUtil.getParameterString("cfte", editor.getName());
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent2, childTemplateRefName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = TemplateComponent.create(childTemplateName);
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      // Because the template is chosen at run time, its script dependencies are registered here
      // for the page to include.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
      // All editor children share the ref name "cfte". They are told apart by the call parameter,
      // which is the editor name.
      childTemplateComponent1.setRefName("cfte");
      childTemplateComponent1.setCallParam(editor.getName());
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();;
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      new AbstractWrapper(childTemplateComponent1) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The editor's template renders inside the inactive div within the shared tab-body content
      // block.
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.append(/*context*/"</div>");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendIndent();
      builderContext.append(/*context*/"<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext.appendNewLine();
    }
    // Each decreaseIndent from here on undoes one increaseIndent made while opening the tags. That
    // is twelve in all, counting the pair around the content div, so the indent returns to where
    // it began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(/*context*/"<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Emits every tab body collected under the shared block key, in the order the tabs were
    // written: "cfl" first, then the editors by name.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_customFieldsConfiguration");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(/*context*/"</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing markup. It uses the same child names, ref names and
   * order as renderTemplate, so a render that follows can find these components through
   * getOldChildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cfl";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Here only the "cfl" child is attached to the parent. The editor children below are built
      // but not attached in this method.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The standalone branch passes the empty parameters through the constructor instead of
      // setting them afterwards.
      childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // The same name-sorted editor list as in renderTemplate. Changing the sort here without
    // changing it there would pair ref names with the wrong tabs.
    for (CustomFieldTypeEditor editor : ListSequence.fromList(((CustomFieldTypeEditors) ServiceLocator.getBean("customFieldTypesEditor")).getEditors()).sort(new ISelector<CustomFieldTypeEditor, Comparable<?>>() {
      public Comparable<?> select(CustomFieldTypeEditor it) {
        return it.getName();
      }
    }, true)) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      String childTemplateName = editor.getTemplate();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateRefName = ParameterUtil.getParameterString("cfte", editor.getName());
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent1, childTemplateRefName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = TemplateComponent.create(childTemplateName);
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("cfte");
      childTemplateComponent1.setCallParam(editor.getName());
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  protected Map<String, Object> initTemplateParameters() {
    // When the component is driven by an action controller it starts with an empty parameter map;
    // otherwise the base class supplies the parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
