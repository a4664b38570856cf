/*
 * Renders the current user's saved searches as menu list items. First comes a separator item
 * headed "My Saved Searches", then one link item for each saved search. onEnter loads the
 * searches, ordered by the name property, into a field. renderTemplate later reads that field back
 * through the builder context's current template component, so onEnter must run before rendering.
 * Each link's title and href come from the entity's WatchFolder persistent class. Nothing at all
 * is written when the user owns no saved searches.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserSavedSearches_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by onEnter and read by renderTemplate; it stays null until onEnter has run.
   */
  private Iterable<Entity> savedSearches;

  public UserSavedSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserSavedSearches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "UserSavedSearches"; those without a controller or
   * parent pass null for them to TemplateComponent.
   */
  public UserSavedSearches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserSavedSearches", templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent() {
    super(null, null, "UserSavedSearches");
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Queries the SavedQuery entities that SavedQueryImpl.getOwn returns for the current resident,
    // ordered by the "name" property, so the menu lists them in name order.
    this.savedSearches = QueryOperations.query(SavedQueryImpl.getOwn(CurrentUserResidence.getResident()), "SavedQuery", new SortByProperty(null, "name", true));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The field is read from the builder context's current template component rather than from
    // this, so that component must be of this class. An empty result skips the heading as well as
    // the items.
    if(!QueryOperations.isEmpty(((UserSavedSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).savedSearches)) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-menu-separator\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("My Saved Searches");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      // One <li> per saved search follows the heading, in the order the query returns them.
      Iterator<Entity> iterator = ((UserSavedSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).savedSearches.iterator();

      while(iterator.hasNext()) {
        Entity savedSearch = iterator.next();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" title=\"");
        // The title comes from WatchFolderImpl.getTitle, found through the entity's WatchFolder
        // persistent class. The href comes from getUrl with the "project" template parameter.
        // Both, like the link text below, pass through HtmlStringUtil.html before being written
        // into the markup.
        builderContext.append(HtmlStringUtil.html(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedSearch, "WatchFolder")).getTitle(savedSearch)));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedSearch, "WatchFolder")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), savedSearch)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The link text is the saved search's "name" property as stored, with no shortening.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(savedSearch, "name", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }

  }
}
