/*
 * Renders a tab that shows either a list of bundles or the content of one bundle, and handles the
 * two server events that switch between them. renderTemplate writes a div with reference
 * attributes, an inline script and two included child templates named "bundlesList" and
 * "bundleContent"; doBuildComponentTree registers the same two children without writing any
 * markup. On page load and on every history change, the script reads a page-state value keyed by
 * the bundleParameterName parameter and calls showBundle if it is set or showList if it is not.
 * Those handlers find the children by name in this component's child map, so the children must be
 * registered by rendering or tree building first. Each handler runs in a transaction from the
 * executor unless the thread already holds the executor's session.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BundlesTab_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor overload forwards to TemplateComponent; overloads with no action controller
   * or parent pass null, and those with no name use the template name "BundlesTab".
   */
  public BundlesTab_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundlesTab_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BundlesTab_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BundlesTab_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BundlesTab_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "BundlesTab", templateParameters);
  }

  public BundlesTab_HtmlTemplateComponent() {
    super(null, null, "BundlesTab");
  }

  /**
   * Registers one handler per server method under this component's event paths; the script emitted
   * by renderTemplate calls exactly these paths, so renaming one side without the other breaks
   * switching.
   */
  @Override
  protected void initEventHandlers() {
    {
      addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showList")) {
        public void handle() {
          showList();
        }
      });
    }

    {
      addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showBundle")) {
        public void handle() {
          // The bundle arrives as the "__param__bundle" event parameter converted to an Entity,
          // the same key the script uses when it posts the page-state value.
          showBundle(ControllerOperations.<Entity>getEventParameter("__param__bundle", Entity.class));
        }
      });
    }
  }

  @Override
  protected void createExecutor() {
    // showList and showBundle read this executor to decide whether to open their own transaction
    // or join the thread's session.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is built from the "id" parameter, the full labeled input name of "bundles"
    // and the bundleParameterName value, the same arguments later given to checkId for the div's
    // id attribute.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundles"), (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
    // The refresh id is set before tryRenderHidden, which receives the same id; when that call
    // returns true the method ends and writes no markup.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      // cn=${#template.refPath("bundles")}
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundles"));
      builderContext.append("\"");
    }
    {
      // p0=${#toString:(${#bundleParameterName})}
      builderContext.append(" p0=\"");
      // bundleParameterName is turned into text by the typeConvertManager bean and HTML-escaped so
      // it can sit inside a quoted attribute.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
      builderContext.append("\"");
    }
    // Writes further attributes for the template's parameters into the same open div tag, before
    // the id attribute.
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      // id=${#id:"bundles":${#bundleParameterName}}
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundles"), (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The inline script gets LinkUtil.DEFER_STRING appended to its opening tag.
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    {
      // (function () {
      // 	var update = function () {
      // 		var bundle = Webr.util.PageStateStore.getInstance().get("${#stringLiteral:(${#bundleParameterName})}");
      // 		if (bundle) {
      // 			Webr.Event.callMethod("${#stringLiteral:(${#template.eventPath("methodCall_showBundle")})}", {__param__bundle: bundle});
      // 		} else {
      // 			Webr.Event.callMethod("${#stringLiteral:(${#template.eventPath("methodCall_showList")})}", {});
      // 		}
      // 
      // 	};
      // 	//on load update
      // 	update();
      // 	Webr.util.HistoryDispatcher.getInstance().addListener({key: "${#stringLiteral:(${#bundleParameterName})}", historyChanged: function () {
      // 		//on history change update
      // 		update();
      // 	}});
      // })();
      builderContext.appendIndent();
      builderContext.append("(function () {");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("var update = function () {");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("var bundle = Webr.util.PageStateStore.getInstance().get(\"");
      // stringLiteral escapes the parameter for a JavaScript string literal, unlike the html()
      // escaping used for attributes above.
      builderContext.append(BaseHtmlStringUtil.stringLiteral((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName")));
      builderContext.append("\");");
      builderContext.appendNewLine();
      
      builderContext.appendIndent();
      builderContext.append("if (bundle) {");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // The script posts to the showBundle event path with the bundle under "__param__bundle",
      // matching the handler registered in initEventHandlers.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showBundle")));
      builderContext.append("\", {__param__bundle: bundle});");
      builderContext.appendNewLine();
      
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("} else {");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // With no stored bundle the script calls the showList path with an empty argument object,
      // since showList takes no parameter.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showList")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      
      builderContext.appendIndent();
      builderContext.append("//on load update");
      builderContext.appendNewLine();
      
      builderContext.appendIndent();
      // Calling update once at load makes the tab show the list or the stored bundle straight
      // away, before any history event.
      builderContext.append("update();");
      builderContext.appendNewLine();
      
      builderContext.appendIndent();
      // The history listener is keyed by the same parameter name, so changes to that page-state
      // key run update again and re-pick list or bundle.
      builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName")));
      builderContext.append("\", historyChanged: function () {");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("//on history change update");
      builderContext.appendNewLine();
      
      builderContext.appendIndent();
      builderContext.append("update();");
      builderContext.appendNewLine();
      
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}});");
      builderContext.appendNewLine();
      
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("})();");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    }
    builderContext.append("</script>");
    builderContext.appendNewLine();
    
    {
      // #template.include("BundlesList", {
      //bundleParameterName: #bundleParameterName,
      //bundles: #bundles,
      //createNew: #createNew
      //}, "bundlesList")
      final java.util.Map<String, Object> parameters = new jetbrains.exodus.core.util.StringHashMap();
      // The list child gets bundleParameterName, bundles and createNew passed through unchanged;
      // each value is cast first, so a parameter of another type fails here with a
      // ClassCastException.
      parameters.put("bundleParameterName", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
      parameters.put("bundles", (java.lang.Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
      parameters.put("createNew", (jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createNew"));
      final TemplateComponent current1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent template1;
      if (current1 != null) {
        final String templateName1 = "bundlesList";
        // A child kept from an earlier build under the same name is reused and only given the new
        // parameters, so the same child instance serves later builds instead of a new one each
        // time.
        template1 = builderContext.getOldChildTemplateComponent(templateName1);
        if (template1 == null) {
          template1 = new BundlesList_HtmlTemplateComponent(current1, templateName1, parameters);
        } else {
          template1.setTemplateParameters(parameters);
        }
      } else {
        // Without a current component the child is created detached with the no-argument
        // constructor and receives its parameters afterwards.
        template1 = new BundlesList_HtmlTemplateComponent();
        template1.setTemplateParameters(parameters);
      }
      template1.setRefName("bundlesList");
      final TemplateComponent current2 = builderContext.getCurrentTemplateComponent();
      if (current2 != null) {
        // Registering the child under its template name is what lets showList and showBundle look
        // it up as "bundlesList".
        current2.addChildTemplateComponent(template1.getTemplateName(), template1);
      }
      new AbstractWrapper(template1) {
        public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
          return false;
        }
      };
      // The list child is rendered in place inside the open div, before the content child.
      TemplateComponent.buildTemplateComponent(template1, builderContext);
    }
    {
      // #template.include("BundleContent", {
      //bundleParameterName: #bundleParameterName
      //}, "bundleContent")
      final java.util.Map<String, Object> parameters1 = new jetbrains.exodus.core.util.StringHashMap();
      // The content child gets only bundleParameterName; the bundle it shows is set later by
      // showBundle through set$Bundle.
      parameters1.put("bundleParameterName", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
      final TemplateComponent current3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent template2;
      if (current3 != null) {
        final String templateName2 = "bundleContent";
        template2 = builderContext.getOldChildTemplateComponent(templateName2);
        if (template2 == null) {
          template2 = new BundleContent_HtmlTemplateComponent(current3, templateName2, parameters1);
        } else {
          template2.setTemplateParameters(parameters1);
        }
      } else {
        template2 = new BundleContent_HtmlTemplateComponent();
        template2.setTemplateParameters(parameters1);
      }
      template2.setRefName("bundleContent");
      final TemplateComponent current4 = builderContext.getCurrentTemplateComponent();
      if (current4 != null) {
        current4.addChildTemplateComponent(template2.getTemplateName(), template2);
      }
      new AbstractWrapper(template2) {
        public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
          return false;
        }
      };
      // The content child is rendered right after the list child and before the closing div.
      TemplateComponent.buildTemplateComponent(template2, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children as renderTemplate, with the same reuse-by-name rule, but writes
   * no HTML and only recurses into each child's tree.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // #template.include("BundlesList", {
      //bundleParameterName: #bundleParameterName,
      //bundles: #bundles,
      //createNew: #createNew
      //}, "bundlesList")
      final java.util.Map<String, Object> parameters = new jetbrains.exodus.core.util.StringHashMap();
      parameters.put("bundleParameterName", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
      parameters.put("bundles", (java.lang.Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
      parameters.put("createNew", (jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createNew"));
      final TemplateComponent current0 = builderContext.getCurrentTemplateComponent();
      TemplateComponent template0;
      if (current0 != null) {
        final String templateName0 = "bundlesList";
        template0 = builderContext.getOldChildTemplateComponent(templateName0);
        if (template0 != null) {
          template0.setTemplateParameters(parameters);
        } else {
          template0 = new BundlesList_HtmlTemplateComponent(current0, templateName0, parameters);
        }
        // With a current component the child is always registered under its template name, whether
        // reused or newly made.
        current0.addChildTemplateComponent(template0.getTemplateName(), template0);
      } else {
        // Without a current component the child is built from the parameter map alone and is not
        // added to any child map.
        template0 = new BundlesList_HtmlTemplateComponent(parameters);
      }
      TemplateComponent.buildComponentTree(template0, builderContext);
    }
    {
      // #template.include("BundleContent", {
      //bundleParameterName: #bundleParameterName
      //}, "bundleContent")
      final java.util.Map<String, Object> parameters1 = new jetbrains.exodus.core.util.StringHashMap();
      parameters1.put("bundleParameterName", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
      final TemplateComponent current1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent template1;
      if (current1 != null) {
        final String templateName1 = "bundleContent";
        template1 = builderContext.getOldChildTemplateComponent(templateName1);
        if (template1 != null) {
          template1.setTemplateParameters(parameters1);
        } else {
          template1 = new BundleContent_HtmlTemplateComponent(current1, templateName1, parameters1);
        }
        current1.addChildTemplateComponent(template1.getTemplateName(), template1);
      } else {
        template1 = new BundleContent_HtmlTemplateComponent(parameters1);
      }
      TemplateComponent.buildComponentTree(template1, builderContext);
    }
  }

  /**
   * Switches the tab to the list: the content child is unloaded and the list child loaded, each
   * queued as a command response.
   */
  public void showList() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession transaction;
    boolean useExecutor;
    // A new session is opened by prolog when the thread has none or holds one other than the
    // executor's; otherwise the call joins the existing session and skips start and epilog.
    if (((transaction = executor.getThreadSession()) == null || transaction != executor.getSession())) {
      transaction = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        executor.start();
      }
      // Both children are found by name in this component's child map, so they must have been
      // registered by an earlier render or tree build.
      Widget.addCommandResponseSafe(((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), HtmlTemplate.unload(((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
      Widget.addCommandResponseSafe(((BundlesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList")), HtmlTemplate.load(((BundlesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList"))));
    } catch (Throwable e) {
      if (useExecutor) {
        executor.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException) {
          throw (RuntimeException)e;
        } else {
          throw new RuntimeException(e);
        }
      }
    } finally {
      if (useExecutor) {
        // epilog closes only the session this call obtained from prolog, and runs even when the
        // body threw.
        executor.epilog(transaction);
      }
    }
  }

  /**
   * Switches the tab to one bundle: unloads the list, hands the bundle to the content child, then
   * loads the content child.
   */
  public void showBundle(final Entity bundle) {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession transaction;
    boolean useExecutor;
    if (((transaction = executor.getThreadSession()) == null || transaction != executor.getSession())) {
      transaction = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        executor.start();
      }
      // The list is unloaded first so its removal is queued before the content is loaded.
      Widget.addCommandResponseSafe(((BundlesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList")), HtmlTemplate.unload(((BundlesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList"))));
      // The bundle must be set before the load on the next line so the content child renders with
      // it rather than with an earlier value.
      BundleContent_HtmlTemplateComponent.set$Bundle(((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), bundle);
      Widget.addCommandResponseSafe(((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), HtmlTemplate.load(((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
    } catch (Throwable e) {
      // Error handling matches showList: handled by the executor and replaced when this call owns
      // the transaction, otherwise rethrown unchecked.
      if (useExecutor) {
        executor.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException) {
          throw (RuntimeException)e;
        } else {
          throw new RuntimeException(e);
        }
      }
    } finally {
      // As in showList, epilog runs only for a session this call opened itself.
      if (useExecutor) {
        executor.epilog(transaction);
      }
    }
  }

}
