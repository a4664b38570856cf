/*
 * Renders a form block for choosing a TeamCity build configuration, and answers the combobox's
 * "Load" event with JavaScript that fills the combobox's option list. The "bc" template parameter
 * drives both paths. It is an entity with a "server" link and a "teamcityProjectId" property.
 * renderTemplate writes a label and a combobox whose input holds the build type currently mapped
 * for bc. getselectBuildTypeData fetches the project's build types over REST and builds a script
 * that updates that same widget. The handler registered in initEventHandlers sends that script
 * back to the client, and database access runs through the executor created in createExecutor.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectBuildType_HtmlTemplateComponent extends TemplateComponent {
  public SelectBuildType_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String simpleTemplateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, simpleTemplateName, templateParameters);
  }

  public SelectBuildType_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String simpleTemplateName) {
    super(null, parentTemplateComponent, simpleTemplateName);
  }

  public SelectBuildType_HtmlTemplateComponent(TemplateActionController templateActionController, String simpleTemplateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, simpleTemplateName, templateParameters);
  }

  public SelectBuildType_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String simpleTemplateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, simpleTemplateName, templateParameters);
  }

  /**
   * Without a controller or parent, the template name defaults to "SelectBuildType".
   */
  public SelectBuildType_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectBuildType", templateParameters);
  }

  public SelectBuildType_HtmlTemplateComponent() {
    super(null, null, "SelectBuildType");
  }

  @Override
  protected void initEventHandlers() {

    // The handler is bound to the Load event name of the "selectBuildType" widget, so it is the
    // same widget that renderTemplate emits and that the generated script looks up by id.
    addEventHandler(new TemplateEventHandler(getWidget("selectBuildType").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getselectBuildTypeData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        // The data is a JavaScript snippet rather than markup, so it goes back as an eval response
        // for the client to run.
        SelectBuildType_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // getselectBuildTypeData reads this executor from the executor field to open or join a
    // transaction.
    executor = new InheritTransactionExecutor();
  }

  /**
   * Returns a script that declares an array "a" with one {text, id, empty:false} entry per build
   * type of bc's project, then calls update(a) on the global object registered under the
   * combobox's widget id.
   */
  public String getselectBuildTypeData(String prefix, Integer skip) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;

    // reuse the current transaction when it already belongs to the executor's session
    if ((transactionSession == null || transactionSession != transactionExecutor.getSession())) {
      // prolog returns the session that epilog must later receive in the finally block.
      // useExecutor records that this call owns the transaction, so start, exception handling and
      // epilog happen only in that case.
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }

    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      // The same "bc" entity supplies the server used to create the REST client and the project
      // id. If teamcityProjectId is unset, the property read falls back to null and null is passed
      // as the project id.
      Iterable<BuildTypeRef> records = TeamcityRest.create(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("bc")), "server")).getBuildTypes(((String) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("bc")), "teamcityProjectId", String.class, (null)))).buildTypes;
      boolean remote = false;
      int step = 20;
      // The count feeds "to" while "from" stays 0, so the page below spans the whole sequence. For
      // example, 7 build types give page(0, 7), and all 7 are emitted. The Wrappers holders let
      // the anonymous builder read these values.
      int size = Sequence.fromIterable(records).count();
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      String data = (ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var a = [");
            // The first flag puts commas only between entries. Three build types produce "var a =
            // [{...},{...},{...}];", and none produce "var a = [];", after which update is still
            // called with the empty array.
            boolean first = true;
            // The display text of each option is the build type's name.
            _FunctionTypes._return_P1_E0<? extends String, ? super BuildTypeRef> renderer = new _FunctionTypes._return_P1_E0<String, BuildTypeRef>() {
              public String invoke(BuildTypeRef bt) {
                return (bt).name;
              }
            };

            for (BuildTypeRef r : Sequence.fromIterable(records).page(from.value, to.value)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // Text and id are both passed through stringLiteral because they are spliced between
              // double quotes in the generated script.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The option id is the build type converted to a string by the "typeConvertManager"
              // bean, taken from the service locator for each entry.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false}");
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id comes from the current template component, so the script addresses the
            // combobox this component renders.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectBuildType"))));
            builderContext.append("\", []).update(a)");
            builderContext.append(";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, this));
      return data;

    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        // epilog runs only for a session this call opened, matching the prolog above, even when an
        // exception was thrown.
        transactionExecutor.epilog(transactionSession);
      }
    }

  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div's id is the "id" parameter when given, otherwise the labeled input name of
    // "selectBuildTypeDiv". It is registered as the refresh element so a refresh targets this div.
    String id = ParameterUtil.getParameterString("id", (builderContext).getCurrentTemplateComponent().getFullLabeledInputName("selectBuildTypeDiv"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");

    {
      builderContext.append(" cn=\"");
      builderContext.append((builderContext).getCurrentTemplateComponent().getRefPath("selectBuildTypeDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }


    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext).getCurrentTemplateComponent().getFullLabeledInputName("selectBuildTypeDiv"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The label and combobox are written only when bc has a teamcityProjectId. Otherwise the outer
    // div is emitted empty but still carries its id.
    if ((String) PrimitiveAssociationSemantics.get((Entity) ((SelectBuildType_HtmlTemplateComponent) (builderContext).getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "teamcityProjectId", String.class, null) != null) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");

      {
        builderContext.append(" cn=\"");
        builderContext.append((builderContext).getCurrentTemplateComponent().getRefPath("selectBuildTypeLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }


      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext).getCurrentTemplateComponent().getFullLabeledInputName("selectBuildTypeLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for attribute resolves "id" against the "selectBuildType" input name, which is the
      // same default the combobox div uses for its own id below.
      builderContext.append(ParameterUtil.getParameterString("id", (builderContext).getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType")));
      builderContext.append("\">TeamCity Build</label>");
      builderContext.appendNewLine();
      // The mapping class attached to bc yields the currently stored BuildTypeRef. It is
      // registered as this component's input value under the posted input name, and null means no
      // build type is mapped.
      BuildTypeRef value = (builderContext).getCurrentTemplateComponent().registerInputValue(new InputValue<BuildTypeRef>((((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(((Entity) ((SelectBuildType_HtmlTemplateComponent) (builderContext).getCurrentTemplateComponent()).getTemplateParameters().get("bc")), "TeamcityBuildConfMapping")).getBuildTypeRef(((Entity) ((SelectBuildType_HtmlTemplateComponent) (builderContext).getCurrentTemplateComponent()).getTemplateParameters().get("bc"))))), ParameterUtil.getParameterStringWithPost((builderContext).getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");

      {
        builderContext.append(" cn=\"");
        builderContext.append((builderContext).getCurrentTemplateComponent().getRefPath("selectBuildType"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }


      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext).getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType"))));
      builderContext.append("\"");
      // _valueId and the input's valueId both carry the converted id of the current value, and
      // they are empty strings when the value is null.
      builderContext.append(" class=\"combobox\" _valueId=\"");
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
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext).getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null value gives the input the "empty" class and an empty value attribute. A set value
      // shows its name, HTML-escaped.
      if (value == null) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html((value == null) ? "" : new _FunctionTypes._return_P1_E0<String, BuildTypeRef>() {
        public String invoke(BuildTypeRef bt) {
          return (bt).name;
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
      // The three increaseIndent calls inside the condition are matched by the three
      // decreaseIndent calls ending here. The final decrease pairs with the one after the outer
      // div, so indentation stays balanced whether or not the condition holds.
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
}
