/*
 * Renders the editor for a group-valued custom field: a link whose text and title show the field's
 * current groups and, when the field is writable, a combobox div bound to the posted
 * "multiSelector" values. onEnter must run before rendering or any handler, since it builds the
 * wrapper and category prefix that every other method reads. The combobox is filled by JavaScript
 * from getmultiSelectorData, which lists every user group and marks the selected ones. That script
 * is sent back for the "Load" event, or embedded inline for draft issues. The "change" event
 * flushes the session and rewrites the link's title on the client.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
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
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Rendering for editor for groups via multiple select combo box.
 */
public class MultiGroupSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Prototype name of the project custom field plus ": ", set in onEnter and put in front of the
   * presentation wherever a title is built.
   */
  private String category;
  /**
   * Built in onEnter from the "issue" and "cf" template parameters; every render and handler reads
   * the value, presentation and write access from it.
   */
  private MultiGroupFieldWrapper wrapper;

  public MultiGroupSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiGroupSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiGroupSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiGroupSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiGroupSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiGroupSelectorEditor", templateParameters);
  }

  public MultiGroupSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiGroupSelectorEditor");
  }

  protected void initEventHandlers() {
    // The change handler runs only when the guard below reports write access.
    this.addEventHandler(new TemplateEventHandler(getWidget("multiSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // Commits the session's changes before the new title is read from
        // wrapper.getPresentation().
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Emits a script that sets the groupValue link's title to category plus presentation,
        // matching the title renderTemplate writes. Values are escaped with stringLiteral because
        // they sit inside JavaScript double quotes.
        MultiGroupSelectorEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var text = \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(MultiGroupSelectorEditor_HtmlTemplateComponent.this.category));
            builderContext.append("\" + \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(MultiGroupSelectorEditor_HtmlTemplateComponent.this.wrapper.getPresentation()));
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupValue"))));
            builderContext.append("\", [])).attr(\"title\", text);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, MultiGroupSelectorEditor_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the change handler: the handler runs only while the wrapper reports write
      // access.
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    // The Load handler reads the "prefix" and "skip" event parameters, passes them to
    // getmultiSelectorData and returns the resulting script as an eval response.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("multiSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = MultiGroupSelectorEditor_HtmlTemplateComponent.this.getmultiSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));

        MultiGroupSelectorEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * getmultiSelectorData checks this executor to decide whether to reuse the thread's session or
   * open its own.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Worked example: a prototype named "Reviewers" gives category "Reviewers: ". If the name is
   * null, Java string concatenation yields "null: ".
   */
  protected void onEnter() {
    wrapper = new MultiGroupFieldWrapper((Entity) this.getTemplateParameters().get("issue"), (Entity) this.getTemplateParameters().get("cf"));
    wrapper.setFieldEditor(this);
    category = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": ";
  }


  /**
   * The writable branch wraps the link in a div whose onclick calls regMBC2; the read-only branch
   * emits the bare link. Both links carry the same cn, id, title and class attributes.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regMBC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupValue"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupValue"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title is HTML-escaped category plus presentation, and the change handler later
      // replaces it on the client.
      builderContext.append(HtmlStringUtil.html(category + wrapper.getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(wrapper.isWriteAccessible())) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      builderContext.append("</a></div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupValue"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupValue"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(category + wrapper.getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(wrapper.isWriteAccessible())) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // Only writable fields get the bound combobox.
    if (wrapper.isWriteAccessible()) {
      // Binds the current value to the posted multiSelector parameter. On post, the populator
      // hands the submitted entities to wrapper.setValue. The returned value is serialized into
      // the _valueId attribute below.
      Iterable<Entity> value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedBoundValue = (BoundValue<Iterable<Entity>>) boundValue;
          MultiGroupSelectorEditor_HtmlTemplateComponent.this.wrapper.setValue(typedBoundValue.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"), true, new Object[0]), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("combobox bind");
      builderContext.append("\"");
      builderContext.append(" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // Draft issues are marked local="true", and the hidden comboboxList below receives the
      // group-list script at render time.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.append(" local=\"");
        builderContext.append("true");
        builderContext.append("\"");
      }
      builderContext.append(">");
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.appendIndent();
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        // Calls getmultiSelectorData with an empty prefix and null skip. The script is
        // HTML-escaped because it becomes element text.
        builderContext.append(HtmlStringUtil.html(((MultiGroupSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getmultiSelectorData("", (Integer) null)));
        builderContext.append("</div>");
        builderContext.appendNewLine();

      }

      builderContext.append("</div>");
      builderContext.appendNewLine();

    }


    builderContext.appendNewLine();

  }


  /**
   * Builds a script of the form cr.findGlobal("id", []).update([{checked: true, text: "Name", id:
   * "..."}, ...]); covering every user group. If the thread's session is already the executor's
   * session, the method works inside it. Otherwise it calls prolog and start, and the finally
   * block always runs epilog on the session it opened.
   */
  public String getmultiSelectorData(String prefix, final Integer skip) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // Reusing the session avoids nesting a second prolog/epilog around work already inside the
    // executor's transaction.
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

      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "multiSelector"))));
          builderContext.append("\", []).update([");
          // Puts a comma before every entry but the first, so three groups give
          // "{...},{...},{...}" with no trailing comma.
          boolean first = true;
          // Registers the same multiSelector binding as renderTemplate, so a later post still
          // reaches wrapper.setValue. The bound value is turned into a sequence for the membership
          // test below.
          Iterable<Entity> checkedItems = InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<Iterable<Entity>> typedBoundValue = (BoundValue<Iterable<Entity>>) boundValue;
              MultiGroupSelectorEditor_HtmlTemplateComponent.this.wrapper.setValue(typedBoundValue.getParameterValues(Entity.class));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"), true, new Object[0]), true));
          // The label is the group's "name" property, with "All Users" passed as the fallback
          // value.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity g) {
              return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
            }
          };
          // Walks every UserGroup entity sorted by the "name" property.
          for (Entity r : Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true)))) {
            String v = renderer.invoke(r);
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{checked: ");
            // An entry is checked when its group is among the currently bound values.
            builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
            builderContext.append(", text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
            builderContext.append("\", id: \"");
            // The id is the group's string form from the typeConvertManager bean.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\"}");
          }
          builderContext.append("]);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();

        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // Closes only the session this method opened through prolog.
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

}
