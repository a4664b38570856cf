/*
 * Renders a user's notification settings as an HTML table with up to two sections, one for the
 * user's tags and one for their saved searches. Before rendering, the handler loads both
 * collections from the "user" template parameter into fields, and every later method reads those
 * fields. renderTemplate writes the table markup and, for each non-empty collection, builds a
 * WatchFolderNotifications child ("t" for tags, "sq" for saved searches) whose "disabled" flag is
 * the negation of "canEdit". doBuildComponentTree creates the same children without writing
 * markup, so its conditions and child names must stay in step with renderTemplate. getTagsNumber
 * and getSavedSearchesNumber turn the loaded counts into short labels inside a transaction.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.textBuilder.TBuilderContext;

public class ManageNotifications_HtmlTemplateComponent extends TemplateComponent {


  /**
   * Set by the before-render handler from the "user" parameter. renderTemplate,
   * doBuildComponentTree and getTagsNumber all read it, so it reflects whichever user was loaded
   * last.
   */
  private Iterable<Entity> tags;
  /**
   * Saved queries of the "user" parameter, loaded by the same handler as tags and read by the
   * saved-search section and getSavedSearchesNumber.
   */
  private Iterable<Entity> savedQueries;

  public ManageNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ManageNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller, the template name falls back to the fixed "ManageNotifications"
   * constant.
   */
  public ManageNotifications_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, ManageNotifications_HTMLTEMPLATE_TEMPLATENAME, templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent() {
    super(null, null, ManageNotifications_HTMLTEMPLATE_TEMPLATENAME);
  }

  @Override
  protected void initEventHandlers() {
    // Loads both collections into fields before any markup is produced, so the isEmpty checks and
    // child parameters see the current user's data. Both lookups cast the "user" parameter to
    // Entity, so it must hold an Entity.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        tags = IssueTagImpl.getTags(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
        savedQueries = SavedQueryImpl.getSavedQueries(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      }
    };
  }

  @Override
  protected void createExecutor() {
    // Both count methods run inside this executor's sessions.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Supplies false when "canEdit" is absent. The render and tree code unbox this value as a
    // Boolean and negate it, so the default yields "disabled" = true for the children.
    if (getTemplateParameters().get("canEdit") == null) {
      getTemplateParameters().put("canEdit", false);
    }
  }

  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"table manageNotifications\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The tags section is emitted only when the user has at least one tag; otherwise no child
      // "t" is built during this render.
      if ((!(QueryOperations.isEmpty(this.tags)))) {
        {
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          // Parameters handed to the child: the same user, a section title, "disabled" as the
          // inverse of canEdit, the collection to list, and the rule types for tags.
          Map<String,Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("user", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
          childTemplateParameters.put("name", "Tags");
          childTemplateParameters.put("disabled", !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canEdit")));
          childTemplateParameters.put("watchFolders", this.tags);
          childTemplateParameters.put("ruleTypes", RuleType.getTagsRuleTypes());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          // When a current component exists, the child from the previous build stored under "t" is
          // reused with fresh parameters, which keeps its identity across re-renders. Only when
          // none exists is a new one created. With no current component, a standalone child gets
          // its parameters set afterwards.
          if (currentTemplateComponent != null) {
            String childTemplateName = "t";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The ref name matches the child template name so references to "t" resolve to this
          // child.
          childTemplateComponent.setRefName("t");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registers the child with the current component under its template name so a later
            // build can find it again through getOldChildTemplateComponent.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Renders the child in place, so its markup lands inside this table after the empty line
          // written above.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      // The saved-search section is preceded by a spacer row spanning six columns. It is emitted
      // only when the user has saved queries, independently of the tags section.
      if ((!(QueryOperations.isEmpty(this.savedQueries)))) {
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td colspan=\"6\" class=\"light\">&nbsp;</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          Map<String,Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("user", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
          childTemplateParameters.put("name", "Saved searches");
          childTemplateParameters.put("disabled", !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canEdit")));
          childTemplateParameters.put("watchFolders", this.savedQueries);
          childTemplateParameters.put("ruleTypes", RuleType.getSavedSearchesRuleTypes());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "sq";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // Uses "sq", distinct from "t", so the two children do not overwrite each other in the
          // parent's child lookup.
          childTemplateComponent.setRefName("sq");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the same children as renderTemplate without producing markup, under the same conditions
   * and names "t" and "sq". Differences: the standalone case uses the parameter constructor, and
   * no ref name is set here.
   */
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    if ((!(QueryOperations.isEmpty(this.tags)))) {
      {
        Map<String,Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
        childTemplateParameters.put("name", "Tags");
        childTemplateParameters.put("disabled", !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canEdit")));
        childTemplateParameters.put("watchFolders", this.tags);
        childTemplateParameters.put("ruleTypes", RuleType.getTagsRuleTypes());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "t";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registering under the template name lets the next render reuse this child instead of
          // creating another.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the child's own tree build instead of rendering it.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if ((!(QueryOperations.isEmpty(this.savedQueries)))) {
      {
        Map<String,Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
        childTemplateParameters.put("name", "Saved searches");
        childTemplateParameters.put("disabled", !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canEdit")));
        childTemplateParameters.put("watchFolders", this.savedQueries);
        childTemplateParameters.put("ruleTypes", RuleType.getSavedSearchesRuleTypes());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "sq";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }


  public String getTagsNumber() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession;
    boolean useExecutor;

    // Reuse the thread's session if it belongs to this executor, otherwise open a new one
    transientSession = transactionExecutor.getThreadSession();
    // useExecutor records whether this call opened the session. Only then does it start the
    // transaction, route failures to the executor and close the session in finally.
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      useExecutor = true;
      transientSession = transactionExecutor.prolog();
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      {

        StringBuilder builder = new StringBuilder();
        // Label example: 0 tags gives "", 1 gives "1 tag", 3 gives "3 tags".
        int count = QueryOperations.getSize(this.tags);
        if (count > 0) {
          builder.append(count);
          builder.append(" tag");
          if (count != 1) {
            builder.append("s");
          }
        }
        return builder.toString();

      }
    } catch (Throwable ex) {
      // Inside its own session the executor handles the failure, and DoNothingException is thrown
      // in place of the original. Inside a reused session the error propagates, with checked
      // throwables wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        // Closes only the session opened by prolog above; a reused thread session is left to its
        // owner.
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  public String getSavedSearchesNumber() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession;
    boolean useExecutor;

    // Reuse the thread's session if it belongs to this executor, otherwise open a new one
    transientSession = transactionExecutor.getThreadSession();
    // Same ownership rule as getTagsNumber: only a session this call opens is started, handled and
    // closed here.
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      useExecutor = true;
      transientSession = transactionExecutor.prolog();
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      {

        StringBuilder builder = new StringBuilder();
        // Label example: 0 gives "", 1 gives "1 saved search", 2 gives "2 saved searches".
        int count = QueryOperations.getSize(this.savedQueries);
        if (count > 0) {
          builder.append(count);
          builder.append(" saved search");
          if (count != 1) {
            builder.append("es");
          }
        }
        return builder.toString();

      }
    } catch (Throwable ex) {
      // The same split as in getTagsNumber: the executor handles failures in its own session, and
      // failures in a reused one propagate.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
  /**
   * Used by the constructors that take no template name.
   */
  private static final String ManageNotifications_HTMLTEMPLATE_TEMPLATENAME = "ManageNotifications";
}
