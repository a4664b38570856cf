/*
 * Writes the menu as one ul element and, when the folder is set and not removed, two link items
 * made by renderItem. The parent must assign the folder and folder type through the static set$
 * helpers before rendering, because renderTemplate reads those fields directly. The pinned state
 * comes from the folder's persistent class, checked for the "user" template parameter, and picks
 * the second item's label. Each item carries the same folder value in p0, so both widgets get the
 * folder back when clicked.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Pop-up menu of one tag or saved search in the side bar: "Edit..." (widget showSettingsDialog)
 * and "Pin"/"Unpin" (widget pin), each sending the folder as p0. The parent handles the clicks and
 * sets the folder and its type ("tag", "saved search") before showing the menu.
 */
public class WatchFolderMenu_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stays null until set$WatchFolder is called; a null or removed folder renders an empty list.
   */
  private Entity watchFolder;
  /**
   * A null type gives the label "Edit ...", so the menu still renders without it.
   */
  private String folderType;

  public WatchFolderMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatchFolderMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Without a given template name, the component is registered as "WatchFolderMenu".
    super(null, null, "WatchFolderMenu", templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent() {
    super(null, null, "WatchFolderMenu");
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id is the component's full labeled input name
    // for "menu". Registering it as the refresh element lets a partial refresh replace this whole
    // ul.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("menu"));
    setRefreshElementId(id);
    // If tryRenderHidden has already produced the output, nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<ul class=\"watchFolderMenuItems\" id=\"");
    // Uses the same "id"/"menu" fallback as the refresh id, so the element found on refresh is
    // this ul.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("menu"))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    // A removed entity's data can't be read, so both null and removed folders leave the list empty
    // instead of failing.
    if (!EntityOperations.equals(watchFolder, null) && !EntityOperations.isRemoved(watchFolder)) {
      // Comes from this component's own template parameters, so whoever creates the menu must pass
      // "user".
      Entity user = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user");
      boolean pinned = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isNotUnpinned(user, watchFolder);
      // For example, folderType "saved search" gives "Edit saved search...".
      renderItem(builderContext, "showSettingsDialog", "Edit " + (folderType == null ? "" : folderType) + "...");
      // A folder that is shown (not unpinned) offers "Unpin"; a hidden one offers "Pin".
      renderItem(builderContext, "pin", pinned ? "Unpin" : "Pin");
    }
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  private void renderItem(TBuilderContext builderContext, String widget, String text) {
    builderContext.appendIndent();
    builderContext.append("<li><a cn=\"");
    // The cn attribute holds the reference path of the widget ("showSettingsDialog" or "pin") that
    // handles the click.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(widget));
    builderContext.append("\" p0=\"");
    // The folder is turned into text by the typeConvertManager bean and HTML-escaped, so the
    // handler can convert p0 back into the entity.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(watchFolder)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Each item's id is derived from its widget name, so the two items get distinct ids.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(widget))));
    builderContext.append("\" href=\"javascript:void(0)\">");
    // The label is escaped because it includes folderType, which the parent supplies.
    builderContext.append(HtmlStringUtil.html(text));
    builderContext.append("</a></li>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the value so the call can be used inside an expression; with a null instance nothing
   * is assigned and null is returned.
   */
  public static Entity set$WatchFolder(WatchFolderMenu_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.watchFolder = value;
      return value;
    }
    return null;
  }

  /**
   * Behaves like set$WatchFolder: it returns the value, or null and assigns nothing when the
   * instance is null.
   */
  public static String set$FolderType(WatchFolderMenu_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.folderType = value;
      return value;
    }
    return null;
  }
}
