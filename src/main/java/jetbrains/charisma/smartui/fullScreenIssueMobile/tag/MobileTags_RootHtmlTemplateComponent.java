/*
 * Renders a mobile page for tagging one issue, and holds the server-side actions that page can
 * call. The issue entity arrives as the "issue" template parameter, which initTemplateParameters
 * resolves from the request's action parameter. doHasAccess gates the page on read access, onEnter
 * caches the issue's project, and fillLayoutParameters supplies a title and a body class.
 * renderTemplate writes the page markup and nests header, add-tag and footer child components,
 * each fed only the issue, while doBuildComponentTree builds the same three children without
 * writing output. addTag and canCreateWatchFolder run inside a transaction from the per-request
 * executor and both read the cached project.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileTags_RootHtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Project of the page's issue, assigned only in onEnter; addTag and canCreateWatchFolder read
   * it, so they see null here if onEnter has not run first.
   */
  private Entity project;

  public MobileTags_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileTags_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileTags_RootHtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileTags_RootHtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone forms pass null for both the action controller and the parent, and fix the
   * template name as "MobileTags".
   */
  public MobileTags_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileTags", templateParameters);
  }

  public MobileTags_RootHtmlTemplateComponent() {
    super(null, null, "MobileTags");
  }

  @Override
  protected void initEventHandlers() {
    // The before-render hook is left empty, so nothing extra runs ahead of rendering.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
      }
    };
  }

  @Override
  protected void createExecutor() {
    // Each instance gets a per-request transaction executor; addTag and canCreateWatchFolder open
    // or join a session through the executor field set here.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Three values go into the given map: a fixed body CSS class, a title, and the issue entity
    // itself.
    MapSequence.fromMap(templateParameters).put("bodyClassName", "m-body");
    // The title is the issue summary, then " : ", then the issue id; for example, summary "Crash
    // on login" with id "ABC-12" gives "Crash on login : ABC-12". A null summary is concatenated
    // as the text "null".
    MapSequence.fromMap(templateParameters).put("title", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null) + " : " + ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    MapSequence.fromMap(templateParameters).put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is granted only when the current issue allows the READ operation; the check goes
    // through the IssueImpl persistent class, which is given the entity explicitly.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.READ.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
  }

  @Override
  protected void onEnter() {
    // Caches the issue's project so that later action calls can build a command context and check
    // permissions without looking it up again.
    project = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("issue"), "Issue")).getProject((Entity) this.getTemplateParameters().get("issue"));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Outer page element: class m-page-tags, the current mobile theme as data-theme, and data-role
    // page.
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      builderContext.append(" class=\"m-page-tags\"");
    }
    {
      builderContext.append(" data-theme=\"");
      // The theme is HTML-escaped because it is written inside a quoted attribute value.
      builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
      builderContext.append("\"");
    }
    {
      builderContext.append(" data-role=\"page\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indentation is raised for the nested markup and lowered again before each matching closing
    // tag, so the output nesting stays aligned.
    builderContext.increaseIndent();
    {
      // Each child gets a fresh parameter map holding only the issue, so it sees no other
      // parameter of this component.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      {
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ht";
          // A child found under the name "ht" is reused and given the new parameters; otherwise a
          // new header component is created with this component as its parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component there is no parent to look up or attach to, so a detached
          // header is created and then given the parameters directly.
          childTemplateComponent = new MobileHeader_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set and the child is registered under its template name with the current
        // component before it is built.
        childTemplateComponent.setRefName("ht");
        {
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        // buildTemplateComponent writes the header's markup into the same builder context at this
        // point in the output.
        buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendIndent();
      builderContext.append("<div");
      {
        builderContext.append(" data-role=\"content\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Indentation is written before the add-tag child so that its markup starts on an indented
      // line inside the content div.
      builderContext.appendIndent();
      {
        Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        {
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "tl";
            // Same reuse-or-create pattern as the header, keyed by "tl", producing the add-tag
            // component.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new MobileAddTag_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters1);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent = new MobileAddTag_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters1);
          }
          childTemplateComponent.setRefName("tl");
          {
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent2 != null) {
              currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }
          buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      // Closes the content div after the add-tag output, undoing the indent raised when the div
      // was opened.
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      {
        // The footer comes after the content div but still inside the page div; its child name and
        // ref name are both "MobileIssueFooter".
        Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        {
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "MobileIssueFooter";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters2);
            }
          } else {
            childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters2);
          }
          childTemplateComponent.setRefName("MobileIssueFooter");
          {
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent2 != null) {
              currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }
          buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      // Closes the outer page div opened at the start of renderTemplate.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the same three children as renderTemplate, with the same names and issue-only
   * parameters, but writes no markup and recurses through buildComponentTree. Whenever a current
   * component exists, the child is added to it, whether reused or new; a detached child is
   * constructed with its parameters instead of receiving them afterwards.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      {
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ht";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no parent, the child is built standalone from its parameter map.
          childTemplateComponent = new MobileHeader_HtmlTemplateComponent(childTemplateParameters);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      {
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "tl";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent = new MobileAddTag_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new MobileAddTag_HtmlTemplateComponent(childTemplateParameters1);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      {
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "MobileIssueFooter";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent(childTemplateParameters2);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Applies the tag tagName to this page's issue by parsing and executing the text command "tag "
   * plus tagName; for example, "urgent" becomes "tag urgent". The command's context holds the
   * cached project, with the issue as its only selection.
   */
  public void addTag(final String tagName) {
    jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // A new transaction is opened only when the thread has no session or has one not belonging to
    // this executor; otherwise the call joins the running session and leaves start, error handling
    // and epilog to whoever opened it.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      Context context = new Context(project);
      context.setSelectedIssues(QueryOperations.singleton((Entity) this.getTemplateParameters().get("issue")));
      CommandUtil.parse("tag " + tagName, context).execute(null);
    } catch (Throwable ex) {
      // In a transaction this call opened, the failure is passed to the executor and
      // DoNothingException is thrown in its place; in a joined one it is rethrown, with checked
      // exceptions wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog receives the session that prolog returned and runs only for a transaction this call
      // opened, on both success and failure.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Reports whether the current user holds CREATE_WATCH_FOLDER in the cached project, using the
   * same open-or-join transaction handling as addTag.
   */
  public boolean canCreateWatchFolder() {
    jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The resident user is fetched twice: once to reach its UserImpl persistent class, and once
      // as the entity whose permission is checked.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), project, CurrentUserResidence.getResident());
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * When an action controller is present, the issue comes from the request's "issue" action
   * parameter, converted from its string form to an Entity by the typeConvertManager bean.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("issue", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issue"), Entity.class.getName()));
      // A missing or unresolvable issue raises PageNotFoundException naming the raw parameter
      // value, so this branch never returns a map without an issue.
      if (rootMap.get("issue") == null) {
        throw new PageNotFoundException("Issue [ " + action.getActionParameters().get("issue") + " ] was not found or has been removed");
      }
      return rootMap;
    }
    // Without an action controller, the parameters come from the superclass.
    return super.initTemplateParameters();
  }
}
