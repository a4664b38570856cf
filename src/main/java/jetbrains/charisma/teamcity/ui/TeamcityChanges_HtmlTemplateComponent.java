/*
 * Renders an HTML block for the TeamCity changes given in the "changes" template parameter: either
 * a "no related changes" sentence or a table with one TeamcityChange_HtmlTemplateComponent child
 * per change, ordered by each change's "date" property. The before-render handler sets the odd
 * field to true, and isOdd flips it each time a child's parameters are built, so consecutive
 * children get alternating "odd" values. onEnter defaults "isEmailNotification" to false. Unless
 * that flag is true, it registers a listener for added "TeamcityChange" entities, and onDestroy
 * removes the listener under the same condition. renderTemplate writes markup together with the
 * children, while doBuildComponentTree builds the same children without writing output.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityChanges_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row parity shared by isOdd and the before-render handler; it is null until that handler runs,
   * and isOdd unboxes it, so the handler must run first.
   */
  private Boolean odd;
  /**
   * Kept as a field so onDestroy removes the exact instance that onEnter registered.
   */
  private IEntityListener entityListener;

  public TeamcityChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityChanges_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name fall back to "TeamcityChanges"; the others pass null
   * for whichever of action controller or parent they lack.
   */
  public TeamcityChanges_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityChanges", templateParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent() {
    super(null, null, "TeamcityChanges");
  }

  protected void initEventHandlers() {
    // Resetting to true before each render makes the first isOdd call return false, so rows start
    // at the same parity every time.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        TeamcityChanges_HtmlTemplateComponent.this.odd = true;
      }
    };
  }

  protected void createExecutor() {
    // isOdd compares the thread session against this executor's session to decide whether to open
    // its own transaction.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Defaulting the flag to false keeps the Boolean casts in onEnter, onDestroy and
    // renderTemplate from unboxing null when the caller omits it.
    if (this.getTemplateParameters().get("isEmailNotification") == null) {
      this.getTemplateParameters().put("isEmailNotification", false);
    }
    // The listener is built even in email mode, but it is only registered when the flag is false.
    this.entityListener = new EntityAdapter<Entity>() {
      @Override
      public void addedAsync(Entity added) {
        Object e1 = AssociationSemantics.getToOne(added, "issue");
        // The added change is matched against the issue of the first entry in "changes";
        // equalsNullSafe treats two null issues as equal.
        Object e2 = AssociationSemantics.getToOne(QueryOperations.getFirst((Iterable) TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().get("changes")), "issue");
        if (equalsNullSafe(e1, e2)) {
          // The info message carries a link whose href reloads the current page.
          Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TeamcityChanges_HtmlTemplateComponent.this, "Changes list has been updated. " + ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" href=\"");
              builderContext.append(HtmlStringUtil.html("javascript:window.location.reload();"));
              builderContext.append("\">Refresh?</a>");
              builderContext.appendNewLine();
            }
          }, false), 3000));
        }
      }
    };
    // Email renders have no live page to notify, so no listener is added for them.
    if (!((Boolean) this.getTemplateParameters().get("isEmailNotification"))) {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("TeamcityChange", this.entityListener);
    }
  }

  protected void onDestroy() {
    try {
      // This uses the same flag test as onEnter, so removal happens only when a listener was
      // added; the finally block still runs super.onDestroy if removal throws.
      if (!((Boolean) this.getTemplateParameters().get("isEmailNotification"))) {
        ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("TeamcityChange", this.entityListener);
      }
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is stored as the refresh element id before tryRenderHidden, so it is set even when
    // the early return skips all markup.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tc"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tc"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // An empty changes collection produces only the sentence inside the wrapper div, with no
    // table.
    if (QueryOperations.isEmpty(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")))) {
      builderContext.appendIndent();
      builderContext.append("There&#39;re no related changes reported by TeamCity.");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<table");
      // Email output gets inline style attributes, while page output relies on CSS classes; the
      // thead check below follows the same split.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification"))) {
        builderContext.append(" style=\"border: #cccccc;width: 100%;border: solid;border: 1px;border-spacing: 0;margin-top: 5px;margin-bottom: 20px;table-layout: fixed\"");
      } else {
        builderContext.append(" class=\"table fixed-layout\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification"))) {
        builderContext.append(" style=\"font-weight: bold;color: white;padding: 5px;background-color: #4B4B4A\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"width: 32%\">Version <span class=\"light\">(");
      // The header shows the size of the whole changes collection, which is the number of rows the
      // loop below renders.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes"))))));
      builderContext.append(" total)</span></th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th style=\"width: 20%\">User <span class=\"light\">(TeamCity User)</span></th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th style=\"width: 18%\">Comment</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th style=\"width: 25%\">Date</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th style=\"width: 5%\">Files</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Every iteration calls isOdd once, so parity flips per row: after the reset to true, rows
      // get false, true, false, and so on.
      for (Entity change : QueryOperations.query(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")), "TeamcityChange", new SortByProperty(null, "date", false))) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("change", change);
        childTemplateParameters.put("odd", ((TeamcityChanges_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent1 != null) {
          // Children are keyed by a name derived from the change, so an existing child component
          // for the same change is reused across renders and only has its parameters replaced.
          String childTemplateName = ParameterUtil.getParameterString("tc", change);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new TeamcityChange_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component there is no parent to look up old children in, so a fresh
          // default-named child is created.
          childTemplateComponent = new TeamcityChange_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("tc");
        // The ref name and call parameter are set on reused children as well as new ones, before
        // the child is registered and built.
        childTemplateComponent.setCallParam(change);
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Building the child writes its markup into the same builder context, inside this table
        // body.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Mirrors the render loop's child creation without output; unlike renderTemplate, it sets no
    // ref name or call parameter, and with no current component it passes the parameters to the
    // constructor.
    if (!(QueryOperations.isEmpty(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes"))))) {
      for (Entity change : QueryOperations.query(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")), "TeamcityChange", new SortByProperty(null, "date", false))) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("change", change);
        // This also calls isOdd, so parity advances here as well as in renderTemplate.
        childTemplateParameters.put("odd", ((TeamcityChanges_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("tc", change);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new TeamcityChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new TeamcityChange_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  // Flips the row parity and returns the new value.
  public Boolean isOdd() {
    // If the thread has no session, or one that differs from the executor's, the flip runs inside
    // a transaction opened here; otherwise it joins the current session.
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if ((threadSession == null) || (threadSession != transactionExecutor.getSession())) {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      this.odd = !(odd);
      return this.odd;
    } catch (Throwable ex) {
      // Failures inside a transaction opened here go to the executor's handler and are replaced by
      // DoNothingException; otherwise runtime exceptions are rethrown as they are and checked ones
      // are wrapped.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        // epilog receives the session returned by prolog and runs only when this call opened the
        // transaction.
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    // Two nulls count as equal, while null against a non-null value does not; for example, both
    // issues missing yields true.
    return (a != null ? a.equals(b) : a == b);
  }
}
