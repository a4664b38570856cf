/*
 * Renders one table row for the custom field prototype passed as template parameter "prototype":
 * an edit link with its name, its type, defaults, privacy, default visibility, auto-attach flag, a
 * nested project-usages component, and Attach/Delete actions. Before each render, the accessible
 * flag is set from whether the user action job container still has an unfinished job for the
 * prototype; while one runs, the links render as grey spans. Clicking Delete returns a JavaScript
 * confirm that calls back removeField when no project field uses the prototype, or
 * removeFieldAsync when some do. onEnter registers a release listener that re-enables and
 * refreshes the row when the job ends, and onDestroy unregisters it.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CustomField_HtmlTemplateComponent extends TemplateComponent {

  /**
   * False while the job container reports an unfinished job for the prototype. renderTemplate
   * reads it to choose between links and grey spans.
   */
  private boolean accessible;
  /**
   * The listener instance is kept so that onDestroy can unregister exactly the object that onEnter
   * registered.
   */
  private Runnable prototypeReleaseListener;
  /**
   * Set to true on enter and to false once removeFieldAsync has queued its job and already sent a
   * refresh. After that, the release listener only flips accessible and does not queue a second
   * refresh.
   */
  private boolean shouldRefresh;

  public CustomField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomField_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomField_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name, the component uses the "CustomField" template and has no
   * parent or controller.
   */
  public CustomField_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomField", templateParameters);
  }

  public CustomField_HtmlTemplateComponent() {
    super(null, null, "CustomField");
  }

  /**
   * Registers the before-render handler plus three event handlers: the Delete click and the two
   * JavaScript-callable remove methods it can target.
   */
  @Override
  protected void initEventHandlers() {
    // accessible is recomputed on every render. A true value left by the release listener is
    // overwritten if the container still reports a pending job for the same prototype.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        accessible = !((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer"))
                .hasNotFinishedJobForEntity((Entity) getTemplateParameters().get("prototype"));
      }
    };

    // The click does not delete anything on the server. It replies with a script that asks the
    // user to confirm and then calls one of the two remove handlers.
    super.addEventHandler(new TemplateEventHandler(this.getWidget("deleteField").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Collects the distinct "fields" of every Project, keeps the ProjectCustomField ones whose
        // prototype link equals this prototype, and tests for emptiness. Empty means no project
        // uses the field, so the synchronous delete is offered.
        if (QueryOperations.isEmpty(QueryOperations.query(QueryOperations.selectManyDistinct(QueryOperations.queryGetAll("Project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", (Entity) getTemplateParameters().get("prototype"))))) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              // The generated JS concatenates literal pieces around the name. The name goes
              // through stringLiteral so quotes in it cannot end the JS string early.
              builderContext.append("if (window.confirm(\"Delete custom field '\" + \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("prototype"), "name", String.class, null)));
              builderContext.append("\" + \"'?\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              // The event path resolves to the handler registered below for
              // "methodCall_removeField", so a confirmed dialog calls back into this same
              // component.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_removeField")));
              builderContext.append("\", {__param__field: \"");
              // The prototype is serialized with the type convert manager into the __param__field
              // parameter. The handlers read it back as an Entity through getEventParameter.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) getTemplateParameters().get("prototype"))));
              builderContext.append("\"});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, CustomField_HtmlTemplateComponent.this)));
        }
        else {
          // Branch taken when at least one project field references the prototype. The message
          // warns that instances will be removed, and the callback targets the asynchronous
          // delete.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"You are about to delete custom field '\" + \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("prototype"), "name", String.class, null)));
              builderContext.append("\" + \"'. This field has usages. All field instances will be removed and action cannot be undone. Are you sure?\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_removeFieldAsync")));
              builderContext.append("\", {__param__field: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) getTemplateParameters().get("prototype"))));
              builderContext.append("\"});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, CustomField_HtmlTemplateComponent.this)));
        }
      }
    }));

    // Invoked by the script from the "has usages" branch. It turns the __param__field string back
    // into an Entity and queues the background deletion.
    super.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_removeFieldAsync")) {
      @Override
      public void handle() {
        removeFieldAsync(ControllerOperations.getEventParameter("__param__field", Entity.class));
      }
    });

    // Invoked by the script from the "no usages" branch. It deletes the prototype within the
    // request's transaction handling.
    super.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_removeField")) {
      @Override
      public void handle() {
        removeField(ControllerOperations.getEventParameter("__param__field", Entity.class));
      }
    });
  }

  /**
   * Both remove methods ask this executor for its session. When the thread already holds that
   * session they join it instead of opening their own transaction.
   */
  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Resets both flags on entry, so a freshly entered component starts enabled and will refresh on
   * release until removeFieldAsync clears shouldRefresh.
   */
  @Override
  protected void onEnter() {
    accessible = true;
    shouldRefresh = true;
    // When the container releases the prototype, the row becomes enabled again. A refresh command
    // is queued only if removeFieldAsync has not already refreshed the row.
    prototypeReleaseListener = new Runnable() {
      public void run() {
        accessible = true;
        if (shouldRefresh) {
          Widget.addCommandResponseSafe(CustomField_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomField_HtmlTemplateComponent.this));
        }
      }
    };
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).registerEntityReleaseHandler((Entity) getTemplateParameters().get("prototype"), prototypeReleaseListener);
  }

  /**
   * The finally block makes sure the base class teardown still runs if unregistering the listener
   * throws.
   */
  @Override
  protected void onDestroy() {
    try {
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).unregisterEntityReleaseHandler(prototypeReleaseListener);
    }
    finally {
      super.onDestroy();
    }
  }

  /**
   * Emits the whole row as a one-row table. Each cell that depends on the prototype re-reads it
   * from the template parameters.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The row's id is resolved first and registered as the refresh element. HtmlTemplate.refresh
    // on this component therefore re-renders exactly this table, and tryRenderHidden may stop
    // rendering here.
    String ownValue_0 = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("row"));
    setRefreshElementId(ownValue_0);
    if (tryRenderHidden(rootMap, builderContext, ownValue_0)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("row"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("row"))));
    builderContext.append("\"");
    // The sortable-row class and the empty "dragable" cell below mark the row for client-side drag
    // ordering.
    builderContext.append(" class=\"sortable-row\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The row has nine cells: drag handle, name, type, defaults, privacy, visibility, auto-attach,
    // projects and actions. One col spans the first eight, and the second gives the action column
    // 12% width.
    builderContext.append("<col");
    builderContext.append(" span=\"8\"");
    builderContext.append("></col>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col");
    builderContext.append(" width=\"12%\"");
    builderContext.append("></col>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"dragable\"");
    builderContext.append("></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // During rendering the current template component is this instance, so the cast reads this
    // row's accessible flag. When it is false, the name is shown as plain grey text instead of an
    // edit link.
    if (!(((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).accessible)) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "name", String.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editField"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The edit link opens the CustomFieldPrototypeMaster template, with the prototype converted
      // into the "oldPrototype" query parameter.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldPrototypeMaster", "", new QueryParameter("oldPrototype", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "name", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    // The type name comes from the CustomFieldPrototype persistent class instance for this entity,
    // then is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).getType((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")).getName()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"");
    // A null "defaults" link adds the lightText class. The same test greys the visibility and
    // auto-attach cells.
    if (Boolean.valueOf(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), null)).booleanValue()) {
      builderContext.append("lightText");
    }
    builderContext.append("\"");
    builderContext.append(">");
    // With a defaults entity, its CustomFieldDefaults presentation is shown. Without one, the
    // literal text "no defaults" appears.
    builderContext.append(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), null)) ? ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), "CustomFieldDefaults")).getPresentation(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults")) : "no defaults");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    // Shows "private" or "public" from the prototype's isPrivate result.
    builderContext.append(HtmlStringUtil.html(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).isPrivate((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")) ? "private" : "public"));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"");
    if (Boolean.valueOf(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), null)).booleanValue()) {
      builderContext.append("lightText");
    }
    builderContext.append("\"");
    builderContext.append(">");
    // Maps the defaultVisibility property to "visible" for true and "hidden" for false.
    builderContext.append(HtmlStringUtil.html(((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaultVisibility", Boolean.class, null)).booleanValue() ? "visible" : "hidden"));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"");
    if (Boolean.valueOf(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), null)).booleanValue()) {
      builderContext.append("lightText");
    }
    builderContext.append("\"");
    builderContext.append(">");
    // autoAttached is read with a default of false, so a missing value shows "no" rather than
    // failing.
    builderContext.append(HtmlStringUtil.html(((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "autoAttached", Boolean.class, false)).booleanValue() ? "yes" : "no"));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    // Parameters for the nested usages component: the prototype's projects and "Fields" as the
    // default tab.
    Map<String, Object> childTemplateParameters_0 = new StringHashMap();
    childTemplateParameters_0.put("projects", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).getProjects((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")));
    childTemplateParameters_0.put("defaultTab", "Fields");
    TemplateComponent currentTemplateComponent_0 = builderContext.getCurrentTemplateComponent();
    TemplateComponent createdChildTemplateComponent_0 = null;
    if (currentTemplateComponent_0 != null) {
      String templateName_0 = "cf";
      // A child named "cf" from the previous render is reused with fresh parameters, which keeps
      // its state across re-renders. A new one is created only when none exists.
      createdChildTemplateComponent_0 = builderContext.getOldChildTemplateComponent(templateName_0);
      if (createdChildTemplateComponent_0 != null) {
        createdChildTemplateComponent_0.setTemplateParameters(childTemplateParameters_0);
      }
      else {
        createdChildTemplateComponent_0 = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent_0, templateName_0, childTemplateParameters_0);
      }
    }
    else {
      // With no current component, the child is built standalone and receives its parameters
      // afterwards.
      createdChildTemplateComponent_0 = new ProjectUsages_HtmlTemplateComponent();
      createdChildTemplateComponent_0.setTemplateParameters(childTemplateParameters_0);
    }
    // The ref name and the registration under the parent let the parent look the child up by name
    // as "cf" on the next render.
    createdChildTemplateComponent_0.setRefName("cf");
    {
      TemplateComponent parent_0 = builderContext.getCurrentTemplateComponent();
      if (parent_0 != null) {
        parent_0.addChildTemplateComponent(createdChildTemplateComponent_0.getTemplateName(), createdChildTemplateComponent_0);
      }
    }
    TemplateComponent.buildTemplateComponent(createdChildTemplateComponent_0, builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"align-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When the row is disabled, Attach and Delete are plain spans, so there is no deleteField
    // element to raise the click handler.
    if (!(((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).accessible)) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">Attach</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append("> | </span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">Delete</span>");
      builderContext.appendNewLine();
    }
    else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachField"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Attach opens the ProjectCustomFieldMaster template, with this prototype as the "prototype"
      // query parameter.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ProjectCustomFieldMaster", "", new QueryParameter("prototype", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Attach</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append("> | </span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteField"))));
      builderContext.append("\"");
      // The href does nothing on its own. The click is handled only by the deleteField event
      // handler registered in initEventHandlers.
      builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "cf" project-usages child as renderTemplate, with the same parameters, but
   * emits no HTML. Without a current component it uses the parameter constructor instead of
   * setting parameters afterwards.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters_0 = new StringHashMap();
    childTemplateParameters_0.put("projects", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).getProjects((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")));
    childTemplateParameters_0.put("defaultTab", "Fields");
    TemplateComponent currentTemplateComponent_0 = builderContext.getCurrentTemplateComponent();
    TemplateComponent createdChildTemplateComponent_0 = null;
    if (currentTemplateComponent_0 != null) {
      String templateName_0 = "cf";
      createdChildTemplateComponent_0 = builderContext.getOldChildTemplateComponent(templateName_0);
      if (createdChildTemplateComponent_0 != null) {
        createdChildTemplateComponent_0.setTemplateParameters(childTemplateParameters_0);
      }
      else {
        createdChildTemplateComponent_0 = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent_0, templateName_0, childTemplateParameters_0);
      }
      // Here the child is attached to the current component directly. The standalone branch
      // attaches it to nothing.
      currentTemplateComponent_0.addChildTemplateComponent(createdChildTemplateComponent_0.getTemplateName(), createdChildTemplateComponent_0);
    }
    else {
      createdChildTemplateComponent_0 = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters_0);
    }
    TemplateComponent.buildComponentTree(createdChildTemplateComponent_0, builderContext);
  }

  /**
   * Queues deletion of the prototype and all its values as a background job keyed by the field,
   * then refreshes the row at once so it renders disabled while the job runs.
   */
  public void removeFieldAsync(final Entity field) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean startTransaction;
    // A transaction is opened only if the thread has no session or holds one other than the
    // executor's. Otherwise the call joins the caller's transaction, and start, handleException
    // and epilog are all skipped.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      startTransaction = true;
    } else {
      startTransaction = false;
    }
    try {
      if(startTransaction) {
        transactionExecutor.start();
      }

      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {

          // The job runs outside this method's transaction. It opens a transient session and
          // commits or aborts it only when it created that session itself; an existing session is
          // left to its owner.
          boolean createdSession = (DnqUtils.getCurrentTransientSession() == null);
          TransientStoreSession session = DnqUtils.beginTransientSession("run_0");
          try {
            CustomFieldPrototypeImpl.clearValuesAndDelete(field);
          } catch(Throwable throwable) {
            if(createdSession) {
              TransientStoreUtil.abort(throwable, session);
            }
            if(throwable instanceof RuntimeException) {
              throw (RuntimeException) throwable;
            } else {
              throw new RuntimeException(throwable);
            }
          } finally {
            if(createdSession) {
              TransientStoreUtil.commit(session);
            }
          }
        }
      }, "Delete prorotype " + PrimitiveAssociationSemantics.get(field, "name", String.class, null), field);
      // Because the refresh is sent here, shouldRefresh is cleared. When the job's release fires
      // the listener, the listener then only resets accessible.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      shouldRefresh = false;
    }
    catch(Throwable ex) {
      if(startTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only for a transaction this call started, whether the body succeeded or
      // failed.
      if(startTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Deletes the prototype and its values synchronously inside the request. It uses the same
   * join-or-open transaction rule, error handling and epilog as removeFieldAsync.
   */
  public void removeField(final Entity field) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean startTransaction;
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      startTransaction = true;
    } else {
      startTransaction = false;
    }
    try {
      if(startTransaction) {
        transactionExecutor.start();
      }

      // The delete runs inside the executor's transaction, either the one just started or the
      // caller's. A failure here goes through the catch block below instead of being committed
      // partially by this method.
      CustomFieldPrototypeImpl.clearValuesAndDelete(field);
    }
    catch(Throwable ex) {
      if(startTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if(startTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

}
