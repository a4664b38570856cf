/*
 * Renders the desktop editor for one issue's single-group custom field. It writes a link that
 * shows the field prototype's name and the current presentation. With write access, it also writes
 * a wrapper div whose onclick calls regCC2, plus a combobox div bound to the posted
 * "singleSelector" value. getsingleSelectorData builds the JavaScript that fills the combobox with
 * UserGroup entries. That script is sent back by the "Load" event handler, and it is embedded
 * hidden in the page during rendering for draft issues. onEnter must run first, because it creates
 * the wrapper that rendering, both handlers and the data method read.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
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
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleGroupSelectorEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Created by onEnter from the "issue" and "cf" template parameters; null until then.
   */
  private SingleGroupFieldWrapper wrapper;

  public SingleGroupSelectorEditor_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "SingleGroupSelectorEditor", templateParameters);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "SingleGroupSelectorEditor");
  }

  @Override
  protected void initEventHandlers() {
    // The change handler's body is empty. Its third argument restricts it to users with write
    // access, matching the check that decides whether the combobox is rendered.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("singleSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("singleSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          // Reads the "prefix" and "skip" event parameters, then sends the script built by
          // getsingleSelectorData back as an eval response for the browser to run.
          String data = getsingleSelectorData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
        }
      }
    }));
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    wrapper = new SingleGroupFieldWrapper((Entity)this.getTemplateParameters().get("issue"), (Entity)this.getTemplateParameters().get("cf"));
    wrapper.setFieldEditor(this);
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // With write access the link is wrapped in a div whose onclick returns regCC2(this, event);
    // without it, only the bare link is written. Both branches write the same link markup.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\">");
      builderContext.append("<a");
      builderContext.append(" title=\"");
      // The title joins the prototype's name and the presentation with ": ". For example, a
      // prototype named "Team" and the presentation "Developers" give "Team: Developers". The name
      // is reached through the project custom field's "prototype" link.
      builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": ") + wrapper.getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if(!wrapper.isWriteAccessible()) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      builderContext.append("</a>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": ") + wrapper.getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // This branch is only reached when write access was already false, so the class normally
      // gets "disabled".
      if(!wrapper.isWriteAccessible()) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }

    if (wrapper.isWriteAccessible()) {
      // Binds the wrapper's current value to the posted "singleSelector" parameter name; a posted
      // entity is written back through wrapper.setValue. The returned value is converted to a
      // string for the _valueId attribute.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedValue = boundValue;
          wrapper.setValue(typedValue.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("singleSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // Draft issues mark the combobox with local="true". They also get the full option script
      // embedded in a hidden comboboxList div (next block), computed with an empty prefix and a
      // null skip.
      if(((IssueImpl)DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      if(((IssueImpl)DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.appendIndent();
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        // The current template component is cast to this class so that its getsingleSelectorData
        // can be called while building.
        builderContext.append(HtmlStringUtil.html(((SingleGroupSelectorEditor_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getsingleSelectorData("", null)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Returns JavaScript of the form: var a = [ ... ]; cr.findGlobal("<widget id>", []).update(a);
   * with one object per group, plus an optional leading empty entry. It runs inside the executor's
   * transaction handling shown below.
   */
  public String getsingleSelectorData(final String prefix, final Integer skip) {
    // reuse the current thread session if it belongs to this executor, otherwise open a new one
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tranSession = exec.getThreadSession();
    boolean useExec;
    // useExec records whether this call owns the session. That decides below whether start,
    // handleException and epilog run.
    if(tranSession != null && tranSession == exec.getSession()) {
      useExec = false;
    } else {
      // prolog opens the session that is later handed to epilog in the finally block.
      tranSession = exec.prolog();
      useExec = true;
    }

    try {
      if(useExec) {
        exec.start();
      }

      final Iterable<Entity> records = QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true));
      final boolean remote = false;
      final int step = 25;
      // from starts at 0 and to at the record count, so the take/skip below yields every record.
      // For example, 40 groups give skip 0 and take 40. Wrappers._int holds the bounds so the
      // anonymous builder can read them.
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      {
        String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var a = [");
            boolean first = true;
            // When the wrapper's empty-element text is non-empty, it goes first with id "" and
            // empty: true, and first is cleared so the next entry gets a leading comma.
            String emptyValue = wrapper.getEmptyElementText();
            if (StringUtils.isNotEmpty(emptyValue)) {
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
              builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
              first = false;
            }
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity g) {
                return (String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
              }
            };
            for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
              // Writes a comma before every entry except the first, so the array literal stays
              // valid whether or not the empty entry was written.
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // stringLiteral escapes the name so it can sit inside the double-quoted JavaScript
              // string.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The id is the entity's string form from the "typeConvertManager" bean, escaped the
              // same way as the text.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false}");
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id of "singleSelector" locates the client-side combobox object, whose
            // update receives the array built above.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "singleSelector"))));
            builderContext.append("\", []).update(a)");
            builderContext.append(";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SingleGroupSelectorEditor_HtmlTemplateComponent.this);
        return data;
      }
    } catch(Throwable ex) {
      // When this call owns the session, the exception goes to the executor's handleException and
      // a DoNothingException is thrown. Otherwise it is rethrown, with checked exceptions wrapped
      // in RuntimeException, leaving it to the caller's transaction.
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else
          throw new RuntimeException(ex);
      }
    } finally {
      // epilog only closes a session opened by this call; a reused thread session is left to its
      // owner.
      if(useExec) {
        exec.epilog(tranSession);
      }
    }
  }
}
