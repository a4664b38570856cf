/*
 * Builds the footer by creating or reusing one FooterContent child and passing it three template
 * parameters. projectKey and query come from the issues page component when the page's root is
 * that component, and issue comes from this component's own parameters. Rendering and
 * component-tree building follow the same steps but end with different build calls and handle the
 * ref name differently. The lookup methods run their bodies through the transaction executor,
 * which opens a transaction only when the thread is not already in the executor's session.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class Footer_HtmlTemplateComponent extends TemplateComponent {

  public Footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Footer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Footer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public Footer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Footer", templateParameters);
  }
  public Footer_HtmlTemplateComponent() {
    super(null, null, "Footer");
  }

  /**
   * Replaces the default executor with InheritTransactionExecutor. The three lookup methods below
   * all read this executor field.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The parameters are computed before the child is found, through casts of the current
    // component to this class. projectKey and query stay null on any page whose non-layout root is
    // not the issues component. issue is whatever this component received.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("projectKey", ((Footer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getProjectKey(builderContext));
    childTemplateParameters.put("query", ((Footer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getQuery(builderContext));
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "FooterContent";
      // An old child stored under "FooterContent" is reused and only given the fresh parameter
      // map, so the same component object stays in the tree across renders. A new child, with this
      // component as its parent, is created only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new FooterContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);

      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is built detached through the no-argument constructor
      // and gets its parameters afterward.
      childTemplateComponent = new FooterContent_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);

    }
    // The ref name is set on every path before registration, so the child answers to
    // "FooterContent" whether it is new or reused.
    childTemplateComponent.setRefName("FooterContent");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its HTML into the same builder context, right after the indent appended at
    // the start of this method.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's child lookup, but it registers the child only under a current
   * component, sets no ref name, and ends with buildComponentTree instead of rendering. Any change
   * to the parameters must be made in both methods.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("projectKey", ((Footer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getProjectKey(builderContext));
    childTemplateParameters.put("query", ((Footer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getQuery(builderContext));
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "FooterContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new FooterContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);

      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Here the detached child is created with the parameter map passed to its constructor.
      childTemplateComponent = new FooterContent_HtmlTemplateComponent(childTemplateParameters);

    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * If the thread's session is already the executor's session, the body runs directly and a
   * failure is rethrown, wrapped in RuntimeException when it is checked. Otherwise prolog opens a
   * session and start begins work. A failure then goes to handleException and surfaces as
   * DoNothingException, and epilog always runs in finally with the session prolog returned.
   */
  public String getProjectKey(final TBuilderContext builderContext) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }

    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // This stays null, and is returned as null, when the page is not the issues page.
      String projectKey = null;
      Issues_RootHtmlTemplateComponent issuesTemplate = getIssuesTemplate(builderContext);
      if (issuesTemplate != null) {
        projectKey = (String)issuesTemplate.getTemplateParameters().get("projectKey");
      }

      return projectKey;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }

  }

  /**
   * Same transaction handling as getProjectKey; only the parameter key that is read differs.
   */
  public String getQuery(final TBuilderContext builderContext) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }

    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      String query = null;
      Issues_RootHtmlTemplateComponent issuesTemplate = getIssuesTemplate(builderContext);
      if (issuesTemplate != null) {
        // The issues component keeps its search under "q", and the footer passes it on to the
        // child under "query".
        query = (String)issuesTemplate.getTemplateParameters().get("q");
      }

      return query;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }

  }

  /**
   * This is also wrapped in the executor. When called from getProjectKey or getQuery, it runs its
   * own session check again.
   */
  private Issues_RootHtmlTemplateComponent getIssuesTemplate(final TBuilderContext builderContext) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }

    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      Issues_RootHtmlTemplateComponent issues = null;
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof Issues_RootHtmlTemplateComponent) {
        // Assumes that on the issues page this footer's parent is the SmartUI layout and that the
        // layout's nested component is the issues root. If the parent were another type, the cast
        // would throw and the failure would go through the exception handling below.
        SmartUI_LayoutComponent layout = (SmartUI_LayoutComponent)getParentTemplateComponent();
        issues = (Issues_RootHtmlTemplateComponent)layout.getNestedTemplateComponent();
      }
      return issues;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }

  }

}
