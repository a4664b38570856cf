/*
 * Renders the HTML editor for a multi-value custom field on an issue. onEnter builds a
 * MultiBundleFieldWrapper from the "issue" and "cf" template parameters. Every handler, render
 * path and the data method reads that wrapper, so onEnter must run before any of them. When the
 * field is writable, the output is a clickable container with a "MultiBuildDecorators" child plus
 * a combobox div bound to the field's value. Otherwise only the container and decorators are
 * produced. getvalueSelectorData writes the combobox option list as a script call; the "Load"
 * event returns it, and draft issues also have it inlined into the page.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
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
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class MultiBuildFieldSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Created in onEnter from the issue and field entities and read everywhere else, so it stays
   * null until onEnter has run.
   */
  private MultiBundleFieldWrapper<Entity> wrapper;
  /**
   * Refreshed from the wrapper by the before-render handler each time the component renders.
   */
  private String presentation;

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors have no controller and no parent, and fix the template name to
   * "MultiBuildFieldSelectorEditor"; the others pass their arguments straight through to the base
   * class.
   */
  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBuildFieldSelectorEditor", templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiBuildFieldSelectorEditor");
  }

  protected void initEventHandlers() {
    // Copying the presentation here, rather than once in onEnter, picks up any change to the
    // wrapper made between entering and rendering.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.presentation = MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getPresentation();
      }
    };
    // The "change" action is empty; the third argument supplies the wrapper's write access as the
    // handler's Boolean check.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
    // Reads the "prefix" and "skip" event parameters and returns the generated script as an eval
    // response, so the browser runs the update call it contains.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.getvalueSelectorData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * getvalueSelectorData compares the thread's session with this executor's session to decide
   * whether it must open its own transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Both parameters are cast to Entity, so a non-Entity value under "issue" or "cf" fails here
    // with a ClassCastException.
    this.wrapper = new MultiBundleFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    this.wrapper.setFieldEditor(this);
    final MultiBuildFieldSelectorEditor_HtmlTemplateComponent it = this;
    // Each message the wrapper reports becomes a highlight response on the "valueSelector"
    // combobox widget; `it` lets the anonymous class reach this component.
    this.wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("valueSelector")), HtmlComboBoxComponent.highlight(it.getWidget(ParameterUtil.getParameterString("valueSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The writable branch emits the clickable container, the decorators, and the bound combobox.
    // The read-only branch below emits only the container and decorators.
    if (MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regMBC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\">");
      // The child receives the same wrapper instance, so the decorators and this editor see one
      // shared state; isWriteAccessible tells the child which mode it is in.
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", wrapper);
      childTemplateParameters.put("isWriteAccessible", true);
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "MultiBuildDecorators";
        // When the previous build left a child under this name, that instance is reused and only
        // its parameters are replaced; a new child is created only when none exists.
        final TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (oldChildTemplateComponent == null) {
          childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent = oldChildTemplateComponent;
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child has no parent, and its parameters must be set
        // separately because the default constructor takes none.
        childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("MultiBuildDecorators");
      final TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      // Registering the child under its template name lets getOldChildTemplateComponent find it
      // again on the next render.
      if (currentTemplateComponent_2 != null) {
        currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Binds the wrapper's fake value to the input named after "valueSelector". The populator
      // copies submitted parameter values, read as Entities, back into the wrapper. The returned
      // value is the current selection written into _valueId below.
      Iterable<Entity> value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> __bv = _bv;
          MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.setFakeValue(__bv.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
        builderContext.append("\"");
      }
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id is the full labeled input name passed through checkId and HTML-escaped, so
      // it lines up with the bound input name above.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      // _valueId carries the bound selection converted to a string by TypeConverterUtil, escaped
      // for use inside an attribute.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // Draft issues get local="true". They also get the whole option list inlined below, so their
      // combobox does not depend on the "Load" event. The same isDraft check is evaluated again at
      // the next if.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getIssue(), "Issue")).isDraft(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getIssue())) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getIssue(), "Issue")).isDraft(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getIssue())) {
        builderContext.appendIndent();
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        // The cast assumes the builder's current component is this editor. The script is produced
        // with an empty prefix and a null skip, and is HTML-escaped because it sits as text inside
        // the hidden div.
        builderContext.append(HtmlStringUtil.html(((MultiBuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getvalueSelectorData("", null)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    } else {
      // In read-only mode no input value is registered and no combobox is written, so nothing from
      // this field is bound for submission.
      builderContext.appendIndent();
      builderContext.append("<div");
      {
        builderContext.append(" class=\"regCC\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      // The indent is raised around the child's output and lowered again after it, keeping the
      // closing tag at the same depth as the opening one.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", wrapper);
      childTemplateParameters.put("isWriteAccessible", false);
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "MultiBuildDecorators";
        final TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (oldChildTemplateComponent == null) {
          childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent = oldChildTemplateComponent;
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("MultiBuildDecorators");
      final TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_2 != null) {
        currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the same MultiBuildDecorators child as renderTemplate, chosen by the same write-access
   * test, but writes no HTML. Unlike renderTemplate, it always adds the child to a non-null
   * current component and sets no ref name. With no current component, it uses the constructor
   * that takes parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible()) {
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", wrapper);
      childTemplateParameters.put("isWriteAccessible", true);
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "MultiBuildDecorators";
        final TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (oldChildTemplateComponent != null) {
          childTemplateComponent = oldChildTemplateComponent;
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", wrapper);
      childTemplateParameters.put("isWriteAccessible", false);
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "MultiBuildDecorators";
        final TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (oldChildTemplateComponent != null) {
          childTemplateComponent = oldChildTemplateComponent;
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Produces the script that fills the combobox. When the thread has no session, or a session
   * different from the executor's, this method opens and later closes its own transaction;
   * otherwise it runs inside the caller's session.
   */
  public String getvalueSelectorData(String prefix, Integer skip) {
    @SuppressWarnings("unchecked")
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (session == null || session != transactionExecutor.getSession()) {
      // prolog returns the session that epilog must receive in the finally block; start is called
      // only after it, inside the try.
      session = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The builder runs with this component as the current one, which getWidget,
      // registerInputValue and getFullLabeledInputName below rely on.
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // The output has the form cr.findGlobal("<widgetId>", []).update([{checked: ..., text:
          // "...", id: "...", styleClass: "..."}, ...]); with one object per possible value.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
          builderContext.append("\", []).update([");
          boolean first = true;
          // Registers the same bound input as renderTemplate and turns the current selection into
          // a sequence, used only for the membership test on each possible value.
          Iterable<Entity> checkedItems = InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getFakeValue(), new ValuePopulator() {
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Iterable<Entity>> __bv = _bv;
              MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.setFakeValue(__bv.getParameterValues(Entity.class));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true));
          // The option text is the entity's "name" property, and the style class is the colour
          // that FieldImpl returns for the entity.
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity f) {
              return (String) PrimitiveAssociationSemantics.get(f, "name", String.class, null);
            }
          };
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity f) {
              return ((FieldImpl) DnqUtils.getPersistentClassInstance(f, "Field")).getMyColor(f);
            }
          };
          // The first flag puts a comma before every object except the first. If there are no
          // possible values, the output is update([]). For possible values "1.0" and "1.1" with
          // only "1.1" selected, the output is [{checked: false, text: "1.0", ...},{checked: true,
          // text: "1.1", ...}].
          for (Entity r : Sequence.fromIterable(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getPossibleValues())) {
            String v = renderer.invoke(r);
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{checked: ");
            builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
            builderContext.append(", text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
            builderContext.append("\", id: \"");
            // The id is the entity's string form from the typeConvertManager bean. Like the other
            // values, it passes through stringLiteral before it is placed between the double
            // quotes.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", styleClass: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(styleRenderer.invoke(r)));
            builderContext.append("\"}");
          }
          builderContext.append("]);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      // With its own transaction, the executor handles the failure and DoNothingException is
      // thrown. Inside a caller's session, runtime exceptions are rethrown unchanged and any other
      // Throwable is wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when this method opened the session in prolog, so a caller's session is
      // never closed here.
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
