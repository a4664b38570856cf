/*
 * Renders a panel that lists the versions of the entity passed as the "bundle" template parameter,
 * and reacts to its links, its checkbox and drag reordering. Before each render a handler
 * recomputes the shared fields editable, versions, canCopyValues and notAccessibleFields;
 * renderTemplate, doBuildComponentTree and the event handlers then read them. renderTemplate and
 * doBuildComponentTree both create one ProjectVersion child per version. When the panel is
 * editable they also create the edit, copy and sort dialog children, all under the same names, so
 * a later render reuses existing children and the handlers can look the dialogs up by name. isOdd
 * and every private method run inside the executor's transaction, joining the thread's session
 * when it already belongs to this executor.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.SortBundle_HtmlTemplateComponent;
import jetbrains.charisma.service.EntityRemovedService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class VersionsBundleContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Result of JobUtil.getEditableAndListen for the bundle, recomputed before each render and true
   * by default. It gates the add, copy and sort links, the dialog children and the extra actions
   * column. It is also the condition closure for every handler except showReleasedVer.
   */
  private boolean editable;
  /**
   * Row-striping flag. It is reset to true before each render and flipped by each isOdd call, so
   * the first row of the plain list gets no odd class and the second one does.
   */
  private boolean odd;
  /**
   * Checkbox state, false by default. When true, versions holds the bundle's getSorted result in a
   * draggable list with a Sort link; when false, it holds getUnreleasedVersionsNatural in a plain
   * striped list.
   */
  private boolean showReleased;
  /**
   * Entities shown as rows, chosen by showReleased in the before-render handler. The sort dialog
   * callback also passes this sequence, sorted, to FieldImpl.reorder.
   */
  private Iterable<Entity> versions;
  /**
   * True when at least one ProjectVersionsBundle other than this bundle exists; it decides whether
   * either copy link is written.
   */
  private boolean canCopyValues;
  /**
   * Entities returned by JobUtil.getNotAccessibleFields for the bundle. A row's isAccessible
   * parameter is false exactly when its version is contained here.
   */
  private Iterable<Entity> notAccessibleFields;
  private IEntityListener<Entity> entityListener;

  /**
   * Each constructor only forwards to TemplateComponent, passing null for whichever of action
   * controller and parent it does not take.
   */
  public VersionsBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VersionsBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VersionsBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VersionsBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name, these two constructors use "VersionsBundleContent".
   */
  public VersionsBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VersionsBundleContent", templateParameters);
  }

  public VersionsBundleContent_HtmlTemplateComponent() {
    super(null, null, "VersionsBundleContent");
  }

  /**
   * Registers the before-render handler and one TemplateEventHandler per widget event. Each
   * handler except showReleasedVer also gets a condition closure: editable for most, and editable
   * together with showReleased for sortValues. These conditions match the flags under which
   * renderTemplate writes the corresponding links.
   */
  protected void initEventHandlers() {
    // Recomputes the derived fields from the current bundle on every render, so a refresh queued
    // by a handler or dialog shows the changed data. showReleased is not touched here, so it
    // survives across renders.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Reset so that the first isOdd call of this render returns false. Rows then alternate:
        // row one false, row two true, row three false.
        VersionsBundleContent_HtmlTemplateComponent.this.odd = true;
        // Passes this component, together with the bundle, to JobUtil.getEditableAndListen, which
        // supplies the editable flag.
        VersionsBundleContent_HtmlTemplateComponent.this.editable = JobUtil.getEditableAndListen((Entity) VersionsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"), VersionsBundleContent_HtmlTemplateComponent.this);
        // With showReleased the rows come from getSorted, otherwise from
        // getUnreleasedVersionsNatural. Both are reached through the bundle's persistent class
        // instance for "ProjectVersionsBundle", cast to ProjectVersionsBundleImpl.
        VersionsBundleContent_HtmlTemplateComponent.this.versions = (VersionsBundleContent_HtmlTemplateComponent.this.showReleased ? ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) VersionsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"), "ProjectVersionsBundle")).getSorted((Entity) VersionsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")) : ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) VersionsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"), "ProjectVersionsBundle")).getUnreleasedVersionsNatural((Entity) VersionsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")));
        // Takes all ProjectVersionsBundle entities minus this one. If this bundle is the only one,
        // the remainder is empty, canCopyValues becomes false, and neither copy link is written.
        VersionsBundleContent_HtmlTemplateComponent.this.canCopyValues = !QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.queryGetAll("ProjectVersionsBundle"), QueryOperations.singleton((Entity) VersionsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"))));
        // Computed once per render, then checked for every row.
        VersionsBundleContent_HtmlTemplateComponent.this.notAccessibleFields = JobUtil.getNotAccessibleFields((Entity) VersionsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"));
      }
    };
    // The "Add new version" link shown for an empty bundle. If checkBundleIsNotRemoved returns
    // true the handler stops; otherwise editVersion(null) opens the edit dialog without an
    // existing version.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (VersionsBundleContent_HtmlTemplateComponent.this.checkBundleIsNotRemoved()) {
          return;
        }
        VersionsBundleContent_HtmlTemplateComponent.this.editVersion(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Reads the editable value that the last before-render handler stored.
      public Boolean invoke() {
        return VersionsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    // The same action for the "Add version" link written when the bundle has children.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addValue2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (VersionsBundleContent_HtmlTemplateComponent.this.checkBundleIsNotRemoved()) {
          return;
        }
        VersionsBundleContent_HtmlTemplateComponent.this.editVersion(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return VersionsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    // Stores the posted checkbox value in showReleased and queues a refresh, so the next render
    // picks the other version query and list layout. This handler has no condition and no removal
    // check.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("showReleasedVer").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        VersionsBundleContent_HtmlTemplateComponent.this.showReleased = ControllerOperations.getLabeledInputValue(VersionsBundleContent_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("showReleasedVer")).getWidgetId(), Boolean.class).booleanValue();
        // Queues a re-render of this component as the command response.
        Widget.addCommandResponseSafe(VersionsBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(VersionsBundleContent_HtmlTemplateComponent.this));
      }
    }));
    // Fires when the draggable list posts a new order. The posted entities are read back as Entity
    // values in list order and renumbered.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("valuesOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (VersionsBundleContent_HtmlTemplateComponent.this.checkBundleIsNotRemoved()) {
          return;
        }
        // The counter is wrapped because the anonymous visitor can only capture effectively final
        // locals.
        final Wrappers._int i = new Wrappers._int(0);
        // Each posted version gets its list position as its ordinal, whatever ordinal it had
        // before. For example, posted order C, A, B yields C=0, A=1, B=2.
        ListSequence.fromList(ControllerOperations.getLabeledInputValues(VersionsBundleContent_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("valuesOrder")).getWidgetId(), Entity.class, true)).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "ordinal", i.value++, Integer.class);
          }
        });
        // Flushes the new ordinals through an intermediate commit of the current transient
        // session.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return VersionsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    // Copy link for an empty bundle; copyFrom does its own removal check.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        VersionsBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return VersionsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    // "Copy versions" link for a non-empty bundle, with the same action.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        VersionsBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return VersionsBundleContent_HtmlTemplateComponent.this.editable;
      }
    }));
    // Sort link. It is rendered only while showReleased is on, and its condition also requires
    // showReleased, so versions then holds the getSorted result.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("sortValues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (VersionsBundleContent_HtmlTemplateComponent.this.checkBundleIsNotRemoved()) {
          return;
        }
        ((SortBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("sortBundle")).showDlg(Sequence.fromArray(new String[]{"name", "release date"}), new _FunctionTypes._void_P1_E0<String>() {
          public void invoke(String sortBy) {
            // Only "name" sorts by the name property. Any other answer, including "release date",
            // sorts by releaseDate. Either way FieldImpl.reorder receives the sorted query over
            // versions.
            if (("name").equals(sortBy)) {
              FieldImpl.reorder(QueryOperations.query(VersionsBundleContent_HtmlTemplateComponent.this.versions, "ProjectVersion", new SortByProperty(null, "name", true)));
            } else {
              FieldImpl.reorder(QueryOperations.query(VersionsBundleContent_HtmlTemplateComponent.this.versions, "ProjectVersion", new SortByProperty(null, "releaseDate", true)));
            }
          }
        }, new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Widget.addCommandResponseSafe(VersionsBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(VersionsBundleContent_HtmlTemplateComponent.this));
          }
        });
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Requires showReleased too, so the sort action stays unavailable while the plain
        // unreleased list is shown.
        return VersionsBundleContent_HtmlTemplateComponent.this.editable && VersionsBundleContent_HtmlTemplateComponent.this.showReleased;
      }
    }));
  }

  /**
   * Every transaction wrapper in this class reads this executor; its getSession is what the
   * wrappers compare the thread's session against.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Defaults for the first render: editable until the before-render handler computes it, and only
   * unreleased versions shown.
   */
  protected void initTemplateProperties() {
    this.editable = true;
    this.showReleased = false;
  }

  /**
   * Writes the panel markup. It relies on the fields set by the before-render handler, and it
   * creates or reuses child components inline as it goes.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter, defaulting to this component's full labeled name for
    // "versions". It is registered as the refresh element id and written on the outer div below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versions"));
    this.setRefreshElementId(id);
    // If tryRenderHidden takes over rendering for this id, nothing below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // The cn attribute carries the ref path of "versions", in the same way as every other widget
    // element below.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versions"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Each id is passed through checkId and HTML-escaped before being written.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versions"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Emptiness is tested on the bundle's "children" association typed as Field, while the header
    // total uses getElements. An empty bundle gets a message instead of the table.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "children")))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Version bundle is empty. ");
      builderContext.appendNewLine();
      // The add link needs editable; the copy link additionally needs canCopyValues.
      if (this.editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addValue"));
        builderContext.append("\"");
        jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addValue"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add new version</a>");
        builderContext.appendNewLine();
        if (this.canCopyValues) {
          builderContext.appendIndent();
          builderContext.append("or");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">copy versions</a>");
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
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"floatRight\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The checkbox name is the posted-parameter form of its labeled name. The showReleasedVer
      // handler reads the value back through the widget id.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showReleasedVer"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Registers the current showReleased as the input's value, and writes checked only when that
      // value reads as true.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(this.showReleased), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showReleasedVerLabel"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVerLabel"))));
      builderContext.append("\"");
      // The label's for attribute uses the same id expression as the checkbox, so clicking the
      // text toggles the box.
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Show released and archived versions");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"lightText\">(enable reordering)</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Action links are written only for editable panels.
      if (this.editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addValue2"));
        builderContext.append("\"");
        jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addValue2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add version</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">|</span>");
        builderContext.appendNewLine();
        if (this.canCopyValues) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html("Copy versions from another bundle"));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Copy versions</a>");
          builderContext.appendNewLine();
        }
        // The Sort link appears only while showReleased is on, mirroring the sortValues handler's
        // condition.
        if (this.showReleased) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">|</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortValues"));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortValues"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Sort</a>");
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
      // The first col spans the data columns. Name, Description, Release Date, Released and
      // Archived make 5, plus 1 for the drag handle when showReleased, giving 6.
      builderContext.append("<col span=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(5 + (this.showReleased ? 1 : 0)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // An extra 20% col for the actions header cell, which only editable panels have.
      if (this.editable) {
        builderContext.appendIndent();
        builderContext.append("<col width=\"20%\"/>");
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
      // Empty header cell above the drag handles of the draggable rows.
      if (this.showReleased) {
        builderContext.appendIndent();
        builderContext.append("<th class=\"dragable-title\"></th>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<th>Name <span class=\"light\"> (");
      // The total is the size of the bundle's getElements, not of versions, so it does not change
      // with the showReleased filter.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(QueryOperations.getSize((((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "ProjectVersionsBundle")).getElements((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))))));
      builderContext.append(" total)</span></th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Release Date</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Released</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Archived</th>");
      builderContext.appendNewLine();
      if (this.editable) {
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
      // Unreleased view: a plain list with striped rows and non-draggable children.
      if (!(this.showReleased)) {
        builderContext.appendIndent();
        builderContext.append("<ul");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // One li per entry of versions, in the order the query returned them.
        for (Entity version : this.versions) {
          builderContext.appendIndent();
          builderContext.append("<li");
          builderContext.append(" class=\"");
          // isOdd flips the flag on each call, once per row, which gives alternating odd classes.
          if (((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
            builderContext.append("odd");
          }
          builderContext.append("\"");
          builderContext.append(">");
          // Parameters for the ProjectVersion child: its version, the editable flag, a refresh
          // callback, an edit callback, and whether it is accessible.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("dragable", false);
          childTemplateParameters.put("value", version);
          childTemplateParameters.put("editable", this.editable);
          childTemplateParameters.put("onVersionChanged", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnVersionSave());
          childTemplateParameters.put("edit", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEdit());
          // isAccessible is false when the version is among notAccessibleFields.
          childTemplateParameters.put("isAccessible", !(QueryOperations.contains(((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, version)));
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            {
              if (currentTemplateComponent != null) {
                // The child name combines "nonDruggable" with the version. Each version therefore
                // keeps its own child, and getOldChildTemplateComponent lets a later render reuse
                // it with fresh parameters.
                String childTemplateName = ParameterUtil.getParameterString("nonDruggable", version);
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  // No earlier child with this name, so a new one is created under this component.
                  childTemplateComponent = new ProjectVersion_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
              } else {
                // Without a current component, a detached child is made and then given the
                // parameters.
                childTemplateComponent = new ProjectVersion_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              childTemplateComponent.setRefName("nonDruggable");
              childTemplateComponent.setCallParam(version);
            }
            {
              TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (parentTemplateComponent != null) {
                // Registers the child with the parent under its template name.
                parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
            }
            // Renders the child's markup into the same builder, inside the open li.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<ul");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valuesOrder"));
        builderContext.append("\"");
        jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder"))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Hidden input under the valuesOrder posted name; the neworder handler reads the labeled
        // input values of that widget.
        builderContext.append("<input type=\"hidden\" name=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder"))));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        // Iterates the same versions field, which in this branch holds the getSorted result.
        for (Entity value : this.versions) {
          builderContext.appendIndent();
          builderContext.append("<li");
          builderContext.append(" cn=\"");
          // Each item is tagged with the valuesOrder_si ref path. Its p0 holds the version's
          // string form from the typeConvertManager bean.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valuesOrder_si"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Passing the version to checkId gives each item its own id.
          builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder_si"), value)));
          builderContext.append("\"");
          builderContext.append(" class=\"sortable\"");
          builderContext.append(">");
          Map<String, Object> childTemplateParameters = new StringHashMap();
          // Same child parameters as in the plain list, except that dragable is true.
          childTemplateParameters.put("dragable", true);
          childTemplateParameters.put("value", value);
          childTemplateParameters.put("editable", this.editable);
          childTemplateParameters.put("onVersionChanged", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnVersionSave());
          childTemplateParameters.put("edit", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEdit());
          childTemplateParameters.put("isAccessible", !(QueryOperations.contains(((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, value)));
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            {
              if (currentTemplateComponent != null) {
                // Uses a "draggable" prefix, so these children are named apart from the
                // nonDruggable ones of the other view.
                String childTemplateName = ParameterUtil.getParameterString("draggable", value);
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new ProjectVersion_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
              } else {
                childTemplateComponent = new ProjectVersion_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              childTemplateComponent.setRefName("draggable");
              childTemplateComponent.setCallParam(value);
            }
            {
              TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (parentTemplateComponent != null) {
                parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
            }
            // Builds the row's child markup inside the sortable li.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      }
    }
    // The edit, copy and sort dialogs are created only for editable panels. editVersion, copyFrom
    // and the sortValues handler look them up under these fixed names, and those actions are
    // conditioned on editable.
    if (this.editable) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // The edit dialog gets the refresh callback as its onSave parameter.
        childTemplateParameters.put("onSave", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnVersionSave());
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          {
            if (currentTemplateComponent != null) {
              String childTemplateName = "EditProjectVersionDialog";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new EditProjectVersionDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
            } else {
              childTemplateComponent = new EditProjectVersionDialog_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("EditProjectVersionDialog");
          }
          {
            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (parentTemplateComponent != null) {
              parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }
          new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          // Builds the edit dialog's markup into this panel.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      {
        // The copy dialog gets no template parameters; copyFrom passes its data later through
        // showDlg.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          {
            if (currentTemplateComponent != null) {
              String childTemplateName = "copyFrom";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new CopyFromBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
            } else {
              childTemplateComponent = new CopyFromBundle_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("copyFrom");
          }
          {
            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (parentTemplateComponent != null) {
              parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }
          new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      {
        // The sort dialog is likewise built without parameters; the sortValues handler feeds it
        // through showDlg.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          {
            if (currentTemplateComponent != null) {
              String childTemplateName = "sortBundle";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new SortBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
            } else {
              childTemplateComponent = new SortBundle_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("sortBundle");
          }
          {
            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (parentTemplateComponent != null) {
              parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }
          new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
    }
    // Closes jt-panel-content, then the outer panel div.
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
   * Builds the same child components as renderTemplate, without writing markup, using the same
   * names, the same parameters and the same conditions. This keeps the component tree in line with
   * what a render produces. It reads the versions, editable and notAccessibleFields values that
   * the before-render handler last stored.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same emptiness test on the bundle's children as in the render.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "children"))))) {
      if (!(this.showReleased)) {
        for (Entity version : this.versions) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("dragable", false);
          childTemplateParameters.put("value", version);
          childTemplateParameters.put("editable", this.editable);
          childTemplateParameters.put("onVersionChanged", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnVersionSave());
          childTemplateParameters.put("edit", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEdit());
          childTemplateParameters.put("isAccessible", !(QueryOperations.contains(((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, version)));
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            {
              if (currentTemplateComponent != null) {
                String childTemplateName = ParameterUtil.getParameterString("nonDruggable", version);
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new ProjectVersion_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                // Here the child is registered directly on the current component, inside the
                // branch that found one.
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              } else {
                // With no current component, the child is built from its parameters alone.
                childTemplateComponent = new ProjectVersion_HtmlTemplateComponent(childTemplateParameters);
              }
            }
            // Recurses so that the child builds its own subtree.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      } else {
        // Draggable children, used when showReleased is on, as in the render.
        for (Entity value : this.versions) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("dragable", true);
          childTemplateParameters.put("value", value);
          childTemplateParameters.put("editable", this.editable);
          childTemplateParameters.put("onVersionChanged", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnVersionSave());
          childTemplateParameters.put("edit", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEdit());
          childTemplateParameters.put("isAccessible", !(QueryOperations.contains(((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, value)));
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            {
              if (currentTemplateComponent != null) {
                String childTemplateName = ParameterUtil.getParameterString("draggable", value);
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new ProjectVersion_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              } else {
                childTemplateComponent = new ProjectVersion_HtmlTemplateComponent(childTemplateParameters);
              }
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
    }
    // Dialog children are built only when editable, matching the render.
    if (this.editable) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("onSave", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnVersionSave());
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          {
            if (currentTemplateComponent != null) {
              String childTemplateName = "EditProjectVersionDialog";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new EditProjectVersionDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // Detached dialog built from its parameters when there is no current component.
              childTemplateComponent = new EditProjectVersionDialog_HtmlTemplateComponent(childTemplateParameters);
            }
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          {
            if (currentTemplateComponent != null) {
              String childTemplateName = "copyFrom";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new CopyFromBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new CopyFromBundle_HtmlTemplateComponent(childTemplateParameters);
            }
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          {
            if (currentTemplateComponent != null) {
              String childTemplateName = "sortBundle";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new SortBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new SortBundle_HtmlTemplateComponent(childTemplateParameters);
            }
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * Flips odd and returns the new value; the plain list calls it once per row. It runs in the
   * executor's transaction, joining the thread's session or opening one of its own.
   */
  public boolean isOdd() {
    {
      ITransactionExecutor txExecutor = executor;
      TransientStoreSession txSession = txExecutor.getThreadSession();
      boolean ownsTransaction;
      // Join case: the thread's session is the executor's own, so this call neither starts nor
      // ends a transaction.
      if (txSession != null && txSession == txExecutor.getSession()) {
        ownsTransaction = false;
      } else {
        // Otherwise prolog opens a session that this call owns. The call starts it below and must
        // close it in finally.
        txSession = txExecutor.prolog();
        ownsTransaction = true;
      }
      try {
        if (ownsTransaction) {
          txExecutor.start();
        }
        // Assigns and returns in one step: when odd is true it becomes false, and false is
        // returned.
        return VersionsBundleContent_HtmlTemplateComponent.this.odd = !VersionsBundleContent_HtmlTemplateComponent.this.odd;
      } catch (Throwable ex) {
        if (ownsTransaction) {
          // An owning call hands the failure to handleException and then throws DoNothingException
          // instead of the original exception.
          txExecutor.handleException(ex);
          throw new DoNothingException();
        } else {
          // A joined call rethrows runtime exceptions unchanged and wraps checked ones in
          // RuntimeException.
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      } finally {
        if (ownsTransaction) {
          // Only the owner runs epilog, and it does so on success and on failure alike.
          txExecutor.epilog(txSession);
        }
      }
    }
  }

  /**
   * Opens the edit dialog for the given version, passing the bundle. The add links pass null; row
   * callbacks from createEdit pass the row's version.
   */
  private void editVersion(Entity version) {
    {
      ITransactionExecutor txExecutor = executor;
      TransientStoreSession txSession = txExecutor.getThreadSession();
      boolean ownsTransaction;
      if (txSession != null && txSession == txExecutor.getSession()) {
        ownsTransaction = false;
      } else {
        txSession = txExecutor.prolog();
        ownsTransaction = true;
      }
      try {
        if (ownsTransaction) {
          txExecutor.start();
        }
        ((EditProjectVersionDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("EditProjectVersionDialog")).showDlg(version, (Entity) getTemplateParameters().get("bundle"));
      } catch (Throwable ex) {
        if (ownsTransaction) {
          txExecutor.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      } finally {
        if (ownsTransaction) {
          txExecutor.epilog(txSession);
        }
      }
    }
  }

  /**
   * Returns a callback that ignores its entity and queues a refresh of this panel. It is passed as
   * onVersionChanged to each row and as onSave to the edit dialog.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> createOnVersionSave() {
    {
      ITransactionExecutor txExecutor = executor;
      TransientStoreSession txSession = txExecutor.getThreadSession();
      boolean ownsTransaction;
      if (txSession != null && txSession == txExecutor.getSession()) {
        ownsTransaction = false;
      } else {
        txSession = txExecutor.prolog();
        ownsTransaction = true;
      }
      try {
        if (ownsTransaction) {
          txExecutor.start();
        }
        // A new callback instance is created on every call, so each row and the dialog get their
        // own.
        return new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity s) {
            Widget.addCommandResponseSafe(VersionsBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(VersionsBundleContent_HtmlTemplateComponent.this));
          }
        };
      } catch (Throwable ex) {
        if (ownsTransaction) {
          txExecutor.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      } finally {
        if (ownsTransaction) {
          txExecutor.epilog(txSession);
        }
      }
    }
  }

  /**
   * Returns a callback that forwards a row's version to editVersion. Each row receives it as its
   * edit parameter.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> createEdit() {
    {
      ITransactionExecutor txExecutor = executor;
      TransientStoreSession txSession = txExecutor.getThreadSession();
      boolean ownsTransaction;
      if (txSession != null && txSession == txExecutor.getSession()) {
        ownsTransaction = false;
      } else {
        txSession = txExecutor.prolog();
        ownsTransaction = true;
      }
      try {
        if (ownsTransaction) {
          txExecutor.start();
        }
        return new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity version) {
            VersionsBundleContent_HtmlTemplateComponent.this.editVersion(version);
          }
        };
      } catch (Throwable ex) {
        if (ownsTransaction) {
          txExecutor.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      } finally {
        if (ownsTransaction) {
          txExecutor.epilog(txSession);
        }
      }
    }
  }

  /**
   * Shows the copyFrom dialog with this bundle, all ProjectVersionsBundle entities, and a callback
   * that queues a refresh of this panel.
   */
  private void copyFrom() {
    {
      ITransactionExecutor txExecutor = executor;
      TransientStoreSession txSession = txExecutor.getThreadSession();
      boolean ownsTransaction;
      if (txSession != null && txSession == txExecutor.getSession()) {
        ownsTransaction = false;
      } else {
        txSession = txExecutor.prolog();
        ownsTransaction = true;
      }
      try {
        if (ownsTransaction) {
          txExecutor.start();
        }
        // Returning inside try still runs the finally block, so an owned session is closed even
        // when the check stops the copy.
        if (checkBundleIsNotRemoved()) {
          return;
        }
        ((CopyFromBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("copyFrom")).showDlg((Entity) getTemplateParameters().get("bundle"), QueryOperations.queryGetAll("ProjectVersionsBundle"), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity b) {
            Widget.addCommandResponseSafe(VersionsBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(VersionsBundleContent_HtmlTemplateComponent.this));
          }
        });
      } catch (Throwable ex) {
        if (ownsTransaction) {
          txExecutor.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      } finally {
        if (ownsTransaction) {
          txExecutor.epilog(txSession);
        }
      }
    }
  }

  /**
   * Returns the result of EntityRemovedService.redirectIfRemoved for the bundle. Each handler, and
   * copyFrom, returns without acting when this result is true.
   */
  private boolean checkBundleIsNotRemoved() {
    {
      ITransactionExecutor txExecutor = executor;
      TransientStoreSession txSession = txExecutor.getThreadSession();
      boolean ownsTransaction;
      if (txSession != null && txSession == txExecutor.getSession()) {
        ownsTransaction = false;
      } else {
        txSession = txExecutor.prolog();
        ownsTransaction = true;
      }
      try {
        if (ownsTransaction) {
          txExecutor.start();
        }
        // The redirect target is the CustomFieldsConfiguration template URI with the
        // "#tab=Versions" fragment appended, and the message passed is "Bundle was removed".
        return EntityRemovedService.redirectIfRemoved((Entity) getTemplateParameters().get("bundle"), this, UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "") + "#tab=Versions", "Bundle was removed");
      } catch (Throwable ex) {
        if (ownsTransaction) {
          txExecutor.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      } finally {
        if (ownsTransaction) {
          txExecutor.epilog(txSession);
        }
      }
    }
  }
}
