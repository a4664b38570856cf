/*
 * Renders the editor for one user-valued custom field of an issue and supplies the user list for
 * its combo box. onEnter builds a SingleUserFieldWrapper from the "issue" and "cf" template
 * parameters. renderTemplate reads that wrapper to emit either a clickable link or a read-only
 * link and, when the field is writable, a combobox div bound to the wrapper's value.
 * getsingleSelectorData builds a JavaScript snippet holding one page of matching users; the "Load"
 * event handler calls it, and so does rendering for draft issues. Rendering and the event handlers
 * use the wrapper field, so onEnter must run before them.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleUserSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter. The issue, the custom field, its value, write access and the candidate users
   * are all read through it.
   */
  private SingleUserFieldWrapper wrapper;

  public SingleUserSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleUserSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleUserSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleUserSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "SingleUserSelectorEditor" with no action controller and no
   * parent component.
   */
  public SingleUserSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleUserSelectorEditor", templateParameters);
  }

  public SingleUserSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "SingleUserSelectorEditor");
  }

  @Override
  protected void initEventHandlers() {
    final SingleUserSelectorEditor_HtmlTemplateComponent component = this;
    // The change event gets an empty action plus a Boolean function that reports the wrapper's
    // write access. The chosen value itself is stored by the ValuePopulator registered in
    // renderTemplate.
    addEventHandler(new TemplateEventHandler(getWidget("singleSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return component.wrapper.isWriteAccessible();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("singleSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The request's "prefix" and "skip" parameters choose which users and which page are
        // returned. The resulting script is sent back as an eval response.
        String data = component.getsingleSelectorData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        component.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // getsingleSelectorData compares this executor's session with the thread's session to decide
    // whether it must open its own transaction.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Both parameters are cast to Entity, so a template parameter of another type fails here with
    // a ClassCastException.
    this.wrapper = new SingleUserFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    this.wrapper.setFieldEditor(this);
    final SingleUserSelectorEditor_HtmlTemplateComponent component = this;
    // The wrapper calls this callback with a message. The callback sends a highlight command for
    // the singleSelector widget, carrying that message, as a command response.
    this.wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("singleSelector")), HtmlComboBoxComponent.highlight(component.getWidget(ParameterUtil.getParameterString("singleSelector")).getWidgetId(), message));
      }
    });
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final SingleUserSelectorEditor_HtmlTemplateComponent component = this;

    builderContext.appendIndent();
    // A writable field wraps the link in a div whose onclick calls regCC2; a read-only field gets
    // the bare link only.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();

      builderContext.appendIndent();
      {
        builderContext.append("return regCC2(this, event);");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" title=\"");

      // The title is the field prototype's name, then ": ", then the wrapper's full presentation,
      // with the whole string HTML-escaped.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": " + wrapper.getFullPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");

      if (!(wrapper.isWriteAccessible())) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\"><span class=\"");

      // The span gets the extra class "me" when the field's value includes the logged-in user.
      if (((SingleUserSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.containsLoggedUser()) {
        builderContext.append("me");
      }
      builderContext.append(" attribute-name\">");

      builderContext.append(HtmlStringUtil.html(wrapper.getFullPresentation()));
      builderContext.append("</span></a></div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");

      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": " + wrapper.getFullPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");

      if (!(wrapper.isWriteAccessible())) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\"><span class=\"");

      if (((SingleUserSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.containsLoggedUser()) {
        builderContext.append("me");
      }
      builderContext.append(" attribute-name\">");

      builderContext.append(HtmlStringUtil.html(wrapper.getFullPresentation()));
      builderContext.append("</span></a>");
      builderContext.appendNewLine();

    }
    if (wrapper.isWriteAccessible()) {
      // Binds the wrapper's current value to the posted input named after singleSelector. On
      // submit, populate converts the parameter to an Entity and stores it with wrapper.setValue.
      // The returned value is written below as _valueId.
      final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedValue = boundValue;
          component.wrapper.setValue(typedValue.getParameterValue(Entity.class));
        }

      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("singleSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      // The element id is the full labeled input name, passed through checkId and then
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");

      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");

      // For a draft issue the combobox is marked local. The first page of users (empty prefix, no
      // skip) is embedded inside it in a hidden comboboxList div.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.appendIndent();
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");

        // The generated script is HTML-escaped because it sits inside markup here, unlike the eval
        // response sent by the Load handler.
        builderContext.append(HtmlStringUtil.html(((SingleUserSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getsingleSelectorData("", null)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Returns script text that declares an array a of {text, id, empty} entries for one page of
   * matching users. It then calls update on the global object registered under the singleSelector
   * widget id.
   */
  public String getsingleSelectorData(final String prefix, final Integer skip) {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean useExecutor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    // When the thread has no session, or one that differs from the executor's, this call opens its
    // own transaction with prolog and start and closes it in finally. Otherwise it runs inside the
    // current one.
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
        public Iterable<Entity> invoke(final String prefix) {
          // Searches only the wrapper's possible values. A null prefix is replaced with "" before
          // the search.
          return ((UserService) ServiceLocator.getBean("userService")).search(wrapper.getPossibleValues(), prefix);
        }
      }.invoke(prefix == null ? "" : prefix);
      boolean remote = true;
      final int step = 25;
      // size counts every match before paging. It is sent to the client as the total.
      int size = QueryOperations.getSize(records);
      final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity u) {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLogin(u);
        }
      };
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // The page is the range from..to, with at most 25 records per step. The loop below skips
      // from records and takes to minus from. For example, from = 25 and to = 50 emits the 26th
      // through 50th matches in query order.
      to.value = FilterUtil.skip(skip, size, step);
      from.value = FilterUtil.substract(to.value, step);

      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();

          builderContext.appendIndent();
          {
            builderContext.append("var a = [");
            boolean first = true;
            {
              String emptyValue = wrapper.getEmptyElementText();
              // A non-empty empty-element text becomes the first entry, with an empty id and
              // styleClass "empty". Clearing first makes the next user entry start with a comma.
              if (StringUtils.isNotEmpty(emptyValue)) {
                {
                  builderContext.append("{text: \"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
                  builderContext.append("\", id: \"");
                  builderContext.append("\", empty: true, styleClass: \"empty\"}");
                  first = false;
                }
              }
              for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
                // Commas go only between entries, so the array never has a leading or trailing
                // comma.
                if (!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                {
                  builderContext.append("{text: \"");
                  // The display text and the id both go through stringLiteral so they can sit
                  // inside double-quoted JavaScript strings.
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                  builderContext.append("\", id: \"");
                  // The id is the typeConvertManager string form of the user entity.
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
              // The global object is looked up by the singleSelector widget id, with an empty
              // array as the second argument.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "singleSelector"))));
              builderContext.append("\", []).update(a, ");
              builderContext.append(String.valueOf(size));
              builderContext.append(", ");
              builderContext.append(String.valueOf(from.value));
              builderContext.append(", ");
              builderContext.append(String.valueOf(to.value));
              builderContext.append(", ");
              // The last argument is true only when there are fewer than 25 matches in total. For
              // example, 12 matches send true and 25 matches send false.
              builderContext.append(Boolean.toString(size < step));
              builderContext.append(")");
              builderContext.append(";");
              builderContext.appendNewLine();
            }
          }
          builderContext.appendNewLine();
        }

      }, false, this);

      return data;
    } catch (Throwable ex) {
      // Inside its own transaction, the failure goes to the executor's handleException and a
      // DoNothingException is thrown instead. Otherwise runtime exceptions are rethrown unchanged
      // and checked ones are wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when prolog was called above, so a transaction that belongs to the caller
      // is left open.
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
