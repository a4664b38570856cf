/*
 * Renders an advisory note for a bundle that other projects share. The note is produced only when
 * isProjectShown or isDefaultsShown is true. It is an "info-advice" div that lists the projects
 * using the bundle through a ProjectUsages child, adds a DefaultsUsages child when the bundle is a
 * default somewhere, and explains whether the viewer may change the bundle. When the viewer may
 * update the current project, it also offers a "create a copy" link, and an EditBundleDialog child
 * follows the div. onEnter fills the editable flag that renderTemplate reads. doBuildComponentTree
 * creates the same children under the same conditions. Both predicates open their own transaction
 * only when the thread is not already inside the executor's session.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads two template parameters: "bundle", an Entity required by every query here, and "project",
 * an Entity that may be absent and is tested against null before the copy link is offered.
 */
public class BundleContentUsageNote_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set by onEnter and read only by renderTemplate; it selects between the "Any change will
   * affect" sentence and the admin-permissions sentence.
   */
  private boolean editable;

  public BundleContentUsageNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundleContentUsageNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BundleContentUsageNote_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BundleContentUsageNote_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller and no parent, the template name falls back to "BundleContentUsageNote".
   */
  public BundleContentUsageNote_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BundleContentUsageNote", templateParameters);
  }

  public BundleContentUsageNote_HtmlTemplateComponent() {
    super(null, null, "BundleContentUsageNote");
  }

  /**
   * The executor stored here is the one isProjectShown and isDefaultsShown use to decide whether a
   * new transaction is needed.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Editable requires update permission on the bundle and no unfinished user-action job for this
   * bundle and project pair; because of &&, the job container bean is looked up only when the
   * permission check passes.
   */
  protected void onEnter() {
    this.editable = ((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("bundle"), "Bundle")).isAccessible(OperationImpl.UPDATE.get(), (Entity) this.getTemplateParameters().get("bundle")) &&
      !((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(
        (Entity) this.getTemplateParameters().get("bundle"),
        (Entity) this.getTemplateParameters().get("project"));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // When both predicates are false nothing is written at all, so the page shows no note and no
    // dialog; each predicate call may open and close its own transaction.
    if (((BundleContentUsageNote_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isProjectShown() || ((BundleContentUsageNote_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDefaultsShown()) {
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"info-advice\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("This bundle is used in ");
          TBuilderContext builderContext_2 = builderContext;
          String templateName_1 = "ProjectUsages";
          // The ProjectUsages child receives the bundle's usages query under "projects" and
          // "Fields" as its "defaultTab".
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) builderContext_2.getCurrentTemplateComponent().getTemplateParameters().get("bundle")));
          childTemplateParameters.put("defaultTab", "Fields");
          TemplateComponent currentTemplateComponent = builderContext_2.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          // Reuses the child built for the same template name on an earlier pass and only
          // refreshes its parameters; a new child is created only when no earlier one exists, and
          // it is created detached when there is no current component.
          if (currentTemplateComponent != null) {
            childTemplateComponent = builderContext_2.getOldChildTemplateComponent(templateName_1);
            if (childTemplateComponent == null) {
              childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, templateName_1, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new ProjectUsages_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("ProjectUsages");
          TemplateComponent currentTemplateComponent_1 = builderContext_2.getCurrentTemplateComponent();
          // Registering the child under its template name lets getOldChildTemplateComponent find
          // it again on the next pass instead of creating a new one.
          if (currentTemplateComponent_1 != null) {
            currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The child writes its markup into the same context, so the project list appears inline
          // right after "This bundle is used in ".
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext_2);
          // isDefaultsShown is evaluated a second time here and can open another transaction.
          if (((BundleContentUsageNote_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDefaultsShown()) {
            builderContext.appendIndent();
            builderContext.append("and is default for ");
            TBuilderContext builderContext_3 = builderContext;
            String templateName_2 = "DefaultsUsages";
            Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
            // Unlike ProjectUsages, DefaultsUsages receives only the bundle and runs its own
            // lookup.
            childTemplateParameters_1.put("bundle", (Entity) builderContext_3.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
            TemplateComponent currentTemplateComponent_2 = builderContext_3.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent_1;
            if (currentTemplateComponent_2 != null) {
              childTemplateComponent_1 = builderContext_3.getOldChildTemplateComponent(templateName_2);
              if (childTemplateComponent_1 == null) {
                childTemplateComponent_1 = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent_2, templateName_2, childTemplateParameters_1);
              } else {
                childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
              }
            } else {
              childTemplateComponent_1 = new DefaultsUsages_HtmlTemplateComponent();
              childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
            }
            childTemplateComponent_1.setRefName("DefaultsUsages");
            TemplateComponent currentTemplateComponent_3 = builderContext_3.getCurrentTemplateComponent();
            if (currentTemplateComponent_3 != null) {
              currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext_3);
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("Any change will affect ");
            builderContext.appendNewLine();
            // The usage count is queried again rather than reused from isProjectShown; exactly 1
            // gives "this project.", and any other size gives "all these projects.". For example,
            // a note shown only because of defaults, with 0 usages, still uses the plural wording.
            if (QueryOperations.getSize(((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))) == 1) {
              builderContext.appendIndent();
              builderContext.append("this project.");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("all these projects.");
              builderContext.appendNewLine();
            }
          } else {
            builderContext.appendIndent();
            builderContext.append("You should have admin permissions in ");
            builderContext.appendNewLine();
            // Uses the same singular/plural rule without the period, because "to modify the
            // bundle." follows on its own line.
            if (QueryOperations.getSize(((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))) == 1) {
              builderContext.appendIndent();
              builderContext.append("this project");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("all these projects");
              builderContext.appendNewLine();
            }
            builderContext.appendIndent();
            builderContext.append("to modify the bundle.");
            builderContext.appendNewLine();
          }
          // The null test comes first so that, through &&, update permission is checked only on a
          // project that exists; the copy link needs update rights on the current project, not on
          // the bundle.
          if (!(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), null)) && ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), "Project")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))) {
            builderContext.appendIndent();
            builderContext.append("You can <a");
            builderContext.append(" cn=\"");
            // The cn attribute ties the anchor to the "createCopy" action through this component's
            // ref path; template parameter attributes are appended right after it.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createCopy"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // The element id is derived from the labeled input name for "createCopy", passed
            // through checkId and HTML-escaped before it is written.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createCopy"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">create a copy</a> of the bundle for project ");
            // The project's name property is read with "<undefined>" as the fallback when unset
            // and is HTML-escaped before output.
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), "name", String.class, "<undefined>")));
            builderContext.append(".");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // The edit dialog is emitted after the closing div, still inside the outer condition, and
        // gets an empty parameter map.
        TBuilderContext builderContext_4 = builderContext;
        String templateName_3 = "EditBundleDialog";
        Map<String, Object> childTemplateParameters_2 = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent_4 = builderContext_4.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_2;
        if (currentTemplateComponent_4 != null) {
          childTemplateComponent_2 = builderContext_4.getOldChildTemplateComponent(templateName_3);
          if (childTemplateComponent_2 == null) {
            childTemplateComponent_2 = new EditBundleDialog_HtmlTemplateComponent(currentTemplateComponent_4, templateName_3, childTemplateParameters_2);
          } else {
            childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
          }
        } else {
          childTemplateComponent_2 = new EditBundleDialog_HtmlTemplateComponent();
          childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
        }
        childTemplateComponent_2.setRefName("EditBundleDialog");
        TemplateComponent currentTemplateComponent_5 = builderContext_4.getCurrentTemplateComponent();
        if (currentTemplateComponent_5 != null) {
          currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
        }
        new AbstractWrapper(childTemplateComponent_2) {
          public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext_4);
      }
    }
  }

  /**
   * Builds the component tree without markup, using the same outer condition and the same three
   * template names as renderTemplate, which looks the children up by these names through
   * getOldChildTemplateComponent. Changing a name or condition in only one of the two methods
   * makes the lookups diverge.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (((BundleContentUsageNote_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isProjectShown() || ((BundleContentUsageNote_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDefaultsShown()) {
      TBuilderContext builderContext_5 = builderContext;
      String templateName_4 = "ProjectUsages";
      Map<String, Object> childTemplateParameters_3 = new StringHashMap<Object>();
      childTemplateParameters_3.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext_5.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) builderContext_5.getCurrentTemplateComponent().getTemplateParameters().get("bundle")));
      childTemplateParameters_3.put("defaultTab", "Fields");
      TemplateComponent currentTemplateComponent_6 = builderContext_5.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_3;
      // With a current component, an earlier child is reused or a new one is created, and it is
      // always added under its template name. Without one, the parameters-only constructor gives
      // it the default template name.
      if (currentTemplateComponent_6 != null) {
        childTemplateComponent_3 = builderContext_5.getOldChildTemplateComponent(templateName_4);
        if (childTemplateComponent_3 != null) {
          childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
        } else {
          childTemplateComponent_3 = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent_6, templateName_4, childTemplateParameters_3);
        }
        currentTemplateComponent_6.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
      } else {
        childTemplateComponent_3 = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters_3);
      }
      // Recurses into the child so its own subtree is built before the next sibling.
      TemplateComponent.buildComponentTree(childTemplateComponent_3, builderContext_5);
      // The DefaultsUsages child exists only while the bundle is a default somewhere, matching the
      // conditional text in renderTemplate.
      if (((BundleContentUsageNote_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDefaultsShown()) {
        TBuilderContext builderContext_6 = builderContext;
        String templateName_5 = "DefaultsUsages";
        Map<String, Object> childTemplateParameters_4 = new StringHashMap<Object>();
        childTemplateParameters_4.put("bundle", (Entity) builderContext_6.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
        TemplateComponent currentTemplateComponent_7 = builderContext_6.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_4;
        if (currentTemplateComponent_7 != null) {
          childTemplateComponent_4 = builderContext_6.getOldChildTemplateComponent(templateName_5);
          if (childTemplateComponent_4 != null) {
            childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
          } else {
            childTemplateComponent_4 = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent_7, templateName_5, childTemplateParameters_4);
          }
          currentTemplateComponent_7.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
        } else {
          childTemplateComponent_4 = new DefaultsUsages_HtmlTemplateComponent(childTemplateParameters_4);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_4, builderContext_6);
      }
      // The dialog child is built whenever the outer condition holds, independent of the defaults
      // check.
      TBuilderContext builderContext_7 = builderContext;
      String templateName_6 = "EditBundleDialog";
      Map<String, Object> childTemplateParameters_5 = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent_8 = builderContext_7.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_5;
      if (currentTemplateComponent_8 != null) {
        childTemplateComponent_5 = builderContext_7.getOldChildTemplateComponent(templateName_6);
        if (childTemplateComponent_5 != null) {
          childTemplateComponent_5.setTemplateParameters(childTemplateParameters_5);
        } else {
          childTemplateComponent_5 = new EditBundleDialog_HtmlTemplateComponent(currentTemplateComponent_8, templateName_6, childTemplateParameters_5);
        }
        currentTemplateComponent_8.addChildTemplateComponent(childTemplateComponent_5.getTemplateName(), childTemplateComponent_5);
      } else {
        childTemplateComponent_5 = new EditBundleDialog_HtmlTemplateComponent(childTemplateParameters_5);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_5, builderContext_7);
    }
  }

  /**
   * Returns false for an empty bundle or zero usages. With exactly one usage it returns true only
   * if that usage is not the "project" parameter, and with two or more usages it returns true. For
   * example, a bundle used only by project P while viewing P gives false; a bundle used by P and Q
   * gives true.
   */
  public boolean isProjectShown() {
    ITransactionExecutor transactionExecutor = this.executor;

    boolean needsTransaction_1;
    TransientStoreSession transientSession_1 = transactionExecutor.getThreadSession();
    // When the thread already runs in the executor's session, that session is reused and no
    // transaction is started or ended here.
    if (transientSession_1 != null && transientSession_1 == transactionExecutor.getSession()) {
      needsTransaction_1 = false;
    } else {
      // Otherwise prolog supplies a session that this call owns; it is started in the try block
      // and released by epilog in the finally block.
      transientSession_1 = transactionExecutor.prolog();
      needsTransaction_1 = true;
    }

    try {
      if (needsTransaction_1) {
        transactionExecutor.start();
      }

      // The empty check comes before the usage query, so an empty bundle never has its usages
      // counted.
      if (((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("bundle"), "Bundle")).isEmpty((Entity) this.getTemplateParameters().get("bundle"))) {
        return false;
      }
      int size = QueryOperations.getSize(((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) this.getTemplateParameters().get("bundle")));
      if (size == 0) {
        return false;
      }
      if (size == 1) {
        // The usages query is run again to fetch its first element, which is compared with the
        // current project.
        return !(EntityOperations.equals(QueryOperations.getFirst(((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) this.getTemplateParameters().get("bundle"))), (Entity) this.getTemplateParameters().get("project")));
      }
      return true;

    } catch (Throwable __dnq_localEx) {
      if (needsTransaction_1) {
        transactionExecutor.handleException(__dnq_localEx);
        throw new DoNothingException();
      } else {
        if (__dnq_localEx instanceof RuntimeException) {
          throw (RuntimeException) __dnq_localEx;
        } else {
          throw new RuntimeException(__dnq_localEx);
        }
      }
    } finally {
      // epilog runs on every exit, including the early returns, but only for a session this call
      // opened.
      if (needsTransaction_1) {
        transactionExecutor.epilog(transientSession_1);
      }
    }
  }

  /**
   * Returns false for an empty bundle; otherwise returns true when the bundle's defaults-usages
   * query has at least one element. It uses the same session reuse and exception handling as
   * isProjectShown.
   */
  public boolean isDefaultsShown() {
    ITransactionExecutor transactionExecutor = this.executor;

    boolean needsTransaction_1;
    TransientStoreSession transientSession_1 = transactionExecutor.getThreadSession();
    // Reuses the thread's session when it is the executor's own, so calls made while already
    // inside the executor's session, as from isProjectShown's callers, nest without a second
    // transaction.
    if (transientSession_1 != null && transientSession_1 == transactionExecutor.getSession()) {
      needsTransaction_1 = false;
    } else {
      transientSession_1 = transactionExecutor.prolog();
      needsTransaction_1 = true;
    }

    try {
      if (needsTransaction_1) {
        transactionExecutor.start();
      }

      if (((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("bundle"), "Bundle")).isEmpty((Entity) this.getTemplateParameters().get("bundle"))) {
        return false;
      }
      // Only emptiness is tested, so the defaults query never has to be fully counted.
      return !QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("bundle"), "Bundle")).getDefaultsUsages((Entity) this.getTemplateParameters().get("bundle")));

    } catch (Throwable __dnq_localEx) {
      // A failure inside a transaction opened here is reported through handleException and turned
      // into a DoNothingException; the finally block still releases the session.
      if (needsTransaction_1) {
        transactionExecutor.handleException(__dnq_localEx);
        throw new DoNothingException();
      } else {
        if (__dnq_localEx instanceof RuntimeException) {
          throw (RuntimeException) __dnq_localEx;
        } else {
          throw new RuntimeException(__dnq_localEx);
        }
      }
    } finally {
      if (needsTransaction_1) {
        transactionExecutor.epilog(transientSession_1);
      }
    }
  }
}
