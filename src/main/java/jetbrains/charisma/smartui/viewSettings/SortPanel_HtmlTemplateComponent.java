/*
 * Renders a sort-settings panel as HTML and handles clicks on its links by editing the shared
 * "sortProperties" template parameter, a list of (field, direction) pairs. renderTemplate writes
 * an ordered list with one entry per pair in that list, followed by one entry per sortable
 * featured field not yet in it. Each link writes its field, converted by the "typeConvertManager"
 * bean, into a p0 attribute, and each click handler reads parameter 0 as a BaseField. Each handler
 * changes the list and then queues a refresh, so the panel re-renders from the updated list. Both
 * rendering and every handler cast "sortProperties" to a List, so it must be set before either
 * runs.
 */
package jetbrains.charisma.smartui.viewSettings;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.AliasFlag;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SortPanel_HtmlTemplateComponent extends TemplateComponent {
  public SortPanel_HtmlTemplateComponent(TemplateComponent templateComponent, String id, Map<String, Object> params) {
    super(null, templateComponent, id, params);
  }

  public SortPanel_HtmlTemplateComponent(TemplateComponent templateComponent, String id) {
    super(null, templateComponent, id);
  }

  public SortPanel_HtmlTemplateComponent(TemplateActionController controller, String id, Map<String, Object> params) {
    super(controller, null, id, params);
  }

  public SortPanel_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent templateComponent, String id, Map<String, Object> params) {
    super(controller, templateComponent, id, params);
  }

  /**
   * Without a parent or controller, the id defaults to "SortPanel".
   */
  public SortPanel_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "SortPanel", params);
  }

  public SortPanel_HtmlTemplateComponent() {
    super(null, null, "SortPanel");
  }

  /**
   * The four widget names registered here match the getRefPath names written into the cn
   * attributes in renderTemplate.
   */
  protected void initEventHandlers() {
    // Clicking an unsorted field's label replaces the whole list with that single field, with a
    // null direction. When parameter 0 is null, the list is left as it is but the refresh still
    // happens.
    addEventHandler(new TemplateEventHandler(getWidget("unsortedLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (HtmlComponentUtil.getParameter(0, BaseField.class) != null) {
          ListSequence.fromList(((List<Tuples._2<BaseField, Boolean>>) getTemplateParameters().get("sortProperties"))).clear();
          ListSequence.fromList(((List<Tuples._2<BaseField, Boolean>>) getTemplateParameters().get("sortProperties"))).addElement(MultiTuple.from(HtmlComponentUtil.getParameter(0, BaseField.class), (Boolean) null));
        }
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    // Has the same effect as the unsorted label. Clicking a sorted label drops every other entry
    // and resets that field's direction to null; for example, [(A,true),(B,false)] becomes
    // [(B,null)] after clicking B.
    addEventHandler(new TemplateEventHandler(getWidget("sortedLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (HtmlComponentUtil.getParameter(0, BaseField.class) != null) {
          ListSequence.fromList(((List<Tuples._2<BaseField, Boolean>>) getTemplateParameters().get("sortProperties"))).clear();
          ListSequence.fromList(((List<Tuples._2<BaseField, Boolean>>) getTemplateParameters().get("sortProperties"))).addElement(MultiTuple.from(HtmlComponentUtil.getParameter(0, BaseField.class), (Boolean) null));
        }
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    // Appends without clearing and without checking for duplicates. The render step only offers
    // "add" links for fields that are not already in the list, which keeps entries unique when
    // clicks come from the rendered page.
    addEventHandler(new TemplateEventHandler(getWidget("add").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (HtmlComponentUtil.getParameter(0, BaseField.class) != null) {
          ListSequence.fromList(((List<Tuples._2<BaseField, Boolean>>) getTemplateParameters().get("sortProperties"))).addElement(MultiTuple.from(HtmlComponentUtil.getParameter(0, BaseField.class), (Boolean) null));
        }
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("remove").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (HtmlComponentUtil.getParameter(0, BaseField.class) != null) {
          // The explicit iterator is needed so that matching entries can be removed while walking
          // the list; removing through the list itself would break the iteration. Every entry
          // whose field equals the parameter is removed, not just the first one.
          for (Iterator<Tuples._2<BaseField, Boolean>> i = ListSequence.fromList(((List<Tuples._2<BaseField, Boolean>>) getTemplateParameters().get("sortProperties"))).iterator(); i.hasNext();) {
            Tuples._2<BaseField, Boolean> sortProperty = i.next();
            // equals is called on the stored field, so entries must never have a null field.
            if (sortProperty._0().equals(HtmlComponentUtil.getParameter(0, BaseField.class))) {
              i.remove();
            }
          }
        }
        // The refresh is queued even when no parameter was given and nothing changed.
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * The refresh element id is set before the hidden check, so a refresh targets this id either
   * way.
   */
  protected void renderTemplate(Map<String, Object> params, final TBuilderContext _context) {
    // Uses the "id" parameter when one is supplied; otherwise it uses the component's full labeled
    // name for "sortPanel".
    String id = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("sortPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, no markup below is written.
    if (tryRenderHidden(params, _context, id)) {
      return;
    }
    _context.appendIndent();
    _context.append("<div");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("sortPanel"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("sortPanel"))));
    _context.append("\"");
    _context.append(" class=\"jt-panel cf-settings-list\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"jt-panel-content\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<ol");
    _context.append(" class=\"settingsSort\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    // Current sort entries, in list order, each marked active and carrying a remove link plus its
    // label.
    for (Tuples._2<BaseField, Boolean> sortField : ((List<Tuples._2<BaseField, Boolean>>) _context.getCurrentTemplateComponent().getTemplateParameters().get("sortProperties"))) {
      _context.appendIndent();
      _context.append("<li");
      _context.append(" class=\"active\"");
      _context.append(">");
      _context.appendNewLine();
      _context.increaseIndent();
      _context.appendIndent();
      _context.append("<a");
      _context.append(" cn=\"");
      _context.append(_context.getCurrentTemplateComponent().getRefPath("remove"));
      _context.append("\"");
      _context.append(" p0=\"");
      // The field's converted form goes into p0, HTML-escaped; the handlers read it back as
      // parameter 0.
      _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField._0())));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      // Passing the field to checkId gives each row's "remove" link its own id, even though every
      // row uses the same widget name.
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("remove"), sortField._0())));
      _context.append("\"");
      _context.append(" class=\"sortHover\"");
      _context.append(" href=\"javascript:void(0)\">&times;</a>");
      _context.appendNewLine();
      _context.appendIndent();
      _context.append("<a");
      _context.append(" cn=\"");
      _context.append(_context.getCurrentTemplateComponent().getRefPath("sortedLink"));
      _context.append("\"");
      _context.append(" p0=\"");
      _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField._0())));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("sortedLink"), sortField._0())));
      _context.append("\"");
      _context.append(" title=\"");
      // The title uses the bare sort name, with no direction.
      _context.append(HtmlStringUtil.html("Sort by " + sortField._0().getSortName()));
      _context.append("\"");
      _context.append(" class=\"sort-label\"");
      _context.append(" href=\"javascript:void(0)\">");
      // Adds the direction only when it is set: (Priority, true) shows "Priority asc", (Priority,
      // false) shows "Priority desc", and (Priority, null) shows just "Priority".
      _context.append(HtmlStringUtil.html(sortField._0().getSortName() + (sortField._1() == null ? "" : (sortField._1() ? " asc" : " desc"))));
      _context.append("</a>");
      _context.appendNewLine();
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</li>");
      _context.appendNewLine();
    }
    // Candidate fields are the featured fields flagged SORT for the current resident and the
    // "contextProjects" parameter, minus the fields already projected out of sortProperties. For
    // example, featured [A, B, C] with sortProperties [(B,true)] yields A and C.
    for (BaseField sortField : Sequence.fromIterable(((Iterable<BaseField>) BaseField.getFeaturedFields(CurrentUserResidence.getResident(), (Iterable) _context.getCurrentTemplateComponent().getTemplateParameters().get("contextProjects"), AliasFlag.SORT))).subtract(ListSequence.fromList(((List<Tuples._2<BaseField, Boolean>>) _context.getCurrentTemplateComponent().getTemplateParameters().get("sortProperties"))).select(new ISelector<Tuples._2<BaseField, Boolean>, BaseField>() {
      public BaseField select(Tuples._2<BaseField, Boolean> sp) {
        return sp._0();
      }
    }))) {
      _context.appendIndent();
      _context.append("<li");
      _context.append(">");
      _context.appendNewLine();
      _context.increaseIndent();
      _context.appendIndent();
      _context.append("<a");
      _context.append(" cn=\"");
      // These rows get an "add" link in place of "remove", so a field can be appended to the
      // existing sort.
      _context.append(_context.getCurrentTemplateComponent().getRefPath("add"));
      _context.append("\"");
      _context.append(" p0=\"");
      _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField)));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      // As with the sorted rows, the field is passed to checkId so each candidate's link id is
      // distinct.
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("add"), sortField)));
      _context.append("\"");
      _context.append(" class=\"sortHover\"");
      _context.append(" href=\"javascript:void(0)\">+</a>");
      _context.appendNewLine();
      _context.appendIndent();
      _context.append("<a");
      _context.append(" cn=\"");
      // The label here uses the unsortedLink widget, whose click replaces the whole sort with this
      // one field rather than appending it.
      _context.append(_context.getCurrentTemplateComponent().getRefPath("unsortedLink"));
      _context.append("\"");
      _context.append(" p0=\"");
      _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField)));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("unsortedLink"), sortField)));
      _context.append("\"");
      _context.append(" title=\"");
      _context.append(HtmlStringUtil.html("Sort by " + sortField.getSortName()));
      _context.append("\"");
      _context.append(" class=\"sort-label\"");
      _context.append(" href=\"javascript:void(0)\">");
      // Unsorted candidates have no direction, so the label is only the sort name.
      _context.append(HtmlStringUtil.html(sortField.getSortName()));
      _context.append("</a>");
      _context.appendNewLine();
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</li>");
      _context.appendNewLine();
    }
    // These three decrease/close pairs undo the three increaseIndent calls made before the loops,
    // in reverse order: ol, then the content div, then the panel div.
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</ol>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
  }
}
