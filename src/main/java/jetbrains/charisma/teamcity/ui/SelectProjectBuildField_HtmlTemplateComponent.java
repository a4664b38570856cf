/*
 * Renders the editor fragment for a TeamCity build-configuration mapping entity passed in as
 * template parameter "bc". When that mapping has a project, it shows two combobox widgets, one for
 * the build field and one for the mapping maintainer, plus a nested "info" child component. The
 * dropdown lists are filled on demand: each widget's Load event calls the matching data method,
 * which joins or opens a transaction, queries candidate entities and returns JavaScript that
 * builds an item array and passes it to the client widget's update call. A change on the
 * maintainer combobox writes the chosen user into "bc", runs the "refreshUserMaintainer" callback
 * from the template parameters and re-renders the "info" child. The template parameter map and the
 * executor created in createExecutor are the state the handlers, render code and data methods
 * share.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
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

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose markup, event handlers and child component all depend on the "bc"
 * entity found in the template parameter map; every path below casts that value to Entity and
 * reads from it.
 */
public class SelectProjectBuildField_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors taking a parent pass no action controller, so this component runs inside the
   * parent's context and under the given template name.
   */
  public SelectProjectBuildField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectProjectBuildField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when an action controller owns the component directly; no parent component is set.
   */
  public SelectProjectBuildField_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectProjectBuildField_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone construction always uses the template name "SelectProjectBuildField", with neither
   * controller nor parent.
   */
  public SelectProjectBuildField_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectProjectBuildField", templateParameters);
  }

  public SelectProjectBuildField_HtmlTemplateComponent() {
    super(null, null, "SelectProjectBuildField");
  }

  /**
   * Registers one change handler and two Load handlers; the widget names used here must match the
   * widget ids written by renderTemplate, or the events will not reach these handlers.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("selectMappingMaintainer").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The posted widget value is converted to an Entity and stored as the "maintainer" of "bc"
        // before the callback and the refresh run, so both of those see the new maintainer.
        DirectedAssociationSemantics.setToOne((Entity) SelectProjectBuildField_HtmlTemplateComponent.this.getTemplateParameters().get("bc"), "maintainer", ControllerOperations.<Entity>getLabeledInputValue(SelectProjectBuildField_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("selectMappingMaintainer")).getWidgetId(), Entity.class));
        ((_FunctionTypes._void_P0_E0) SelectProjectBuildField_HtmlTemplateComponent.this.getTemplateParameters().get("refreshUserMaintainer")).invoke();
        // The "info" child is looked up by its ref name and re-rendered as a command response;
        // that child is registered only when "bc" has a project, which is also the only case in
        // which this maintainer combobox exists.
        Widget.addCommandResponseSafe((TeamcityUserMaintainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectProjectBuildField_HtmlTemplateComponent.this).get("info"), HtmlTemplate.refresh((TeamcityUserMaintainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectProjectBuildField_HtmlTemplateComponent.this).get("info")));
      }
    }));
    // Load requests carry "prefix" and "skip" event parameters; the returned script is sent back
    // as an eval response, so the data method must produce valid JavaScript.
    addEventHandler(new TemplateEventHandler(getWidget("selectProjectBuildField").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = SelectProjectBuildField_HtmlTemplateComponent.this.getselectProjectBuildFieldData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        SelectProjectBuildField_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Same Load wiring as above, for the maintainer list, whose data method does use prefix and
    // skip to search and to page.
    addEventHandler(new TemplateEventHandler(getWidget("selectMappingMaintainer").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = SelectProjectBuildField_HtmlTemplateComponent.this.getselectMappingMaintainerData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        SelectProjectBuildField_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * The executor stored here is the one both data methods consult to decide whether to join the
   * thread's current session or to open and close their own.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" request parameter, falling back to the full labeled name
    // of the outer div; registering it as the refresh element lets a refresh replace this whole
    // div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildFieldDiv"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing else is written for this
    // component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectBuildFieldDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildFieldDiv"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Fields and the child component are rendered only when "bc" has a project; otherwise only the
    // empty outer div is written. doBuildComponentTree tests the same condition so that both paths
    // agree on whether an "info" child exists.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) ((SelectProjectBuildField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "project"), null))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectBuildFieldLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildFieldLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildField")));
      builderContext.append("\">Build Field</label>");
      builderContext.appendNewLine();
      // The bound value starts as the current "buildField" of "bc"; on submit the populator writes
      // the posted entity back into "bc" and adds a field binding on that entity's id and
      // "buildField", tying input errors to that field. The returned value is what the widget
      // displays.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne((Entity) ((SelectProjectBuildField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "buildField"), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedBoundValue = boundValue;
          DirectedAssociationSemantics.setToOne((Entity) ((SelectProjectBuildField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "buildField", typedBoundValue.getParameterValue(Entity.class));
          typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity) ((SelectProjectBuildField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getId(), "buildField"));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildField"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectBuildField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildField"))));
      builderContext.append("\"");
      // The _valueId attribute on the wrapper and valueId on the input both carry the converter's
      // string form of the selected entity, while the visible text is a display name; the client
      // keeps the two apart.
      builderContext.append(" class=\"combobox\" style=\"width: 350px\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildField"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null selection adds the "empty" class, and the visible value becomes an empty string.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // A build field is shown by the "name" of its "prototype" association, the same text the
      // dropdown data method uses for each item, so the input and the list agree.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity buildField) {
          return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(buildField, "prototype"), "name", String.class, null);
        }
      }.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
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
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("\nSelect a field of &#39;build&#39; type in the YouTrack project, to which TeamCity build number should be set.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The maintainer row carries the required-field class, unlike the build field row.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectMappingMaintainerLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainerLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainer")));
      builderContext.append("\">Mapping Maintainer</label>");
      builderContext.appendNewLine();
      // When "bc" has no maintainer yet, the input is pre-filled with the current resident user;
      // this default is only the displayed input value and is not written into "bc" here.
      Entity value1 = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>((EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc"), "maintainer"), null) ? CurrentUserResidence.getResident() : AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc"), "maintainer"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainer"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectMappingMaintainer"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainer"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" style=\"width: 250\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainer"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // With no maintainer on "bc" and no resident user, value1 is null and the input shows the
      // placeholder text with the "empty" class.
      if (EntityOperations.equals(value1, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // The current user is shown as "me (visible name)", anyone else as visible name with login;
      // the data method uses the same two rules, so the chosen list entry and the input text
      // match.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value1, null) ? "select user" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity user) {
          if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
            return "me (" + ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user) + ")";
          }
          return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
        }
      }.invoke(value1))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
      builderContext.append("\"/>");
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
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Selected &#39;Build Field&#39; will be set on behalf of ");
      builderContext.appendNewLine();
      // A fresh parameter map for the "info" child is built on every render, carrying the same
      // "bc" entity.
      Map<String, Object> childTemplateParameters;
      childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("bc", (Entity) ((SelectProjectBuildField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "info";
        // A child kept from the previous render under "info" is reused and only gets the new
        // parameters, so its state survives re-rendering; otherwise a new child is created under
        // this component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TeamcityUserMaintainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new TeamcityUserMaintainer_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name "info" is the key the maintainer change handler uses to find this child and
      // refresh it.
      childTemplateComponent.setRefName("info");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child's markup is written inline inside the description text, and the "." that follows
      // ends that sentence.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append(".");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "info" child as renderTemplate, but registers it in the component tree without
   * writing markup; the project check and the reuse of an old child must stay in step with
   * renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) ((SelectProjectBuildField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "project"), null))) {
      Map<String, Object> childTemplateParameters;
      TemplateComponent childTemplateComponent;
      childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("bc", (Entity) ((SelectProjectBuildField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "info";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TeamcityUserMaintainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component the child is created through its map constructor and is not
        // added to any parent.
        childTemplateComponent = new TeamcityUserMaintainer_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns JavaScript that fills the build field combobox with every build field of the "bc"
   * mapping, running inside a transaction.
   */
  public String getselectProjectBuildFieldData(String prefix, Integer skip) {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    // If the thread already holds the executor's own session, the call joins it and neither starts
    // nor closes anything; otherwise prolog opens a session, start begins it and the finally block
    // calls epilog on exactly that session.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      // Candidate build fields come from the mapping class for "bc"; the list's size is counted
      // before rendering.
      final Iterable<Entity> records = ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("bc"), "TeamcityBuildConfMapping")).getBuildFields((Entity) getTemplateParameters().get("bc"));
      final boolean remote = false;
      final int step = 20;
      int size = QueryOperations.getSize(records);
      // Here from stays 0 and to stays size, so the skip/take below returns the whole list; with 5
      // build fields it is skip 0, take 5.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity buildField) {
              return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(buildField, "prototype"), "name", String.class, null);
            }
          };
          // The first flag puts commas only between items, giving for example [{...},{...}] and
          // never a leading or trailing comma.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Both text and id pass through stringLiteral because they are placed inside
            // double-quoted JavaScript strings.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The client widget is found by this component's widget id and updated with the array
          // alone, with no paging arguments.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectProjectBuildField"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns JavaScript for one page of the maintainer combobox: a placeholder entry followed by up
   * to 20 users matching the prefix, together with paging numbers for the client.
   */
  public String getselectMappingMaintainerData(String prefix, Integer skip) {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }
      // A null prefix is replaced by "" before searching the user service, so a Load event without
      // a prefix still runs a search.
      final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
        public Iterable<Entity> invoke(String prefix) {
          return ((UserService) ServiceLocator.getBean("userService")).search(prefix, false);
        }
      }.invoke(prefix == null ? "" : prefix);
      final boolean remote = true;
      final int step = 20;
      int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // FilterUtil turns the requested skip and the result size into the page end, and the start
      // is taken 20 below it; the take count to - from is the page length.
      to.value = FilterUtil.skip(skip, size, 20);
      from.value = FilterUtil.substract(to.value, 20);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // The placeholder entry has an empty id and empty: true, so choosing it submits no user;
          // it is written first and clears the first flag, so the first real user gets a leading
          // comma.
          String emptyValue = "select user";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity user) {
              if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
                return "me (" + ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user) + ")";
              }
              return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
            }
          };
          // With two matching users on the page the array becomes [placeholder, user1, user2].
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            // Each user's id is the converter's string form of the entity, the same form the
            // rendered input writes into valueId, so the client can match a list entry to the
            // current value.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectMappingMaintainer"))));
          // The update call also gets the total size, the page start and end, and whether size is
          // below 20; for example 7 matches send true and 45 matches send false.
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(size < 20));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for the session this call opened, so an outer transaction that was joined
      // stays open.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
