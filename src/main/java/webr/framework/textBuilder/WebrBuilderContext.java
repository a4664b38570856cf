package webr.framework.textBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ApplicationManager;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;

/**
 * The page side of a builder context: which template component is being rendered (a stack, the
 * outermost at the bottom), the children it had before this render (so they can be reused by
 * name), the template and layout names, the window and the ids already written.
 */
public abstract class WebrBuilderContext extends TBaseBuilderContext {
  private final List<TemplateComponent> currentTemplateComponents = new ArrayList<TemplateComponent>();
  private final List<Map<String, TemplateComponent>> oldChildrenTemplateComponents = new ArrayList<Map<String, TemplateComponent>>();
  private Set<String> writtenIds;
  private String currentTemplateName;
  private String currentLayoutName;
  private String windowId;
  private boolean skipScriptIncludes;

  protected WebrBuilderContext() {
  }

  /**
   * Ends the block opened by saveBuffer and appends its text, escaped as escapeKind says, to the
   * block around it.
   */
  public abstract void restoreBuffer(HtmlStringUtil.EscapeKind escapeKind);

  public void pushCurrentTemplateComponent(TemplateComponent templateComponent) {
    currentTemplateComponents.add(templateComponent);
  }

  public void popCurrentTemplateComponent() {
    currentTemplateComponents.remove(currentTemplateComponents.size() - 1);
  }

  /**
   * The innermost component being rendered, or null outside any.
   */
  public TemplateComponent getCurrentTemplateComponent() {
    return currentTemplateComponents.isEmpty() ? null : currentTemplateComponents.get(currentTemplateComponents.size() - 1);
  }

  /**
   * The outermost component being rendered that is not a layout: the page's own root component
   * when the page is rendered inside its layout (also while the layout renders its other parts).
   */
  public TemplateComponent getNonLayoutRootTemplateComponent() {
    for (TemplateComponent component : currentTemplateComponents) {
      while (component instanceof LayoutComponent && ((LayoutComponent) component).getNestedTemplateComponent() != null) {
        component = ((LayoutComponent) component).getNestedTemplateComponent();
      }
      if (component != null && !(component instanceof LayoutComponent)) {
        return component;
      }
    }
    return null;
  }

  /**
   * Makes the children that the current component had before this render available to
   * getOldChildTemplateComponent until the matching pop.
   */
  public void pushOldChildrenTemplateComponents(Map<String, TemplateComponent> oldChildren) {
    oldChildrenTemplateComponents.add(oldChildren);
  }

  public void popOldChildrenTemplateComponents() {
    oldChildrenTemplateComponents.remove(oldChildrenTemplateComponents.size() - 1);
  }

  /**
   * Takes the old child of that template name out of the innermost pushed map, so that it is
   * reused instead of destroyed after the render. Null when there is none.
   */
  @SuppressWarnings("unchecked")
  public <T extends TemplateComponent> T getOldChildTemplateComponent(String templateName) {
    if (oldChildrenTemplateComponents.isEmpty()) {
      return null;
    }
    Map<String, TemplateComponent> oldChildren = oldChildrenTemplateComponents.get(oldChildrenTemplateComponents.size() - 1);
    return oldChildren == null ? null : (T) oldChildren.remove(templateName);
  }

  /**
   * The id attribute value for an element: ParameterUtil.getParameterString(id, parameters), so
   * checkId("id", fullInputName) is the component id that ParameterUtil.getHtmlComponentId gives
   * for that input, and checkId("ic", folder) is "ic" keyed by the folder. In debug mode an id
   * written twice in one render is reported.
   */
  public <T> String checkId(String id, Object... parameters) {
    String result = ParameterUtil.getParameterString(id, (Object[]) parameters);
    if (result != null && ApplicationManager.isDebugMode()) {
      if (writtenIds == null) {
        writtenIds = new HashSet<String>();
      }
      if (!writtenIds.add(result)) {
        log.warn("Duplicate id [" + result + "] in template [" + currentTemplateName + "]");
      }
    }
    return result;
  }

  public String getCurrentTemplateName() {
    return currentTemplateName;
  }

  public void setCurrentTemplateName(String currentTemplateName) {
    this.currentTemplateName = currentTemplateName;
  }

  public String getCurrentLayoutName() {
    return currentLayoutName;
  }

  public void setCurrentLayoutName(String currentLayoutName) {
    this.currentLayoutName = currentLayoutName;
  }

  public String getWindowId() {
    return windowId;
  }

  public void setWindowId(String windowId) {
    this.windowId = windowId;
  }

  /**
   * True when the scripts that the rendered markup depends on are not to be written as includes
   * (they are on the page already); false, the default, writes them.
   */
  public boolean isSkipScriptIncludes() {
    return skipScriptIncludes;
  }

  public void setSkipScriptIncludes(boolean skipScriptIncludes) {
    this.skipScriptIncludes = skipScriptIncludes;
  }
}
