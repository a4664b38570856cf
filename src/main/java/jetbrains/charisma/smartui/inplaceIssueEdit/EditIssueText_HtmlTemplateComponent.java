/*
 * Renders and processes an in-place form for editing an issue's project, summary and description,
 * taking the issue entity from the "issue" template parameter. onEnter copies the issue's summary
 * and description into the two fields. renderTemplate emits the HTML with inputs bound to those
 * fields, and posted values flow back into the fields through value populators before apply writes
 * them to the issue. The project combobox is filled with the script from getprojectData, both at
 * render time and when the client fires the project widget's Load event. apply, focusToProject and
 * getprojectData share one transaction pattern: they join the thread's session when it belongs to
 * the executor and otherwise open and close their own; for non-guest users a Visibility child
 * named "iv" is added both to the component tree and to the markup.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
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
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose summary and description fields carry the edited text from onEnter,
 * through the binding of posted values, to apply; the project choice is registered as an input
 * value during rendering rather than kept in a field.
 */
public class EditIssueText_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Summary text shown in the input; loaded from the issue in onEnter, replaced with the posted
   * value by the populator registered in renderTemplate, and saved to the issue by apply.
   */
  private String summary;
  /**
   * Description text with the same life cycle as summary, except that it is read from and written
   * to a blob property, with newlines fixed on write.
   */
  private String description;
  /**
   * Constructors only forward to TemplateComponent; those taking a parent pass null for the action
   * controller, and the one taking a controller alone passes null for the parent.
   */
  public EditIssueText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_par, String templateName_par, Map<String, Object> templateParameters_par) {
    super(null, parentTemplateComponent_par, templateName_par, templateParameters_par);
  }

  public EditIssueText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_par, String templateName_par) {
    super(null, parentTemplateComponent_par, templateName_par);
  }

  public EditIssueText_HtmlTemplateComponent(TemplateActionController templateActionController_par, String templateName_par, Map<String, Object> templateParameters_par) {
    super(templateActionController_par, null, templateName_par, templateParameters_par);
  }

  public EditIssueText_HtmlTemplateComponent(TemplateActionController templateActionController_par, TemplateComponent parentTemplateComponent_par, String templateName_par, Map<String, Object> templateParameters_par) {
    super(templateActionController_par, parentTemplateComponent_par, templateName_par, templateParameters_par);
  }

  /**
   * Without a given name these two use the template name "EditIssueText", and they pass null for
   * both controller and parent.
   */
  public EditIssueText_HtmlTemplateComponent(Map<String, Object> templateParameters_par) {
    super(null, null, "EditIssueText", templateParameters_par);
  }

  public EditIssueText_HtmlTemplateComponent() {
    super(null, null, "EditIssueText");
  }

  /**
   * Registers one handler, for the project widget's Load event: it reads the "prefix" (String) and
   * "skip" (Integer) event parameters, asks getprojectData for the JavaScript that refills the
   * combobox, and returns that script as an eval command response for the client to run.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("project").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getprojectData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * This executor is the one apply, focusToProject and getprojectData compare against; when the
   * thread's current session is this executor's session they run inside it instead of opening
   * their own.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Fluent setter that stores the summary and returns this for chaining; a later onEnter call
   * replaces the value with the issue's summary.
   */
  public EditIssueText_HtmlTemplateComponent append$Summary(String summary_par) {
    this.summary = summary_par;
    return this;
  }

  /**
   * Fluent setter for the description, working like append$Summary.
   */
  public EditIssueText_HtmlTemplateComponent append$Description(String description_par) {
    this.description = description_par;
    return this;
  }

  /**
   * Loads the starting values from the issue: summary as a String property with a null default,
   * description read from its blob as a string. Both reads cast the "issue" parameter to Entity,
   * so a parameter of another type fails here with a ClassCastException.
   */
  protected void onEnter() {
    this.summary = (String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("issue"), "summary", String.class, null);
    this.description = PrimitiveAssociationSemantics.getBlobAsString((Entity) getTemplateParameters().get("issue"), "description");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The outer element id is built from the "id" parameter, the labeled name "editIssueText" and
    // the issue. It is set as the refresh element id before tryRenderHidden, so it is in place
    // even when that call returns true and the rest of the markup is skipped.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueText"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssueText"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue converted to a string by the typeConvertManager bean, HTML-escaped
    // because it sits inside an attribute value.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueText"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"edit-mode-l\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is built from the project input's labeled name with the "id"
    // parameter, so it targets the project widget rendered further down.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project")));
    builderContext.append("\">Project</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"issueWikiHelp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("You can use");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wikiHelp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wikiHelp"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // The wiki help link is resolved from the template name "WikiHelpWrapper" through UrlUtil and
    // HTML-escaped; target _blank opens it in a new browsing context.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "")));
    builderContext.append("\">wiki markup</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("in description ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("help"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("help"))));
    builderContext.append("\"");
    builderContext.append(" class=\"help\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // The help page name is appended to YouTrackInit.helpBaseUrl as is, and the whole URL is
    // escaped for the attribute.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Creating+and+Editing+Issues"));
    builderContext.append("\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Registers the issue's current project as an input value under the project post parameter;
    // the returned value drives the _valueId and valueId attributes and the visible text below.
    // With no project, value is null, so the input gets the class "empty" and an empty text value.
    final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics
        .getToOne((Entity) builderContext.getCurrentTemplateComponent()
            .getTemplateParameters().get("issue"), "project")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("project"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\" nocircle=\"true\"");
    builderContext.append(" local=\"true\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input tabindex=\"");
    // Tab indexes 10, 11 and 12 order keyboard focus as project, then summary, then description.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(10));
    builderContext.append("\" name=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // The null test goes through EntityOperations.equals, and the same test chooses between an
    // empty string and the project name for the value attribute.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The shown text is the project's name, or "<undefined>" when the name is not set; the
    // anonymous function only runs when value is not null, so it never receives null.
    builderContext.append(webr.framework.function.HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
      }
    }.invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
    // The hidden list is preloaded at render time with the same kind of script getprojectData
    // returns for the Load event, called with an empty prefix and a null skip; the script is
    // HTML-escaped because it becomes the div's text content.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((EditIssueText_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getprojectData("", null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"edit-mode-l\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summaryLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summaryLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary")));
    builderContext.append("\">Summary</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summary"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(11));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input summary\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue binds the summary field to the summary post parameter and returns the
    // value to render in the input. When the form is posted, the populator copies the submitted
    // string back into this.summary, which apply later saves. The populator's own builderContext
    // parameter shadows the outer one and is not read.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(summary, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        EditIssueText_HtmlTemplateComponent.this.summary = typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"edit-mode-l\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("descriptionLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("descriptionLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")));
    builderContext.append("\">Description</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(12));
    builderContext.append("\"");
    builderContext.append(" cols=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(50));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(20));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input description\"");
    builderContext.append(">");
    // The textarea content is the registered description value, HTML-escaped; its populator writes
    // the posted text into this.description in the same way the summary populator does.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(description, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        EditIssueText_HtmlTemplateComponent.this.description = typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // Guests get no visibility row. The same test guards the "iv" child in doBuildComponentTree,
    // which keeps the component tree and the rendered markup in agreement about whether that child
    // exists.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
      builderContext.append("\"");
      builderContext.append(">&nbsp;</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");

      // The child receives only the issue parameter. An "iv" child kept from an earlier build is
      // reused with refreshed parameters; otherwise a new Visibility component is created under
      // this one. Without a current component, a parentless Visibility component is built and
      // given the parameters afterwards.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "iv";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Visibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new Visibility_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set and the child is registered under the current component before
      // buildTemplateComponent writes its markup into the same builder, inside the open td.
      childTemplateComponent.setRefName("iv");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // The visibility row nets its indent changes back to zero, so this decrease matches the
    // increase made when the table was opened in either case.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    // focusToProject decides which widget gets the initial focus. Both branches write their script
    // into the "__JAVASCRIPT_CONTENT__" content block instead of the inline markup, and both wrap
    // it in window.setTimeout.
    if (((EditIssueText_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).focusToProject()) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.component.ComboBoxComponent.safeFocus(cr.findGlobal(\"");
      // The widget id goes through stringLiteral so it forms a valid JavaScript string literal.
      // The project branch focuses the combobox through ComboBoxComponent.safeFocus, whereas the
      // summary branch calls focus on the found element directly.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 22);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "summary"))));
      builderContext.append("\", []).focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 22);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    // Closes the outer div opened at the top, undoing the first increaseIndent.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing markup. For non-guests it creates or reuses the "iv"
   * Visibility child with the issue parameter and recurses into it through buildComponentTree,
   * under the same guest test that renderTemplate uses.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "iv";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Here the child is added to the current component right after it is created or reused.
        // The parentless fallback uses the constructor that takes the parameter map, while
        // renderTemplate sets the parameters after construction.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Visibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Visibility_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Saves the edited summary and description onto the issue entity: summary is set as a String
   * property, and description is stored as a blob with its newlines fixed.
   */
  public void apply() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // reuse the thread's transaction if it belongs to this executor, otherwise open a new one
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      // No usable session is on the thread, so prolog opens one, start begins the work, and epilog
      // in finally closes that same session on both success and failure.
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("issue"), "summary", summary, String.class);
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines((Entity) getTemplateParameters().get("issue"), "description", description);
    } catch (Throwable ex) {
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

  /**
   * Decides whether the project combobox gets the initial focus. It returns true only when the
   * issue is a draft, the user's profile has no filter project or one that differs from the
   * issue's project, and the user may create issues in more than one project. Example: a draft in
   * project A, with filter project B and 3 creatable projects, gives true; the same draft with
   * filter project A gives false.
   */
  public boolean focusToProject() {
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
      // filterProject is true when the current user's profile has no filterProject set, or when
      // the issue's project is a different entity from that filterProject.
      boolean filterProject = EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterProject"), null) || !EntityOperations.equals(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"), AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterProject"));
      // Counts the projects for which the user holds CREATE_ISSUE; with exactly one such project
      // the count is 1, this flag is false, and so is the result.
      boolean moreThanOneProjectAvailable = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident()).size() > 1;
      // All three conditions must hold, so a non-draft issue always yields false whatever the two
      // project flags are.
      return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) getTemplateParameters().get("issue")) && filterProject && moreThanOneProjectAvailable;
    } catch (Throwable ex) {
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

  /**
   * Builds the JavaScript that replaces the project combobox's items: an array a of {text, id,
   * empty: false} entries, one for each project the current user may create issues in, followed by
   * a call to the project widget's update(a). ContentBuilder runs the closure against this
   * component, so the widget id resolves to this form's project widget.
   */
  public String getprojectData(final String prefix, final Integer skip) {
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
      final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident());
      boolean remote = false;
      int step = 20;
      final int size = QueryOperations.getSize(records);
      // from starts at 0 and to at the full size, so skip(0) followed by take(size - 0) yields
      // every project; with 3 projects the loop emits 3 entries.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var a = [");
            // first suppresses the comma before the first entry, so entries are comma-separated
            // with no trailing comma, and an empty project list produces "var a = [];".
            boolean first = true;
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity entity) {
                return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
              }
            };
            for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // Both the name (or "<undefined>") and the converter's id for the project are
              // escaped as JavaScript string literals by stringLiteral before going inside the
              // quotes.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false}");
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
            builderContext.append("\", []).update(a)");
            builderContext.append(";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, EditIssueText_HtmlTemplateComponent.this);
      return data;
    } catch (Throwable ex) {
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

  /**
   * Static accessor that returns null for a null component instead of throwing.
   */
  public static String get$Summary(EditIssueText_HtmlTemplateComponent thisTemplateComponent) {
    if (thisTemplateComponent != null) {
      return thisTemplateComponent.summary;
    }
    return null;
  }

  /**
   * Static setter that stores the value and returns it, or stores nothing and returns null when
   * the component is null.
   */
  public static String set$Summary(EditIssueText_HtmlTemplateComponent thisTemplateComponent, final String value) {
    if (thisTemplateComponent != null) {
      thisTemplateComponent.summary = value;
      return value;
    }
    return null;
  }

  /**
   * Null-tolerant static accessor for the description, working like get$Summary.
   */
  public static String get$Description(EditIssueText_HtmlTemplateComponent thisTemplateComponent) {
    if (thisTemplateComponent != null) {
      return thisTemplateComponent.description;
    }
    return null;
  }

  /**
   * Static setter for the description; like set$Summary, it returns null and changes nothing for a
   * null component.
   */
  public static String set$Description(EditIssueText_HtmlTemplateComponent thisTemplateComponent, final String value) {
    if (thisTemplateComponent != null) {
      thisTemplateComponent.description = value;
      return value;
    }
    return null;
  }
}
