/*
 * Renders the fields of the bundle entity passed as the "bundle" template parameter as an HTML
 * panel, and handles the clicks that add, edit, delete or copy those fields. Before each render,
 * state is recomputed into instance fields: whether the bundle is editable, whether another
 * OwnedFieldBundle exists to copy from, which fields are not accessible, and the row-striping
 * flag. renderTemplate writes either an empty-bundle message or a table with one row per sorted
 * field. It then builds the two dialog children, editDialog and copyFrom, which editField and
 * copyFrom later look up by name. Each action method runs inside the executor's transaction,
 * checks that the bundle or value still exists, and ends by queueing a refresh of this component.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent;
import jetbrains.charisma.service.EntityRemovedService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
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
 * The click handlers and delete read instance fields such as editable, so they see the values left
 * by the most recent before-render pass.
 */
public class OwnedFieldsBundleContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping flag. It is reset to true before each render and negated by isOdd once per table
   * row.
   */
  private boolean odd;
  /**
   * Starts true from initTemplateProperties and is replaced before each render. It decides whether
   * the add, copy, edit and delete controls are written, is the guard value returned for every
   * click handler, and is passed on to JobUtil.deleteField.
   */
  private boolean editable;
  /**
   * True only when some OwnedFieldBundle other than the current bundle exists, so the copy links
   * are offered only when there is a source to copy from.
   */
  private boolean canCopyFromBundle;
  /**
   * Fields of the bundle that, in editable mode, are shown as grey text with no edit or delete
   * link; recomputed on each render.
   */
  private Iterable<Entity> notAccessibleFields;
  private IEntityListener<Entity> entityListener;

  /**
   * These constructors pass the parent component and/or action controller through to
   * TemplateComponent; the ones without a template name use "OwnedFieldsBundleContent".
   */
  public OwnedFieldsBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OwnedFieldsBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OwnedFieldsBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OwnedFieldsBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Builds an instance with no parent or controller. The parameter map must carry the "bundle"
   * entity, which the before-render handler and renderTemplate both read and cast.
   */
  public OwnedFieldsBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OwnedFieldsBundleContent", templateParameters);
  }

  public OwnedFieldsBundleContent_HtmlTemplateComponent() {
    super(null, null, "OwnedFieldsBundleContent");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render, so the fields read by renderTemplate and the click handlers reflect
    // the bundle's current state. odd is reset to true here so striping restarts on every render:
    // the first isOdd call flips it to false, leaving the first row unmarked and marking the
    // second as odd.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {

        // JobUtil computes the editable flag from the bundle and is also handed this component.
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.editable = JobUtil.getEditableAndListen((Entity) OwnedFieldsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"), OwnedFieldsBundleContent_HtmlTemplateComponent.this);
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.odd = true;
        // Queries all OwnedFieldBundle entities, excludes the current bundle and tests the rest
        // for emptiness. With only this bundle stored the result is empty and the flag is false;
        // with one more bundle it is true.
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.canCopyFromBundle = !QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.queryGetAll("OwnedFieldBundle"), QueryOperations.singleton((Entity) OwnedFieldsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"))));
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.notAccessibleFields = JobUtil.getNotAccessibleFields((Entity) OwnedFieldsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"));

      }
    };
    // Handler for the "Add new value" link, which is shown only when the bundle has no fields. The
    // bundle check runs first, so a removed bundle stops the action before the dialog opens;
    // editField(null) opens the dialog for a new field.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("createNewField").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {

        if (OwnedFieldsBundleContent_HtmlTemplateComponent.this.checkBundleIsNotRemoved()) {
          return;
        }
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.editField(null);

      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      // The guard function returns editable, the same flag that decides whether the link is
      // rendered at all.
      public Boolean invoke() {
        return OwnedFieldsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    // Same action for the "Add value" link rendered above a non-empty table. It needs its own
    // widget name because the two links come from different branches of renderTemplate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("createNewField2").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {

        if (OwnedFieldsBundleContent_HtmlTemplateComponent.this.checkBundleIsNotRemoved()) {
          return;
        }
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.editField(null);

      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return OwnedFieldsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    // Edit link handler. Parameter 0 is the field entity that rendering encoded into the link's p0
    // attribute. checkValueIsNotRemoved checks the bundle first and then the field, and a true
    // result stops before the dialog opens.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {

        if (OwnedFieldsBundleContent_HtmlTemplateComponent.this.checkValueIsNotRemoved(HtmlComponentUtil.getParameter(0, Entity.class))) {
          return;
        }
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.editField(HtmlComponentUtil.getParameter(0, Entity.class));

      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return OwnedFieldsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    // The copy links from the empty-bundle message and from above the table both call copyFrom,
    // which does its own bundle-removed check.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {

        OwnedFieldsBundleContent_HtmlTemplateComponent.this.copyFrom();

      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return OwnedFieldsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {

        OwnedFieldsBundleContent_HtmlTemplateComponent.this.copyFrom();

      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return OwnedFieldsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    // Delete is wired as a method-call event rather than a widget click. The entity is read from
    // the event parameter "__param__b", named after the b parameter of delete, and delete itself
    // performs the removal checks.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_" + "delete")) {

      @Override
      public void handle() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.delete(ControllerOperations.<Entity>getEventParameter("__param__b", Entity.class));
      }

    });

  }

  @Override
  protected void createExecutor() {
    // Every transaction-wrapped method below takes its session handling from this executor through
    // the executor field.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void initTemplateProperties() {
    // Default value before the first before-render pass, which overwrites it.
    this.editable = true;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" template parameter when one is given, otherwise from the
    // component's labeled input name for "ownedFields". It is registered as the refresh element
    // id, and if tryRenderHidden returns true, nothing else is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFields"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // Outer panel div. It and the inner content div opened next stay open until the end of the
    // method, after both child dialogs are built inside them.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownedFields"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFields"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-panel");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append("jt-panel-content");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Reads the bundle's "children" association viewed as Field entities. An empty set chooses the
    // info paragraph; otherwise the table is written.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "children")))) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(" class=\"");
      builderContext.append("info");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Bundle has no fields. ");
      builderContext.appendNewLine();
      // Controls appear only in editable mode. The copy link also needs canCopyFromBundle, and the
      // surrounding words "or" and "from another bundle." are written only together with it.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewField"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewField"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append("javascript:void(0)");
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append("Add new value");
        builderContext.append("</a>");
        builderContext.appendNewLine();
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
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.append("copy value");
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("from another bundle.");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else {
      // Same controls in the non-empty branch, using the second widget names so that they map to
      // their own click handlers.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewField2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewField2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append("javascript:void(0)");
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append("Add value");
        builderContext.append("</a>");
        builderContext.appendNewLine();
        if (canCopyFromBundle) {
          builderContext.appendIndent();
          builderContext.append("|");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Copy fields from another bundle"));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.append("Copy value");
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" class=\"table");
      builderContext.append(" ");
      // The table's extra class is looked up from InlineClassIdMap by its key string rather than
      // written literally.
      builderContext.append(InlineClassIdMap.getInstance().getId("OwnedFieldsBundleContent_xlv8h1_b0b0a0a0a0a"));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Column layout is three data columns, plus a fourth 13% column only when editable. The
      // header and each row add a fourth cell under the same condition, so every row has three
      // cells, or four when editable.
      builderContext.append("<col");
      builderContext.append(" span=\"");
      builderContext.append("3");
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<col");
        builderContext.append(" width=\"");
        builderContext.append("13%");
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Name");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Owner");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Description");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.append("&nbsp;");
        builderContext.append("</th>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // Rows follow the order returned by the bundle's getSorted; the bundle entity is resolved to
      // its OwnedFieldBundleImpl in order to call it.
      for (Entity field : ((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "OwnedFieldBundle")).getSorted((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(" class=\"");
        // isOdd flips the flag on every call, so rows alternate. With odd reset to true, rows 1, 2
        // and 3 get no class, "odd", and no class.
        if (((OwnedFieldsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        // The name is placed in a nested one-cell table with class table-inner.
        builderContext.append("<table");
        builderContext.append(" class=\"table-inner\"");
        builderContext.append(">");
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.append("<td");
        builderContext.append(">");
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("");
          // A field listed in notAccessibleFields shows its name as grey text with no edit link.
          // Every other field gets an edit link whose p0 holds the field encoded by the
          // typeConvertManager bean, which the edit handler reads back as parameter 0.
          if (QueryOperations.contains(((OwnedFieldsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, field)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"");
            builderContext.append("lightText");
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(field)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), field)));
            builderContext.append("\"");
            builderContext.append(" class=\"");
            // The link's class is the color value that FieldImpl.getMyColor returns for this
            // field.
            builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getMyColor(field));
            builderContext.append("\"");
            builderContext.append(" href=\"");
            builderContext.append("javascript:void(0)");
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
        } else {
          // In read-only mode the name is plain HTML-escaped text.
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
          builderContext.appendNewLine();
        }
        builderContext.append("</td>");
        builderContext.append("</tr>");
        builderContext.append("</table>");
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"");
        // A null owner both greys the cell and prints "no owner". The same null test is repeated
        // for the cell content, so the class and the text always agree.
        if (EntityOperations.equals(AssociationSemantics.getToOne(field, "owner"), null)) {
          builderContext.append("lightText");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if (!EntityOperations.equals(AssociationSemantics.getToOne(field, "owner"), null)) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "owner"), "fullName", String.class, null)));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("no owner");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"");
        // An empty description gives a greyed cell and the literal "no description"; otherwise the
        // escaped stored text is shown. Both tests call the getter with identical arguments, so
        // they take matching branches.
        if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>"))) {
          builderContext.append("lightText");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>"))) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>")));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("no description");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // Action cell, present only when editable, matching the fourth column and header cell.
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<td");
          builderContext.append(" align=\"");
          builderContext.append("right");
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Inaccessible fields get an inert grey "Delete" label. Other fields get a Delete link
          // carrying the field in p0 and its name in p1, each encoded by the typeConvertManager
          // bean and HTML-escaped.
          if (QueryOperations.contains(((OwnedFieldsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, field)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"");
            builderContext.append("lightText");
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.append("Delete");
            builderContext.append("</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(field)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), field, (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null))));
            builderContext.append("\"");
            builderContext.append(" href=\"");
            builderContext.append("javascript:void(0)");
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.append("Delete");
            builderContext.append("</a>");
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
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // Builds the editDialog child. A child of that name left from the previous render is reused
    // with a fresh empty parameter map; otherwise a new one is created. The name must match the
    // lookup in editField.
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      String childTemplateName = "editDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new jetbrains.charisma.customfields.complex.ownedEnum.EditOwnedFieldDialog_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new jetbrains.charisma.customfields.complex.ownedEnum.EditOwnedFieldDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The child is registered with the current component under its template name, which is how
    // getChildrenTemplateComponents finds it later.
    childTemplateComponent.setRefName("editDialog");
    parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Wraps the child in a wrapper whose shouldRenderUnWrapped returns false; the wrapper object
    // itself is not stored.
    new AbstractWrapper(childTemplateComponent) {

      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Writes the dialog's markup inside the inner content div, after the table or the message.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    TemplateComponent childTemplateComponent1;

    // The same steps build the copyFrom child, whose name must match the lookup in copyFrom.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent1 != null) {
      final String childTemplateName1 = "copyFrom";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent(parentTemplateComponent1, childTemplateName1, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("copyFrom");
    parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent1 != null) {
      parentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    new AbstractWrapper(childTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

    // Closes the inner content div and then the outer panel div opened at the start.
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
   * Builds the same two children, editDialog and copyFrom, without writing markup, reusing earlier
   * instances by name as renderTemplate does. Names and types here must stay in step with
   * renderTemplate and with the lookups in editField and copyFrom.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      String childTemplateName = "editDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new jetbrains.charisma.customfields.complex.ownedEnum.EditOwnedFieldDialog_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new jetbrains.charisma.customfields.complex.ownedEnum.EditOwnedFieldDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    TemplateComponent childTemplateComponent1;

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent1 != null) {
      String childTemplateName1 = "copyFrom";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent(parentTemplateComponent1, childTemplateName1, childTemplateParameters1);
      }
      parentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Called once per table row from renderTemplate; it negates odd and returns the new value. The
   * body follows the transaction pattern shared by the methods below: if the thread's session is
   * already the executor's session the work joins it, otherwise prolog, start and a finally epilog
   * bracket it.
   */
  private boolean isOdd() {
    ITransactionExecutor $txExecutor = executor;
    TransientStoreSession $threadSession = $txExecutor.getThreadSession();
    boolean $startedTransaction;
    if ($threadSession != null && $threadSession == $txExecutor.getSession()) {
      $startedTransaction = false;
    } else {
      $threadSession = $txExecutor.prolog();
      $startedTransaction = true;
    }
    try {
      if ($startedTransaction) {
        $txExecutor.start();
      }
      odd = !odd;
      return odd;

    } catch (Throwable ex) {
      // When this method started the transaction, the executor handles the exception and
      // DoNothingException is thrown. When it joined an outer transaction, the error propagates,
      // with checked exceptions wrapped in RuntimeException.
      if ($startedTransaction) {
        $txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if ($startedTransaction) {
        $txExecutor.epilog($threadSession);
      }
    }
  }

  /**
   * Entry point for the delete method-call event. The removal checks come first and return early
   * if the bundle or the field is gone. Otherwise the field is deleted through JobUtil with the
   * current editable flag, and a refresh of this component is queued as a command response.
   */
  public void delete(Entity b) {
    ITransactionExecutor $txExecutor = executor;
    TransientStoreSession $threadSession = $txExecutor.getThreadSession();
    boolean $startedTransaction;
    if ($threadSession != null && $threadSession == $txExecutor.getSession()) {
      $startedTransaction = false;
    } else {
      $threadSession = $txExecutor.prolog();
      $startedTransaction = true;
    }
    try {
      if ($startedTransaction) {
        $txExecutor.start();
      }


      // checkValueIsNotRemoved is itself wrapped; it joins this transaction when the thread
      // session it sees is the executor's session.
      if (checkValueIsNotRemoved(b)) {
        return;
      }
      JobUtil.deleteField(b, this, editable);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

    } catch (Throwable ex) {
      if ($startedTransaction) {
        $txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if ($startedTransaction) {
        $txExecutor.epilog($threadSession);
      }
    }
  }

  /**
   * Opens the editDialog child for the given field, or for a new field when field is null,
   * together with the bundle. The callback passed in queues a refresh of this component and
   * ignores its entity argument. The child is fetched by name and cast, so it must already exist
   * from a render or tree build.
   */
  private void editField(Entity field) {
    ITransactionExecutor $txExecutor = executor;
    TransientStoreSession $threadSession = $txExecutor.getThreadSession();
    boolean $startedTransaction;
    if ($threadSession != null && $threadSession == $txExecutor.getSession()) {
      $startedTransaction = false;
    } else {
      $threadSession = $txExecutor.prolog();
      $startedTransaction = true;
    }
    try {
      if ($startedTransaction) {
        $txExecutor.start();
      }


      ((EditOwnedFieldDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("editDialog")).showDlg(field, (Entity) getTemplateParameters().get("bundle"), new _FunctionTypes._void_P1_E0<Entity>() {

        public void invoke(Entity b) {


          Widget.addCommandResponseSafe(OwnedFieldsBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(OwnedFieldsBundleContent_HtmlTemplateComponent.this));

        }
      });

    } catch (Throwable ex) {
      if ($startedTransaction) {
        $txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if ($startedTransaction) {
        $txExecutor.epilog($threadSession);
      }
    }
  }

  /**
   * Rechecks the bundle, then opens the copyFrom dialog with the current bundle and a query of all
   * OwnedFieldBundle entities as candidate sources. Its callback ignores the chosen bundle and
   * queues a refresh of this component.
   */
  private void copyFrom() {
    ITransactionExecutor $txExecutor = executor;
    TransientStoreSession $threadSession = $txExecutor.getThreadSession();
    boolean $startedTransaction;
    if ($threadSession != null && $threadSession == $txExecutor.getSession()) {
      $startedTransaction = false;
    } else {
      $threadSession = $txExecutor.prolog();
      $startedTransaction = true;
    }
    try {
      if ($startedTransaction) {
        $txExecutor.start();
      }


      if (checkBundleIsNotRemoved()) {
        return;
      }

      ((CopyFromBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("copyFrom")).showDlg((Entity) getTemplateParameters().get("bundle"), QueryOperations.queryGetAll("OwnedFieldBundle"), new _FunctionTypes._void_P1_E0<Entity>() {

        public void invoke(Entity from) {

          Widget.addCommandResponseSafe(OwnedFieldsBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(OwnedFieldsBundleContent_HtmlTemplateComponent.this));

        }
      });

    } catch (Throwable ex) {
      if ($startedTransaction) {
        $txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if ($startedTransaction) {
        $txExecutor.epilog($threadSession);
      }
    }
  }

  /**
   * Returns the result of EntityRemovedService.redirectIfRemoved for the bundle, passing the
   * custom fields configuration page URL plus "#tab=Subsystems" and the message "Bundle was
   * removed". Every caller stops its action when this returns true.
   */
  private boolean checkBundleIsNotRemoved() {
    ITransactionExecutor $txExecutor = executor;
    TransientStoreSession $threadSession = $txExecutor.getThreadSession();
    boolean $startedTransaction;
    if ($threadSession != null && $threadSession == $txExecutor.getSession()) {
      $startedTransaction = false;
    } else {
      $threadSession = $txExecutor.prolog();
      $startedTransaction = true;
    }
    try {
      if ($startedTransaction) {
        $txExecutor.start();
      }


      return EntityRemovedService.redirectIfRemoved((Entity) getTemplateParameters().get("bundle"), this, UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "") + "#tab=Subsystems", "Bundle was removed");

    } catch (Throwable ex) {
      if ($startedTransaction) {
        $txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if ($startedTransaction) {
        $txExecutor.epilog($threadSession);
      }
    }
  }

  /**
   * True when either the bundle or the given field is gone. The bundle is checked first, so for a
   * removed bundle refreshIfRemoved is never called; otherwise refreshIfRemoved decides for the
   * field, with the message "Value was removed".
   */
  private boolean checkValueIsNotRemoved(Entity field) {
    ITransactionExecutor $txExecutor = executor;
    TransientStoreSession $threadSession = $txExecutor.getThreadSession();
    boolean $startedTransaction;
    if ($threadSession != null && $threadSession == $txExecutor.getSession()) {
      $startedTransaction = false;
    } else {
      $threadSession = $txExecutor.prolog();
      $startedTransaction = true;
    }
    try {
      if ($startedTransaction) {
        $txExecutor.start();
      }


      if (checkBundleIsNotRemoved()) {
        return true;
      }

      return EntityRemovedService.refreshIfRemoved(field, this, "Value was removed");

    } catch (Throwable ex) {
      if ($startedTransaction) {
        $txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if ($startedTransaction) {
        $txExecutor.epilog($threadSession);
      }
    }
  }

}
