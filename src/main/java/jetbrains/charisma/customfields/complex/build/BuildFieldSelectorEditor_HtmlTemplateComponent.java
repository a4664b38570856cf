/*
 * Renders the editor for a single build-valued custom field on an issue and serves its option list
 * to the browser. onEnter builds a SingleBundleFieldWrapper from the "issue" and "cf" template
 * parameters, and every handler and render path reads that wrapper afterwards, so onEnter must run
 * first. renderTemplate and doBuildComponentTree both place an AttachBuildContent child that
 * shares the wrapper. When the field is writable, renderTemplate also wraps that child in a
 * clickable div and adds a combobox bound to the wrapper's fake value. getvalueSelectorData builds
 * a JavaScript snippet of options that either answers the combobox's Load event or is embedded
 * inline for draft issues.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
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

public class BuildFieldSelectorEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Refreshed from the wrapper before every render by the beforeRender handler.
   */
  private String presentation;
  /**
   * Set in onEnter and dereferenced by the event handlers, both render paths and
   * getvalueSelectorData, so none of them may run before onEnter.
   */
  private SingleBundleFieldWrapper wrapper;

  /**
   * Child of another template component with no action controller of its own; the other
   * constructors differ only in which of controller, parent, name and parameters they pass.
   */
  public BuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(
      null,
      parentTemplateComponent,
      templateName,
      templateParameters
    );
  }

  public BuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(
      null,
      parentTemplateComponent,
      templateName);
  }

  public BuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(
      templateActionController,
      null,
      templateName,
      templateParameters
    );
  }

  public BuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(
      templateActionController,
      parentTemplateComponent,
      templateName,
      templateParameters
    );
  }

  /**
   * Root component with the default template name "BuildFieldSelectorEditor" and no controller or
   * parent.
   */
  public BuildFieldSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(
      null,
      null,
      "BuildFieldSelectorEditor",
      templateParameters
    );
  }

  public BuildFieldSelectorEditor_HtmlTemplateComponent() {
    super(
      null,
      null,
      "BuildFieldSelectorEditor");
  }

  protected void initEventHandlers() {
    // Copies the wrapper's presentation into the field just before rendering, so it matches the
    // wrapper's state at render time.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        BuildFieldSelectorEditor_HtmlTemplateComponent.this.presentation = BuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getPresentation();
      }
    };

    // The change action on "valueSelector" does nothing itself, and its condition returns whether
    // the wrapper is write accessible.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return BuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
    // Load event on "valueSelector": reads the "prefix" and "skip" event parameters, builds the
    // option script and sends it back as a JavaScript eval response.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = BuildFieldSelectorEditor_HtmlTemplateComponent.this.getvalueSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void createExecutor() {
    // getvalueSelectorData uses this executor and opens its own transaction only when the thread's
    // session is not the executor's.
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Both parameters are cast to Entity, so each must be an Entity or absent.
    wrapper = new SingleBundleFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Gives the wrapper a reference back to this editor.
    wrapper.setFieldEditor(this);
    final BuildFieldSelectorEditor_HtmlTemplateComponent it = this;
    // Messages from the wrapper are shown by highlighting the "valueSelector" combobox; the
    // response goes through addCommandResponseSafe.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("valueSelector")), HtmlComboBoxComponent.highlight(it.getWidget(ParameterUtil.getParameterString("valueSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Writable fields wrap the attached-build content in a div whose click runs regCC2; read-only
    // fields render the same child without the div.
    if (((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"regCC\" onclick=\"");
      {
        builderContext.appendIndent();
        {
          builderContext.appendIndent();
          builderContext.append("return regCC2(this, event);");
        }
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
      builderContext.append("\">");
      {
        // The child receives this editor's own wrapper, so both read and change the same field
        // state.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("wrapper", wrapper);
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AttachBuildContent";
          // A child with the same name from the previous build is reused with fresh parameters;
          // otherwise a new child is created under the current component.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(
              currentTemplateComponent,
              childTemplateName,
              childTemplateParameters
            );
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          ;
        } else {
          // Without a current component, the child is created without a parent and gets its
          // parameters afterwards.
          childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        ;
        childTemplateComponent.setRefName("AttachBuildContent");
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registers the child under its template name, but only when there is a parent to hold
          // it.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        ;
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      {
        // Read-only branch: the same child as above, but with no clickable wrapper.
        builderContext.appendIndent();
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("wrapper", wrapper);
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "AttachBuildContent";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(
                currentTemplateComponent,
                childTemplateName,
                childTemplateParameters
              );
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            ;
          } else {
            childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          ;
          childTemplateComponent.setRefName("AttachBuildContent");
          final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          ;
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      builderContext.appendNewLine();
    }

    // Only writable fields get the combobox.
    if (((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      // Binds the combobox's posted value to the wrapper: the returned Entity is the current fake
      // value, and on submit the populator converts the posted parameter to an Entity and passes
      // it to setFakeValue.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedBoundValue = boundValue;
          ((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.setFakeValue(typedBoundValue.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id comes from the full labeled input name of "valueSelector", checked by the
      // builder and HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      // _valueId holds the string form of the current bound value.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // Draft issues mark the combobox as local.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      // For drafts, the whole option script is embedded HTML-escaped in a hidden comboboxList div,
      // built with an empty prefix and a null skip; other issues fetch it through the Load event.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.appendIndent();
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        builderContext.append(HtmlStringUtil.html(((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getvalueSelectorData("", null)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Builds the same AttachBuildContent child as renderTemplate without writing output. Both
   * branches are identical, so write access does not change the tree. Here the child is always
   * registered under a parent that exists, and a parentless child is built straight from its
   * parameter map.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("wrapper", wrapper);
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AttachBuildContent";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(
              currentTemplateComponent,
              childTemplateName,
              childTemplateParameters
            );

          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("wrapper", wrapper);
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AttachBuildContent";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(
              currentTemplateComponent,
              childTemplateName,
              childTemplateParameters
            );

          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Returns a script that fills the combobox: a JavaScript array of option objects followed by an
   * update call on the widget found by id.
   */
  public String getvalueSelectorData(String prefix, Integer skip) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Reuses the caller's transaction when the thread session is the executor's session; otherwise
    // opens one and marks that it must be closed in finally.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Queries the wrapper's possible values as "Field" entities, sorted by their ordinal
      // property.
      Iterable<Entity> records = QueryOperations.query(wrapper.getPossibleValues(), "Field", new SortByProperty(null, "ordinal", true));
      boolean remote = false;
      int step = 25;
      int size = QueryOperations.getSize(records);
      // With from at 0 and to at the record count, the skip/take below covers the whole list, for
      // example skip(0) then take(40) for 40 records.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            {
              builderContext.appendIndent();
              builderContext.append("var a = [");
              boolean first = true;
              // A non-empty empty-element text becomes the first option, with an empty id, empty
              // set to true and style class "empty"; clearing first makes the next option start
              // with a comma.
              String emptyValue = BuildFieldSelectorEditor_HtmlTemplateComponent.this.wrapper.getEmptyElementText();
              if (StringUtils.isNotEmpty(emptyValue)) {
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
                builderContext.append("\", id: \"");
                builderContext.append("\", empty: true, styleClass: \"empty\"}");
                first = false;
              }
              ;
              // Option label: the entity's "name" property.
              _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity it) {
                  return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
                }
              };
              // Option style class: the field's color, as returned by FieldImpl.getMyColor.
              _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity field) {
                  return ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getMyColor(field);
                }
              };
              for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
                // Puts a comma before every element except the first, whether or not an empty
                // option came first.
                if (!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                // Option id: the entity's string form from the "typeConvertManager" bean, escaped
                // as a string literal like the label and the style.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\", empty: false, styleClass: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(styleRenderer.invoke(r)));
                builderContext.append("\"}");
              }
              builderContext.append("];");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // Emits, for example, var a = [{text: "None", id: "", empty: true, styleClass:
              // "empty"},{text: "1.2", ...}]; cr.findGlobal("<widget id>", []).update(a);
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
              builderContext.append("\", []).update(a)");
              builderContext.append(";");
              builderContext.appendNewLine();
            }
            builderContext.appendNewLine();
          }
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      // With its own transaction, the executor handles the failure and a DoNothingException is
      // thrown. Inside the caller's transaction, runtime exceptions are rethrown as they are and
      // checked ones are wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        // Closes the transaction only if this method opened it.
        exec.epilog(tran);
      }
    }
  }
}
