/*
 * Renders an issue's properties panel as an HTML table, with a Project row followed by one row per
 * accessible custom field of the issue. The Project row is plain disabled text when the user has
 * exactly one project allowing issue creation or lacks issue-update permission. Otherwise it is a
 * combobox whose option list is a script built by getissueProjectData, which also answers the
 * widget's Load event. onEnter fills projects and the before-render handler fills projectName, and
 * renderTemplate reads both, so both must run before rendering. Custom-field editors are child
 * template components, created or reused by ref name in both renderTemplate and
 * doBuildComponentTree, which apply the same filter.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VerticalProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Projects in which the current user holds the CREATE_ISSUE permission, filled by onEnter. The
   * Project row's size check and every option list built by getissueProjectData read this set.
   */
  private Iterable<Entity> projects;
  /**
   * Name of the issue's project, cached by the before-render handler so that both branches of the
   * Project row reuse one lookup.
   */
  private String projectName;

  public VerticalProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public VerticalProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public VerticalProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public VerticalProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Constructors given no template name use "VerticalProperties". Those taking only a parent pass
   * a null action controller, and those taking only a controller pass a null parent.
   */
  public VerticalProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VerticalProperties", templateParameters);
  }
  public VerticalProperties_HtmlTemplateComponent() {
    super(null, null, "VerticalProperties");
  }
  /**
   * Registers two handlers. One caches the project name before each render. The other answers the
   * issueProject widget's Load event by sending the option-list script back as a JavaScript eval
   * response.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Follows the issue's to-one "project" link and reads its "name", passing "<undefined>" as
        // the fallback value to the lookup.
        VerticalProperties_HtmlTemplateComponent.this.projectName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "project"), "name", String.class, "<undefined>");
      }
    };
    addEventHandler(new TemplateEventHandler(getWidget("issueProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads "prefix" as a String and "skip" as an Integer from the event parameters. The
        // script it gets back always lists every project in the projects field, starting at the
        // first.
        String issueProjectData = getissueProjectData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(issueProjectData));
      }
    }));
  }
  /**
   * getissueProjectData compares this executor's session with the thread's session to decide
   * whether it must open and close its own transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }
  protected void onEnter() {
    // Resolves the current user's UserImpl and asks it for the projects where the resident user
    // may create issues.
    this.projects = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident());
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "verticalProperties" parameter and is registered as the
    // refresh target. When tryRenderHidden reports true, the method returns before writing any
    // markup.
    String id = ParameterUtil.getParameterString("verticalProperties");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // checkId is applied to the literal id, and the result is HTML-escaped before it becomes the
    // div's id attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("verticalProperties")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"fsi-properties\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"attribute-label\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Project");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"fsi-property\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Picks the read-only form when there is exactly one project or the user lacks UPDATE_ISSUE.
    // For example, one project shows disabled text even for a user who may update. Zero projects
    // with update permission still gives the combobox, with an empty list.
    if ((QueryOperations.getSize(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projects) == 1) || !(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ISSUE.get(), CurrentUserResidence.getResident()))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"attribute");
      builderContext.append(" disabled");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The cached project name is HTML-escaped, so markup characters in a name appear as text.
      builderContext.append(HtmlStringUtil.html(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectName));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // Editable form: a clickable div whose onclick returns regCC2(this, event), wrapping a link
      // titled "Project: <name>" that shows the current project name.
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"regCC\"");
      builderContext.append(" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\">");
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Project: " + ((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectName));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectName));
      builderContext.append("</a>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Registers an input named after this component's full labeled "issueProject" input, seeded
      // with the issue's current project. The value it returns is written below as the combobox's
      // _valueId.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueProject"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute carries the issueProject widget's ref path, and
      // addTemplateParamAttributes then appends the template-parameter attributes to the same tag.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueProject"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueProject"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\"");
      builderContext.append(" _valueId=\"");
      // The current project is converted to its string form and HTML-escaped for the _valueId
      // attribute.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append(" local=\"true\"");
      builderContext.append(">");
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" style=\"display: none\"");
      builderContext.append(" class=\"comboboxList\"");
      builderContext.append(">");
      // Embeds the option-list script, HTML-escaped, in a hidden comboboxList div, so the initial
      // list ships with the page. The Load event sends the same script unescaped as an eval
      // response instead.
      builderContext.append(HtmlStringUtil.html(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getissueProjectData("", null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.append("</div>");
      builderContext.appendNewLine();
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
    // Walks the custom fields the issue reports as accessible, in the order that call returns
    // them.
    for (Entity customField : ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      // A field is skipped only when its prototype's type is read-only and the issue has no value
      // for it. A read-only field with a value still gets a row, and a non-read-only field always
      // gets one, even when empty.
      if (!((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype")) instanceof ReadOnlyFieldType) && (((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), AssociationSemantics.getToOne(customField, "prototype")) == null))) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"attribute-label\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The row label is the field prototype's "name", HTML-escaped, with null passed as the
        // fallback to the lookup.
        builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(customField, "prototype"), "name", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"fsi-property\">");
        // The editor child receives two parameters: the issue under "issue" and the project custom
        // field under "cf".
        Map<String, Object> templateParameters1 = new StringHashMap();
        templateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        templateParameters1.put("cf", customField);
        TemplateComponent parentTemplateCls1 = builderContext.getCurrentTemplateComponent();
        // The editor template name comes from the field itself, so different field types render
        // through different templates.
        String templateName1 = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getEditorTemplateName(customField);
        TemplateComponent childTmplCls1;
        String tmplRefName1;
        if (parentTemplateCls1 != null) {
          // The child's ref name combines "cfi" with the field's type-dependent id. An existing
          // child under that name from the previous build is reused and given only fresh
          // parameters, while a missing one is created under this component.
          tmplRefName1 = ParameterUtil.getParameterString("cfi", ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField));
          childTmplCls1 = builderContext.getOldChildTemplateComponent(tmplRefName1);
          if (childTmplCls1 == null) {
            childTmplCls1 = TemplateComponent.create(templateName1, parentTemplateCls1, tmplRefName1, templateParameters1);
          } else {
            childTmplCls1.setTemplateParameters(templateParameters1);
          }
        } else {
          // With no current parent component, the editor is created from its template name alone
          // and receives its parameters afterwards.
          childTmplCls1 = TemplateComponent.create(templateName1);
          childTmplCls1.setTemplateParameters(templateParameters1);
        }
        // Adds the script dependencies of the dynamically chosen editor template to the page being
        // built.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, templateName1);
        childTmplCls1.setRefName("cfi");
        childTmplCls1.setCallParam(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField));
        TemplateComponent parentTemplateCls2 = builderContext.getCurrentTemplateComponent();
        if (parentTemplateCls2 != null) {
          // Registers the editor as a child of this component under its template name before it is
          // rendered.
          parentTemplateCls2.addChildTemplateComponent(childTmplCls1.getTemplateName(), childTmplCls1);
        }
        // Renders the editor inline into the same builder, so its markup lands inside the property
        // cell just opened.
        TemplateComponent.buildTemplateComponent(childTmplCls1, builderContext);
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
    }
    // These decreases undo the indents opened after the table and outer div tags.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Repeats renderTemplate's custom-field loop, filter, parameters and "cfi" ref naming, but
   * builds each child's component tree without writing HTML. Changing the filter or naming in only
   * one of the two loops would make the tree differ from the rendered rows.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (Entity customField : ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      if (!((((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype")) instanceof ReadOnlyFieldType) && (((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), AssociationSemantics.getToOne(customField, "prototype")) == null))) {
        Map<String, Object> templateParameters1 = new StringHashMap();
        templateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        templateParameters1.put("cf", customField);
        TemplateComponent parentTemplateCls1 = builderContext.getCurrentTemplateComponent();
        String templateName1 = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getEditorTemplateName(customField);
        TemplateComponent childTmplCls1;
        String tmplRefName1;
        if (parentTemplateCls1 != null) {
          tmplRefName1 = ParameterUtil.getParameterString("cfi", ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField));
          childTmplCls1 = builderContext.getOldChildTemplateComponent(tmplRefName1);
          if (childTmplCls1 == null) {
            childTmplCls1 = TemplateComponent.create(templateName1, parentTemplateCls1, tmplRefName1, templateParameters1);
          } else {
            childTmplCls1.setTemplateParameters(templateParameters1);
          }
        } else {
          childTmplCls1 = TemplateComponent.create(templateName1);
          childTmplCls1.setTemplateParameters(templateParameters1);
        }
        childTmplCls1.setRefName("cfi");
        childTmplCls1.setCallParam(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField));
        // Builds the editor's own component tree, recursing into its children, without emitting
        // markup.
        TemplateComponent.buildComponentTree(childTmplCls1, builderContext);
      }
    }
  }
  /**
   * Returns a JavaScript snippet that defines an array of project options and pushes it into the
   * issueProject combobox. It runs inside the current transaction when one is already active, and
   * opens one otherwise.
   */
  public String getissueProjectData(String prefix, Integer skip) {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession __thisSession = executor.getThreadSession();
    // A new transaction is needed when the thread has no session or its session is not the
    // executor's. For example, a call made during rendering under the same session skips prolog,
    // start and epilog.
    boolean needsExecution = __thisSession == null || __thisSession != executor.getSession();
    if (needsExecution) {
      __thisSession = executor.prolog();
    }
    try {
      if (needsExecution) {
        executor.start();
      }
      Iterable<Entity> records = this.projects;
      boolean autocomplete = false;
      int size = 20;
      int total0 = QueryOperations.getSize(records);
      // to0 starts at the total count and skip0 at 0, and both are wrapped so the anonymous
      // builder can read them. With 3 projects, skip(records, 0) followed by take(3 - 0) yields
      // all 3.
      final Wrappers._int to0 = new Wrappers._int(total0);
      final Wrappers._int skip0 = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // The script opens as "var a = [" and each project adds an object with text, id and
          // empty:false. For example: var a = [{text: "Alpha", id: "…", empty: false}];
          builderContext.append("var a = [");
          boolean first = true;
          // The option text is the project's "name", with "<undefined>" passed as the fallback.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity project) {
              return (String)PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>");
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, skip0.value), to0.value - skip0.value))) {
            // The comma goes before every element except the first, so no trailing comma appears
            // and an empty set yields "[]".
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{");
            builderContext.append("text: \"");
            // The name is passed through stringLiteral before it goes between the double quotes of
            // the JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\"");
            builderContext.append(", ");
            builderContext.append("id: \"");
            // The option id is the project converted to a string by the typeConvertManager bean
            // from the service locator.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\"");
            builderContext.append(", ");
            builderContext.append("empty: false");
            builderContext.append("}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Looks up the global object for the issueProject widget's id, passing an empty array as
          // the second argument, and calls update(a) on it to swap in the new options.
          builderContext.append("cr");
          builderContext.append(".");
          builderContext.append("findGlobal");
          builderContext.append("(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueProject"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (needsExecution) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (needsExecution) {
        // The epilog runs only when this call ran prolog, and it receives the session prolog
        // returned. A session inherited from the caller is left open.
        executor.epilog(__thisSession);
      }
    }
  }
}
