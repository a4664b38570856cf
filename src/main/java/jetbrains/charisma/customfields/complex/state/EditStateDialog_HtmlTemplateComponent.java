/*
 * Renders a modal dialog for editing one state entity and handles its Ok and Cancel actions. The
 * dialog holds a required name text input, a resolved checkbox, a description textarea, a nested
 * field-style selector and Ok/Cancel buttons. showDlg must run first: it fixes the entity in the
 * state field, creating a new element in the given bundle when no entity is passed, stores the
 * save callback, and queues commands that load the template, show the dialog and focus the name
 * input. Each input is registered as a bound value whose populator writes the posted value back
 * into a property of state. save commits the session's changes, hides and unloads the dialog and
 * hands state to the callback; cancel aborts the changes and hides and unloads the dialog.
 */
package jetbrains.charisma.customfields.complex.state;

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
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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
 * The edited entity and the save callback live in instance fields, so they are kept between the
 * showDlg call and the later save or cancel event on this component; renderTemplate,
 * doBuildComponentTree and the populators reach state by casting the build context's current
 * template component back to this class.
 */
public class EditStateDialog_HtmlTemplateComponent extends TemplateComponent {

  public EditStateDialog_HtmlTemplateComponent(TemplateComponent tParentTemplateComponent, final String tName, final Map<String, Object> tParameters) {
    super(null, tParentTemplateComponent, tName, tParameters);
  }

  public EditStateDialog_HtmlTemplateComponent(TemplateComponent tParentTemplateComponent, final String tName) {
    super(null, tParentTemplateComponent, tName);
  }

  public EditStateDialog_HtmlTemplateComponent(TemplateActionController tController, final String tName, final Map<String, Object> tParameters) {
    super(tController, null, tName, tParameters);
  }

  public EditStateDialog_HtmlTemplateComponent(TemplateActionController tController, TemplateComponent tParent, final String tName, final Map<String, Object> tParameters) {
    super(tController, tParent, tName, tParameters);
  }

  /**
   * With neither a controller nor a parent, the component takes the fixed template name
   * EditStateDialog instead of a caller-supplied one.
   */
  public EditStateDialog_HtmlTemplateComponent(final Map<String, Object> tParameters) {
    super(null, null, "EditStateDialog", tParameters);
  }

  public EditStateDialog_HtmlTemplateComponent() {
    // root template component without parent
    super(null, null, "EditStateDialog");
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("cancelValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditStateDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("saveValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditStateDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        EditStateDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        EditStateDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  protected void createExecutor() {
    // save, cancel and showDlg all read this inherited executor field, so each of them runs its
    // body through a LongTransactionExecutor.
    executor = new LongTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext __buildCtx) {
    // An explicit id parameter, when present, replaces the generated labeled name; the same value
    // is set as the refresh element id, and if tryRenderHidden returns true the method returns
    // before writing any markup of its own.
    final String id = ParameterUtil.getParameterString("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("editStateDlg"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, __buildCtx, id)) return;

    // <div> 
    __buildCtx.appendIndent();
    // The outermost dialog div gets its ref path and checked id from the name editStateDlg, the
    // same name the action methods pass to getWidget when they show or hide the dialog.
    __buildCtx.append("<div");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("editStateDlg"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("editStateDlg"))));
    __buildCtx.append("\"");
    __buildCtx.append(" class=\"jt-panel jt-dialog\"");
    __buildCtx.append(">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <div> 
    __buildCtx.appendIndent();
    // The tools div holds only the two anchor links and is closed again before the title, so it
    // does not wrap the form.
    __buildCtx.append("<div class=\"jt-tools\">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <a> 
    __buildCtx.appendIndent();
    __buildCtx.append("<a");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("getFocus"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    __buildCtx.append("\"");
    __buildCtx.append(" class=\"jt-dialod-focus\"");
    __buildCtx.append(" href=\"javascript:void(0)\"></a>");
    __buildCtx.appendNewLine();
    // </a> 

    // <a> 
    __buildCtx.appendIndent();
    __buildCtx.append("<a");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("closeEditStateDlg"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("closeEditStateDlg"))));
    __buildCtx.append("\"");
    __buildCtx.append(" class=\"jt-dialog-close\"");
    __buildCtx.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    __buildCtx.appendNewLine();
    // </a> 

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();
    __buildCtx.appendIndent();
    __buildCtx.append("<div class=\"jt-panel-title\">State</div>");
    __buildCtx.appendNewLine();

    // <div> 
    __buildCtx.appendIndent();
    // From here on, every increaseIndent is matched by a decreaseIndent written before the
    // corresponding closing tag, which keeps the output indentation balanced across the nested
    // layout divs.
    __buildCtx.append("<div class=\"jt-bl-wrapper\">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <div> 
    __buildCtx.appendIndent();
    __buildCtx.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <div> 
    __buildCtx.appendIndent();
    __buildCtx.append("<div");
    __buildCtx.append(" class=\"jt-panel\"");
    __buildCtx.append(">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <div> 
    __buildCtx.appendIndent();
    __buildCtx.append("<div class=\"jt-bl-wrapper\">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <div> 
    __buildCtx.appendIndent();
    // This center column and the east column opened further down split the inner wrapper 73% to
    // 27%.
    __buildCtx.append("<div class=\"jt-bl-center\" style=\"width: 73%\">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <div> 
    __buildCtx.appendIndent();
    __buildCtx.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    __buildCtx.append(">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <label> 
    __buildCtx.appendIndent();
    __buildCtx.append("<label");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("valueNameLabel"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueNameLabel"))));
    __buildCtx.append("\"");
    __buildCtx.append(" for=\"");
    // The label's for attribute is built from the labeled name valueName, the same name the
    // following input uses for its name, ref path and id.
    __buildCtx.append(ParameterUtil.getParameterString("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueName")));
    __buildCtx.append("\">Name</label>");
    __buildCtx.appendNewLine();
    // </label> 

    // <input> 
    __buildCtx.appendIndent();
    __buildCtx.append("<input");
    __buildCtx.append(" name=\"");
    // The field is posted under this name; the value registration below reads the posted parameter
    // under the same labeled name.
    __buildCtx.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(__buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueName"))));
    __buildCtx.append("\"");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("valueName"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueName"))));
    __buildCtx.append("\"");
    __buildCtx.append(" class=\"jt-input\"");
    __buildCtx.append(" type=\"text\" value=\"");
    // The displayed value is state's name property, with null as the default when it is unset.
    // registerInputValue pairs this bound value with the posted parameter; on a post, the
    // populator stores the submitted string into state.name and then records a field binding for
    // state's id and the property name.
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.getCurrentTemplateComponent().registerInputValue(BoundValue.create((java.lang.String)PrimitiveAssociationSemantics.get(((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state, "name", String.class, null), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider __buildCtx) {
        BoundValue<String> typedBv = bv;
        PrimitiveAssociationSemantics.set(((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state, "name", typedBv.getParameterValue(String.class), String.class);
        typedBv.addFieldBinding(EntityFieldHandler.create(((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state.getId(), "name"));
      }
    }), ParameterUtil.getParameterStringWithPost(__buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueName"), true), false)));
    __buildCtx.append("\"/>");
    __buildCtx.appendNewLine();
    // </input> 

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();
    __buildCtx.appendIndent();
    __buildCtx.append("<div class=\"jt-fieldset-pair\"");
    __buildCtx.append(">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();

    // <label> 
    __buildCtx.appendIndent();
    __buildCtx.append("<label");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("isResolvedLabel"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("isResolvedLabel"))));
    __buildCtx.append("\"");
    __buildCtx.append(" for=\"");
    __buildCtx.append(ParameterUtil.getParameterString("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("isResolved")));
    __buildCtx.append("\">Resolved</label>");
    __buildCtx.appendNewLine();
    // </label> 

    // <input> 
    __buildCtx.appendIndent();
    __buildCtx.append("<input");
    __buildCtx.append(" name=\"");
    __buildCtx.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(__buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("isResolved"))));
    __buildCtx.append("\"");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("isResolved"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("isResolved"))));
    __buildCtx.append("\"");
    __buildCtx.append(" class=\"jt-input\"");
    __buildCtx.append(" type=\"checkbox\"");
    // The checked attribute is written only when InputUtil.toBoolean of the registered isResolved
    // value returns true; otherwise the checkbox renders unchecked.
    if (InputUtil.toBoolean(__buildCtx.getCurrentTemplateComponent().registerInputValue(BoundValue.create((java.lang.Boolean)PrimitiveAssociationSemantics.get(((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state, "isResolved", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider __buildCtx) {
        BoundValue<Boolean> typedBv = bv;
        // The posted value is read as a primitive boolean and stored through the Boolean property
        // type, and the binding that follows ties it to state's isResolved property.
        PrimitiveAssociationSemantics.set(((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state, "isResolved", typedBv.getParameterValue(boolean.class), Boolean.class);
        typedBv.addFieldBinding(EntityFieldHandler.create(((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state.getId(), "isResolved"));
      }
    }), ParameterUtil.getParameterStringWithPost(__buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("isResolved"), true), false))) {
      __buildCtx.append(" checked=\"checked\"");
    }
    __buildCtx.append("/>");
    __buildCtx.appendNewLine();
    // </input> 

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();
    __buildCtx.appendIndent();
    __buildCtx.append("<div class=\"jt-fieldset-pair\"");
    __buildCtx.append(">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();

    // <label> 
    __buildCtx.appendIndent();
    __buildCtx.append("<label");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("valueDescriptionLabel"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueDescriptionLabel"))));
    __buildCtx.append("\"");
    __buildCtx.append(" for=\"");
    __buildCtx.append(ParameterUtil.getParameterString("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription")));
    __buildCtx.append("\">Description</label>");
    __buildCtx.appendNewLine();
    // </label> 

    // <textarea> 
    __buildCtx.appendIndent();
    __buildCtx.append("<textarea");
    __buildCtx.append(" name=\"");
    __buildCtx.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(__buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"))));
    __buildCtx.append("\"");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("valueDescription"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"))));
    __buildCtx.append("\"");
    __buildCtx.append(" class=\"jt-input\"");
    __buildCtx.append(">");
    // When state has no description, the textarea is left empty. On post, the
    // populator writes the submitted text into state.description.
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.getCurrentTemplateComponent().registerInputValue(BoundValue.create((java.lang.String)PrimitiveAssociationSemantics.get(((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state, "description", String.class, ""), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider __buildCtx) {
        BoundValue<String> typedBv = bv;
        PrimitiveAssociationSemantics.set(((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state, "description", typedBv.getParameterValue(String.class), String.class);
        typedBv.addFieldBinding(EntityFieldHandler.create(((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state.getId(), "description"));
      }
    }), ParameterUtil.getParameterStringWithPost(__buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"), true), false)));
    __buildCtx.append("</textarea>");
    __buildCtx.appendNewLine();
    // </textarea> 

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();
    __buildCtx.appendIndent();
    // The east column holds the nested field-style selector and nothing else.
    __buildCtx.append("<div class=\"jt-bl-east\" style=\"width: 27%\">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();

    // The child gets one parameter, field, set to the edited entity. An old child named fss is
    // reused with fresh parameters when the build context has one; otherwise a new selector is
    // created under the current component, or created parameterless and then given the parameters
    // when there is no current component.
    TemplateComponent childTemplateComponent = null;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("field", ((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state);
    TemplateComponent __currentTemplateComponent = __buildCtx.getCurrentTemplateComponent();
    if (__currentTemplateComponent != null) {
      String childTemplateName = "fss";
      childTemplateComponent = __buildCtx.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(__currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // root template component without parent
      childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The child is given the ref name fss and attached to the parent under its template name
    // before it is rendered into the same build context, so its markup falls inside the east
    // column div.
    childTemplateComponent.setRefName("fss");
    {
      TemplateComponent parentComponent = __buildCtx.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    // render childTemplateComponent
    TemplateComponent.buildTemplateComponent(childTemplateComponent, __buildCtx);

    __buildCtx.appendNewLine();
    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();

    // These four closings end, in order, the inner jt-bl-wrapper, the inner jt-panel, the
    // full-width jt-bl-center and the outer jt-bl-wrapper, leaving only the dialog div open.
    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();
    __buildCtx.appendIndent();
    // The south region right-aligns its content, so the Ok and Cancel buttons sit at the right
    // edge of the dialog.
    __buildCtx.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();

    // <div> 
    __buildCtx.appendIndent();
    __buildCtx.append("<div");
    __buildCtx.append(" class=\"jt-panel\"");
    __buildCtx.append(">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <div> 
    __buildCtx.appendIndent();
    __buildCtx.append("<div class=\"jt-panel-content\">");
    __buildCtx.appendNewLine();
    __buildCtx.increaseIndent();
    // </div> 

    // <button> 
    __buildCtx.appendIndent();
    __buildCtx.append("<button");
    __buildCtx.append(" cn=\"");
    // The saveValue and cancelValue ref names are the widgets whose click events initEventHandlers
    // binds to save and cancel.
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("saveValue"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("saveValue"))));
    __buildCtx.append("\"");
    __buildCtx.append(" class=\"jt-button\"");
    __buildCtx.append(">Ok</button>");
    __buildCtx.appendNewLine();
    // </button> 

    // <button> 
    __buildCtx.appendIndent();
    __buildCtx.append("<button");
    __buildCtx.append(" cn=\"");
    __buildCtx.append(__buildCtx.getCurrentTemplateComponent().getRefPath("cancelValue"));
    __buildCtx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__buildCtx);
    __buildCtx.append(" id=\"");
    __buildCtx.append(HtmlStringUtil.html(__buildCtx.checkId("id", __buildCtx.getCurrentTemplateComponent().getFullLabeledInputName("cancelValue"))));
    __buildCtx.append("\"");
    __buildCtx.append(" class=\"jt-button\"");
    __buildCtx.append(">Cancel</button>");
    __buildCtx.appendNewLine();
    // </button> 

    __buildCtx.decreaseIndent();
    // The last four closings end the button panel content, the south panel, the south region and
    // finally the dialog div opened first.
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();

    __buildCtx.decreaseIndent();
    __buildCtx.appendIndent();
    __buildCtx.append("</div>");
    __buildCtx.appendNewLine();

  }


  /**
   * Builds the component tree without writing markup. It mirrors the fss child setup in
   * renderTemplate, passing the same field parameter, but attaches the child directly to the
   * current component, and in the no-parent case it uses the constructor that takes the parameter
   * map.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext __buildCtx) {
    TemplateComponent childTemplateComponent = null;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("field", ((EditStateDialog_HtmlTemplateComponent)__buildCtx.getCurrentTemplateComponent()).state);
    TemplateComponent __currentTemplateComponent = __buildCtx.getCurrentTemplateComponent();
    if (__currentTemplateComponent != null) {
      String childTemplateName = "fss";
      childTemplateComponent = __buildCtx.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(__currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      __currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // component is new to the tree (not reused from the old tree)
      childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the selector so its own children join the tree.
    TemplateComponent.buildComponentTree(childTemplateComponent, __buildCtx);

  }


  public void save() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession1 = transactionExecutor.getThreadSession();
    boolean needFinish = false;
    // A thread session that is missing or differs from the executor's session means this call owns
    // the transaction: prolog opens one, start begins it and epilog closes it in finally.
    // Otherwise the call joins the session already running and leaves it open.
    if (transientSession1 == null || transientSession1 != transactionExecutor.getSession()) {
      transientSession1 = transactionExecutor.prolog();
      needFinish = true;
    }
    try {
      if (needFinish) {
        transactionExecutor.start();
      }

      // The values the populators wrote into state are committed before the dialog is hidden, so
      // the callback receives the entity after the commit.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      // The dialog is hidden first, then the component's template is unloaded; both are queued as
      // command responses, the first on the dialog widget and the second on this component.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editStateDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editStateDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      // onSave is set only by showDlg, so save relies on showDlg having run on this instance.
      onSave.invoke(state);
    } catch (Throwable ex) {
      if (!needFinish) {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
      transactionExecutor.handleException(ex);
      throw new DoNothingException();
    } finally {
      if (needFinish) {
        transactionExecutor.epilog(transientSession1);
      }
    }
  }

  public void cancel() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession1 = transactionExecutor.getThreadSession();
    boolean needFinish = false;
    if (transientSession1 == null || transientSession1 != transactionExecutor.getSession()) {
      transientSession1 = transactionExecutor.prolog();
      needFinish = true;
    }
    try {
      if (needFinish) {
        transactionExecutor.start();
      }

      // intermediateAbort is the abort counterpart of the intermediateCommit in save, applied to
      // the same current session before the dialog is closed.
      DnqUtils.getCurrentTransientSession().intermediateAbort();

      // Cancel closes the dialog exactly as save does but never calls onSave.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editStateDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editStateDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (!needFinish) {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
      transactionExecutor.handleException(ex);
      throw new DoNothingException();
    } finally {
      if (needFinish) {
        transactionExecutor.epilog(transientSession1);
      }
    }
  }

  public void showDlg(final Entity value, Entity bundle, _FunctionTypes._void_P1_E0<? super Entity> saveCallback) {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession1 = transactionExecutor.getThreadSession();
    boolean needFinish = false;
    if (transientSession1 == null || transientSession1 != transactionExecutor.getSession()) {
      transientSession1 = transactionExecutor.prolog();
      needFinish = true;
    }
    try {
      if (needFinish) {
        transactionExecutor.start();
      }

      // A null value means a new state: the bundle is viewed through its StatesBundle persistent
      // class and asked to create an element. Any other value is edited in place, and bundle is
      // not used.
      state = (EntityOperations.equals(value, null) ? ((StatesBundleImpl)DnqUtils.<StatesBundleImpl>getPersistentClassInstance(bundle, "StatesBundle")).createElement("", bundle) : value);
      // The callback is stored for save to call later; it is not invoked here.
      onSave = saveCallback;
      // Three commands are queued in order: load this component's template, make the editStateDlg
      // dialog visible, then focus the valueName text input.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editStateDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editStateDlg")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("valueName")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("valueName")).getWidgetId()));
    } catch (Throwable ex) {
      if (!needFinish) {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
      transactionExecutor.handleException(ex);
      throw new DoNothingException();
    } finally {
      if (needFinish) {
        transactionExecutor.epilog(transientSession1);
      }
    }
  }

  /**
   * Set by showDlg and invoked by save with the edited entity.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * The entity being edited; populators write posted name, isResolved and description values into
   * it, and it is passed as the field parameter to the fss child.
   */
  private Entity state;
}
