/*
 * Renders and drives a modal dialog for editing one enum-value entity's name and description, with
 * a style selector beside the form. A caller first runs showDlg, which stores the entity (or
 * creates an empty one in the given bundle) and the save callback, loads the template, shows the
 * dialog and focuses the name input. During rendering, each input is registered with a populator,
 * so posted text is written back into the entity's "name" and "description" properties. The Ok and
 * Cancel buttons end in save or cancel. save commits the session's pending changes, closes the
 * dialog and hands the entity to the callback; cancel aborts the changes and closes it. All three
 * methods run inside the component's LongTransactionExecutor, reusing the thread's session when it
 * already belongs to that executor.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldStyleSelector_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the template named "EditEnumValueDialog". The two fields below are filled
 * only by showDlg and are read by rendering, the component-tree build and save.
 */
public class EditEnumValueDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback that save invokes with the edited entity. It is assigned only in showDlg, so save
   * relies on showDlg having run on this instance first.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Entity being edited. The input populators read and write its "name" and "description"
   * properties, and it is passed as the "field" parameter to the FieldStyleSelector child.
   */
  private Entity value;

  /**
   * The constructors only pick which of the controller, parent and template name to pass on. Where
   * a template name is not given, it defaults to "EditEnumValueDialog", and an absent controller
   * or parent is passed as null.
   */
  public EditEnumValueDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditEnumValueDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditEnumValueDialog", templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent() {
    super(null, null, "EditEnumValueDialog");
  }

  /**
   * Binds browser events to the two actions. Each action can be reached either by a click on its
   * button widget or by a named event path, and both routes end in the same save or cancel method.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("cancelValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        EditEnumValueDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("saveValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        EditEnumValueDialog_HtmlTemplateComponent.this.save();
      }
    }));

    // Event paths "methodCall_save" and "methodCall_cancel" let the client call save and cancel by
    // name, without a button click; they behave exactly like the click handlers above.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {

      @Override
      public void handle() {
        EditEnumValueDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {

      @Override
      public void handle() {
        EditEnumValueDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * The executor set here is the one that save, cancel and showDlg read through this.executor to
   * open, start and close their sessions.
   */
  @Override
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  /**
   * Writes the dialog's HTML into builderContext one fragment at a time. Each increaseIndent is
   * matched by a later decreaseIndent, and each opened div is closed in reverse order, so the
   * indentation and the nesting stay balanced. Elements that the server addresses get a cn ref
   * path, template-parameter attributes and an HTML-escaped id built from the same labeled name.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The root element id comes from the "id" parameter when one is supplied, and otherwise from
    // the full labeled input name of "editValueDlg". The same id is recorded as the refresh target
    // before anything is written.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editValueDlg"));
    this.setRefreshElementId(id);

    // If tryRenderHidden reports that it handled the output, no markup is written here at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");

    // cn carries the element's ref path, which ties this markup back to a widget of this
    // component.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editValueDlg"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // checkId receives the same labeled name as the id computed above, and its result is
    // HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editValueDlg"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    // Tool strip holding an empty focus anchor and a close anchor. Both use javascript:void(0)
    // hrefs, so clicking them does not navigate.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<a");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-dialod-focus\"");


    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<a");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditBuildDlg"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditBuildDlg"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-dialog-close\"");


    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    // Static panel title; it is written as literal HTML and is not escaped.
    builderContext.append("<div class=\"jt-panel-title\">Enum Value</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    // The outer wrapper's center column is 100% wide. Inside it, a second wrapper splits the space
    // 73% for the form and 27% for the style selector in the east column, and the button row
    // follows in a south region.
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");

    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 73%\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");

    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");

    // The name pair is marked with the jt-fieldset-required class; the description pair further
    // down is not.
    builderContext.append(" class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("label");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueNameLabel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueNameLabel"))));
    builderContext.append("\"");

    // The label's for attribute is computed with the same "id" parameter and labeled name that the
    // input below passes to checkId, so the label points at the input.
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName")));
    builderContext.append("\"");


    builderContext.append(">Name</");
    builderContext.append("label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("input");

    // The input name is the posted parameter name for "valueName"; the populator later reads the
    // submitted text from that parameter.
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName"))));
    builderContext.append("\"");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueName"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-input\"");

    builderContext.append(" type=\"text\"");

    builderContext.append(" value=\"");

    // registerInputValue receives a BoundValue wrapping the entity's current "name" (read with a
    // null default) together with a populator, plus the posted string for this field. The string
    // it returns is escaped and written as the value attribute. On a submit, the populator stores
    // the posted text into value's "name" property and records a field binding keyed by the entity
    // id and "name".
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "name", String.class, null), new ValuePopulator() {

      // Looks up the entity through the current template component rather than through the
      // enclosing instance, so it writes to whatever value that component holds when the post is
      // applied.
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedBoundValue = (BoundValue<String>) boundValue;
        PrimitiveAssociationSemantics.set(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "name", typedBoundValue.getParameterValue(String.class), String.class);
        typedBoundValue.addFieldBinding(EntityFieldHandler.create(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value.getId(), "name"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");

    builderContext.append(" class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("label");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueDescriptionLabel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescriptionLabel"))));
    builderContext.append("\"");

    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription")));
    builderContext.append("\"");


    builderContext.append(">Description</");
    builderContext.append("label>");
    builderContext.appendNewLine();

    // A textarea carries its content between the tags rather than in an attribute, so the bound
    // value is written right after the closing ">".
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("textarea");

    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"))));
    builderContext.append("\"");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueDescription"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-input\"");


    builderContext.append(">");

    // Same binding scheme as the name field, for "description". When the entity has no
    // description, the box stays empty (a text shown there would be saved with what one types).
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "description", String.class, null), new ValuePopulator() {

      // Mirrors the name populator, but writes the "description" property and binds the field
      // under "description".
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedBoundValue = (BoundValue<String>) boundValue;
        PrimitiveAssociationSemantics.set(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "description", typedBoundValue.getParameterValue(String.class), String.class);
        typedBoundValue.addFieldBinding(EntityFieldHandler.create(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value.getId(), "description"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"), true), false)));

    builderContext.append("</");
    builderContext.append("textarea>");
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

    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    // East column that holds the nested FieldStyleSelector component.
    builderContext.append("<div class=\"jt-bl-east\" style=\"width: 27%\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();

    // The child receives the edited entity under the key "field"; this must be the same entity the
    // form edits, so that the style it selects applies to it.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("field", ((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value);

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    TemplateComponent childTemplateComponent;

    // With a current component, a child kept from the previous render under "FieldStyleSelector"
    // is reused and given fresh parameters, so the child's state survives re-rendering; a new
    // child is created only when there is none. Without a current component, a parentless child is
    // built and given the parameters afterwards.
    if (currentTemplateComponent != null) {

      String childTemplateName = "FieldStyleSelector";

      TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

      if (oldChildTemplateComponent == null) {
        childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent = oldChildTemplateComponent;
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    final TemplateComponent newChildTemplateComponent = childTemplateComponent;

    // The ref name gives the child a fixed address under this dialog whether it was reused or
    // newly created.
    newChildTemplateComponent.setRefName("FieldStyleSelector");

    // Registration under the child's template name happens only when a current component exists.
    // buildTemplateComponent then renders the child's markup inline, at the current indent.
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();

    if (currentTemplateComponent1 != null) {

      currentTemplateComponent1.addChildTemplateComponent(newChildTemplateComponent.getTemplateName(), newChildTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(newChildTemplateComponent, builderContext);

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

    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    // Right-aligned south region holding the Ok (saveValue) and Cancel (cancelValue) buttons.
    // Their ids match the widgets that initEventHandlers listens to for clicks.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");

    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("button");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveValue"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveValue"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-button\"");


    builderContext.append(">Ok</");
    builderContext.append("button>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("button");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelValue"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelValue"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-button\"");


    builderContext.append(">Cancel</");
    builderContext.append("button>");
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

    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the same FieldStyleSelector child as renderTemplate, reusing an old child when one
   * exists, but only links it into the component tree and writes no HTML. This keeps the tree
   * consistent with what rendering would produce.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("field", ((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value);

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    TemplateComponent childTemplateComponent;

    if (currentTemplateComponent != null) {

      String childTemplateName = "FieldStyleSelector";

      TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

      if (oldChildTemplateComponent != null) {
        childTemplateComponent = oldChildTemplateComponent;
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike in renderTemplate, registration here sits inside the branch that has a current
      // component, and no ref name is set.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child is built through the constructor that takes only
      // the parameter map, so it gets the default template name.
      childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    final TemplateComponent newChildTemplateComponent = childTemplateComponent;
    TemplateComponent.buildComponentTree(newChildTemplateComponent, builderContext);
  }

  /**
   * Commits the edits and closes the dialog. Because the commit comes first, a failure there
   * leaves the dialog open and never reaches the callback.
   */
  public void save() {
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession currentSession = transactionExecutor.getThreadSession();
    // An existing session is reused only if it is both the thread's session and the executor's own
    // session. In that case no prolog, start or epilog runs here; otherwise this method opens the
    // session, starts it and always finishes it in the finally block.
    final boolean hadCurrentSession = (currentSession != null && currentSession == transactionExecutor.getSession());
    if (!hadCurrentSession) {
      currentSession = transactionExecutor.prolog();
    }
    try {
      if (!hadCurrentSession) {
        transactionExecutor.start();
      }
      // Commits the session's pending changes, including the name and description that the
      // populators wrote into value.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Queues a client command that hides the dialog element, looked up by its "editValueDlg"
      // widget; the next line queues unloading the template.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editValueDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editValueDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(EditEnumValueDialog_HtmlTemplateComponent.this, HtmlTemplate.unload(EditEnumValueDialog_HtmlTemplateComponent.this));
      // The callback receives the same entity that was edited and committed. For a value created
      // in showDlg, this is the new element.
      EditEnumValueDialog_HtmlTemplateComponent.this.onSave.invoke(value);
    } catch (Throwable ex) {
      if (!hadCurrentSession) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) throw (RuntimeException) ex;
      throw new RuntimeException(ex);
    } finally {
      if (!hadCurrentSession) {
        transactionExecutor.epilog(currentSession);
      }
    }
  }

  /**
   * Same session handling as save, but it aborts instead of committing and invokes no callback.
   */
  public void cancel() {
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession currentSession = transactionExecutor.getThreadSession();
    final boolean hadCurrentSession = (currentSession != null && currentSession == transactionExecutor.getSession());
    if (!hadCurrentSession) {
      currentSession = transactionExecutor.prolog();
    }
    try {
      if (!hadCurrentSession) {
        transactionExecutor.start();
      }
      // Aborts the current transient session's pending changes instead of committing them, so form
      // input applied since the last intermediate commit is not kept by this step.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Hides the dialog and unloads the template, in the same order as save.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editValueDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editValueDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(EditEnumValueDialog_HtmlTemplateComponent.this, HtmlTemplate.unload(EditEnumValueDialog_HtmlTemplateComponent.this));
    } catch (Throwable ex) {
      if (!hadCurrentSession) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) throw (RuntimeException) ex;
      throw new RuntimeException(ex);
    } finally {
      if (!hadCurrentSession) {
        transactionExecutor.epilog(currentSession);
      }
    }
  }

  /**
   * Opens the dialog for newValue, or for a fresh element when newValue is null. For example,
   * showDlg(null, bundle, h) creates an element named "" in bundle, edits it, and save later
   * passes it to h.
   */
  public void showDlg(final Entity newValue, final Entity bundle, final _FunctionTypes._void_P1_E0<? super Entity> saveHandler) {
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession currentSession = transactionExecutor.getThreadSession();
    final boolean hadCurrentSession = (currentSession != null && currentSession == transactionExecutor.getSession());
    if (!hadCurrentSession) {
      currentSession = transactionExecutor.prolog();
    }
    try {
      if (!hadCurrentSession) {
        transactionExecutor.start();
      }
      // For a null newValue, the bundle's persistent class "EnumFieldsBundle" creates the element
      // with the empty name "" inside that bundle; otherwise the given entity is edited in place.
      this.value = (EntityOperations.equals(newValue, null) ? ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).createElement("", bundle) : newValue);
      // Stored before the client commands are queued, so a later save calls the handler from this
      // call.
      onSave = saveHandler;
      // The template is loaded before the dialog is made visible and the name input is focused, so
      // both later commands refer to widgets that exist on the client.
      Widget.addCommandResponseSafe(EditEnumValueDialog_HtmlTemplateComponent.this, HtmlTemplate.load(EditEnumValueDialog_HtmlTemplateComponent.this));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editValueDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editValueDlg")).getWidgetId(), true));
      // Puts the cursor into the name input, the field that the form marks as required.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("valueName")), HtmlTextComponent.focus(this.getWidget(ParameterUtil.getParameterString("valueName")).getWidgetId()));
    } catch (Throwable ex) {
      if (!hadCurrentSession) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) throw (RuntimeException) ex;
      throw new RuntimeException(ex);
    } finally {
      if (!hadCurrentSession) {
        transactionExecutor.epilog(currentSession);
      }
    }
  }
}
