/*
 * Renders an HTML panel that lists the entity types of the "persistentEntityStore" bean, one
 * header child and one entities child per type. onEnter reads the type names from the store's
 * thread session, keeps the sorted distinct list in entityTypes, and keeps the remainder after
 * subtracting that distinct list in duplicates. renderTemplate then writes the panel markup and
 * builds a ControlHeader and an Entities child for each type, naming each child from its type so
 * that a child from an earlier pass can be reused. The odd flag is shared state: the before-render
 * handler sets it to true, and every isOdd call flips it to give alternating row parity.
 */
package jetbrains.mps.webr.entitybrowser.ui;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "EntityTypes" whose children are keyed per entity type under the ref
 * names "c" and "e".
 */
public class EntityTypes_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row parity flag, reset to true by the before-render handler and toggled by isOdd; it is read
   * only through isOdd.
   */
  private boolean odd;
  private Iterable<String> entityTypes;
  /**
   * Set of type names that other components can reach through the static get$/set$ accessors;
   * onEnter replaces it with a new empty set.
   */
  private Set<String> loadedTypes;
  /**
   * Whatever remains of the raw type list after subtracting its distinct values; the panel lists
   * it only when it is not empty.
   */
  private Iterable<String> duplicates;
  public EntityTypes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public EntityTypes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public EntityTypes_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public EntityTypes_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Stand-alone form with no action controller and no parent, using the default template name
   * "EntityTypes".
   */
  public EntityTypes_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EntityTypes", templateParameters);
  }
  public EntityTypes_HtmlTemplateComponent() {
    super(null, null, "EntityTypes");
  }
  /**
   * Resetting odd before each render makes the first isOdd call of that render return false.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = true;
      }
    };
  }
  /**
   * isOdd opens and closes its transaction through this executor.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * Builder-style setter that returns this so calls can be chained; a later onEnter overwrites the
   * value.
   */
  public EntityTypes_HtmlTemplateComponent append$LoadedTypes(Set<String> loadedTypes) {
    this.loadedTypes = loadedTypes;
    return this;
  }
  @Override
  protected void onEnter() {
    // The names come from the store's current thread session, so a session must be available on
    // this thread when onEnter runs.
    entityTypes = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getThreadSession().getEntityTypes();
    // The raw sequence is iterated twice here, once as the source and once for its distinct
    // values.
    duplicates = Sequence.fromIterable((Iterable<String>) entityTypes).subtract(Sequence.fromIterable((Iterable<String>) entityTypes).distinct());
    // The selector returns each name itself, so the names are sorted by natural String order,
    // ascending (the true flag); e.g. [b, a, b] becomes [a, b].
    entityTypes = Sequence.fromIterable((Iterable<String>) entityTypes).distinct().sort(new ISelector<String, Comparable<?>>() {
      public Comparable<?> select(String it) {
        return it;
      }
    }, true);
    // Each entry starts with a new empty set, whatever append$LoadedTypes stored before.
    loadedTypes = SetSequence.fromSet(new HashSet<String>());
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter and falls back to the fully labeled input name
    // "entityBrowser"; it also becomes the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entityBrowser"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true nothing else is written, so no child components are built
    // in that pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("entityBrowser"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entityBrowser"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The panel title is the store location, HTML-escaped before output.
    builderContext.append(HtmlStringUtil.html(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The warning paragraph appears only when duplicates has at least one element, and it gets one
    // escaped line plus a break per element.
    if (Sequence.fromIterable((Iterable<String>) duplicates).isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"");
      builderContext.append(InlineClassIdMap.getInstance().getId("EntityTypes_q0ms87_a0a0a0a1a0a"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Duplicate entity types found: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      for (String d : duplicates) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(d));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<col width=\"85%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"15%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Entity Type ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("(");
    // The count is taken after onEnter removed duplicates, so repeated names are counted once;
    // e.g. [b, a, b] shows "(2 total)".
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(Sequence.fromIterable((Iterable<String>) entityTypes).count())));
    builderContext.append(" total)");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th># of entities</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The tbody id goes through checkId, and the same literal "entityBrowserBody" is passed to the
    // Control script emitted below.
    builderContext.append("<tbody id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("entityBrowserBody")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each type yields two children in a fixed order: first its header, then its entities; with
    // three types the body holds six children.
    for (String entityType : entityTypes) {
      Map<String, Object> headerParameters = new StringHashMap<Object>();
      headerParameters.put("entityType", entityType);
      // Each isOdd call flips the shared flag, so starting from true the rows for types a, b, c
      // get odd=false, true, false.
      headerParameters.put("odd", ((EntityTypes_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
      // create (if necessary) child ControlHeader_HtmlTemplateComponent
      TemplateComponent headerParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent headerComponent;
      if (headerParent != null) {
        // The child name is built from "c" and the type, so a render for the same type finds the
        // child from the previous pass and only replaces its parameters.
        String childTemplateName = ParameterUtil.getParameterString("c", entityType);
        // A null result means no earlier child exists under this name, so a new one is constructed
        // with this component as parent.
        headerComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (headerComponent == null) {
          headerComponent = new ControlHeader_HtmlTemplateComponent(headerParent, childTemplateName, headerParameters);
        } else {
          headerComponent.setTemplateParameters(headerParameters);
        }
      } else {
        // With no current component there is nothing to look up or attach to, so a parentless
        // child is made and its parameters are set afterwards.
        headerComponent = new ControlHeader_HtmlTemplateComponent();
        headerComponent.setTemplateParameters(headerParameters);
      }
      // call ControlHeader_HtmlTemplateComponent
      headerComponent.setRefName("c");
      // The ref name "c" and the entity type serve as the call parameter that identifies this
      // child.
      headerComponent.setCallParam(entityType);
      TemplateComponent currentHeaderParent = builderContext.getCurrentTemplateComponent();
      if (currentHeaderParent != null) {
        // Registering the child under its template name is what lets getOldChildTemplateComponent
        // find it on the next pass.
        currentHeaderParent.addChildTemplateComponent(headerComponent.getTemplateName(), headerComponent);
      }
      // The child renders into the same builder context, so its markup lands inside this tbody at
      // the current indent.
      TemplateComponent.buildTemplateComponent(headerComponent, builderContext);
      Map<String, Object> entityParameters = new StringHashMap<Object>();
      entityParameters.put("entityType", entityType);
      // create (if necessary) child Entities_HtmlTemplateComponent
      TemplateComponent entityParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent entityComponent;
      if (entityParent != null) {
        // Same lookup-or-create rule as for the header, under the prefix "e"; unlike the header,
        // this child receives no odd parameter.
        String childTemplateName = ParameterUtil.getParameterString("e", entityType);
        entityComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (entityComponent == null) {
          entityComponent = new Entities_HtmlTemplateComponent(entityParent, childTemplateName, entityParameters);
        } else {
          entityComponent.setTemplateParameters(entityParameters);
        }
      } else {
        entityComponent = new Entities_HtmlTemplateComponent();
        entityComponent.setTemplateParameters(entityParameters);
      }
      // call Entities_HtmlTemplateComponent
      entityComponent.setRefName("e");
      entityComponent.setCallParam(entityType);
      TemplateComponent currentEntityParent = builderContext.getCurrentTemplateComponent();
      if (currentEntityParent != null) {
        currentEntityParent.addChildTemplateComponent(entityComponent.getTemplateName(), entityComponent);
      }
      // Rendering order within a row pair matches the registration order: header first, then
      // entities.
      TemplateComponent.buildTemplateComponent(entityComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script line goes into the "__JAVASCRIPT_CONTENT__" block rather than inline in the panel
    // markup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Binds Control.CONTROL to the tbody whose id was emitted above, so the two literals must stay
    // equal.
    builderContext.append("Control.CONTROL = new Control(\"entityBrowserBody\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same per-type children as renderTemplate without writing any markup; ref name and
    // call parameter are not set here.
    for (String entityType : entityTypes) {
      Map<String, Object> headerParameters = new StringHashMap<Object>();
      headerParameters.put("entityType", entityType);
      // This also calls isOdd, so every pass through this loop flips the shared parity once per
      // type.
      headerParameters.put("odd", ((EntityTypes_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
      // create (if necessary) child ControlHeader_HtmlTemplateComponent
      TemplateComponent headerParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent headerComponent;
      if (headerParent != null) {
        String childTemplateName = ParameterUtil.getParameterString("c", entityType);
        headerComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (headerComponent != null) {
          headerComponent.setTemplateParameters(headerParameters);
        } else {
          headerComponent = new ControlHeader_HtmlTemplateComponent(headerParent, childTemplateName, headerParameters);
        }
        // The parent registration happens inside the non-null branch, so a parentless child is
        // built but never registered.
        headerParent.addChildTemplateComponent(headerComponent.getTemplateName(), headerComponent);
      } else {
        headerComponent = new ControlHeader_HtmlTemplateComponent(headerParameters);
      }
      // buildComponentTree only descends into the child's own tree; the HTML is produced by
      // buildTemplateComponent in renderTemplate.
      TemplateComponent.buildComponentTree(headerComponent, builderContext);
      Map<String, Object> entityParameters = new StringHashMap<Object>();
      entityParameters.put("entityType", entityType);
      // create (if necessary) child Entities_HtmlTemplateComponent
      TemplateComponent entityParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent entityComponent;
      if (entityParent != null) {
        String childTemplateName = ParameterUtil.getParameterString("e", entityType);
        entityComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (entityComponent != null) {
          entityComponent.setTemplateParameters(entityParameters);
        } else {
          entityComponent = new Entities_HtmlTemplateComponent(entityParent, childTemplateName, entityParameters);
        }
        entityParent.addChildTemplateComponent(entityComponent.getTemplateName(), entityComponent);
      } else {
        entityComponent = new Entities_HtmlTemplateComponent(entityParameters);
      }
      TemplateComponent.buildComponentTree(entityComponent, builderContext);
    }
  }
  /**
   * Returns the flipped value of odd inside a transaction, reusing the thread's session when it is
   * the executor's own session and opening one otherwise.
   */
  public boolean isOdd() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    // A thread session that matches the executor's session is already running, so this call
    // neither starts nor ends a transaction.
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      // Otherwise prolog supplies the session, and ownsTransaction records that the epilog in
      // finally must close it.
      transientSession = transactionExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      // start is called only for a transaction this method opened.
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      // flips the row parity on every call
      odd = !(odd);
      return odd;
    } catch (Throwable ex) {
      // An owned transaction passes the failure to the executor and then throws
      // DoNothingException; an inherited one rethrows it to the caller.
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        // Checked throwables are wrapped in RuntimeException so the method needs no throws clause.
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs on success and on failure, but only for a session opened by prolog above.
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
  /**
   * Static reader that returns null when the instance is null.
   */
  public static Set<String> get$LoadedTypes(EntityTypes_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.loadedTypes;
    }
    return null;
  }
  /**
   * Static writer that returns the value it stored, or null without storing anything when the
   * instance is null.
   */
  public static Set<String> set$LoadedTypes(EntityTypes_HtmlTemplateComponent instance, Set<String> value) {
    if (instance != null) {
      instance.loadedTypes = value;
      return value;
    }
    return null;
  }
}
