/*
 * Renders one step of a custom field wizard in which the user picks a project to attach a field
 * to. It offers only the projects that do not yet have a project field built from a prototype with
 * the same name. Before each render the candidate set is computed into the projects field, and
 * both the HTML rendering and the combobox Load handler read it. On entering the step, the
 * component hands its submit method to the shared MasterCallContainer, so the wizard's submit
 * checks the chosen project and stores it on the shared ProjectCustomFieldMasterInfo. Database
 * work in submit and in the Load data method joins the caller's transaction when one is open, and
 * otherwise opens and closes its own.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectProjectStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Candidate projects for the selector. Only the before-render handler assigns it, so it is null
   * until the first render and afterwards holds the set from the most recent render.
   */
  private Iterable<Entity> projects;

  public SelectProjectStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectProjectStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectProjectStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectProjectStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use, with no action controller or parent and the template name fixed to
   * SelectProjectStep.
   */
  public SelectProjectStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectProjectStep", templateParameters);
  }

  public SelectProjectStep_HtmlTemplateComponent() {
    super(null, null, "SelectProjectStep");
  }

  protected void initEventHandlers() {
    // Runs before each render and recomputes projects, so rendering and later Load requests see
    // the current attachment state.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getPrototypeInfo();
        // no prototype: the page was opened bare and its onEnter has queued the redirect to Projects
        String name = (prototypeInfo == null ? null : prototypeInfo.getName());
        // Finds every ProjectCustomField whose prototype is a CustomFieldPrototype with the given
        // name and maps each one to its project, giving the projects that already carry this
        // field.
        Iterable<Entity> projectsWithThisField = Sequence.fromIterable(QueryOperations.query(null, "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", name), "CustomFieldPrototype"))).select(new ISelector<Entity, Entity>() {
          public Entity select(Entity it) {
            return AssociationSemantics.getToOne(it, "project");
          }
        });
        // Example: with projects A, B and C, where only B has a field from this prototype,
        // projects becomes A and C.
        projects = QueryOperations.exclude(QueryOperations.queryGetAll("Project"), projectsWithThisField);
      }
    };

    // The combobox requests its option list through a Load event, and the reply is sent as an eval
    // response, so getprojectSelectorData must return script text rather than HTML.
    addEventHandler(new TemplateEventHandler(getWidget("projectSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getprojectSelectorData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));

  }

  protected void createExecutor() {
    // Inherits the surrounding transaction. submit and getprojectSelectorData compare this
    // executor's session with the thread's session to decide whether to open their own.
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    ((MasterCallContainer) getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forwarde) {
        return submit();
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name of ps unless an id parameter
    // overrides it, and it is also registered as the refresh element id.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ps"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method writes nothing else.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ps"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ps"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The current template component is cast back to this class to read the projects computed
    // before render. An empty set shows a note instead of the selector.
    if (QueryOperations.isEmpty(((SelectProjectStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects)) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(" class=\"noteBrd\"");
      builderContext.append(">");
      builderContext.append("The field is already attached to all projects.");
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute is computed the same way as the id written on the selector div
      // below, so the label points at the combobox.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Select project");
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Registers the posted selector input with the project already stored on the info as its
      // initial value. It gets back the value to display, which may be null when no project has
      // been chosen yet.
      final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(((ProjectCustomFieldMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\"");
      builderContext.append(" _valueId=\"");
      // _valueId here and valueId on the input both carry the string form of the selected entity
      // from TypeConverterUtil.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"))));
      builderContext.append("\" autocomplete=\"off\"");
      builderContext.append(" class=\"");
      // A null value marks the input as empty and leaves its text blank. Otherwise the text is the
      // project's name, or <undefined> if the name is unset.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity entity) {
          return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\"");
      builderContext.append(">");
      builderContext.append("&nbsp;");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  private boolean submit() {
    // Transaction rule shared with getprojectSelectorData: if the thread already runs in this
    // executor's session the work joins it. Otherwise prolog opens a session, start begins the
    // work, and epilog in the finally block closes it.
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Reads the posted projectSelector value, converted to an Entity.
      Entity selectedProject = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("projectSelector")).getWidgetId(), Entity.class);
      if (EntityOperations.equals(selectedProject, null)) {
        // With no selection, an error message is queued and false is returned to the container.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Select project"));
        return false;
      }
      ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).setProject(selectedProject);
      return true;
    } catch (Throwable ex) {
      // Inside a transaction this method opened, the executor handles the failure and
      // DoNothingException is thrown in its place. When joined to an outer transaction, a runtime
      // exception is rethrown as is and any other throwable is wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  public String getprojectSelectorData(String prefix, final Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Lists the same candidate set the page was rendered from rather than running a fresh query.
      Iterable<Entity> records = projects;
      boolean remote = false;
      int step = 20;
      // from stays 0 and to starts at the record count, so take(skip(records, 0), size) yields
      // every candidate; with 45 projects the array gets 45 entries.
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // Option text is the project name, or <undefined> when the name is unset.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity entity) {
              return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            // Commas go only between entries, so an empty candidate set yields var a = [];.
            if (first == false) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{");
            builderContext.append("text");
            builderContext.append(": \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\"");
            builderContext.append(", ");
            builderContext.append("id");
            builderContext.append(": \"");
            // The id is the entity's string form from the typeConvertManager bean, escaped as a
            // JavaScript string literal like the text.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\"");
            builderContext.append(", ");
            builderContext.append("empty");
            builderContext.append(": ");
            builderContext.append("false");
            builderContext.append("}");
          }
          builderContext.append("]");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The script looks up the selector widget by its id and passes the array to its update
          // method.
          builderContext.append("cr.findGlobal");
          builderContext.append("(");
          builderContext.append("\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectSelector"))));
          builderContext.append("\"");
          builderContext.append(", ");
          builderContext.append("[]");
          builderContext.append(")");
          builderContext.append(".update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      // Same failure handling as in submit.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }

  }
}
