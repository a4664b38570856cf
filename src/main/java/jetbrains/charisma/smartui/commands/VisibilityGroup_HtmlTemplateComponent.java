/*
 * Renders a "Visible for Group" combobox inside a span and serves the combobox's option list as a
 * JavaScript snippet. renderTemplate writes the label and a combobox div whose input shows the
 * selected group's name, or "All Users" when no group is selected. When the widget
 * "commandCommentGroups" fires its Load event, the handler calls getcommandCommentGroupsData with
 * the prefix and skip event parameters and returns the script it builds as an eval response. That
 * method reads the executor that createExecutor sets. It opens its own session only when the
 * thread does not already carry that executor's session. The generated list is an "All Users"
 * entry followed by the groups that UserGroupImpl.getSortedGroupsForVisibility returns for the
 * "context" template parameter.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VisibilityGroup_HtmlTemplateComponent extends TemplateComponent {

  public VisibilityGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VisibilityGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VisibilityGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VisibilityGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "VisibilityGroup" and has neither an action controller nor a
   * parent component.
   */
  public VisibilityGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VisibilityGroup", templateParameters);
  }

  public VisibilityGroup_HtmlTemplateComponent() {
    super(null, null, "VisibilityGroup");
  }

  /**
   * Gets the event name from the "commandCommentGroups" widget, so this handler fires on that
   * widget's Load event and not on an event of this component.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("commandCommentGroups").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getcommandCommentGroupsData(
          ControllerOperations.<String>getEventParameter("prefix", String.class),
          ControllerOperations.<Integer>getEventParameter("skip", Integer.class)
        );
        // The browser evaluates the script as an eval response, and the script pushes the option
        // array into the combobox on the client.
        VisibilityGroup_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void createExecutor() {
    // getcommandCommentGroupsData reads this executor to decide whether to reuse the thread's
    // session or open one.
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Uses the "id" request parameter when one is given; otherwise it falls back to the full
    // labeled input name of "visibility". Refreshes then target this span by that id.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibility"));
    this.setRefreshElementId(id);
    // If tryRenderHidden returns true, it has already handled the output and none of the markup
    // below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibility"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibility"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentGroupsLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroupsLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for target is resolved the same way, from the "id" parameter or the combobox's full
      // labeled input name, which ties the label to the combobox div.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups")));
      builderContext.append("\">Visible for Group:</label>");
      builderContext.appendNewLine();
      // The selected group is resolved from the posted value under the combobox's input name. A
      // null result means no group was chosen, and the input then shows "All Users".
      final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"), true), false);
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentGroups"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"))));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox\" _valueId=\"");
        // The entity's string form goes here, and the same form is repeated as valueId on the
        // inner input.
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
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        // The "empty" class is added only when no group is selected, so the empty case is styled
        // like the "All Users" entry in the option list.
        if (EntityOperations.equals(value, null)) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        // Shows "All Users" when value is null. Otherwise it shows the group's name attribute,
        // which also falls back to "All Users" when the name is not set.
        builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "All Users" : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
          }
        }.invoke(value)));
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
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  public String getcommandCommentGroupsData(String prefix, Integer skip) {
    ITransactionExecutor txExecutor = this.executor;
    boolean useTxExecutor;
    {
      // Reuse the thread's session if it belongs to this executor, otherwise open a new one.
      TransientStoreSession txSession = txExecutor.getThreadSession();
      // Example: if the thread has no session, or has a session that is not this executor's,
      // useTxExecutor is true, so prolog opens a session and start, handleException and epilog
      // apply to it. Only when the thread already holds the executor's own session is that session
      // reused without wrapping.
      useTxExecutor = txSession == null || txSession != txExecutor.getSession();
      if (useTxExecutor) {
        txSession = txExecutor.prolog();
      }
      try {
        if (useTxExecutor) {
          txExecutor.start();
        }
        // The groups come from the "context" template parameter, so rendering requires that
        // parameter to hold a Context.
        final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility((Context) this.getTemplateParameters().get("context"));
        final boolean remote = false;
        final int step = 20;
        int size = QueryOperations.getSize(records);
        // Because to starts at the full size and from starts at 0, the loop below takes every
        // record. For example, with 7 groups it skips 0 and takes 7 - 0 = 7.
        final Wrappers._int to = new Wrappers._int(size);
        final Wrappers._int from = new Wrappers._int(0);
        String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var a = [");
              boolean first = true;
              String emptyValue = "All Users";
              // emptyValue is the non-empty literal "All Users", so this branch always runs. Its
              // entry has an empty id and sets first to false, so each group entry that follows is
              // preceded by a comma.
              if (StringUtils.isNotEmpty(emptyValue)) {
                builderContext.append("{text: ");
                builderContext.append("\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
                builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"");
                builderContext.append("}");
                first = false;
              }
              // Same labelling rule as the rendered input: a group's name, or "All Users" when the
              // name is missing.
              _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity it) {
                  return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
                }
              };
              for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
                {
                  if (!first) {
                    builderContext.append(",");
                  } else {
                    first = false;
                  }
                  builderContext.append("{text: ");
                  builderContext.append("\"");
                  // stringLiteral escapes the name so that quotes or backslashes in it cannot
                  // break the JavaScript string.
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                  builderContext.append("\", id: \"");
                  // The option id is the entity converted to a string by the "typeConvertManager"
                  // bean looked up from the service locator.
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                  builderContext.append("\", empty: false");
                  builderContext.append("}");
                }
              }
              builderContext.append("];");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // With two groups the output has the shape var a = [{text: "All Users", id: "",
              // empty: true, styleClass: "empty"},{text: "...", id: "...", empty: false},{...}];
              // and is followed by this call. The call looks up the combobox widget by its id and
              // passes it the array via update.
              builderContext.append("cr.findGlobal(");
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commandCommentGroups"))));
              builderContext.append("\"");
              builderContext.append(", []).update(a)");
              builderContext.append(";");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }
        }, false, this);
        return data;
      } catch (Throwable ex) {
        // When this method opened the session, the executor handles the failure and
        // DoNothingException stops further processing. Otherwise the error propagates to the
        // caller's transaction, and a checked exception is first wrapped in a RuntimeException.
        if (useTxExecutor) {
          txExecutor.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (useTxExecutor) {
          // The session is closed here only when prolog opened it, which leaves an inherited
          // session for its owner to close.
          txExecutor.epilog(txSession);
        }
      }
    }
  }
}
