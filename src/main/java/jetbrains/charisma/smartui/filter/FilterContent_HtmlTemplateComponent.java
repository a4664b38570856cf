/*
 * Renders a filter option list as a `<ul>` built from the "params" FilterParams template parameter
 * and handles the clicks made in that list. The list has three possible states. Before the params
 * are calculated it shows a loader image. If nothing is found it shows "No filter found".
 * Otherwise it shows an "All" checkbox, one checkbox row per found param with its count, and a
 * "Load more" link while fewer params are found than the total. Event handlers tie the link to
 * FilterParams.loadMore, a refresh of this list and a ticker restart, and tie client method calls
 * to checkAll and checkFilterParam. Those two methods pass the work to the root issues component
 * four parents up. Every public method uses the same transaction pattern: it reuses the thread's
 * session when that session belongs to the executor, and otherwise wraps its body in prolog, start
 * and epilog.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.workspace.Issues_RootHtmlTemplateComponent;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Assumes a fixed nesting. The parent at three levels up must be a Sidebars component, the one at
 * two levels up a FiltersSideBar, and the one at four levels up the Issues root, or the casts
 * below throw ClassCastException.
 */
public class FilterContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Registers three handlers: one for the "showMoreFilters" widget click, and two for the named
   * client method calls that reach checkAll and checkFilterParam.
   */
  @Override
  protected void initEventHandlers() {

    // The widget name must match the ref path written on the "Load more" link in renderTemplate,
    // or clicks never reach this handler.
    addEventHandler(new TemplateEventHandler(getWidget("showMoreFilters").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((FilterParams) getTemplateParameters().get("params")).loadMore();
        // The refresh re-renders this component in place of the element whose id was set by
        // setRefreshElementId in renderTemplate.
        Widget.addCommandResponseSafe(FilterContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(FilterContent_HtmlTemplateComponent.this));
        // Looks up the ticker widget on the Sidebars component three parents up. Its name comes
        // from the "updateCountsTicker" request parameter. It is started with the value 5000 so
        // the counts of the newly loaded rows get updated. addCommandResponseSafe is used for both
        // responses.
        Widget.addCommandResponseSafe(((Sidebars_HtmlTemplateComponent) getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent()).getWidget(ParameterUtil.getParameterString("updateCountsTicker")), HtmlTickComponent.start(((Sidebars_HtmlTemplateComponent) getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent()).getWidget(ParameterUtil.getParameterString("updateCountsTicker")).getWidgetId(), 5000));
      }
    }));
    // The client passes the anchor id as the "__param__anchorId" event parameter, and it is
    // forwarded unchanged.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkAll")) {
      @Override
      public void handle() {
        checkAll(ControllerOperations.getEventParameter("__param__anchorId", String.class));
      }
    });
    // The "__param__checked" value is unboxed with booleanValue, so this event must always carry
    // it or a NullPointerException follows.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkFilterParam")) {
      @Override
      public void handle() {
        checkFilterParam(ControllerOperations.getEventParameter("__param__filterParam", FilterParam.class), ControllerOperations.getEventParameter("__param__checked", Boolean.class).booleanValue(), ControllerOperations.getEventParameter("__param__anchorId", String.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Each public method below reads this executor, both to tell whether the thread's session is
    // already its own and to open a transaction when it is not.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> paramInputVariables, TBuilderContext builderContext) {
    // The element id joins the labeled input name with the hash code of the params object, so the
    // id changes whenever a params object with a different hash code is passed.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterContent"), ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).hashCode());
    // Must be set before the hidden-render check, so that a later HtmlTemplate.refresh can find
    // this element even when the list was first rendered hidden.
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, the method returns at once and writes none of the
    // list markup.
    if (tryRenderHidden(paramInputVariables, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterContent"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the same params hash code as text, converted by the "typeConvertManager" bean and
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).hashCode()))));
    builderContext.append("\"");
    // Template parameter attributes are written while the tag is still open, between the other
    // attributes and ">". The same order is kept for every tagged element below.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same arguments as the id computed above, so the written id matches the
    // refresh element id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterContent"), Integer.valueOf(((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).hashCode()))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-list\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    // Until the params report themselves calculated, only the loader branch at the end is
    // rendered.
    if (((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).isCalculated()) {
      // An empty found set falls through to the "No filter found" item.
      if (SetSequence.fromSet(((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getFoundParams()).isNotEmpty()) {
        {
          builderContext.appendIndent();
          builderContext.append("<li");
          builderContext.append(" class=\"jt-list-item\"");
          builderContext.append(">");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          // The checkbox name comes from getParameterStringWithPost with a false flag. The same
          // expression is used again when the input value is registered below, so the posted value
          // and the rendered input share one key.
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckbox"), false)));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("allCheckbox"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckbox"))));
          builderContext.append("\"");
          // allChecked also returns true when there is no filter group, so the "All" box is
          // disabled both when every option is checked and when no group is found.
          if (((FilterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).allChecked()) {
            builderContext.append(" disabled=\"true\"");
          }
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"checkbox\"");
          // registerInputValue records the initial value under the input name. The checked
          // attribute is written only when the value it returns converts to true.
          if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(Boolean.valueOf(((FilterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).allChecked())), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckbox"), false), false))) {
            builderContext.append(" ");
            builderContext.append("checked=\"checked\"");
          }
          builderContext.append("/>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("allCheckboxLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckboxLabel"))));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          // The for attribute is built with getParameterString from the same labeled name as the
          // checkbox id, so the label targets the "All" checkbox.
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckbox")));
          builderContext.append("\">");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"filter-exp\"");
          builderContext.append(">");
          builderContext.append("&nbsp;");
          builderContext.append("</span>");
          builderContext.append("All");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</label>");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }

        // Each row appends the param id to its names and ids, so every checkbox and label in the
        // loop gets a distinct key.
        for (FilterParam filterParam : ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getFoundParams()) {
          {
            builderContext.appendIndent();
            builderContext.append("<li");
            builderContext.append(" class=\"jt-list-item\"");
            builderContext.append(">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            // The id suffix in the name is also the key under which this row's initial value is
            // registered below.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckbox"), false, filterParam.getId())));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterCheckbox"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // p0 carries the param id, converted to text and escaped, on both the checkbox and its
            // label.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(filterParam.getId())));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckbox"), filterParam.getId())));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"checkbox\"");
            // The initial state is read from the "filterData" template parameter. An option counts
            // as checked when the checked options mark the param's filter group and filter field.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(Boolean.valueOf(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getCheckedOptions().isChecked(filterParam.getFilterGroup(), filterParam.getFilterField()))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckbox"), false, filterParam.getId()), false))) {
              builderContext.append(" ");
              builderContext.append("checked=\"checked\"");
            }
            builderContext.append("/>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterCheckboxLabel"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(filterParam.getId())));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckboxLabel"), filterParam.getId())));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // The tooltip is HTML-escaped because it goes inside a quoted attribute.
            builderContext.append(HtmlStringUtil.html(filterParam.getTooltip()));
            builderContext.append("\"");
            builderContext.append(" class=\"closure-wrapper\"");
            builderContext.append(" for=\"");
            // Built from the same labeled name and param id as the row's checkbox id, so clicking
            // the label toggles that row's checkbox.
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckbox"), filterParam.getId()));
            builderContext.append("\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"filter-exp\"");
            builderContext.append(">");
            builderContext.append("&nbsp;");
            builderContext.append("</span>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            // The class value is written by hand. For a param that is not queried it ends with a
            // trailing space; for a queried one it ends with "highlighted".
            builderContext.append("<span class=\"closure-target");
            builderContext.append(" ");
            if (filterParam.isQueried()) {
              builderContext.append("highlighted");
            }
            builderContext.append("\">");
            // The display name is HTML-escaped before it goes into the span.
            builderContext.append(HtmlStringUtil.html(filterParam.getDisplayName()));
            builderContext.append("</span>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            // Each row calls getCount, which reads from the counts held by the FiltersSideBar two
            // parents up. FilterParam then turns that number into the text appended here.
            builderContext.append(filterParam.getFilterCountString(((FilterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCount(filterParam)));
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</label>");
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          }
        }

        // The link shows only while the found set is smaller than the total. For example, 10 found
        // of 25 shows "Load more", while 25 of 25 hides it.
        if (SetSequence.fromSet(((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getFoundParams()).count() < ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getTotal()) {
          {
            builderContext.appendIndent();
            builderContext.append("<li");
            builderContext.append(" class=\"jt-list-item\"");
            builderContext.append(">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            // This ref path is what the "showMoreFilters" click handler is registered against.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showMoreFilters"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showMoreFilters"))));
            builderContext.append("\"");
            builderContext.append(" class=\"more\"");
            // The href does nothing when followed, so the click is left entirely to the registered
            // event handler.
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Load more");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"more-arrow\"");
            builderContext.append(">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("&#9660;");
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          }
        }
      } else {
        // This is the calculated-but-empty state: a single plain item with no inputs.
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" class=\"jt-list-item\"");
        builderContext.append(">");
        builderContext.append("No filter found");
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    } else {
      // The loader image is served as a classpath resource URI at 16 by 16, next to a
      // "Calculating..." text.
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(16)));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(16)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("Calculating...");
      builderContext.appendNewLine();
    }

    // Closes the `<ul>` opened above, for all three branches.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * Returns true when no filter group exists, meaning the found set is empty. Otherwise it returns
   * whether the checked options in "filterData" mark every option of that group.
   */
  public boolean allChecked() {
    ITransactionExecutor exec = executor;
    // reuse the thread's session if it belongs to this executor, otherwise run in an own transaction
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // The thread's session is reused only when it is the executor's own session. A null session or
    // another session makes this call open its own transaction.
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      // The session returned by prolog is kept so that the finally block can hand the same one to
      // epilog.
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        // start runs only for a transaction this call opened itself; a reused session is never
        // restarted.
        exec.start();
      }

      BaseField filterGroup = getFilterGroup();
      // The null check comes first, so filterData is not read when there is no group.
      return filterGroup == null || ((FilterData) getTemplateParameters().get("filterData")).getCheckedOptions().areAllChecked(filterGroup);
    } catch (Throwable t) {
      // Inside its own transaction, a failure is passed to the executor's handleException and then
      // replaced by DoNothingException, so the original exception does not reach the caller.
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      }
      // With a reused session, runtime exceptions propagate unchanged and checked ones are wrapped
      // in a RuntimeException.
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      // epilog runs on every exit path, but only when this call ran prolog itself.
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Returns the filter group of the first element the found set yields, or null. It is also called
   * from allChecked and checkAll, where the session check below decides whether a nested
   * transaction is opened.
   */
  public BaseField getFilterGroup() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      FilterParam filterParam = SetSequence.fromSet(((FilterParams) getTemplateParameters().get("params")).getFoundParams()).first();
      // The null check covers an empty found set.
      return filterParam != null ? filterParam.getFilterGroup() : null;
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Returns the count for one param from the filter counts of the FiltersSideBar two parents up,
   * fetched through its static get$FilterCounts accessor.
   */
  public int getCount(final FilterParam fp) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return FiltersSideBar_HtmlTemplateComponent.get$FilterCounts((FiltersSideBar_HtmlTemplateComponent) getParentTemplateComponent().getParentTemplateComponent()).getCount(fp);
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Checks every option of the current filter group through the Issues root component.
   */
  public void checkAll(final String anchorId) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      BaseField filterGroup = getFilterGroup();
      // Nothing happens when there are no found params. Otherwise the group and the anchor id go
      // to the Issues root component four parents up.
      if (filterGroup != null) {
        ((Issues_RootHtmlTemplateComponent) getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent()).checkAll(filterGroup, anchorId);
      }

    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * The filterParam argument is not read. The params are collected from the request instead and
   * passed, with the checked flag and the anchor id, to the Issues root component four parents up.
   */
  public void checkFilterParam(final FilterParam filterParam, final boolean checked, final String anchorId) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Collects every value posted under the "__param__filterParam" label as FilterParam objects,
      // using a false flag.
      Iterable<FilterParam> filterParams = ControllerOperations.getLabeledInputValues("__param__filterParam", FilterParam.class, false);
      ((Issues_RootHtmlTemplateComponent) getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent()).checkFilterParam(filterParams, checked, anchorId);

    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Child constructors pass a null root and rely on the parent component. Root constructors pass a
   * null parent.
   */
  public FilterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> paramInputVariables) {
    super(null, parentTemplateComponent, name, paramInputVariables);
  }

  public FilterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public FilterContent_HtmlTemplateComponent(TemplateActionController root, String name, Map<String, Object> paramInputVariables) {
    super(root, null, name, paramInputVariables);
  }

  public FilterContent_HtmlTemplateComponent(TemplateActionController root, TemplateComponent parentTemplateComponent, String name, Map<String, Object> paramInputVariables) {
    super(root, parentTemplateComponent, name, paramInputVariables);
  }

  /**
   * Without a name argument, these constructors use the fixed name "FilterContent" with neither
   * root nor parent.
   */
  public FilterContent_HtmlTemplateComponent(Map<String, Object> paramInputVariables) {
    super(null, null, "FilterContent", paramInputVariables);
  }

  public FilterContent_HtmlTemplateComponent() {
    super(null, null, "FilterContent");
  }
}
