/*
 * Renders one collapsible filter entry for a field as an HTML list item, then lazily loads its
 * data when the entry is opened. renderTemplate writes the li and toggler markup, builds the child
 * components "count" and "fc", and emits a script that binds the toggler to the "methodCall_load"
 * event. doBuildComponentTree creates or reuses the same two children without writing output, so
 * both methods must keep the same child names and parameters. getName and load run their work
 * inside a transaction taken from the executor, reusing the thread's session when it already
 * belongs to that executor.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Filter_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Starts true in initTemplateProperties and is flipped by every successful load call; only a
   * call made while it is true recalculates params and starts the ticker, so with alternating
   * clicks the work runs on every other call.
   */
  private boolean isCollapsed;

  public Filter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Filter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Filter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Filter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the component falls back to the template name "Filter".
   */
  public Filter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Filter", templateParameters);
  }

  public Filter_HtmlTemplateComponent() {
    super(null, null, "Filter");
  }

  @Override
  protected void initEventHandlers() {
    // The same event path is written into the generated JavaScript in renderTemplate, which is how
    // a client-side toggle reaches load.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_load")) {
      @Override
      public void handle() {
        Filter_HtmlTemplateComponent.this.load();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Both getName and load obtain their sessions from this executor.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void initTemplateProperties() {

    this.isCollapsed = true;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Nothing at all is rendered unless a "params" template parameter is present.
    FilterParams params = (FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params");

    if (params != null) {
      builderContext.appendIndent();
      builderContext.append("<li id=\"");
      // The id is built from "filterLi" and the field's unique id. The script below passes the
      // same pair to ParameterUtil, so the toggler binding targets this element.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("filterLi", ((BaseField) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId())));
      builderContext.append("\" class=\"jt-list-item ");
      // The "open" class is set on the server when params report queried-in-found, so such an
      // entry starts expanded.
      if (params.getHasQueriedInFound()) {
        builderContext.append("open");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("filterLi_toggler", ((BaseField) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId())));
      builderContext.append("\" class=\"closure-wrapper\" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"node\">&nbsp;</span><span");
      builderContext.append(" class=\"filter-exp\"");
      builderContext.append(">&nbsp;</span><span");
      builderContext.append(" class=\"closure-target\"");
      builderContext.append(">");
      // Shows the field's presentation with its first letter upper-cased; see getName.
      builderContext.append(HtmlStringUtil.html(((Filter_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getName(((BaseField) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")))));
      builderContext.append("</span><span");
      builderContext.append(" class=\"light\"");
      builderContext.append(">&nbsp;");
      // The counter child receives only the "params" value of this component.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("params", ((FilterParams) ((Filter_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("params")));
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "count";
        // A child named "count" left over from the previous render is reused, so it keeps its
        // state and only its parameters are replaced. Otherwise a new child is created under the
        // current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created without a parent and given its
        // parameters afterwards.
        childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("count");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name is what lets getOldChildTemplateComponent
        // find it on the next render.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The binding script is sent to the JavaScript content block instead of being written inline
      // in the markup.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.component.ClassToggler.bind(\"");
      builderContext.append(ParameterUtil.getParameterString("filterLi_toggler", ((BaseField) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId()));
      builderContext.append("\", \"");
      builderContext.append(ParameterUtil.getParameterString("filterLi", ((BaseField) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId()));
      builderContext.append("\", \"");
      // Saving the buffer and restoring it with ESCAPE_STRING_LITERAL escapes the class name
      // "open" as a string literal inside the script.
      builderContext.saveBuffer();
      builderContext.append("open");
      builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
      builderContext.append("\", false, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // The callback calls the server method at this component's load event path, with empty
      // arguments.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_load")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, null);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      // The content child gets both "params" and "filterData", unlike the counter, which gets only
      // "params".
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("params", ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")));
      childTemplateParameters1.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent childTemplateComponent1;
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "fc";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new FilterContent_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new FilterContent_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("fc");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      // Closes the indent opened after the li tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
  }



  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Mirrors renderTemplate's child handling for "count" and "fc" without writing markup, so the
    // component tree matches what rendering will look up by name.
    FilterParams params = (FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params");
    if (params != null) {
      TemplateComponent childTemplateComponent;
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("params", ((FilterParams) ((Filter_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("params")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "count";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);

      } else {
        // With no current component, the counter is built from its parameters alone and is not
        // registered with any parent.
        childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      TemplateComponent childTemplateComponent1;
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("params", ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")));
      childTemplateParameters1.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "fc";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new FilterContent_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);

      } else {
        // Same fallback as for the counter: no parent, and no registration.
        childTemplateComponent1 = new FilterContent_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Returns the field's presentation with only its first character upper-cased, for example
   * "priority" becomes "Priority" and "x" becomes "X". An empty presentation makes charAt(0)
   * throw, and that exception is handled by the catch below.
   */
  private String getName(BaseField baseField) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // reuse the thread's session if it already belongs to this executor, otherwise open one
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      // The session returned by prolog is kept so the finally block can hand it to epilog.
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      String alias = baseField.getPresentation();
      return Character.toUpperCase(alias.charAt(0)) + StringUtils.substring(alias, 1);
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Only a session opened here is closed; a borrowed thread session is left to its owner.
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * Runs when the client fires the "methodCall_load" event, inside the same transaction pattern as
   * getName.
   */
  private void load() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // reuse the thread's session if it already belongs to this executor, otherwise open one
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // On the call that opens a collapsed entry, params are recalculated and the "startTicker"
      // one-argument function is invoked with this component's field.
      if (isCollapsed) {
        ((FilterParams) getTemplateParameters().get("params")).calculate();
        ((_FunctionTypes._void_P1_E0<BaseField>) getTemplateParameters().get("startTicker")).invoke(((BaseField) getTemplateParameters().get("field")));
      }
      // The flip comes after the work, so if calculate or the ticker throws, isCollapsed keeps its
      // value and the next call tries again.
      isCollapsed = !isCollapsed;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }



}
