/*
 * Renders one step of a custom-field prototype wizard as an HTML form with a field name input, a
 * field type combobox and an aliases input, then validates what the user posted. onEnter must run
 * first: it fetches the type manager, seeds the name, type and aliases from the builder's old
 * prototype (if any), and hands the call container a callback into submit. Posted input values
 * flow back into the name, type and aliasTokenizer fields through the populators registered during
 * rendering. The combobox's Load event calls gettypeSelectorData, which builds its JavaScript
 * option list from getTypesToShow. Every transactional method either joins the executor's current
 * session or opens, runs and closes its own.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AliasTokenizer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds the step's editable state in three fields (name, type, aliasTokenizer); onEnter seeds
 * them, the render populators overwrite them with posted values, and submit reads them.
 */
public class SelectFieldTypeStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter; getCustomFieldType and getTypesToShow dereference it, so neither may run
   * before onEnter.
   */
  private CustomFieldTypeManager typeManager;
  /**
   * Bound to the nameSelector input; starts as "New name" for a new prototype or the old
   * prototype's name.
   */
  private String name;
  /**
   * Name of the selected field type, bound to the typeSelector combobox; null means no type chosen
   * yet, which submit rejects.
   */
  private String type;
  /**
   * Holds the raw aliases text; its isValid result gates submit, and its getValue is what gets
   * stored on the draft prototype.
   */
  private AliasTokenizer aliasTokenizer;

  /**
   * Constructors differ only in which of controller, parent and parameters they pass on; the two
   * without a template name use "SelectFieldTypeStep".
   */
  public SelectFieldTypeStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectFieldTypeStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectFieldTypeStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectFieldTypeStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectFieldTypeStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectFieldTypeStep", templateParameters);
  }

  public SelectFieldTypeStep_HtmlTemplateComponent() {
    super(null, null, "SelectFieldTypeStep");
  }

  /**
   * The typeSelector widget's Load event is answered with JavaScript: the "prefix" and "skip"
   * event parameters are passed to gettypeSelectorData, and its output is sent back as an eval
   * response.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("typeSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = gettypeSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Each transactional method reads this executor; an inheriting executor lets them join an
   * already open session rather than open a new one.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Must run before rendering or submit, since it initialises every field the template binds to
   * and registers the submit callback.
   */
  protected void onEnter() {
    typeManager = (CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager");
    (((jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer) getTemplateParameters().get("callContainer"))).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      // Whatever the container passes as forward goes straight into submit, and submit's boolean
      // goes straight back to the container.
      public Boolean invoke(Boolean forward) {
        return submit(forward);
      }
    });
    // With no old prototype the name defaults to "New name"; otherwise the old prototype's "name"
    // property is read as a String.
    name = EntityOperations.equals(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype(), null) ? "New name" : (String) PrimitiveAssociationSemantics.get(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype(), "name", String.class, null);
    // A new prototype starts with no type (null), so the combobox renders empty; an existing one
    // starts with its current type's name.
    type = EntityOperations.equals(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype(), null) ? null : (((jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype(), "CustomFieldPrototype")).getType(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype())).getName();
    // A fresh tokenizer is made on every entry; it only receives a value when an old prototype
    // exists, copied from that prototype's "aliases" property.
    aliasTokenizer = new AliasTokenizer();
    if (!(EntityOperations.equals(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype(), null))) {
      aliasTokenizer.setValue((String) PrimitiveAssociationSemantics.get(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype(), "aliases", String.class, null));
    }
  }

  /**
   * Writes the panel markup in document order; each increaseIndent is matched by a decreaseIndent
   * before the matching closing tag, so the indentation is only right if opening and closing steps
   * stay paired.
   */
  protected void renderTemplate(Map<String, Object> templateParams, TBuilderContext builderContext) {
    // The outer id comes from an "id" parameter if given, else from the component's labeled name
    // for "sfts"; it is also the element the framework refreshes.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sfts"));
    setRefreshElementId(id);
    // When tryRenderHidden reports it has handled rendering, none of the form markup below is
    // emitted.
    if (tryRenderHidden(templateParams, builderContext, id)) {
      return;
    }


    // Outer panel div, tagged with the "sfts" reference path so client code can map it back to
    // this component.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sfts"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sfts"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Label for the name input; its "for" attribute is derived from the "nameSelector" name, just
    // as the input's id is.
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameSelectorLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelectorLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector")));
    builderContext.append("\">Field name</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue both returns the text the input shows and records a populator; that
    // populator is the only path in this class by which a posted nameSelector value reaches the
    // name field that submit validates.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) (((SelectFieldTypeStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).name)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>) _bv;
        (((SelectFieldTypeStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).name = ((String) (__bv.getParameterValue(String.class)));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Second required pair, holding the type combobox.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typeSelectorLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelectorLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector")));
    builderContext.append("\">Field type</label>");
    builderContext.appendNewLine();

    // The type value is registered once, before the combobox markup, because the same string feeds
    // both the wrapper's _valueId and the inner input's value and valueId.
    String value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) (((SelectFieldTypeStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).type)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>) _bv;
        (((SelectFieldTypeStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).type = ((String) (__bv.getParameterValue(String.class)));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector"), true), false);
    builderContext.appendIndent();
    // The combobox is a div of class "combobox" whose _valueId carries the current type name; its
    // items are supplied later by the Load handler, not rendered here.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typeSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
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
    // getTypesToShow runs during rendering, inside its own transaction when none is inherited. It
    // can only be empty in the can-change-type branch, when every type is hidden, because the
    // other branch always appends the old type.
    if (Sequence.fromIterable(((SelectFieldTypeStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTypesToShow()).isEmpty()) {
      builderContext.append(" disabled=\"true\"");
    }

    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // The "empty" class marks an input with no selected type, e.g. a new prototype before any type
    // was posted.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A null value shows as ""; otherwise the identity renderer shows the type name exactly as
    // stored.
    builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String type) {
        return type;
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
    // Arrow link shown beside the combobox input.
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();


    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // The aliases pair lacks the jt-fieldset-required class, unlike the name and type pairs, and
    // submit accepts aliases whenever the tokenizer reports them valid.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAliasesLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliasesLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliases")));
    builderContext.append("\">Aliases</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliases"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAliases"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliases"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Aliases bind through the tokenizer rather than a plain field: the shown value comes from
    // getValue and the posted value goes back in through setValue.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) (((SelectFieldTypeStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).aliasTokenizer.getValue())), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>) _bv;
        (((SelectFieldTypeStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).aliasTokenizer.setValue(((String) (__bv.getParameterValue(String.class))));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliases"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Hint text shown under the aliases input.
    builderContext.append("<div class=\"jt-fieldset-descr\">Comma-separated list of aliases to use in search queries and commands</div>");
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
   * Returns true when the step may be left and false when it must stay, with an error already
   * queued as a command response. Validation stops at the first failing rule, so only one message
   * is shown at a time.
   */
  public boolean submit(boolean forward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A session is opened only when the thread has none or has one other than the executor's;
    // otherwise this call joins the running session and leaves closing it to its owner.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Moving backwards skips all validation: the builder's scenario is set to
      // WAIT_FOR_REFINEMENT and the step is accepted.
      if (!forward) {
        ((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).setScenario(Scenario.WAIT_FOR_REFINEMENT);
        return true;
      }
      // StringUtils.trim returns null for null, and isEmpty treats null as empty, so a null name
      // and a name like "   " (trimmed to "") both get the "can not be empty" message.
      String actualName = StringUtils.trim(name);
      if (StringUtils.isEmpty(StringUtils.trim(actualName))) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Field name can not be empty"));
        return false;
      }
      // The builder decides uniqueness; only the wording depends on the scenario, with a special
      // message when the field is being cloned (CLONE_OLD_CAN_CONVERT_TYPE).
      if (!(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).isValidName(StringUtils.trim(actualName)))) {
        if (((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getScenario() == Scenario.CLONE_OLD_CAN_CONVERT_TYPE) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "This field will be cloned for selected projects and should have the unique name"));
        } else {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Field name should be unique"));
        }
        return false;
      }
      // Names matching a predefined field name are rejected after the uniqueness check.
      if (PredefinedField.isPredefinedFieldName(actualName)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Field name clashes with predefined field name."));
        return false;
      }
      // A colon is rejected with a highlight on the nameSelector widget rather than a panel
      // message, e.g. "Priority:High" fails here.
      if (!(StringUtils.containsNone(StringUtils.trim(actualName), ":"))) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("nameSelector")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("nameSelector")).getWidgetId(), "Field name shouldn't contain character \":\"", true, true));
        return false;
      }

      // Reached only after the name passes every check, so a form with a bad name and no type
      // reports the name problem first.
      if (type == null) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should select type"));
        return false;
      }

      // Invalid aliases highlight the selectAliases widget, using the message that only letters
      // and numbers are allowed.
      if (!(aliasTokenizer.isValid())) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectAliases")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("selectAliases")).getWidgetId(), "Aliases should contain letters and numbers only", true, true));
        return false;
      }


      ((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).defineEditablePrototype(actualName, getCustomFieldType());
      // Runs only after every check has passed: defineEditablePrototype receives the trimmed name
      // and the type resolved by getCustomFieldType, then the tokenizer's text is stored as the
      // builder's draft prototype's "aliases" property.
      PrimitiveAssociationSemantics.set(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getDraftPrototype(), "aliases", aliasTokenizer.getValue(), String.class);

      return true;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // The finally block also runs on the early validation returns, so a session opened here is
      // always handed back to epilog.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Resolves the type name held in the type field to a CustomFieldType by scanning the manager's
   * types for the first name equal to it. Called from submit, it normally joins submit's session.
   */
  private CustomFieldType getCustomFieldType() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // isEqual compares names without a null check on either side, so a type with a null name is
      // never matched against a non-null type.
      return ListSequence.fromList(typeManager.getTypes()).where(new IWhereFilter<CustomFieldType>() {
        public boolean accept(CustomFieldType it) {
          return isEqual(it.getName(), type);
        }
      }).first();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Lists the type names the combobox may offer; which list depends on whether the builder's
   * scenario allows changing the type.
   */
  private Iterable<String> getTypesToShow() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // When the type may change, every non-hidden type is offered, in the manager's order.
      if (((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getScenario().canChangeType()) {
        return ListSequence.fromList(typeManager.getTypes()).where(new IWhereFilter<CustomFieldType>() {
          public boolean accept(CustomFieldType it) {
            return !(it.isHidden());
          }
        }).select(new ISelector<CustomFieldType, String>() {
          public String select(CustomFieldType it) {
            return it.getName();
          }
        });
      }
      // Otherwise only conversions from the old prototype's current type are offered; converters
      // are matched by reference equality on their source type and mapped to their target type's
      // name. This branch reads the old prototype's type, so it expects getOldPrototype to return
      // an entity here.
      List<String> types = ListSequence.fromList(((jetbrains.charisma.customfields.complex.common.CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).getConverters()).where(new IWhereFilter<jetbrains.charisma.customfields.complex.common.CustomFieldConverter>() {
        public boolean accept(jetbrains.charisma.customfields.complex.common.CustomFieldConverter it) {
          return it.getFrom() == (((jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype(), "CustomFieldPrototype")).getType(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype()));
        }
      }).select(new ISelector<jetbrains.charisma.customfields.complex.common.CustomFieldConverter, String>() {
        public String select(jetbrains.charisma.customfields.complex.common.CustomFieldConverter it) {
          return it.getTo().getName();
        }
      }).toListSequence();
      // The current type is appended last so it is always offered: for old type X with converters
      // X→Y, X→Z and W→X the list is [Y, Z, X].
      ListSequence.fromList(types).addElement(((jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype(), "CustomFieldPrototype")).getType(((jetbrains.charisma.customfields.ui.prototypeMaster.PrototypeBuilder) getTemplateParameters().get("builder")).getOldPrototype()).getName());
      return types;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds the JavaScript answer to the combobox's Load event: an array of option objects, one per
   * type from getTypesToShow, followed by a call that updates the typeSelector widget with it.
   */
  public String gettypeSelectorData(String prefix, Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      final Iterable<String> records = getTypesToShow();
      final boolean remote = false;
      final int step = 20;
      // Paging runs from 0 to the full count, so every record is written in one response; for
      // three types, page(0, 3) yields all three.
      final Wrappers._int to = new Wrappers._int(Sequence.fromIterable(records).count());
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // Identity renderer: each option's text is the type name itself.
          _FunctionTypes._return_P1_E0<? extends String,? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
            public String invoke(String type) {
              return type;
            }
          };
          for (String r : Sequence.fromIterable(records).page(from.value, to.value)) {
            // A comma is written before every element except the first, so one type yields [{...}]
            // and none yields [].
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // stringLiteral escapes the text so a type name cannot break out of the surrounding
            // double-quoted JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The option id is the type name passed through the typeConvertManager bean, and it is
            // escaped the same way as the text.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // The typeSelector widget's id is looked up so the client updates exactly this combobox
          // with the array a.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "typeSelector"))));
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
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Null-safe equality: two nulls are equal, and a null compared with a non-null value is not.
   */
  private static boolean isEqual(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
