/*
 * showDlg stores the search request, filter data and callback, copies the filter's sort into a
 * working list plus a snapshot, then queues a refresh of this component and a command that shows
 * the dialog widget. Rendering and tree building both create the visibility and sort panels only
 * when a search request is set, and both feed the panels the same context projects. The tab index
 * decides only which panel is hidden. Apply hides the dialog, then passes the callback either the
 * working list or, when that list still equals the snapshot, null. Cancel only hides the dialog.
 * The sort panel receives the working list object itself, not a copy, so whatever it does to that
 * list is what Apply compares.
 */
package jetbrains.charisma.smartui.viewSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog with the view settings of the issue list: the visible fields (tab 0) and the sort order
 * (tab 1). Apply hands the edited sort to the callback given to showDlg (null when it did not
 * change).
 */
public class ViewSettingsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * 0 shows the visibility panel and 1 shows the sort panel. Each tab div tests equality with its
   * own number, so any other value hides both.
   */
  private int tab;
  private Entity searchRequest;
  private FilterData filterData;
  /**
   * Can be null; Apply then only hides the dialog.
   */
  private _FunctionTypes._void_P1_E0<Iterable<Tuples._2<BaseField, Boolean>>> onApply;
  /**
   * The working sort, handed by reference to the sort panel; it is null only before the first
   * showDlg.
   */
  private List<Tuples._2<BaseField, Boolean>> sortProperties;
  /**
   * A separate copy taken in showDlg, so changes to the working list leave it as it was.
   */
  private List<Tuples._2<BaseField, Boolean>> initialSort;

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewSettingsDialog", templateParameters);
  }

  public ViewSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "ViewSettingsDialog");
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("apply").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The hide command is queued before the callback runs, so the dialog closes even if the
        // callback queues responses of its own.
        hide();
        if (onApply != null) {
          // List.equals is order-sensitive: swapping two sort fields counts as a change and is
          // passed on, while an untouched list yields null.
          onApply.invoke((sortProperties == null || sortProperties.equals(initialSort) ? null : sortProperties));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        hide();
      }
    }));
  }

  /**
   * Every call resets all of the dialog state, so a second showDlg discards the previous callback
   * and edits.
   */
  public void showDlg(int tab, Entity searchRequest, FilterData filterData, _FunctionTypes._void_P1_E0<Iterable<Tuples._2<BaseField, Boolean>>> onApply) {
    this.tab = tab;
    this.searchRequest = searchRequest;
    this.filterData = filterData;
    this.onApply = onApply;
    this.sortProperties = new ArrayList<Tuples._2<BaseField, Boolean>>();
    // Null filter data or a null sort leaves the working list empty.
    if (filterData != null && filterData.getSort() != null) {
      for (Tuples._2<BaseField, Boolean> sort : filterData.getSort()) {
        sortProperties.add(sort);
      }
    }
    this.initialSort = new ArrayList<Tuples._2<BaseField, Boolean>>(sortProperties);
    // The refresh is queued before the show command, so the dialog becomes visible with the
    // content rendered from the state set above.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget("viewSettingsDlg"), HtmlDialog.setVisible(getWidget("viewSettingsDlg").getWidgetId(), true));
  }

  private void hide() {
    Widget.addCommandResponseSafe(getWidget("viewSettingsDlg"), HtmlDialog.setVisible(getWidget("viewSettingsDlg").getWidgetId(), false));
  }

  private Iterable<Entity> contextProjects() {
    // The filter's project alone when there is one; otherwise every Project entity, including when
    // filterData is null.
    Entity project = (filterData == null ? null : filterData.getProject());
    return (project != null ? Collections.singletonList(project) : QueryOperations.queryGetAll("Project"));
  }

  private TemplateComponent visibilityPanel(TBuilderContext builderContext) {
    // A fresh parameter map is built each time, because rendering and tree building both call
    // this.
    final Map<String, Object> parameters = new StringHashMap<Object>();
    parameters.put("searchRequest", searchRequest);
    parameters.put("contextProjects", contextProjects());
    parameters.put("multiColumn", true);
    // LayoutUtil.child takes the label "vp", the parameters and a factory that creates the panel
    // with that same label.
    return LayoutUtil.child(builderContext, "vp", parameters, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new VisibilityPanel_HtmlTemplateComponent(parent, "vp", parameters);
      }
    });
  }

  private TemplateComponent sortPanel(TBuilderContext builderContext) {
    final Map<String, Object> parameters = new StringHashMap<Object>();
    // The working list itself is passed, which keeps the sort panel and Apply on one list.
    parameters.put("sortProperties", sortProperties);
    parameters.put("contextProjects", contextProjects());
    return LayoutUtil.child(builderContext, "sortPanel", parameters, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new SortPanel_HtmlTemplateComponent(parent, "sortPanel", parameters);
      }
    });
  }

  private void button(TBuilderContext builderContext, String name, String label) {
    builderContext.append("<button cn=\"");
    // The ref path and id are derived from the name, which ties the button to the "apply" or
    // "close" widget whose click handler is registered in initEventHandlers.
    builderContext.append(getRefPath(name));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName(name))));
    builderContext.append("\" class=\"jt-button\">");
    // The label is appended as given; both callers pass literal text.
    builderContext.append(label);
    builderContext.append("</button>");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Unless the "id" parameter overrides it, the refresh id is the labeled name of
    // "viewSettingsDlg", matching the id written below.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("viewSettingsDlg"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(getRefPath("viewSettingsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("viewSettingsDlg"))));
    // The dialog is written hidden and appears only through the HtmlDialog visibility command
    // queued by showDlg.
    builderContext.append("\" class=\"jt-panel jt-dialog\" style=\"display: none\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">View settings</div>");
    builderContext.appendNewLine();
    // Without a search request only the title and the two buttons are written.
    if (searchRequest != null) {
      // With tab 1 this first div gets display: none and the second div stays visible.
      builderContext.append("<div class=\"view-settings-tab\"" + (tab == 0 ? "" : " style=\"display: none\"") + ">");
      TemplateComponent.buildTemplateComponent(visibilityPanel(builderContext), builderContext);
      builderContext.append("</div><div class=\"view-settings-tab\"" + (tab == 1 ? "" : " style=\"display: none\"") + ">");
      TemplateComponent.buildTemplateComponent(sortPanel(builderContext), builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    button(builderContext, "apply", "Apply");
    button(builderContext, "close", "Cancel");
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The same condition as in renderTemplate, so child components exist exactly when their markup
    // is written.
    if (searchRequest != null) {
      TemplateComponent.buildComponentTree(visibilityPanel(builderContext), builderContext);
      TemplateComponent.buildComponentTree(sortPanel(builderContext), builderContext);
    }
  }
}
