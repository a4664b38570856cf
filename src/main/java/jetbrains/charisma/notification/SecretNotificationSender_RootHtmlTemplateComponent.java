/*
 * Renders an admin-only form for choosing a project, an optional search query and an
 * "after"/"before" date range, and places a UsagesPanel child named "up" below the form, fed with
 * those values. initTemplateProperties seeds both dates with the current time and the project with
 * the first Project found. renderTemplate writes the markup and registers the project, after and
 * before inputs with ValuePopulator callbacks that write posted values back into the fields. A
 * findIssues click runs the query through FilterData when it is not blank, then pushes the issues,
 * project and dates into the "up" child. A projectSelector Load event gets back a JavaScript
 * snippet, built inside a transaction by getprojectSelectorData, that lists every project for the
 * combobox.
 */
package jetbrains.charisma.notification;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SecretNotificationSender_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Upper bound of the date range. It shows its text in the "before" input, takes posted text
   * through setDateText, and supplies getDate() to the child parameters and to the click handler.
   */
  private StringDateConverter before;
  /**
   * Lower bound of the date range. It is handled the same way as before, through the "after"
   * input. Both start at the same instant in initTemplateProperties.
   */
  private StringDateConverter after;
  /**
   * Project currently selected. The projectSelector populator replaces it on post. The render code
   * tests it for null and then emits an "empty" class and blank text.
   */
  private Entity project;

  /**
   * Child-component constructor with no action controller. The parent and template name come from
   * the caller.
   */
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root constructors without a parent or controller use "SecretNotificationSender" as the
   * template name.
   */
  public SecretNotificationSender_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SecretNotificationSender", templateParameters);
  }

  public SecretNotificationSender_RootHtmlTemplateComponent() {
    super(null, null, "SecretNotificationSender");
  }

  /**
   * Registers the two handlers, keyed by the event names of the findIssues and projectSelector
   * widgets that renderTemplate emits.
   */
  protected void initEventHandlers() {
    // Click handler for the button. It computes the issue set and hands it to the child stored
    // under "up", so it needs that child to have been registered during rendering or tree
    // building. The update call takes the after date before the before date.
    this.addEventHandler(new TemplateEventHandler(getWidget("findIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the posted query text directly, because the query input is registered without a
        // ValuePopulator and no field holds it.
        String query = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("query")).getWidgetId(), String.class);
        // The default is an empty Issue-typed iterable, so the panel still gets an update when the
        // query is blank.
        Iterable<Entity> issues = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
        // The trim runs before the emptiness check. Null, "" and "   " all skip filtering: "   "
        // trims to "", which is empty.
        if (StringUtils.isNotEmpty(StringUtils.trim(query))) {
          // The filter uses the current project and the current resident user.
          FilterData filter = new FilterData(project, query, CurrentUserResidence.getResident(), 100);
          issues = filter.getIssues(false, false, false);
        }
        ((UsagesPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SecretNotificationSender_RootHtmlTemplateComponent.this).get("up")).update(issues, project, after.getDate(), before.getDate());
      }
    }));
    // Load handler for the combobox. It passes the prefix and skip event parameters to
    // getprojectSelectorData and returns the script as an eval response for the client to run.
    this.addEventHandler(new TemplateEventHandler(getWidget("projectSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getprojectSelectorData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * getprojectSelectorData reads this executor to decide whether to open its own transaction.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Both converters get the same current time, so the range starts with after equal to before
   * until the user edits it. The project defaults to the first Project from queryGetAll.
   */
  protected void initTemplateProperties() {
    this.before = new StringDateConverter(System.currentTimeMillis());
    this.after = new StringDateConverter(System.currentTimeMillis());
    this.project = QueryOperations.getFirst(QueryOperations.queryGetAll("Project"));
  }

  /**
   * Supplies the layout with the page title.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "SecretNotificationSender");
  }

  /**
   * Access is granted only when the current resident user has the ADMIN_APP permission. The
   * resident is passed both as the user instance and as the permission argument.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  /**
   * Emits the form as nested divs. Each increaseIndent is paired with a later decreaseIndent
   * before the matching close tag. Five levels are open by the first fieldset, and the indent
   * returns to zero after the last </div>, so adding markup means keeping both tags and indents
   * balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append(InlineClassIdMap.getInstance().getId("SecretNotificationSender_3oarqj_a0a0a0"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // Each label gets a cn ref path and an id. Its "for" attribute targets the id of the matching
    // input, here projectSelector, so label and control stay linked.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectSelectorLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id comes from checkId on the full labeled input name and is HTML-escaped. The same name
    // drives the input's id further down.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelectorLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector")));
    builderContext.append("\">Project</label>");
    builderContext.appendNewLine();
    // Registers the project as the bound input value under the posted projectSelector name. The
    // populator later stores the posted Entity into project. The returned value is what this
    // render shows.
    final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(BoundValue.<Entity>create(this.project, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> entityValue = boundValue;
        SecretNotificationSender_RootHtmlTemplateComponent.this.project = entityValue.<Entity>getParameterValue(Entity.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"), true), false);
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
    // _valueId and valueId both use TypeConverterUtil.toString of the same value, so the wrapper
    // and the inner input carry one identifier.
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"))));
    builderContext.append("\"");
    builderContext.append(" autocomplete=\"off\"");
    builderContext.append(" class=\"");
    // When no project is selected, the input gets class "empty" and an empty value. Otherwise the
    // class attribute stays blank.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\"");
    builderContext.append(" value=\"");
    // Shows the project's "name" property, falling back to "<undefined>", and HTML-escapes it.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
      }
    }.invoke(value)));
    builderContext.append("\"");
    builderContext.append(" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Select project</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query")));
    builderContext.append("\">Search query</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("query"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // The query is registered with a null bound value, so no populator runs. Its value is read in
    // the findIssues handler instead.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Additional search (affects only issue chages");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("afterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("afterLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("after")));
    builderContext.append("\">Select changes after</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("after"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("after"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("after"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // Shows after's current date text. On post the populator passes the submitted string to
    // after.setDateText, so getDate() reflects the edit from then on.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.<String>create(this.after.getDateText(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> textValue = boundValue;
        SecretNotificationSender_RootHtmlTemplateComponent.this.after.setDateText(textValue.<String>getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("after"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Change start date ");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("beforeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("beforeLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("before")));
    builderContext.append("\">Select changes before</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("before"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("before"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("before"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // Same binding as "after", applied to the before converter.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.<String>create(this.before.getDateText(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> textValue = boundValue;
        SecretNotificationSender_RootHtmlTemplateComponent.this.before.setDateText(textValue.<String>getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("before"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Change end date ");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Button whose click event triggers the findIssues handler registered in initEventHandlers.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("findIssues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("findIssues"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Find issues</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // This closing tag ends jt-bl-wrapper, which puts jt-bl-south beside it inside jt-panel.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      // Child parameters are taken from the fields at render time, so the panel sees the project
      // and dates after any populators have run.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("project", project);
      childTemplateParameters.put("after", after.getDate());
      childTemplateParameters.put("before", before.getDate());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, an old child named "up" is reused and given the new parameters,
      // which keeps its state across re-renders. Otherwise a new panel is created with this parent
      // and name.
      if (currentTemplateComponent != null) {
        String childTemplateName = "up";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new UsagesPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, a standalone panel is created and its parameters are set
        // afterwards.
        childTemplateComponent = new UsagesPanel_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // addChildTemplateComponent keys the child by getTemplateName(), and the click handler later
      // looks it up by "up".
      childTemplateComponent.setRefName("up");
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Renders the child into the same builder, inside the jt-bl-south div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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

  /**
   * Builds the same "up" child with the same three parameters but emits no HTML, then recurses
   * into it. This must stay consistent with the child block in renderTemplate. When there is no
   * current component, it uses the map constructor rather than setting parameters afterwards.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("project", project);
    childTemplateParameters.put("after", after.getDate());
    childTemplateParameters.put("before", before.getDate());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "up";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UsagesPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new UsagesPanel_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Builds the combobox script listing projects. It runs inside the executor's transaction unless
   * the thread already holds this executor's session.
   */
  public String getprojectSelectorData(String prefix, Integer skip) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // reuse the thread's session if it belongs to this executor, otherwise open a new transaction
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      // prolog returns the session that epilog later receives in the finally block.
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      // start runs only for a transaction opened here. A reused session is already active.
      if (useExecutor) transactionExecutor.start();
      // All Project entities are listed. The range below covers the whole set.
      Iterable<Entity> records = QueryOperations.queryGetAll("Project");
      boolean remote = false;
      // from is 0 and to is the total size. With 35 projects this is skip 0 and take 35, so all 35
      // are emitted.
      final int step = 20, size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size), from = new Wrappers._int(0);
      // ContentBuilder runs this closure against a builder bound to this component and returns the
      // text. The script fills an array a with {text, id, empty: false} objects, then calls
      // update(a) on the projectSelector global.
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity entity) {
              return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.<Entity>take(QueryOperations.<Entity>skip(records, from.value), to.value - from.value))) {
            // The first flag puts commas only between elements. Two projects produce
            // [{...},{...}], and none produce [].
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // The name is escaped with stringLiteral so quotes inside it stay within the
            // JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The id comes from the typeConvertManager bean's string form of the entity, also
            // escaped as a string literal.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("]");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // Uses the projectSelector widget id of the current component, so the script targets the
          // combobox this page rendered.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectSelector"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        } else {
          throw new RuntimeException(ex);
        }
      }

    } finally {
      // epilog runs only for a transaction opened here, and it runs after both success and
      // failure.
      if (useExecutor) transactionExecutor.epilog(transactionSession);
    }
  }

  /**
   * With an action controller the component starts from a fresh empty parameter map. Otherwise it
   * defers to the superclass.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
