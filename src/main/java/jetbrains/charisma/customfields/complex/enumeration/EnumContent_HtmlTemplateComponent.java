/*
 * Renders the values of one enumeration bundle, taken from the "bundle" template parameter, as an
 * HTML panel, and handles the clicks and reorder posts that come back from it. Before each render
 * a handler computes three things: whether the bundle is editable, whether another bundle exists
 * to copy from, and which values are not accessible. The render pass and the event guards then
 * read these fields. An empty bundle gets a message with add and copy links; a non-empty one gets
 * a header table and a sortable list of values with edit, issues and delete controls. Two child
 * dialogs, "editDialog" and "copyFrom", are attached by name so the add, edit and copy actions can
 * look them up, and each action method runs inside the component's executor, joining the current
 * session or opening its own.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent;
import jetbrains.charisma.service.EntityRemovedService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The three fields below are written only by the before-render handler and read by renderTemplate
 * and the handler guards, so a guard sees the state from the latest render rather than the current
 * one.
 */
@SuppressWarnings("unchecked")
public class EnumContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Decided by JobUtil for the bundle; it is the condition of every click and reorder handler,
   * hides the add and copy links, and drops the fifth column with its delete cells when false.
   */
  private boolean editable;
  /**
   * True when at least one EnumFieldsBundle other than the current one is stored; with only this
   * bundle present the exclusion leaves nothing and both copy links are left out.
   */
  private boolean canCopyFromBundle;
  /**
   * Values of the bundle shown as plain light text instead of links, in the name, issues and
   * delete cells alike.
   */
  private Iterable<Entity> notAccessibleFields;
  private IEntityListener<Entity> fieldListener;
  
  /**
   * The constructors hand a controller, a parent or both to the base class; the forms without a
   * name use the template name "EnumContent".
   */
  public EnumContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EnumContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EnumContent_HtmlTemplateComponent(TemplateActionController controller, String templateName, Map<String, Object> templateParameters) {
    super(controller, null, templateName, templateParameters);
  }

  public EnumContent_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, templateName, templateParameters);
  }

  public EnumContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EnumContent", templateParameters);
  }

  public EnumContent_HtmlTemplateComponent() {
    super(null, null, "EnumContent");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render so the flags read while building the HTML, and by the handler
    // conditions below, reflect the bundle at this render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        editable = JobUtil.getEditableAndListen((Entity)getTemplateParameters().get("bundle"), EnumContent_HtmlTemplateComponent.this);
        // queryGetAll lists every EnumFieldsBundle, exclude drops the current bundle, and the flag
        // is true if anything remains.
        canCopyFromBundle = !QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.queryGetAll("EnumFieldsBundle"), QueryOperations.singleton((Entity)getTemplateParameters().get("bundle"))));
        notAccessibleFields = JobUtil.getNotAccessibleFields((Entity)getTemplateParameters().get("bundle"));
      }
    };
    // "addValue" is the link inside the empty-enumeration message and "addValue2" the one above
    // the list; both open the edit dialog with a null value, which means adding. The third
    // function is the handler's condition and returns the editable flag from the last render.
    addEventHandler(new TemplateEventHandler(getWidget("addValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The check returns true once the bundle is gone and a redirect has been requested, so no
        // dialog is opened for a removed bundle.
        if (checkBundleIsNotRemoved()) {
          return;
        }
        editValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("addValue2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (checkBundleIsNotRemoved()) {
          return;
        }
        editValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("editValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The clicked link carries the value in its p0 attribute, read back here as parameter 0;
        // the value check also tests the bundle first, so one call guards both.
        if (checkValueIsNotRemoved(HtmlComponentUtil.getParameter(0, Entity.class))) {
          return;
        }
        editValue(HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Fired when the client reports a new order for the sortable "valuesOrder" list.
    addEventHandler(new TemplateEventHandler(getWidget("valuesOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (checkBundleIsNotRemoved()) {
          return;
        }
        // The counter sits in a wrapper because the anonymous visitor may only capture effectively
        // final locals yet must advance it per element.
        final Wrappers._int i = new Wrappers._int(0);
        // The posted values are read in their new order and each gets its position as ordinal, so
        // a posted order of B, A, C yields B 0, A 1 and C 2.
        ListSequence.fromList(ControllerOperations.<Entity>getLabeledInputValues(getWidget(ParameterUtil.getParameterString("valuesOrder")).getWidgetId(), Entity.class, true)).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "ordinal", i.value++, Integer.class);
          }
        });
        // Commits the new ordinals while keeping the current session open for the rest of the
        // request.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // "copyValuesFromBundle" is the link in the empty message and "copyValuesFromBundle2" the one
    // above the list; both go through copyFrom, which makes its own bundle check.
    addEventHandler(new TemplateEventHandler(getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Handles the delete call, taking the value from the "__param__v" event parameter; unlike the
    // handlers above it has no condition, and delete passes the editable flag on to
    // JobUtil.deleteField.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        delete(ControllerOperations.getEventParameter("__param__v", Entity.class));
      }
    });
  }

  /**
   * Each action method fetches this executor and either joins the thread's session or opens one
   * through it.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * The element id is the "id" parameter when given, otherwise the full labeled name of
   * "enumValues"; it is set as the refresh element id, and the refresh commands the handlers queue
   * use this component as their target.
   */
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the markup below is written.
    if (tryRenderHidden(templateParameters, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute holds a widget's reference path; the same widget names are used in
    // initEventHandlers, so renaming a widget means changing both places.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValues"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The empty branch is chosen from the bundle's "children" association typed as Field, while
    // the header count comes from getElements and the list from getSorted.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "children")))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Enumeration is empty. ");
      builderContext.appendNewLine();
      // Without edit rights the message ends after its first sentence.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addValue"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addValue"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add new value</a>");
        builderContext.appendNewLine();
        // The copy offer follows the add link only when another bundle exists, reading "Add new
        // value or copy values from another enumeration."
        if (canCopyFromBundle) {
          builderContext.appendIndent();
          builderContext.append("or");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
          builderContext.append("\"");

          HtmlComponentUtil.addTemplateParamAttributes(builderContext);

          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">copy values</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("from another enumeration.");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else {
      // Above a non-empty list the add and copy links sit side by side, separated by a light bar,
      // and the copy link gets a title in place of the longer wording.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addValue2"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addValue2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add value</a>");
        builderContext.appendNewLine();
        if (canCopyFromBundle) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"lightText\"> | </span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
          builderContext.append("\"");

          HtmlComponentUtil.addTemplateParamAttributes(builderContext);

          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Copy values from another enumeration"));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Copy values</a>");
          builderContext.appendNewLine();
        }
      }
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" class=\"sortable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The header and every row are separate tables declaring the same four columns plus, when
      // editable, a 6% fifth one, so cells line up down the list; a layout change to one needs the
      // same change in the other.
      builderContext.append("<col span=\"4\"/>");
      builderContext.appendNewLine();
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<col width=\"6%\"/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th class=\"dragable-title\"></th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Name");
      builderContext.append(" <span class=\"light\"> (");
      // The count is the size of the bundle's elements, so with three values the header reads
      // "Name (3 total)".
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((EnumFieldsBundleImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "EnumFieldsBundle")).getElements((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
      builderContext.append(" total)</span>");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Issues</th>");
      builderContext.appendNewLine();
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The hidden input is named after the widget's labeled input, the name under which the
      // neworder handler reads the posted values back.
      builderContext.append("<ul");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valuesOrder"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input type=\"hidden\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // Values come in getSorted order; each item's p0 and id are derived from the value so items
      // can be told apart when the order is posted.
      for (Entity value : ((EnumFieldsBundleImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "EnumFieldsBundle")).getSorted((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valuesOrder_si"));
        builderContext.append("\"");
        // p0 holds the value as converted to a string by the typeConvertManager bean, the form
        // handlers read back as parameter 0.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder_si"), value)));
        builderContext.append("\"");
        builderContext.append(" class=\"sortable\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<table");
        builderContext.append(" class=\"sortable-row\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<col span=\"4\"/>");
        builderContext.appendNewLine();
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<col width=\"6%\"/>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td class=\"dragable\"></td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The current component is cast back to this class to reach notAccessibleFields from the
        // before-render handler.
        if (QueryOperations.contains(((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).notAccessibleFields, value)) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(value, "name", String.class, null)));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editValue"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
          builderContext.append("\"");

          HtmlComponentUtil.addTemplateParamAttributes(builderContext);

          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editValue"), value)));
          builderContext.append("\"");
          builderContext.append(" class=\"underline-text ");
          // After the fixed underline class, the link's class list gets the value's colour from
          // FieldImpl.getMyColor.
          builderContext.append(((FieldImpl)DnqUtils.getPersistentClassInstance(value, "Field")).getMyColor(value));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(value, "name", String.class, null)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The description is HTML-escaped before output; an empty one gets a light "no
        // description" placeholder instead.
        if (StringUtils.isEmpty((String)PrimitiveAssociationSemantics.get(value, "description", String.class, "<no description>"))) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">no description</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(value, "description", String.class, "<no description>")));
          builderContext.appendNewLine();
        }
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if (QueryOperations.contains(((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).notAccessibleFields, value)) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">Issues</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // The link targets the "Issues" template with a "q" query built from the value by
          // EnumQueryBuilder, converted through typeConvertManager, and the whole URI is
          // HTML-escaped.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", new EnumQueryBuilder().toQuery(value), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\"");
          builderContext.append(">Issues</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // The delete cell exists only when editable, matching the fifth column and the blank
        // header cell.
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<td align=\"right\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          if (QueryOperations.contains(((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).notAccessibleFields, value)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">Delete</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            // The delete link carries the value in p0 and its name in p1, and both also go into
            // its id.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteField"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((String)PrimitiveAssociationSemantics.get(value, "name", String.class, null))));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteField"), value, (String)PrimitiveAssociationSemantics.get(value, "name", String.class, null))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // The edit dialog is reused from the previous render's children when one is named
    // "editDialog", otherwise created. Either way it gets a fresh empty parameter map and the ref
    // name that editValue uses to find it, and it is built inside the panel content before the
    // closing divs.
    Map<String, Object> cutemplate_0_map = new StringHashMap();
    final TemplateComponent chooseVarTypeDlgTemplate_parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent chooseVarTypeDlgTemplate = null;
    if (chooseVarTypeDlgTemplate_parent != null) {
      String childTemplateName = "editDialog";
      chooseVarTypeDlgTemplate = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (chooseVarTypeDlgTemplate == null) {
        chooseVarTypeDlgTemplate = new EditEnumValueDialog_HtmlTemplateComponent(chooseVarTypeDlgTemplate_parent, childTemplateName, cutemplate_0_map);
      } else {
        chooseVarTypeDlgTemplate.setTemplateParameters(cutemplate_0_map);
      }
    } else {
      chooseVarTypeDlgTemplate = new EditEnumValueDialog_HtmlTemplateComponent();
      chooseVarTypeDlgTemplate.setTemplateParameters(cutemplate_0_map);
    }
    chooseVarTypeDlgTemplate.setRefName("editDialog");
    final TemplateComponent chooseVarTypeDlgTemplate_parent_1 = builderContext.getCurrentTemplateComponent();
    if (chooseVarTypeDlgTemplate_parent_1 != null) {
      chooseVarTypeDlgTemplate_parent_1.addChildTemplateComponent(chooseVarTypeDlgTemplate.getTemplateName(), chooseVarTypeDlgTemplate);
    }
    AbstractWrapper wrapper_1 = new AbstractWrapper(chooseVarTypeDlgTemplate) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(chooseVarTypeDlgTemplate, builderContext);
    // The copy dialog goes through the same reuse-or-create steps under "copyFrom", the name
    // copyFrom looks it up by.
    Map<String, Object> cutemplate_1_map = new StringHashMap();
    final TemplateComponent copyFromDlg_parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent copyFromDlg = null;
    if (copyFromDlg_parent != null) {
      String childTemplateName = "copyFrom";
      copyFromDlg = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (copyFromDlg == null) {
        copyFromDlg = new CopyFromBundle_HtmlTemplateComponent(copyFromDlg_parent, childTemplateName, cutemplate_1_map);
      } else {
        copyFromDlg.setTemplateParameters(cutemplate_1_map);
      }
    } else {
      copyFromDlg = new CopyFromBundle_HtmlTemplateComponent();
      copyFromDlg.setTemplateParameters(cutemplate_1_map);
    }
    copyFromDlg.setRefName("copyFrom");
    final TemplateComponent copyFromDlg_parent_1 = builderContext.getCurrentTemplateComponent();
    if (copyFromDlg_parent_1 != null) {
      copyFromDlg_parent_1.addChildTemplateComponent(copyFromDlg.getTemplateName(), copyFromDlg);
    }
    AbstractWrapper wrapper_2 = new AbstractWrapper(copyFromDlg) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(copyFromDlg, builderContext);
    // These close the panel-content div and then the outer panel div, undoing the two indent
    // increases made when they were opened.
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
   * Builds the component tree without writing markup, attaching the same two dialogs under the
   * same names so the lookups in editValue and copyFrom resolve to them.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The incoming map is replaced, so neither dialog receives this component's parameters.
    templateParameters = new StringHashMap();
    final TemplateComponent chooseVarTypeDlgTemplate_parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent chooseVarTypeDlgTemplate = null;
    if (chooseVarTypeDlgTemplate_parent != null) {
      String childTemplateName = "editDialog";
      chooseVarTypeDlgTemplate = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (chooseVarTypeDlgTemplate != null) {
        chooseVarTypeDlgTemplate.setTemplateParameters(templateParameters);
      } else {
        chooseVarTypeDlgTemplate = new EditEnumValueDialog_HtmlTemplateComponent(chooseVarTypeDlgTemplate_parent, childTemplateName, templateParameters);
      }
      chooseVarTypeDlgTemplate_parent.addChildTemplateComponent(chooseVarTypeDlgTemplate.getTemplateName(), chooseVarTypeDlgTemplate);
    } else {
      // Without a current parent the dialog is created on its own and is not registered as a
      // child.
      chooseVarTypeDlgTemplate = new EditEnumValueDialog_HtmlTemplateComponent(templateParameters);
    }
    TemplateComponent.buildComponentTree(chooseVarTypeDlgTemplate, builderContext);
    templateParameters = new StringHashMap();
    final TemplateComponent copyFromDlg_parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent copyFromDlg = null;
    if (copyFromDlg_parent != null) {
      String childTemplateName = "copyFrom";
      copyFromDlg = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (copyFromDlg != null) {
        copyFromDlg.setTemplateParameters(templateParameters);
      } else {
        copyFromDlg = new CopyFromBundle_HtmlTemplateComponent(copyFromDlg_parent, childTemplateName, templateParameters);
      }
      copyFromDlg_parent.addChildTemplateComponent(copyFromDlg.getTemplateName(), copyFromDlg);
    } else {
      copyFromDlg = new CopyFromBundle_HtmlTemplateComponent(templateParameters);
    }
    TemplateComponent.buildComponentTree(copyFromDlg, builderContext);
  }

  /**
   * Deletes one value through JobUtil.deleteField and queues a refresh of this component. When the
   * thread has no session, or one not belonging to this executor, it opens, starts and closes its
   * own; otherwise it joins the running one.
   */
  public void delete(final Entity v) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTx;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownTx = true;
    } else {
      ownTx = false;
    }
    try {
      if (ownTx) {
        txExecutor.start();
      }
      // Returns early when the bundle or the value is gone, the check having already asked for a
      // redirect or refresh.
      if (checkValueIsNotRemoved(v)) {
        return;
      }
      JobUtil.deleteField(v, this, editable);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(EnumContent_HtmlTemplateComponent.this));
    } catch (Throwable ex) {
      if (ownTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened, so a joined session stays open for its
      // owner.
      if (ownTx) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Opens the "editDialog" child with the given value, null when adding, and the current bundle;
   * when the dialog calls back with an entity, the callback queues a refresh of this component.
   * The transaction handling matches delete.
   */
  private void editValue(final Entity value) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTx;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownTx = true;
    } else {
      ownTx = false;
    }
    try {
      if (ownTx) {
        txExecutor.start();
      }
      ((EditEnumValueDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("editDialog")).showDlg(value, (Entity)getTemplateParameters().get("bundle"), new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity v) {
          Widget.addCommandResponseSafe(EnumContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(EnumContent_HtmlTemplateComponent.this));
        }
      });
    } catch (Throwable ex) {
      if (ownTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownTx) {
        txExecutor.epilog(txSession);
      }
    }
  }


  /**
   * After a bundle check, opens the "copyFrom" child with the current bundle and every
   * EnumFieldsBundle, the current one included; its callback queues a refresh of this component.
   */
  private void copyFrom() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTx;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownTx = true;
    } else {
      ownTx = false;
    }
    try {
      if (ownTx) {
        txExecutor.start();
      }
      if (checkBundleIsNotRemoved()) {
        return;
      }
      ((CopyFromBundle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("copyFrom")).showDlg((Entity)getTemplateParameters().get("bundle"), QueryOperations.queryGetAll("EnumFieldsBundle"), new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity b) {
          Widget.addCommandResponseSafe(EnumContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(EnumContent_HtmlTemplateComponent.this));
        }
      });
    } catch (Throwable ex) {
      if (ownTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownTx) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Callers stop on true, which redirectIfRemoved returns when the bundle is gone, after asking
   * for a redirect with the message "Bundle was removed".
   */
  private boolean checkBundleIsNotRemoved() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTx;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownTx = true;
    } else {
      ownTx = false;
    }
    try {
      if (ownTx) {
        txExecutor.start();
      }

      // The target is the "CustomFieldsConfiguration" URI with the "#tab=Enumerations" fragment
      // appended.
      return EntityRemovedService.redirectIfRemoved((Entity)getTemplateParameters().get("bundle"), EnumContent_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "") + "#tab=Enumerations", "Bundle was removed");

    } catch (Throwable ex) {
      if (ownTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownTx) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Returns true when either the bundle or the given value is gone; the bundle check runs first
   * and its redirect takes precedence, then refreshIfRemoved handles the value with "Value was
   * removed".
   */
  private boolean checkValueIsNotRemoved(final Entity field) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTx;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownTx = true;
    } else {
      ownTx = false;
    }
    try {
      if (ownTx) {
        txExecutor.start();
      }
      // When this method's session is the executor's session, the nested check joins it instead of
      // opening another.
      if (checkBundleIsNotRemoved()) {
        return true;
      }
      return EntityRemovedService.refreshIfRemoved(field, EnumContent_HtmlTemplateComponent.this, "Value was removed");

    } catch (Throwable ex) {
      if (ownTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownTx) {
        txExecutor.epilog(txSession);
      }
    }
  }

}
