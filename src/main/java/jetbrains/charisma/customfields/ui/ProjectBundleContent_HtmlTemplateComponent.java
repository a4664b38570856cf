/*
 * Renders a project-scoped panel for one bundle entity: an outer panel div holding a breadcrumb
 * child, a usage-note child and an editor child whose template name comes from the bundle's
 * getEditor result. The bundle sits in a field set through append$Bundle or set$Bundle before
 * rendering, while the project is read from template parameters. renderTemplate writes the HTML
 * and doBuildComponentTree builds the component tree, and both create or reuse the same children
 * in the same order. initEventHandlers wires the usage note's createCopy click. That click opens a
 * dialog that copies the bundle, queues a background job to migrate values onto the copy, stores
 * the new bundle in client page state and shows an info message. The handler is enabled only while
 * the project grants UPDATE access.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectBundleContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Bundle being displayed and copied; it is read during rendering, tree building and the click
   * handler, so it must be assigned before any of them run.
   */
  private Entity bundle;

  public ProjectBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller, the template name defaults to "ProjectBundleContent", as in the
   * no-argument constructor below.
   */
  public ProjectBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectBundleContent", templateParameters);
  }

  public ProjectBundleContent_HtmlTemplateComponent() {
    super(null, null, "ProjectBundleContent");
  }

  /**
   * The event name is taken from the createCopy widget's click on the child registered as
   * "BundleContentUsageNote", so that child must exist in this component's tree. The second
   * function passed to the handler decides whether it may run.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "BundleContentUsageNote").getWidget("createCopy").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {

        // The project name falls back to "<undefined>" when the entity has no name value.
        String dialogTitle = "Create bundle copy for project " + PrimitiveAssociationSemantics.<String>get((Entity) getTemplateParameters().get("project"), "name", String.class, "<undefined>");
        // The unique name is computed at click time, before the dialog opens, so the copy gets a
        // name chosen against the project's current bundles.
        final String newBundleName = UniqueBundleNameUtil.generateUniqueBundleName((Entity) getTemplateParameters().get("project"), null, bundle);
        // Final copies capture the bundle and project seen at click time, so the background job
        // does not read the mutable field or the template parameters later.
        final Entity bundleToCopy = bundle;
        final Entity projectToCopyBundleFor = (Entity) getTemplateParameters().get("project");

        // The dialog is reached by walking two levels of children: this component's
        // BundleContentUsageNote child, then that child's EditBundleDialog child. Both must
        // already be registered by an earlier render or tree build.
        EditBundleDialog_HtmlTemplateComponent pageElement = ((EditBundleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((BundleContentUsageNote_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectBundleContent_HtmlTemplateComponent.this).get("BundleContentUsageNote"))).get("EditBundleDialog"));
        // showDlg receives the title, a null second argument, a factory that creates the copy, and
        // a callback that runs with the entity the factory produced.
        pageElement.showDlg(dialogTitle, null, new _FunctionTypes._return_P0_E0<Entity>() {

          public Entity invoke() {
            // createCopy makes the new bundle entity under the precomputed unique name; values are
            // not moved here.
            return ((BundleImpl) DnqUtils.<BundleImpl>getPersistentClassInstance(bundle, "Bundle")).createCopy(newBundleName, bundle);
          }

        }, new _FunctionTypes._void_P1_E0<Entity>() {

          // The migration is handed to a user action job along with the new bundle and a label
          // built from the bundle name (null fallback) and project name ("<undefined>" fallback);
          // this callback returns without waiting for the job.
          public void invoke(final Entity newBundle) {

            // Values are migrated to the new bundle in a background job
            ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {

              public void run() {

                // Records whether a transient session already existed on this thread; only a
                // session opened here is committed or aborted by this job, otherwise the owner of
                // the existing session finishes it.
                boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
                // Opens, or joins, the transient session that replaceWithCopy runs in, under the
                // name "run_0".
                TransientStoreSession transientSession = DnqUtils.beginTransientSession("run_0");
                try {
                  ((BundleImpl) DnqUtils.<BundleImpl>getPersistentClassInstance(bundleToCopy, "Bundle")).replaceWithCopy(projectToCopyBundleFor, newBundle, bundleToCopy);
                } catch (Throwable ex) {
                  // Aborts the session only if this job opened it, so an enclosing caller's
                  // session is left for that caller to handle.
                  if (isNewSession) {
                    TransientStoreUtil.abort(ex, transientSession);
                  }
                  // Unchecked exceptions are rethrown unchanged; checked ones are wrapped in a
                  // RuntimeException because run cannot declare them.
                  if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                  } else {
                    throw new RuntimeException(ex);
                  }
                } finally {
                  // Commits the session this job opened; a joined session is not committed here.
                  if (isNewSession) {
                    TransientStoreUtil.commit(transientSession);
                  }
                }
              }
            }, "Clone bundle " + PrimitiveAssociationSemantics.<String>get(bundleToCopy, "name", String.class, null) + " for prpject " + PrimitiveAssociationSemantics.<String>get(projectToCopyBundleFor, "name", String.class, "<undefined>"), newBundle);
            // Sends a script to the client that stores the new bundle's string form under "bundle"
            // in PageStateStore. If typeConvertManager turns the bundle into abc, the script is
            // Webr.util.PageStateStore.getInstance().put("bundle", "abc"); and stringLiteral
            // escapes the value so quotes in it cannot end the JS string early.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

              public void invoke(TBuilderContext builderContext) {

                builderContext.appendIndent();

                builderContext.appendIndent();
                builderContext.append("Webr.util.PageStateStore.getInstance().put(\"bundle\", \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(newBundle)));
                builderContext.append("\");");
                builderContext.appendNewLine();

                builderContext.appendNewLine();

              }

            }, false, ProjectBundleContent_HtmlTemplateComponent.this)));
            // The message is sent right after the job is queued, so the migration may still be
            // running when the user sees it.
            Widget.addCommandResponseSafe(ProjectBundleContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectBundleContent_HtmlTemplateComponent.this, "New copy of bundle is created for your project. Now value migration is in process. It may take some time."));
          }
        });

      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      // Enables the handler only when the project in the template parameters allows
      // OperationImpl.UPDATE for that same project entity.
      public Boolean invoke() {
        return ((ProjectImpl) DnqUtils.<ProjectImpl>getPersistentClassInstance((Entity) getTemplateParameters().get("project"), "Project")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("project"));
      }

    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Fluent setter: stores the bundle and returns this component so calls can be chained before
   * rendering.
   */
  public ProjectBundleContent_HtmlTemplateComponent append$Bundle(Entity bundle) {
    this.bundle = bundle;
    return ProjectBundleContent_HtmlTemplateComponent.this;
  }

  /**
   * Writes two nested divs, then renders the breadcrumb, the usage note and the editor panel
   * inside the inner one. Each child is created or reused and registered with the current
   * component before being built into the same builder context.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The element id comes from the "id" parameter, defaulting to the full labeled input name for
    // "bundle". It is set as the refresh id before tryRenderHidden, which may end rendering early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundle"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's ref path for "bundle", and the id is HTML-escaped
    // before being written.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    // Each increaseIndent here is matched by a decreaseIndent after the children, keeping the
    // closing div tags aligned with their opening tags.
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    // Breadcrumb parameters: the back link label "Project Fields", the bundle itself, and the
    // parameter name "bundle" under which the breadcrumb refers to it.
    Map<String, Object> childTemplateParameters_2 = new StringHashMap();
    childTemplateParameters_2.put("backLabel", "Project Fields");
    childTemplateParameters_2.put("bundle", bundle);
    childTemplateParameters_2.put("bundleParameterName", "bundle");

    TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_2;
    // When a current component exists, a child from the previous render with the same name is
    // reused with fresh parameters, so its state survives re-rendering. Otherwise a new detached
    // child is created.
    if (currentTemplateComponent_2 != null) {

      String childTemplateName = "breadcrumb";
      childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName);

      if (childTemplateComponent_2 == null) {
        childTemplateComponent_2 = new BundleContentBreadcrumb_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName, childTemplateParameters_2);
      } else {
        childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
      }
    } else {
      childTemplateComponent_2 = new BundleContentBreadcrumb_HtmlTemplateComponent();
      childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
    }

    childTemplateComponent_2.setRefName("breadcrumb");

    TemplateComponent currentTemplateComponent_2_2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_2_2 != null) {
      // The child is registered under its template name, which is how the click handler later
      // finds "BundleContentUsageNote" through getChildrenTemplateComponents.
      currentTemplateComponent_2_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
    }

    TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext);

    Map<String, Object> childTemplateParameters_3 = new StringHashMap();
    childTemplateParameters_3.put("bundle", bundle);
    // The project is passed through from this component's own template parameters, so the usage
    // note sees the same project the click handler uses.
    childTemplateParameters_3.put("project", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));

    TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_3;
    if (currentTemplateComponent_3 != null) {

      String childTemplateName = "BundleContentUsageNote";
      childTemplateComponent_3 = builderContext.getOldChildTemplateComponent(childTemplateName);

      if (childTemplateComponent_3 == null) {
        childTemplateComponent_3 = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName, childTemplateParameters_3);
      } else {
        childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
      }
    } else {
      childTemplateComponent_3 = new BundleContentUsageNote_HtmlTemplateComponent();
      childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
    }

    childTemplateComponent_3.setRefName("BundleContentUsageNote");

    TemplateComponent currentTemplateComponent_3_2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_3_2 != null) {
      currentTemplateComponent_3_2.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
    }

    TemplateComponent.buildTemplateComponent(childTemplateComponent_3, builderContext);

    // A non-empty editor name selects a dynamically named template. An empty or null name falls
    // through to the plain text branch.
    if (StringUtils.isNotEmpty(((BundleImpl) DnqUtils.<BundleImpl>getPersistentClassInstance(bundle, "Bundle")).getEditor(bundle))) {
      builderContext.appendIndent();

      Map<String, Object> childTemplateParameters_4 = new StringHashMap();
      childTemplateParameters_4.put("project", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      childTemplateParameters_4.put("bundle", bundle);

      TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_4;
      // The template is chosen at runtime, while reuse is keyed on the fixed ref name
      // "bundlePanel". If getEditor returns "X", a component of template "X" is created, or the
      // previous "bundlePanel" child is reused with new parameters.
      String childTemplateName = ((BundleImpl) DnqUtils.<BundleImpl>getPersistentClassInstance(bundle, "Bundle")).getEditor(bundle);
      if (currentTemplateComponent_4 != null) {

        String childTemplateRefName = "bundlePanel";
        childTemplateComponent_4 = builderContext.getOldChildTemplateComponent(childTemplateRefName);

        if (childTemplateComponent_4 == null) {
          childTemplateComponent_4 = TemplateComponent.create(childTemplateName, currentTemplateComponent_4, childTemplateRefName, childTemplateParameters_4);
        } else {
          childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
        }
      } else {
        childTemplateComponent_4 = TemplateComponent.create(childTemplateName);
        childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
      }

      // Script dependencies are added by template name at render time because the editor template
      // is only known from the bundle's data.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);

      childTemplateComponent_4.setRefName("bundlePanel");

      TemplateComponent currentTemplateComponent_4_2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_4_2 != null) {
        // The editor child is registered under its template name, which is the editor name
        // returned by getEditor, not under "bundlePanel".
        currentTemplateComponent_4_2.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent_4, builderContext);

      builderContext.appendNewLine();
    } else {
      // Writes a plain text line naming the bundle's entity type, HTML-escaped, in place of an
      // editor panel.
      builderContext.appendIndent();
      builderContext.append("TODO: method ");
      builderContext.append(HtmlStringUtil.html(bundle.getType()));
      builderContext.append(".getEditor(). It should return name of bundle editor template");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the component tree without producing HTML, creating or reusing the same three children
   * as renderTemplate under the same names so events can be dispatched to them. A new child is
   * added to this component's children only when a current component exists; with none, children
   * are built standalone.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("backLabel", "Project Fields");
    childTemplateParameters.put("bundle", bundle);
    childTemplateParameters.put("bundleParameterName", "bundle");
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "breadcrumb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new BundleContentBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new BundleContentBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters_2 = new StringHashMap();
    childTemplateParameters_2.put("bundle", bundle);
    childTemplateParameters_2.put("project", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_2;
    if (currentTemplateComponent_2 != null) {
      String childTemplateName = "BundleContentUsageNote";
      childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_2 != null) {
        childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
      } else {
        childTemplateComponent_2 = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName, childTemplateParameters_2);
      }
      currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
    } else {
      childTemplateComponent_2 = new BundleContentUsageNote_HtmlTemplateComponent(childTemplateParameters_2);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent_2, builderContext);

    // When the bundle has no editor name, no editor child is created, which matches the text
    // branch of renderTemplate.
    if (StringUtils.isNotEmpty(((BundleImpl) DnqUtils.<BundleImpl>getPersistentClassInstance(bundle, "Bundle")).getEditor(bundle))) {

      Map<String, Object> childTemplateParameters_3 = new StringHashMap();
      childTemplateParameters_3.put("project", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      childTemplateParameters_3.put("bundle", bundle);
      TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_3;
      String childTemplateName = ((BundleImpl) DnqUtils.<BundleImpl>getPersistentClassInstance(bundle, "Bundle")).getEditor(bundle);
      if (currentTemplateComponent_3 != null) {
        String childTemplateRefName = "bundlePanel";
        // Reuse is again keyed on the ref name "bundlePanel", so a bundle whose editor name
        // changes gets the previous panel instance with new parameters.
        childTemplateComponent_3 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent_3 == null) {
          childTemplateComponent_3 = TemplateComponent.create(childTemplateName, currentTemplateComponent_3, childTemplateRefName, childTemplateParameters_3);
        } else {
          childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
        }
      } else {
        childTemplateComponent_3 = TemplateComponent.create(childTemplateName);
        childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
      }

      childTemplateComponent_3.setRefName("bundlePanel");

      TemplateComponent.buildComponentTree(childTemplateComponent_3, builderContext);
    }

  }

  /**
   * Null-safe static accessor: returns null for a null instance instead of throwing.
   */
  public static Entity get$Bundle(ProjectBundleContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.bundle;
    }
    return null;
  }

  /**
   * Null-safe static mutator: stores and returns the value, or returns null and stores nothing
   * when the instance is null.
   */
  public static Entity set$Bundle(ProjectBundleContent_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.bundle = value;
      return value;
    }
    return null;
  }

}
