/*
 * Renders a comment's visibility settings as a div that, when the "showSettings" template
 * parameter is true, shows the group the comment is visible to and a combobox bound to that group.
 * Before each render, the issue's permittedGroup is cached in a field. getGroupName and
 * getpermittedGroupData both read that field to choose between "Same as issue" and "All Users"
 * wording. The combobox's "change" event writes the chosen group back into the CommentWrapper. Its
 * "Load" event returns JavaScript that builds the option list and pushes it into the client
 * widget. Both data methods run through the executor and open their own transaction only when the
 * thread is not already in the executor's session.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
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
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "CommentSettings"; it expects a CommentWrapper under the "wrapper"
 * template parameter, and every handler and helper below casts and uses it.
 */
public class CommentSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Issue's permittedGroup, set by the before-render handler; a null value means the issue has no
   * group restriction, which switches labels from "Same as issue" to plain group names and "All
   * Users".
   */
  private Entity issuePermittedGroup;

  /**
   * The constructors only forward to TemplateComponent, passing null for whichever of action
   * controller or parent is not supplied.
   */
  public CommentSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms default the template name to "CommentSettings".
   */
  public CommentSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentSettings", templateParameters);
  }

  public CommentSettings_HtmlTemplateComponent() {
    super(null, null, "CommentSettings");
  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        final CommentWrapper wrapper = (CommentWrapper) getTemplateParameters().get("wrapper");
        // Refreshed on every render so the labels and option list reflect the issue's current
        // group, not a value from an earlier request.
        issuePermittedGroup = AssociationSemantics.getToOne(wrapper.getIssue(), "permittedGroup");
      }
    };
    // When the combobox value changes, the posted value for "permittedGroup" is read back as an
    // Entity and stored as the wrapper's group.
    addEventHandler(new TemplateEventHandler(getWidget("permittedGroup").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((CommentWrapper) getTemplateParameters().get("wrapper")).setGroup(ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("permittedGroup")).getWidgetId(), Entity.class));
      }
    }));
    // Lazy-load event from the combobox: it answers with a JavaScript eval response that fills the
    // widget's options.
    addEventHandler(new TemplateEventHandler(getWidget("permittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String prefix = ControllerOperations.getEventParameter("prefix", String.class);
        final Integer skip = ControllerOperations.getEventParameter("skip", Integer.class);
        // The prefix and skip event parameters are passed through; the list itself is built by
        // getpermittedGroupData.
        final String data = getpermittedGroupData(prefix, skip);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Joins the surrounding transaction; the useExec checks in the data methods rely on this
    // executor's session.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Defaults "showSettings" to false so the Boolean casts in renderTemplate never unbox a
    // missing value.
    if (getTemplateParameters().get("showSettings") == null) {
      getTemplateParameters().put("showSettings", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // The element id comes from an explicit "id" parameter or else the full labeled input name,
      // and is registered as the refresh target so this block can be re-rendered on its own.
      String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentSettings"));
      setRefreshElementId(id);
      // If tryRenderHidden reports that it handled the output, nothing below is emitted.
      if (tryRenderHidden(rootMap, builderContext, id)) return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The class attribute gets exactly one of two values: with showSettings true it becomes
    // "commentVisibilityR " and with false it becomes " hidden".
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings"))) {
      builderContext.append("commentVisibilityR");
    }
    builderContext.append(" ");
    if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")))) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The inner content (label, anchor and combobox) is emitted only when settings are shown;
      // otherwise the div is empty.
      if ((((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")))) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(">Visible to: </span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"regCC\" onclick=\"");
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("return regCC2(this, event);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permittedGroupAnchor"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroupAnchor"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // Tooltip uses the title form of the name, e.g. "Comment is visibile to Developers group
        // only".
        builderContext.append(HtmlStringUtil.html("Comment is visibile to " + (((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupName(true))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Link text is the short form, e.g. "Same as issue" or the group name.
        builderContext.append(HtmlStringUtil.html(((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupName(false)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // Registers the wrapper's current group as the input value under the "permittedGroup"
        // posted name; the returned value is written into _valueId so the client combobox starts
        // on that group.
        final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(((CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getGroup()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permittedGroup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"))));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox bind\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\"></div>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the label for the selected group, adding " group only" when title is true.
   */
  private String getGroupName(boolean title) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    // A new transaction is opened only when the thread has no session or one that is not the
    // executor's; otherwise the caller's transaction is reused and prolog, start and epilog are
    // skipped.
    final boolean useExec = !(session != null && session == exec.getSession());
    if (useExec) session = exec.prolog();
    try {
      if (useExec) exec.start();
      StringBuilder sb = new StringBuilder();
      // With an issue group set, a comment group whose name matches the allUsersGroup bean's name
      // is shown as "Same as issue". For example, a group named "QA" yields "QA", or "QA group
      // only" for the title.
      if (!(EntityOperations.equals(this.issuePermittedGroup, null))) {
        // Both names are read with "All Users" as the default, so a missing group name compares as
        // "All Users".
        if (objectsEqual((String) PrimitiveAssociationSemantics.get(((CommentWrapper) getTemplateParameters().get("wrapper")).getGroup(), "name", String.class, "All Users"), (String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("allUsersGroup")), "name", String.class, "All Users"))) {
          sb.append("Same as issue");
        } else {
          sb.append((String) PrimitiveAssociationSemantics.get(((CommentWrapper) getTemplateParameters().get("wrapper")).getGroup(), "name", String.class, "All Users"));
        }
      } else {
        // Without an issue group, the comment group's name is shown as is, defaulting to "All
        // Users".
        sb.append((String) PrimitiveAssociationSemantics.get(((CommentWrapper) getTemplateParameters().get("wrapper")).getGroup(), "name", String.class, "All Users"));
      }
      if (title) {
        sb.append(" group only");
      }
      return sb.toString();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) exec.epilog(session);
    }
  }

  /**
   * Returns JavaScript that defines an array "a" of {text, id, empty} options and passes it to the
   * client widget's update method; it uses the same transaction handling as getGroupName.
   */
  public String getpermittedGroupData(final String prefix, final Integer skip) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    final boolean useExec = !(session != null && session == exec.getSession());
    if (useExec) session = exec.prolog();
    try {
      if (useExec) exec.start();
      // Candidate groups come from UserGroupImpl for the issue's project, in that method's order.
      final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(((CommentWrapper) getTemplateParameters().get("wrapper")).getIssue(), "project"));
      final boolean remote = false;
      final int step = 20;
      final int size = QueryOperations.getSize(records);
      // The range runs from 0 to the full size, so every group is emitted in one response.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          {
            // cnt is 1 until the first entry is written; any entry after that is preceded by a
            // comma.
            int cnt = 1;
            String emptyValue = null;
            // The leading "empty" option stands for no explicit group: it reads "Same as issue"
            // when the issue has a group and "All Users" otherwise, and its id is left blank.
            emptyValue = (!(EntityOperations.equals(issuePermittedGroup, null)) ? "Same as issue" : "All Users");
            Boolean empty = (emptyValue).isEmpty();
            if (!(empty)) {
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
              builderContext.append("\", id: \"");
              builderContext.append("\", empty: true, styleClass: \"empty\"}");
              // After the empty option cnt is 2, so the first group gets a leading comma. For two
              // groups the output is [{empty option},{text: "A", ...},{text: "B", ...}].
              cnt++;
            }
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> makeString = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity it) {
                // Same name lookup as getGroupName, so a group without a name is listed as "All
                // Users".
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
              }
            };
            // Applies the skip and take window (from, to minus from) to the query before
            // iterating.
            Iterator<Entity> iterator = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value)).iterator();
            while (iterator.hasNext()) {
              Entity r = iterator.next();
              {
                if (cnt != 1) {
                  builderContext.append(",");
                } else {
                  cnt = 2;
                }
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(makeString.invoke(r)));
                builderContext.append("\", id: \"");
                // The option id is the entity's string form from the typeConvertManager bean,
                // escaped as a JS string literal like the text.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\", empty: false}");
              }
            }
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          {
            builderContext.append("cr.findGlobal(\"");
            // Finds the client widget by the permittedGroup widget id, or creates it with an empty
            // argument list, and replaces its options with "a".
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "permittedGroup"))));
            builderContext.append("\", []).update(a)");
          }
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) exec.epilog(session);
    }
  }

  /**
   * Null-safe equality: two nulls are equal, and a null on the left never equals a non-null right;
   * otherwise the left value's equals decides.
   */
  private static boolean objectsEqual(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
