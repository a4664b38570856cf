/*
 * Renders the current user's issue tags as menu list items. A separator headed "My Tags" comes
 * first, then one link per tag holding a marker div and a shortened tag name. onEnter fills the
 * userTags field through getOwnTags, which puts the user's "Star" tag, when it exists, ahead of
 * the tags from the user's "tags" association. renderTemplate reads that field from the builder
 * context's current template component, so onEnter must come first. getTagName and getOwnTags open
 * a transaction on the component's executor only when the thread is not already in that executor's
 * session.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserTags_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled by onEnter from getOwnTags and read by renderTemplate; it is null until onEnter runs.
   */
  private Iterable<Entity> userTags;

  public UserTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "UserTags"; missing controller or parent arguments
   * are passed to TemplateComponent as null.
   */
  public UserTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserTags", templateParameters);
  }

  public UserTags_HtmlTemplateComponent() {
    super(null, null, "UserTags");
  }

  protected void createExecutor() {
    // getOwnTags and getTagName run their work through the executor created here.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    this.userTags = this.getOwnTags();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An empty tag list writes nothing, the heading included.
    if(!QueryOperations.isEmpty(((UserTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userTags)) {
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
      builderContext.append("My Tags");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      Iterator<Entity> iterator = ((UserTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userTags.iterator();

      while(iterator.hasNext()) {
        Entity tag = iterator.next();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" title=\"");
        // The title attribute holds the full tag name, while the visible text further down is
        // shortened by getTagName.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null)));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // The href is built by the tag's WatchFolder persistent class from the "project" template
        // parameter and the tag itself.
        builderContext.append(HtmlStringUtil.html(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), tag)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The class attribute is "tag-container", then the tag's CSS class from
        // IssueTagImpl.getCssClass, then a space. It gets "star" only for a tag named exactly
        // "Star"; for other tags the attribute ends in that trailing space.
        builderContext.append("<div class=\"tag-container ");
        builderContext.append(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append(" ");
        if(isEqual((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null), "Star")) {
          builderContext.append("star");
        }

        builderContext.append("\">&nbsp;</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // getTagName is called on the current template component, so it runs with that component's
        // executor.
        builderContext.append(HtmlStringUtil.html(((UserTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTagName(tag)));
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

  /**
   * Returns the tag name cut to 23 characters plus "..." when it is longer. For example, a
   * 30-character name becomes its first 23 characters followed by "...", 26 characters in all. A
   * name of exactly 23 characters is returned unchanged.
   */
  public String getTagName(Entity tag) {
    // Open a transaction only if the thread is not already in the executor's session
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // When the thread's session is the executor's own session, the work runs in it directly.
    // Otherwise prolog opens a transaction, start begins it, and the finally block hands it to
    // epilog.
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if(useExec) {
        exec.start();
      }

      int maxLenght = 23;
      // A null name makes length() throw, and that exception then goes through the catch block
      // below.
      String name = (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null);
      return name.length() > maxLenght?StringUtils.substring(name, 0, maxLenght) + "...":name;
    } catch (Throwable ex) {
      // In a transaction opened here, the executor handles the failure and DoNothingException is
      // thrown. Inside the caller's session, runtime exceptions pass through unchanged and checked
      // ones are wrapped in a RuntimeException.
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }

    }
  }

  /**
   * Returns the current resident's tags, with the Star tag first when getTag finds one. It uses
   * the same transaction handling as getTagName.
   */
  public Iterable<Entity> getOwnTags() {
    // Open a transaction only if the thread is not already in the executor's session
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if(useExec) {
        exec.start();
      }

      Entity watch = IssueTagImpl.getTag(CurrentUserResidence.getResident(), "Star", false);
      // These are the tags from the resident's "tags" association, passed through
      // IssueTagImpl.whereExplicit with the IssueTag static type.
      Iterable<Entity> res = IssueTagImpl.whereExplicit(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "tags")));
      // With no Star tag, res is only the explicit tags. Otherwise a singleton holding the Star
      // tag is concatenated in front: the Star tag, then the explicit tags in their query order.
      if(!EntityOperations.equals(watch, null)) {
        res = QueryOperations.concat(QueryOperations.singleton(watch), res);
      }

      return res;
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs on success and failure alike, but only for a transaction this call opened
      // itself.
      if(useExec) {
        exec.epilog(tran);
      }

    }
  }

  /**
   * Null-aware equality: two nulls are equal, a null and a non-null are not, and otherwise equals
   * decides.
   */
  private static boolean isEqual(Object first, Object second) {
    return first != null?first.equals(second):first == second;
  }
}
