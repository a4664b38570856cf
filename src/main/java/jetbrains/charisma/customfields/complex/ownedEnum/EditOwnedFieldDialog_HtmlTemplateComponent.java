/*
 * Renders and drives a dialog that edits one field entity's name, owner and description, with a
 * nested FieldStyleSelector_HtmlTemplateComponent child that receives the same entity. showDlg
 * must run first: it picks or creates the entity, stores the onSave callback and caches the
 * candidate owners, then loads the template and shows the dialog. Rendering binds each input back
 * to the entity through value populators, and the owner combobox fetches pages of matching users
 * from getownerData through its Load event. Save commits the session and passes the entity to the
 * callback, cancel aborts it, and both then hide and unload the dialog. Each of the five public
 * methods runs its body inside the same executor-managed transaction wrapper.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldStyleSelector_HtmlTemplateComponent;
import jetbrains.charisma.customfields.complex.user.UserProjectCustomFieldImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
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
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditOwnedFieldDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback that save hands the edited entity to after committing; it is set only by showDlg, so
   * save before showDlg has nothing to invoke.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Entity being edited; assigned in showDlg and read by rendering, the populators, the child
   * component parameters, getRelevantUsers and save.
   */
  private Entity field;
  /**
   * Candidate owners computed once in showDlg and reused by every getownerData call, so the owner
   * list reflects the field's bundle at the moment the dialog opened.
   */
  private Iterable<Entity> relevantUsers;

  /**
   * Each constructor passes its arguments straight to TemplateComponent; the two that take no
   * template name use "EditOwnedFieldDialog", and those without a controller or parent pass null
   * for it.
   */
  public EditOwnedFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditOwnedFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditOwnedFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditOwnedFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditOwnedFieldDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditOwnedFieldDialog", templateParameters);
  }

  public EditOwnedFieldDialog_HtmlTemplateComponent() {
    super(null, null, "EditOwnedFieldDialog");
  }

  /**
   * The Save and Cancel buttons are wired twice: once to their widget click events and once to the
   * methodCall_save and methodCall_cancel event paths, and both routes end in the same save or
   * cancel method.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditOwnedFieldDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditOwnedFieldDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    // The owner combobox's Load event carries a search prefix and a skip value; the JavaScript
    // text built by getownerData is sent back as an eval response, which runs it on the client to
    // refill the list.
    addEventHandler(new TemplateEventHandler(getWidget("owner").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditOwnedFieldDialog_HtmlTemplateComponent.this.getownerData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        EditOwnedFieldDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditOwnedFieldDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditOwnedFieldDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Every method below wraps its body with this executor: it supplies the thread session, prolog,
   * start, epilog and exception handling.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The root element id is resolved once and registered through setRefreshElementId before the
    // hidden-render check, so it is set even when tryRenderHidden handles the output and the
    // method returns early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editOwnedField"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Each addressable element follows the same pattern: a cn attribute holding its ref path, the
    // template parameter attributes, and an HTML-escaped id passed through checkId under the
    // element's labeled input name; the widget names used here (save, cancel, owner, fieldName,
    // editOwnedField) are the ones the handlers and actions look up.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editOwnedField"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editOwnedField"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditDlg"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Owned Field</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Layout nests a full-width center panel that is split 73% and 27%: the left part holds the
    // name, owner and description inputs, the right part hosts the child component.
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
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
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 73%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fieldNameLabel"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldName")));
    builderContext.append("\">Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fieldName"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue pairs the entity's current name with the posted parameter for this input;
    // the populator writes the incoming value back into the entity's name property and records a
    // field binding for that entity id and property.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null), new ValuePopulator() {
      public void populate(BoundValue _bv, final ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;
        PrimitiveAssociationSemantics.set(EditOwnedFieldDialog_HtmlTemplateComponent.this.field, "name", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(EditOwnedFieldDialog_HtmlTemplateComponent.this.field.getId(), "name"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownerLabel"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner")));
    builderContext.append("\">Owner</label>");
    builderContext.appendNewLine();
    // The owner value is resolved once here, before the combobox markup, because the same entity
    // feeds the _valueId attribute, the empty CSS class, the visible text and the valueId
    // attribute below.
    final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(field, "owner"), new ValuePopulator() {
      public void populate(BoundValue _bv, final ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = _bv;
        // Sets the to-one owner link from the posted value converted to an Entity, then binds the
        // field's id and owner property the same way the text inputs do.
        DirectedAssociationSemantics.setToOne(EditOwnedFieldDialog_HtmlTemplateComponent.this.field, "owner", __bv.getParameterValue(Entity.class));
        __bv.addFieldBinding(EntityFieldHandler.create(EditOwnedFieldDialog_HtmlTemplateComponent.this.field.getId(), "owner"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("owner"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner"))));
    builderContext.append("\"");
    // The combobox carries the owner's converted id both on the outer div (_valueId) and on the
    // inner input (valueId).
    builderContext.append(" class=\"combobox\" _valueId=\"");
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no owner the input gets the empty class and shows the text <no user>, which matches the
    // leading entry getownerData puts in the dropdown list.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // Owner text is "me (visible name)" when the owner equals the current resident user and the
    // visible name with login otherwise; getownerData uses the same rule so the shown value
    // matches its list entry.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "<no user>" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        if (EntityOperations.equals(u, CurrentUserResidence.getResident())) {
          return "me (" + ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u) + ")";
        } else {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLogin(u);
        }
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("descriptionLabel"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("descriptionLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")));
    builderContext.append("\">Description</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(">");
    // A null stored description leaves the textarea empty. Otherwise the stored or posted text
    // fills the textarea.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(field, "description", String.class, null), new ValuePopulator() {
      public void populate(BoundValue _bv, final ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;
        PrimitiveAssociationSemantics.set(EditOwnedFieldDialog_HtmlTemplateComponent.this.field, "description", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(EditOwnedFieldDialog_HtmlTemplateComponent.this.field.getId(), "description"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"), true), false)));
    builderContext.append("</textarea>");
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
    builderContext.append("<div class=\"jt-bl-east\" style=\"width: 27%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The child component always receives the edited entity under the parameter name field.
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("field", field);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, an existing child named fss from the previous build is reused and
    // only its parameters are replaced, so its state survives re-rendering; otherwise a fresh
    // child is created under this parent.
    if (currentTemplateComponent != null) {
      final String childTemplateName = "fss";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is built standalone from the no-argument constructor
      // and given the parameters afterwards.
      childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set and the child registered with its parent before buildTemplateComponent
    // writes its markup into the same builder.
    childTemplateComponent.setRefName("fss");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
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
    // Button bar whose save and cancel widgets are the ones initEventHandlers binds click handlers
    // to.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
   HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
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
   * Builds the component tree without writing markup, reusing or creating the fss child in the
   * same way renderTemplate does, so the tree and the rendered HTML contain the same child.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("field", field);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "fss";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child is created with the parameter map constructor and is
      // not attached to any parent.
      childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  public void save() {
    ITransactionExecutor exec;
    TransientStoreSession tran;
    // When the executor's thread session is already its own session, the body runs inside it with
    // no new transaction; otherwise prolog opens one, start begins it and the finally block's
    // epilog closes it.
    if (!((executor.getThreadSession() != null && executor.getThreadSession() == executor.getSession()))) {
      exec = executor;
      tran = executor.prolog();
    } else {
      exec = null;
      tran = executor.getThreadSession();
    }
    try {
      if (exec != null) {
        exec.start();
      }
      // Pending changes in the current transient session, which include the values the populators
      // wrote into the field, are committed before the callback runs, so onSave receives the
      // entity in its committed state.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      onSave.invoke(field);
      // The dialog is hidden first and the template unloaded second, both as command responses
      // sent back with this request.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editOwnedField")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editOwnedField")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (exec != null) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (exec != null) {
        exec.epilog(tran);
      }
    }
  }

  public void cancel() {
    ITransactionExecutor exec;
    TransientStoreSession tran;
    if (!((executor.getThreadSession() != null && executor.getThreadSession() == executor.getSession()))) {
      exec = executor;
      tran = executor.prolog();
    } else {
      exec = null;
      tran = executor.getThreadSession();
    }
    try {
      if (exec != null) {
        exec.start();
      }
      // Aborting the session drops the pending changes the populators made to the field, and also
      // drops a new field created by showDlg if it was never committed in this session.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editOwnedField")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editOwnedField")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (exec != null) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (exec != null) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Pass a null _field to create a new element in the given bundle, or an existing entity to edit
   * it; bundle is only used in the null case.
   */
  public void showDlg(Entity _field, final Entity bundle, _FunctionTypes._void_P1_E0<? super Entity> _onSave) {
    ITransactionExecutor exec;
    TransientStoreSession tran;
    if (!((executor.getThreadSession() != null && executor.getThreadSession() == executor.getSession()))) {
      exec = executor;
      tran = executor.prolog();
    } else {
      exec = null;
      tran = executor.getThreadSession();
    }
    try {
      if (exec != null) {
        exec.start();
      }
      // A new element is created through OwnedFieldBundleImpl.createElement with an empty string
      // and the bundle, so the name input starts blank.
      field = (EntityOperations.equals(_field, null) ? ((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "OwnedFieldBundle")).createElement("", bundle) : _field);
      onSave = _onSave;
      // Must follow the field assignment, because getRelevantUsers reads the field's bundle link.
      relevantUsers = this.getRelevantUsers();
      // The template is loaded before the dialog is made visible and the name input is focused, so
      // both later responses target widgets that already exist on the client.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editOwnedField")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editOwnedField")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("fieldName")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("fieldName")).getWidgetId()));
    } catch (Throwable ex) {
      if (exec != null) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (exec != null) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the users who may own the field, derived from the projects that use the field's
   * bundle.
   */
  public Iterable<Entity> getRelevantUsers() {
    ITransactionExecutor exec;
    TransientStoreSession tran;
    if (!((executor.getThreadSession() != null && executor.getThreadSession() == executor.getSession()))) {
      exec = executor;
      tran = executor.prolog();
    } else {
      exec = null;
      tran = executor.getThreadSession();
    }
    try {
      if (exec != null) {
        exec.start();
      }
      // Finds every BundleProjectCustomField whose bundle link equals this field's bundle and
      // keeps the distinct projects they point to.
      Iterable<Entity> projects = QueryOperations.<Entity>selectDistinct(QueryOperations.<Entity>query(null, "BundleProjectCustomField", new LinkEqual("bundle", AssociationSemantics.<Entity>getToOne(field, "bundle"))), "project");
      if (QueryOperations.isEmpty(projects)) {
        // A bundle used by no project offers all users as owners.
        return QueryOperations.queryGetAll("User");
      } else {
        // Otherwise takes the distinct custom fields of those projects, keeps only the ones that
        // are UserProjectCustomField entities, and collects all users from them.
        return UserProjectCustomFieldImpl.selectAllUsers(QueryOperations.<Entity>intersect(QueryOperations.<Entity>selectManyDistinct(projects, "fields"), QueryOperations.queryGetAll("UserProjectCustomField")));
      }
    } catch (Throwable ex) {
      if (exec != null) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (exec != null) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds the JavaScript that refills the owner combobox with one page of matching users; a null
   * prefix is searched as an empty string and skip is handed to FilterUtil.skip as received.
   */
  public String getownerData(final String prefix, final Integer skip) {
    ITransactionExecutor exec;
    TransientStoreSession tran;
    if (!((executor.getThreadSession() != null && executor.getThreadSession() == executor.getSession()))) {
      exec = executor;
      tran = executor.prolog();
    } else {
      exec = null;
      tran = executor.getThreadSession();
    }
    try {
      if (exec != null) {
        exec.start();
      }
      // The search runs over the cached relevantUsers, so the list depends on showDlg having set
      // them.
      Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
        public Iterable<Entity> invoke(final String prefix) {
          return ((UserService) ServiceLocator.getBean("userService")).search(relevantUsers, prefix);
        }
      }.invoke((prefix == null ?
        "" :
        prefix
      ));
      boolean remote = true;
      // Pages hold 25 entries; to comes from FilterUtil.skip with the requested skip, the total
      // size and this step, and from comes from FilterUtil.substract of to and the step.
      final int step = 25;
      // Wrappers let the anonymous builder below read size, from and to, which are assigned after
      // the wrappers are created and so cannot be captured as plain final locals.
      final Wrappers._int size = new Wrappers._int(QueryOperations.getSize(records));
      final Wrappers._int to = new Wrappers._int(size.value);
      final Wrappers._int from = new Wrappers._int(0);
      to.value = FilterUtil.skip(skip, size.value, step);
      from.value = FilterUtil.substract(to.value, step);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // emptyValue is a non-empty constant, so the array always opens with a <no user> entry
          // whose id is empty, and every record entry after it is preceded by a comma.
          String emptyValue = "<no user>";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          // Same display rule as the rendered owner input: the current resident user appears as
          // "me (name)", others as visible name with login.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity u) {
              if (EntityOperations.equals(u, CurrentUserResidence.getResident())) {
                return "me (" + ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u) + ")";
              } else {
                return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLogin(u);
              }
            }
          };
          // The page is taken by skipping from records and keeping to minus from; for example from
          // 25 and to 50 yields the 26th through 50th match.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;

            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // Each entry's id is the user converted to a string by the typeConvertManager bean,
            // and every text and id goes through BaseHtmlStringUtil.stringLiteral before being
            // placed inside the quotes.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Calls update on the client object registered under the owner widget's id, passing the
          // entry array, the total match count, the page bounds and a flag.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "owner"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          // The flag is true only when the total match count is below 25.
          builderContext.append(Boolean.toString(size.value < 25));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);

      return data;
    } catch (Throwable ex) {
      if (exec != null) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (exec != null) {
        exec.epilog(tran);
      }
    }
  }

}
