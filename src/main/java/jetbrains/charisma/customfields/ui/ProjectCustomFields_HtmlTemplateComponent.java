/*
 * Renders a project's custom-field area as a div holding a deferred script and two child
 * templates, a bundle list and a bundle content view, each given this component's "p" parameter as
 * "project". The script reads the "bundle" value from the page state store on load and on each
 * history change, then calls the server event showBundle when a bundle is present or showList when
 * it is not. renderTemplate writes the markup and doBuildComponentTree builds the same children
 * without output, registering both under "bundlesList" and "bundleContent" so the handlers can
 * find them later. showList and showBundle swap which child is loaded by queuing load, unload or
 * refresh responses. Each handler runs inside the component's executor unless the thread already
 * holds that executor's session.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectCustomFields_HtmlTemplateComponent extends TemplateComponent {

  public ProjectCustomFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectCustomFields_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFields_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "ProjectCustomFields" with no action controller and no parent;
   * the no-argument constructor below does the same without parameters.
   */
  public ProjectCustomFields_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFields", templateParameters);
  }

  public ProjectCustomFields_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFields");
  }

  /**
   * Registers the two server events; the same event paths are written into the script at 119 and
   * 133, so a renamed event must change in both places or the client call no longer reaches a
   * handler.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showList")) {
      public void handle() {
        ProjectCustomFields_HtmlTemplateComponent.this.showList();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showBundle")) {
      public void handle() {
        // The bundle arrives as the "__param__bundle" request parameter read as an Entity, which
        // is the key the generated script uses in its callMethod payload.
        ProjectCustomFields_HtmlTemplateComponent.this.showBundle(ControllerOperations.getEventParameter("__param__bundle", Entity.class));
      }
    });
  }

  /**
   * The executor set here is the one showList and showBundle read to open, reuse and close their
   * transaction.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, with the full labeled input name of
    // "customFields" given as the second argument; the div id at 86 is derived from the same pair.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFields"));
    // The refresh id is recorded before the hidden check, so it is set whether or not the full
    // markup is written.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is written, not even the child templates.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      {
        {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFields"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The id goes through checkId and is then HTML-escaped before it lands in the attribute.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFields"))));
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
        }
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          // LinkUtil.DEFER_STRING is appended inside the script tag, so the browser's handling of
          // the script follows that string.
          builderContext.append("<script type=\"text/javascript\"");
          builderContext.append(LinkUtil.DEFER_STRING);
          builderContext.append(">");
          builderContext.appendIndent();
          {
            builderContext.appendIndent();
            // Wrapping the logic in buildsBundles keeps update local to that function; the
            // function is called once right after its definition at 180.
            builderContext.append("var buildsBundles = function () {");
            builderContext.appendNewLine();
          }
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("var update = function (bundle) {");
            builderContext.appendNewLine();
          }
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // A JavaScript truthiness test, so a missing, null or empty "bundle" value takes the
            // else branch and shows the list.
            builderContext.append("if (bundle) {");
            builderContext.appendNewLine();
          }
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            // The showBundle event path is passed through BaseHtmlStringUtil.stringLiteral before
            // it is placed inside the script's string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showBundle")));
            builderContext.append("\", {__param__bundle: bundle});");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("} else {");
            builderContext.appendNewLine();
          }
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showList")));
            builderContext.append("\", {});");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("};");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("//on load update");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The first update uses the stored "bundle" value. Example: a page state holding a
            // bundle goes straight to showBundle, while an empty state calls showList.
            builderContext.append("update(Webr.util.PageStateStore.getInstance().get(\"bundle\"));");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The listener is keyed on "bundle" and calls update with token.current, so back and
            // forward navigation switch between the list and a bundle view.
            builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"bundle\", historyChanged: function (token) {");
            builderContext.appendNewLine();
          }
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("//on history change update");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("update(token.current);");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("}});");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("};");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("buildsBundles();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.append("</script>");
            builderContext.appendNewLine();
          }
          {
            // The "p" parameter is cast to Entity and passed on as "project"; a non-Entity value
            // there fails the cast at render time.
            final Map<String, Object> childTemplateParameters_3 = new StringHashMap();
            childTemplateParameters_3.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
            {
              TemplateComponent childTemplateComponent_4 = null;
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent != null) {
                String childTemplateName = "bundlesList";
                // A child left from an earlier render under the same name is reused and only gets
                // new parameters, so its state survives re-rendering; otherwise a new child is
                // created under this parent.
                childTemplateComponent_4 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent_4 == null) {
                  childTemplateComponent_4 = new ProjectCustomFieldList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters_3);
                } else {
                  childTemplateComponent_4.setTemplateParameters(childTemplateParameters_3);
                }
              } else {
                // With no current component, the child is built with the no-argument constructor
                // and its parameters are set afterwards.
                childTemplateComponent_4 = new ProjectCustomFieldList_HtmlTemplateComponent();
                childTemplateComponent_4.setTemplateParameters(childTemplateParameters_3);
              }
              // ref name: bundlesList
              childTemplateComponent_4.setRefName("bundlesList");
              // add childTemplate: bundlesList
              { TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent(); if (currentTemplateComponent_3 != null) currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
}
              // The wrapper wraps the child with shouldRenderUnWrapped returning false before the
              // child is built.
              new AbstractWrapper(childTemplateComponent_4) {
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                  return false;
                }
              };
              // The child's markup is appended after the closing script tag but inside the div,
              // because the indent is not decreased until 251.
              TemplateComponent.buildTemplateComponent(childTemplateComponent_4, builderContext);
            }
          }

          {
            // The bundleContent child follows the same rules as bundlesList: the same "p" to
            // "project" mapping, reuse by name, and a ref name the handlers rely on.
            final Map<String, Object> childTemplateParameters_5 = new StringHashMap();
            childTemplateParameters_5.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
            {
              TemplateComponent childTemplateComponent_6 = null;
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent != null) {
                String childTemplateName = "bundleContent";
                childTemplateComponent_6 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent_6 == null) {
                  childTemplateComponent_6 = new ProjectBundleContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters_5);
                } else {
                  childTemplateComponent_6.setTemplateParameters(childTemplateParameters_5);
                }
              } else {
                childTemplateComponent_6 = new ProjectBundleContent_HtmlTemplateComponent();
                childTemplateComponent_6.setTemplateParameters(childTemplateParameters_5);
              }
              // ref name: bundleContent
              childTemplateComponent_6.setRefName("bundleContent");
              // add childTemplate: bundleContent
              { TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent(); if (currentTemplateComponent_4 != null) currentTemplateComponent_4.addChildTemplateComponent(childTemplateComponent_6.getTemplateName(), childTemplateComponent_6);
}
              new AbstractWrapper(childTemplateComponent_6) {
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                  return false;
                }
              };
              TemplateComponent.buildTemplateComponent(childTemplateComponent_6, builderContext);
            }
          }

        }
        // Matches the increaseIndent at 91, so the closing div lines up with the opening tag.
        builderContext.decreaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
    }
  }
  /**
   * Builds the same two children as renderTemplate without writing markup. A child is registered
   * with this component only when a current component exists, and without one it is built through
   * the parameters-only constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    {
      final Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      {
        TemplateComponent childTemplateComponent_10 = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "bundlesList";
          childTemplateComponent_10 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent_10 != null) {
            childTemplateComponent_10.setTemplateParameters(childTemplateParameters_1);
          } else {
            childTemplateComponent_10 = new ProjectCustomFieldList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters_1);
          }
          { TemplateComponent currentTemplateComponent_5 = currentTemplateComponent; if (currentTemplateComponent_5 != null) currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_10.getTemplateName(), childTemplateComponent_10);
}
        } else {
          childTemplateComponent_10 = new ProjectCustomFieldList_HtmlTemplateComponent(childTemplateParameters_1);
        }
        // Recurses into the child so its own children are created or reused as well.
        TemplateComponent.buildComponentTree(childTemplateComponent_10, builderContext);

}
    }

    {
      final Map<String, Object> childTemplateParameters_2 = new StringHashMap();
      childTemplateParameters_2.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      {
        TemplateComponent childTemplateComponent_11 = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "bundleContent";
          childTemplateComponent_11 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent_11 != null) {
            childTemplateComponent_11.setTemplateParameters(childTemplateParameters_2);
          } else {
            childTemplateComponent_11 = new ProjectBundleContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters_2);
          }
          { TemplateComponent currentTemplateComponent_6 = currentTemplateComponent; if (currentTemplateComponent_6 != null) currentTemplateComponent_6.addChildTemplateComponent(childTemplateComponent_11.getTemplateName(), childTemplateComponent_11);
}
        } else {
          childTemplateComponent_11 = new ProjectBundleContent_HtmlTemplateComponent(childTemplateParameters_2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_11, builderContext);

}
    }

  }

  /**
   * Makes bundleContent unloaded and bundlesList loaded, queuing both changes as command responses
   * inside a transaction.
   */
  public void showList() {
    {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor = true;
    // reuse the thread's session if it already belongs to this executor
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      // prolog runs only when the thread does not already hold this executor's session; the
      // session it returns is the one epilog closes.
      session = transactionExecutor.prolog();
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      {
    {
      // Content is unloaded before the list is loaded, and each change is queued through
      // addCommandResponseSafe as a separate response.
      Widget.addCommandResponseSafe(((ProjectBundleContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), HtmlTemplate.unload(((ProjectBundleContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
    }
    {
      Widget.addCommandResponseSafe(((ProjectCustomFieldList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList")), HtmlTemplate.load(((ProjectCustomFieldList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList"))));
    }
  }

    } catch (Throwable ex) {
      // When this call owns the transaction, the error goes to handleException and a
      // DoNothingException is thrown instead; with a borrowed session the error is rethrown, and a
      // checked error is wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only when this call ran prolog, so a session reused from the thread is left
      // open for the code that opened it.
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }

}
  }

  /**
   * Hides the list if it is showing, gives the chosen bundle to the content child, then loads or
   * refreshes that child, all within the same transaction handling as showList.
   */
  public void showBundle(final Entity bundle) {
    {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor = true;
    // reuse the thread's session if it already belongs to this executor
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      {
    {
      // The list is unloaded only when it is currently loaded, so repeated bundle switches do not
      // queue extra unload responses.
      if (!(((ProjectCustomFieldList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList")).isTemplateNotLoaded())) {
        Widget.addCommandResponseSafe(((ProjectCustomFieldList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList")), HtmlTemplate.unload(((ProjectCustomFieldList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList"))));
      }
      // The bundle is set before the load or refresh below so that the content renders the newly
      // chosen bundle.
      ProjectBundleContent_HtmlTemplateComponent.set$Bundle(((ProjectBundleContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), bundle);
      {
        // Example: after showList the content is unloaded, so the next showBundle loads it;
        // switching from one bundle to another finds it loaded and refreshes it instead.
        if (((ProjectBundleContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")).isTemplateNotLoaded()) {
          Widget.addCommandResponseSafe(((ProjectBundleContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), HtmlTemplate.load(((ProjectBundleContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
        } else {
          Widget.addCommandResponseSafe(((ProjectBundleContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), HtmlTemplate.refresh(((ProjectBundleContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
        }
      }
    }
  }

    } catch (Throwable ex) {
      // Same error rule as showList: an owned transaction reports the error and throws
      // DoNothingException, while a borrowed session rethrows it as a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }

}
  }

}
