/*
 * Renders a panel that lists the builds of the bundle passed as the "bundle" template parameter,
 * with links to add, edit, delete and copy builds when the bundle is editable. A before-render
 * handler fills the fields editable, odd, canCopyFromBundle and notAccessibleFields, and
 * renderTemplate reads them while it writes the HTML. Clicks on the rendered links reach handlers
 * that call editBuild, copyFrom or delete. The first two open the "editBuild" and "copyFrom" child
 * dialogs, which renderTemplate and doBuildComponentTree register; delete removes the build and
 * queues a refresh. Each action method runs its body through the component's transaction executor,
 * opening its own transaction only when the thread's session is not already that executor's
 * session.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.EntityRemovedService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Per-render state lives in the fields below. They are reset in the before-render handler, so
 * renderTemplate and the click handlers always read values computed for the current bundle rather
 * than values left over from an earlier render.
 */
public class BuildsBundleContent_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Decides whether the add, edit, delete and copy links are written at all. It is also the
   * condition function for every click handler, and delete passes it on to JobUtil.deleteField.
   */
  private boolean editable;
  /**
   * Row-striping toggle. It is set to true before rendering and flipped by each isOdd call, so the
   * first row gets no "odd" class, the second gets it, and so on.
   */
  private boolean odd;
  /**
   * True when at least one BuildsBundle other than the current one exists. Only then are the copy
   * links written.
   */
  private boolean canCopyFromBundle;
  /**
   * Builds that are listed but greyed out. For these, the name, Issues and Delete cells are plain
   * spans instead of links.
   */
  private Iterable<Entity> notAccessibleFields;
  private IEntityListener<Entity> entityListener;

  /**
   * Child constructor with no action controller of its own; the parent component supplies the
   * context.
   */
  public BuildsBundleContent_RootHtmlTemplateComponent(TemplateComponent parent, String id, Map<String, Object> inputMappings) {
    super(null, parent, id, inputMappings);
  }

  public BuildsBundleContent_RootHtmlTemplateComponent(TemplateComponent parent, String id) {
    super(null, parent, id);
  }

  /**
   * Constructor for a component driven directly by an action controller and without a parent.
   * initTemplateParameters then reads its parameters from that controller.
   */
  public BuildsBundleContent_RootHtmlTemplateComponent(TemplateActionController actionController, String id, Map<String, Object> inputMappings) {
    super(actionController, null, id, inputMappings);
  }

  public BuildsBundleContent_RootHtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parent, String id, Map<String, Object> inputMappings) {
    super(actionController, parent, id, inputMappings);
  }

  /**
   * Stand-alone constructor: no controller and no parent, with the id fixed to the template name
   * "BuildsBundleContent".
   */
  public BuildsBundleContent_RootHtmlTemplateComponent(Map<String, Object> inputMappings) {
    super(null, null, "BuildsBundleContent", inputMappings);
  }

  public BuildsBundleContent_RootHtmlTemplateComponent() {
    super(null, null, "BuildsBundleContent");
  }

  /**
   * Registers a before-render handler that fills the state fields, then one handler per clickable
   * link id written by renderTemplate. Each id string here must match the getRefPath name used
   * when the link is rendered, or the click reaches no handler.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The bundle is read from the template parameters, and this component is passed along with
        // it. onEnter has already refused a null bundle, so the cast value is present here.
        editable = JobUtil.getEditableAndListen((Entity) getTemplateParameters().get("bundle"), BuildsBundleContent_RootHtmlTemplateComponent.this);
        odd = true;
        // All BuildsBundle entities minus this bundle. For example, if this is the only bundle,
        // exclude leaves an empty query, isEmpty is true, and canCopyFromBundle becomes false,
        // which hides both copy links.
        canCopyFromBundle = !(QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.queryGetAll("BuildsBundle"), QueryOperations.singleton((Entity) getTemplateParameters().get("bundle")))));
        notAccessibleFields = JobUtil.getNotAccessibleFields((Entity) getTemplateParameters().get("bundle"));
      }
    };
    // "createNewBuild" is the link shown in the empty-bundle message. Passing null to editBuild
    // asks the dialog for a new build rather than an existing one.
    addEventHandler(new TemplateEventHandler(getWidget("createNewBuild").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A true result means the bundle is gone and the removal service has already reacted, so
        // the handler stops here.
        if (checkBundleIsNotRemoved()) {
          return;
        }
        editBuild(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Same action as createNewBuild, but for the "Add build" link written above the table once the
    // bundle has builds. The two ids come from different render branches, so both handlers are
    // needed.
    addEventHandler(new TemplateEventHandler(getWidget("createNewBuild2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (checkBundleIsNotRemoved()) {
          return;
        }
        editBuild(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // The clicked build arrives as parameter 0. It is parsed back from the p0 attribute that
    // renderTemplate writes with typeConvertManager.toString(b).
    addEventHandler(new TemplateEventHandler(getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Checks the bundle first and then the build itself, so a build deleted in another session
        // refreshes the panel instead of opening an editor for a missing entity.
        if (checkValueIsNotRemoved(HtmlComponentUtil.getParameter(0, Entity.class))) {
          return;
        }
        editBuild(HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // The copy handler calls copyFrom directly, because copyFrom performs the bundle removal check
    // inside its own transaction.
    addEventHandler(new TemplateEventHandler(getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Twin of copyValuesFromBundle for the "Copy builds" link shown next to "Add build" when the
    // table is present.
    addEventHandler(new TemplateEventHandler(getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Delete is reached through the method-call event path. The build comes from event parameter
    // "__param__b", converted to Entity, and is handed to delete, which performs its own removal
    // check.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__b", Entity.class));
      }
    });
  }

  /**
   * Every later use of the bundle parameter casts and dereferences it without a null check, so a
   * missing bundle must end the request here.
   */
  protected void onEnter() {
    // opened as a page without a bundle: there is nothing to edit
    if (getTemplateParameters().get("bundle") == null) {
      throw new PageNotFoundException("Bundle was not found or has been removed");
    }
  }

  /**
   * A root component gets a PerRequestTransactionExecutor, and a nested one gets an
   * InheritTransactionExecutor. The action methods below all route their work through this
   * executor field.
   */
  protected void createExecutor() {
    executor = (isRootComponent() ? new PerRequestTransactionExecutor() : new InheritTransactionExecutor());
  }

  /**
   * Writes an outer div with class jt-panel and an inner jt-panel-content. Inside, it writes
   * either an info paragraph for an empty bundle or the action links plus a build table, and then
   * the two child dialogs. The div id becomes the refresh target, so HtmlTemplate.refresh(this)
   * redraws this whole block.
   */
  protected void renderTemplate(Map<String, Object> inputMappings, TBuilderContext __context) {
    String __tag_id = ParameterUtil.getParameterString("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("builds"));
    setRefreshElementId(__tag_id);
    // When the component is to be rendered hidden, tryRenderHidden handles the output and nothing
    // below is written.
    if (tryRenderHidden(inputMappings, __context, __tag_id)) {
      return;
    }
    __context.appendIndent();
    __context.append("<div");
    __context.append(" cn=\"");
    __context.append(__context.getCurrentTemplateComponent().getRefPath("builds"));
    __context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context);
    __context.append(" id=\"");
    __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("builds"))));
    __context.append("\"");
    __context.append(" class=\"jt-panel\"");
    __context.append(">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<div class=\"jt-panel-content\">");
    __context.appendNewLine();
    __context.increaseIndent();
    // The emptiness test looks at the bundle's "children" association typed as Field. The row
    // count in the header, however, comes from BuildsBundleImpl.getElements.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany((Entity) __context.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "children")))) {
      __context.appendIndent();
      __context.append("<p class=\"info\">");
      __context.appendNewLine();
      __context.increaseIndent();
      __context.appendIndent();
      __context.append("Bundle has no builds. ");
      __context.appendNewLine();
      // Without edit rights, the empty-bundle message is just the text, with no add or copy links.
      if (editable) {
        __context.appendIndent();
        __context.append("<a");
        __context.append(" cn=\"");
        __context.append(__context.getCurrentTemplateComponent().getRefPath("createNewBuild"));
        __context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(__context);
        __context.append(" id=\"");
        __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("createNewBuild"))));
        __context.append("\"");
        __context.append(" href=\"javascript:void(0)\">Add new build</a>");
        __context.appendNewLine();
        // The "or … from another bundle." wording is written only alongside the copy link, so the
        // sentence stays whole when copying is not possible.
        if (canCopyFromBundle) {
          __context.appendIndent();
          __context.append("or");
          __context.appendNewLine();
          __context.appendIndent();
          __context.append("<a");
          __context.append(" cn=\"");
          __context.append(__context.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
          __context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__context);
          __context.append(" id=\"");
          __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
          __context.append("\"");
          __context.append(" href=\"javascript:void(0)\">copy builds</a>");
          __context.appendNewLine();
          __context.appendIndent();
          __context.append("from another bundle.");
          __context.appendNewLine();
        }
      }
      __context.decreaseIndent();
      __context.appendIndent();
      __context.append("</p>");
      __context.appendNewLine();
    } else {
      // Non-empty branch: the action links go above the table, separated by "|", and the copy link
      // only appears when canCopyFromBundle is true.
      if (editable) {
        __context.appendIndent();
        __context.append("<a");
        __context.append(" cn=\"");
        __context.append(__context.getCurrentTemplateComponent().getRefPath("createNewBuild2"));
        __context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(__context);
        __context.append(" id=\"");
        __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("createNewBuild2"))));
        __context.append("\"");
        __context.append(" href=\"javascript:void(0)\">Add build</a>");
        __context.appendNewLine();
        if (canCopyFromBundle) {
          __context.appendIndent();
          __context.append("|");
          __context.appendNewLine();
          __context.appendIndent();
          __context.append("<a");
          __context.append(" cn=\"");
          __context.append(__context.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
          __context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__context);
          __context.append(" id=\"");
          __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2"))));
          __context.append("\"");
          __context.append(" title=\"");
          __context.append(HtmlStringUtil.html("Copy builds from another bundle"));
          __context.append("\"");
          __context.append(" href=\"javascript:void(0)\">Copy builds</a>");
          __context.appendNewLine();
        }
      }
      __context.appendIndent();
      __context.append("<table class=\"table ");
      // The extra CSS class name is looked up from InlineClassIdMap by a fixed key rather than
      // written literally.
      __context.append(InlineClassIdMap.getInstance().getId("BuildsBundleContent_3mpbmy_b0b0a0a0a0a"));
      __context.append("\">");
      __context.appendNewLine();
      __context.increaseIndent();
      __context.appendIndent();
      __context.append("<col span=\"3\"/>");
      __context.appendNewLine();
      // The fourth column, header cell and delete cell are all written only when editable, so the
      // col, th and td counts stay in step in both modes.
      if (editable) {
        __context.appendIndent();
        __context.append("<col width=\"13%\"/>");
        __context.appendNewLine();
      }
      __context.appendIndent();
      __context.append("<tr>");
      __context.appendNewLine();
      __context.increaseIndent();
      __context.appendIndent();
      __context.append("<th class=\"align-center\">Name <span class=\"light\"> (");
      // The "(N total)" label counts the bundle elements returned by getElements. It is
      // HTML-escaped like every dynamic value in this method.
      __context.append(HtmlStringUtil.html(QueryOperations.getSize(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) __context.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "BuildsBundle")).getElements((Entity) __context.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
      __context.append(" total)</span></th>");
      __context.appendNewLine();
      __context.appendIndent();
      __context.append("<th class=\"align-center\">Assemble Date</th>");
      __context.appendNewLine();
      __context.appendIndent();
      __context.append("<th class=\"align-center\">Issues</th>");
      __context.appendNewLine();
      if (editable) {
        __context.appendIndent();
        __context.append("<th>&nbsp;</th>");
        __context.appendNewLine();
      }
      __context.decreaseIndent();
      __context.appendIndent();
      __context.append("</tr>");
      __context.appendNewLine();
      // Rows come from the same getElements query, restricted to type Build and sorted by
      // assembleDate.
      for (Entity b : QueryOperations.query(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) __context.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "BuildsBundle")).getElements((Entity) __context.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "Build", new SortByProperty(null, "assembleDate", false))) {
        __context.appendIndent();
        __context.append("<tr class=\"");
        // isOdd is called exactly once per row and flips the shared flag. With three builds, the
        // calls return false, true, false, so only the middle row gets class "odd". Calling it
        // anywhere else in the loop would shift the striping.
        if (((BuildsBundleContent_RootHtmlTemplateComponent) __context.getCurrentTemplateComponent()).isOdd()) {
          __context.append("odd");
        }
        __context.append("\">");
        __context.appendNewLine();
        __context.increaseIndent();
        __context.appendIndent();
        __context.append("<td align=\"center\"><table><tr><td>");
        // In read-only mode the name is plain text. In edit mode it is a link, or a grey span when
        // the build is in notAccessibleFields.
        if (editable) {
          __context.appendIndent();
          if (QueryOperations.contains(((BuildsBundleContent_RootHtmlTemplateComponent) __context.getCurrentTemplateComponent()).notAccessibleFields, b)) {
            __context.appendIndent();
            __context.append("<span");
            __context.append(" class=\"lightText\"");
            __context.append(">");
            __context.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null)));
            __context.append("</span>");
            __context.appendNewLine();
          } else {
            __context.appendIndent();
            __context.append("<a");
            __context.append(" cn=\"");
            __context.append(__context.getCurrentTemplateComponent().getRefPath("edit"));
            __context.append("\"");
            __context.append(" p0=\"");
            // p0 carries the build's string form. The edit handler reads it back as parameter 0.
            __context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(b)));
            __context.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(__context);
            __context.append(" id=\"");
            // Passing the build to checkId gives each row's edit link its own id, even though
            // every row shares the ref path "edit".
            __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("edit"), b)));
            __context.append("\"");
            __context.append(" href=\"javascript:void(0)\">");
            __context.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null)));
            __context.append("</a>");
            __context.appendNewLine();
          }
          __context.appendNewLine();
        } else {
          __context.appendIndent();
          __context.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null)));
          __context.appendNewLine();
        }
        __context.append("</td></tr></table></td>");
        __context.appendNewLine();
        __context.appendIndent();
        __context.append("<td align=\"center\">");
        __context.appendNewLine();
        __context.increaseIndent();
        __context.appendIndent();
        // The Long assembleDate is converted into the current user's time zone, taken from the
        // User record, and then printed with the "humanDate" formatter.
        __context.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(b, "assembleDate", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
        __context.appendNewLine();
        __context.decreaseIndent();
        __context.appendIndent();
        __context.append("</td>");
        __context.appendNewLine();
        __context.appendIndent();
        __context.append("<td align=\"center\">");
        __context.appendNewLine();
        __context.increaseIndent();
        // The Issues cell is shown in every mode, but it is a link only for accessible builds.
        if (QueryOperations.contains(((BuildsBundleContent_RootHtmlTemplateComponent) __context.getCurrentTemplateComponent()).notAccessibleFields, b)) {
          __context.appendIndent();
          __context.append("<span");
          __context.append(" class=\"lightText\"");
          __context.append(">Issues</span>");
          __context.appendNewLine();
        } else {
          __context.appendIndent();
          __context.append("<a");
          __context.append(" href=\"");
          // The link leads to the Issues template with a "q" query parameter built by
          // BuildQueryBuilder for this one build. The query is serialized through
          // typeConvertManager.
          __context.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", new BuildQueryBuilder().appendBundleElement(b).toQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          __context.append("\">Issues</a>");
          __context.appendNewLine();
        }
        __context.decreaseIndent();
        __context.appendIndent();
        __context.append("</td>");
        __context.appendNewLine();
        if (editable) {
          __context.appendIndent();
          __context.append("<td align=\"right\">");
          __context.appendNewLine();
          __context.increaseIndent();
          // Inaccessible builds show a grey "Delete" label with no handler attached, so no delete
          // event can be raised for them from this page.
          if (QueryOperations.contains(((BuildsBundleContent_RootHtmlTemplateComponent) __context.getCurrentTemplateComponent()).notAccessibleFields, b)) {
            __context.appendIndent();
            __context.append("<span");
            __context.append(" class=\"lightText\"");
            __context.append(">Delete</span>");
            __context.appendNewLine();
          } else {
            __context.appendIndent();
            __context.append("<a");
            __context.append(" cn=\"");
            __context.append(__context.getCurrentTemplateComponent().getRefPath("delete"));
            __context.append("\"");
            // p0 holds the build and p1 its name, both converted to strings. The id is made unique
            // per row from the build and name together.
            __context.append(" p0=\"");
            __context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(b)));
            __context.append("\"");
            __context.append(" p1=\"");
            __context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null))));
            __context.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(__context);
            __context.append(" id=\"");
            __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("delete"), b, (String) PrimitiveAssociationSemantics.get(b, "name", String.class, null))));
            __context.append("\"");
            __context.append(" href=\"javascript:void(0)\">Delete</a>");
            __context.appendNewLine();
          }
          __context.decreaseIndent();
          __context.appendIndent();
          __context.append("</td>");
          __context.appendNewLine();
        }
        __context.decreaseIndent();
        __context.appendIndent();
        __context.append("</tr>");
        __context.appendNewLine();
      }
      __context.decreaseIndent();
      __context.appendIndent();
      __context.append("</table>");
      __context.appendNewLine();
    }
    // The "editBuild" dialog child is reused from the previous render when one exists, keeping its
    // state, and is otherwise created. It always receives a fresh, empty parameter map.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "editBuild";
      childTemplateComponent = __context.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name must stay "editBuild", because editBuild() looks the child up under that key in
    // getChildrenTemplateComponents.
    childTemplateComponent.setRefName("editBuild");
    TemplateComponent currentTemplateComponent1 = __context.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registration under the current component is what makes the dialog reachable from the
      // action methods after rendering.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext __context) {
        return false;
      }
    };
    // The child is rendered inline, inside jt-panel-content, before the closing div tags are
    // written.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, __context);
    // Same reuse-or-create pattern for the "copyFrom" dialog. copyFrom() looks this child up by
    // that name.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    TemplateComponent currentTemplateComponent2 = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "copyFrom";
      childTemplateComponent1 = __context.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new CopyFromBundle_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new CopyFromBundle_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("copyFrom");
    TemplateComponent currentTemplateComponent3 = __context.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    new AbstractWrapper(childTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext __context) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, __context);
    // Two decreases and closing tags match the two divs opened at the start of the method, keeping
    // the indentation balanced.
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
  }

  /**
   * Builds the same two children, "editBuild" and "copyFrom", without producing HTML. The action
   * methods can then find them among this component's children by name, even on a request that
   * handles an event without rendering first.
   */
  protected void doBuildComponentTree(Map<String, Object> inputMappings, TBuilderContext __context) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "editBuild";
      childTemplateComponent = __context.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the child is created on its own and is not registered anywhere.
      childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, __context);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    TemplateComponent currentTemplateComponent1 = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "copyFrom";
      childTemplateComponent1 = __context.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new CopyFromBundle_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new CopyFromBundle_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, __context);
  }

  /**
   * Flips and returns the striping flag. It uses the same transaction wrapper as the action
   * methods: if the thread's session is the executor's session it runs in place; otherwise it
   * calls prolog and start, and epilog always runs in finally.
   */
  public boolean isOdd() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean shouldUseExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      shouldUseExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      shouldUseExecutor = true;
    }
    try {
      if (shouldUseExecutor) {
        transactionExecutor.start();
      }
      // Negate first, then return, so the value just returned is also what the next call will
      // negate.
      odd = !(odd);
      return odd;
    } catch (Throwable ex) {
      // When this method opened the transaction, the executor handles the failure and
      // DoNothingException is thrown in its place. Inside an outer transaction, the error
      // propagates instead: unchecked exceptions unchanged, checked ones wrapped in
      // RuntimeException.
      if (shouldUseExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (shouldUseExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Deletes one build inside a transaction and queues a refresh so the table is redrawn without
   * it.
   */
  public void delete(final Entity b) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean shouldUseExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      shouldUseExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      shouldUseExecutor = true;
    }
    try {
      if (shouldUseExecutor) {
        transactionExecutor.start();
      }
      // Returning from inside try still runs finally, so an early stop for a removed bundle or
      // build still closes a transaction opened here.
      if (checkValueIsNotRemoved(b)) {
        return;
      }
      // The current editable flag is passed through, so deleteField receives the same permission
      // state that rendered the Delete link.
      JobUtil.deleteField(b, this, editable);
      // addCommandResponseSafe queues the refresh as this component's response to the delete
      // event.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (shouldUseExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (shouldUseExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * A null build asks for a new one, and an existing build asks for editing. The dialog receives
   * the bundle and a callback that queues a refresh of this panel.
   */
  private void editBuild(final Entity build) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean shouldUseExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      shouldUseExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      shouldUseExecutor = true;
    }
    try {
      if (shouldUseExecutor) {
        transactionExecutor.start();
      }
      ((EditBuildDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("editBuild")).showDlg(build, (Entity) getTemplateParameters().get("bundle"), new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity b) {
          Widget.addCommandResponseSafe(BuildsBundleContent_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(BuildsBundleContent_RootHtmlTemplateComponent.this));
        }
      });
    } catch (Throwable ex) {
      if (shouldUseExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (shouldUseExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Checks the bundle, then opens the "copyFrom" dialog with this bundle and every BuildsBundle as
   * candidates. Its callback queues a refresh once a copy has been made.
   */
  private void copyFrom() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean shouldUseExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      shouldUseExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      shouldUseExecutor = true;
    }
    try {
      if (shouldUseExecutor) {
        transactionExecutor.start();
      }
      if (checkBundleIsNotRemoved()) {
        return;
      }
      ((CopyFromBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("copyFrom")).showDlg((Entity) getTemplateParameters().get("bundle"), QueryOperations.queryGetAll("BuildsBundle"), new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity b) {
          Widget.addCommandResponseSafe(BuildsBundleContent_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(BuildsBundleContent_RootHtmlTemplateComponent.this));
        }
      });
    } catch (Throwable ex) {
      if (shouldUseExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (shouldUseExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Returns the result of EntityRemovedService.redirectIfRemoved for the bundle. Callers treat
   * true as "stop now". The target URI is the CustomFieldsConfiguration page with "#tab=Builds"
   * appended, together with the message "Bundle was removed".
   */
  private boolean checkBundleIsNotRemoved() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean shouldUseExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      shouldUseExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      shouldUseExecutor = true;
    }
    try {
      if (shouldUseExecutor) {
        transactionExecutor.start();
      }
      return EntityRemovedService.redirectIfRemoved((Entity) getTemplateParameters().get("bundle"), BuildsBundleContent_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "") + "#tab=Builds", "Bundle was removed");
    } catch (Throwable ex) {
      if (shouldUseExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (shouldUseExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * @param field actually Build
   */
  private boolean checkValueIsNotRemoved(final Entity field) {
    // Checks the bundle first and then the build. A missing bundle wins, so the bundle-level
    // handling runs instead of a refresh for the build.
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean shouldUseExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      shouldUseExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      shouldUseExecutor = true;
    }
    try {
      if (shouldUseExecutor) {
        transactionExecutor.start();
      }
      // This nested call uses the same executor field, so its own session test decides whether it
      // opens a further transaction.
      if (checkBundleIsNotRemoved()) {
        return true;
      }
      // For the build itself, refreshIfRemoved is called with this component and the message
      // "Value was removed". Its boolean result is passed straight back to the caller.
      return EntityRemovedService.refreshIfRemoved(field, BuildsBundleContent_RootHtmlTemplateComponent.this, "Value was removed");
    } catch (Throwable ex) {
      if (shouldUseExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (shouldUseExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * With an action controller, the "bundle" and "project" action parameters are strings that
   * typeConvertManager turns back into Entity values. Without a controller, the superclass
   * supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The bundle parameter is the entity that onEnter later requires to be non-null. A string
      // that converts to nothing ends in PageNotFoundException there.
      MapSequence.fromMap(rootMap).put("bundle", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("bundle"), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("project", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("project"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
