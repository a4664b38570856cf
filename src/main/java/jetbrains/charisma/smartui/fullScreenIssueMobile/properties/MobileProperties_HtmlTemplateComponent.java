/*
 * Builds and renders an issue's mobile properties page: an outer page div holding a header child
 * "h", a content div with a property list child "p", and a footer child "MobileIssueFooter",
 * followed by a script that re-renders the list on the client's request. doBuildComponentTree
 * creates the same three children with the same names and parameters but writes no markup, while
 * renderTemplate writes the HTML and builds the children inside it. Both passes reuse a child from
 * the previous tree when one exists under the same template name, and only replace its parameters.
 * The script calls back through the event handler registered in initEventHandlers, which runs
 * refreshPropertyPageProperties to re-render child "p" inside a transaction.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.properties;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each child reads the "issue" parameter of this component and casts it to Entity, so callers must
 * supply an Entity (or null) under that key.
 */
public class MobileProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that take a parent pass a null action controller, and those that take a
   * controller pass a null parent; both are forwarded unchanged to TemplateComponent.
   */
  public MobileProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the name "MobileProperties" is used, so a standalone instance is
   * always named after the template.
   */
  public MobileProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileProperties", templateParameters);
  }

  public MobileProperties_HtmlTemplateComponent() {
    super(null, null, "MobileProperties");
  }

  @Override
  protected void initEventHandlers() {
    // The event path key here must match the one written into the page script, because the client
    // call to Webr.Event.callMethod is routed to this handler by that path.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshPropertyPageProperties")) {
      @Override
      public void handle() {
        MobileProperties_HtmlTemplateComponent.this.refreshPropertyPageProperties();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // refreshPropertyPageProperties reads this executor to find or open its transaction session,
    // so the executor must be created before any event is handled.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> __parameters__, TBuilderContext __context__) {
    // The "id" parameter is looked up with the labeled input name for "properties" passed as the
    // second argument, and the result also becomes the refresh element id.
    String __templateClientId__ = ParameterUtil.<String>getParameterString("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("properties"));
    // The refresh element id is set before the hidden check, so it is recorded even when rendering
    // returns early.
    setRefreshElementId(__templateClientId__);
    // When the component renders hidden, nothing below runs: no page div is written and no
    // children are built in this pass.
    if (tryRenderHidden(__parameters__, __context__, __templateClientId__)) {
      return;
    }
    __context__.appendIndent();
    __context__.append("<div");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("properties"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    // The id is checked against the same labeled input name through the context and HTML-escaped
    // before it goes into the attribute.
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("properties"))));
    __context__.append("\"");
    __context__.append(" class=\"");
    // This class value and the "div.m-page-properties" selector given to the header must stay
    // equal, or the header's selector will not match this page element.
    __context__.append("m-page-properties");
    __context__.append("\"");
    __context__.append(" data-url=\"");
    // The data-url and data-theme values come from MobileUtil and are HTML-escaped, while
    // data-role is the fixed word "page".
    __context__.append(HtmlStringUtil.html(MobileUtil.getPropertiesUrl()));
    __context__.append("\"");
    __context__.append(" data-role=\"");
    __context__.append("page");
    __context__.append("\"");
    __context__.append(" data-theme=\"");
    __context__.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    __context__.append("\"");
    __context__.append(">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    {
      Map<String, Object> __componentParameters__ = new StringHashMap();
      __componentParameters__.put("issue", (Entity)__context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The header gets the page selector built from the class literal, and both its "left" and
      // "right" parameters are set to the same main id from MobileUtil.
      __componentParameters__.put("pageSelector", "div." + "m-page-properties");
      __componentParameters__.put("left", MobileUtil.getMainId());
      __componentParameters__.put("right", MobileUtil.getMainId());
      {
        TemplateComponent __component__;
        TemplateComponent __parentTemplateComponent__ = __context__.getCurrentTemplateComponent();
        if (__parentTemplateComponent__ != null) {
          String __templateName__ = "h";
          // A child of the previous tree stored under "h" is reused with fresh parameters, which
          // keeps its state across re-renders; only when none exists is a new header created.
          __component__ = __context__.getOldChildTemplateComponent(__templateName__);
          if (__component__ == null) {
            __component__ = new MobileHeader_HtmlTemplateComponent(__parentTemplateComponent__, __templateName__, __componentParameters__);
          } else {
            __component__.setTemplateParameters(__componentParameters__);
          }
        } else {
          // Without a current parent, the header is built standalone with its default template
          // name and no parent link.
          __component__ = new MobileHeader_HtmlTemplateComponent();
          __component__.setTemplateParameters(__componentParameters__);
        }
        __component__.setRefName("h");
        TemplateComponent __parentTemplateComponent0__ = __context__.getCurrentTemplateComponent();
        if (__parentTemplateComponent0__ != null) {
          // The child is registered under its template name so that later lookups by name, such as
          // getChildTemplateComponent, find it.
          __parentTemplateComponent0__.addChildTemplateComponent(__component__.getTemplateName(), __component__);
        }
        TemplateComponent.buildTemplateComponent(__component__, __context__);
      }
    }
    {
      __context__.appendIndent();
      __context__.append("<div");
      __context__.append(" data-role=\"");
      __context__.append("content");
      __context__.append("\"");
      __context__.append(">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      {
        __context__.appendIndent();
        {
          Map<String, Object> __componentParameters__ = new StringHashMap();
          __componentParameters__.put("issue", (Entity)__context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          // "all" is passed as true to the property list, unlike the header, which receives no
          // such flag.
          __componentParameters__.put("all", true);
          {
            TemplateComponent __component__;
            TemplateComponent __parentTemplateComponent__ = __context__.getCurrentTemplateComponent();
            if (__parentTemplateComponent__ != null) {
              String __templateName__ = "p";
              // The name "p" is relied on elsewhere: the page script looks up the list widget
              // under child "p", and refreshPropertyPageProperties re-renders the child stored as
              // "p".
              __component__ = __context__.getOldChildTemplateComponent(__templateName__);
              if (__component__ == null) {
                __component__ = new MobilePropertiesList_HtmlTemplateComponent(__parentTemplateComponent__, __templateName__, __componentParameters__);
              } else {
                __component__.setTemplateParameters(__componentParameters__);
              }
            } else {
              __component__ = new MobilePropertiesList_HtmlTemplateComponent();
              __component__.setTemplateParameters(__componentParameters__);
            }
            __component__.setRefName("p");
            TemplateComponent __parentTemplateComponent0__ = __context__.getCurrentTemplateComponent();
            if (__parentTemplateComponent0__ != null) {
              __parentTemplateComponent0__.addChildTemplateComponent(__component__.getTemplateName(), __component__);
            }
            // The list is built between the content div's opening and closing tags, so its markup
            // ends up inside data-role="content".
            TemplateComponent.buildTemplateComponent(__component__, __context__);
          }
        }
        __context__.appendNewLine();
      }
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</div>");
      __context__.appendNewLine();
    }
    {
      Map<String, Object> __componentParameters__ = new StringHashMap();
      __componentParameters__.put("issue", (Entity)__context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      {
        TemplateComponent __component__;
        TemplateComponent __parentTemplateComponent__ = __context__.getCurrentTemplateComponent();
        if (__parentTemplateComponent__ != null) {
          String __templateName__ = "MobileIssueFooter";
          // The footer uses its own template name as both the child name and the ref name, and
          // receives only the issue.
          __component__ = __context__.getOldChildTemplateComponent(__templateName__);
          if (__component__ == null) {
            __component__ = new MobileIssueFooter_HtmlTemplateComponent(__parentTemplateComponent__, __templateName__, __componentParameters__);
          } else {
            __component__.setTemplateParameters(__componentParameters__);
          }
        } else {
          __component__ = new MobileIssueFooter_HtmlTemplateComponent();
          __component__.setTemplateParameters(__componentParameters__);
        }
        __component__.setRefName("MobileIssueFooter");
        TemplateComponent __parentTemplateComponent0__ = __context__.getCurrentTemplateComponent();
        if (__parentTemplateComponent0__ != null) {
          __parentTemplateComponent0__.addChildTemplateComponent(__component__.getTemplateName(), __component__);
        }
        TemplateComponent.buildTemplateComponent(__component__, __context__);
      }
    }
    // The script is written into the "__JAVASCRIPT_CONTENT__" content block rather than inline, so
    // it is collected apart from the page markup.
    __context__.appendIndent();
    __context__.appendNewLine();
    __context__.startContentBlock("__JAVASCRIPT_CONTENT__");
    __context__.appendIndent();
    __context__.append("youtrack.mobile.Mobile.setPropertiesPagePropertyList(cr.findGlobal(\"");
    // The id of the "propertyList" widget inside child "p" is escaped as a JavaScript string
    // literal, so the emitted call reads
    // youtrack.mobile.Mobile.setPropertiesPagePropertyList(cr.findGlobal("<widget id>", []),
    // function () { ... }).
    __context__.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(__context__.getCurrentTemplateComponent(), "p"), "propertyList"))));
    __context__.append("\", []), function () {");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("Webr.Event.callMethod(\"");
    // The callback body posts an empty argument object to this component's refresh event path,
    // which reaches the handler registered in initEventHandlers.
    __context__.append(BaseHtmlStringUtil.stringLiteral(__context__.getCurrentTemplateComponent().getEventPath("methodCall_refreshPropertyPageProperties")));
    __context__.append("\", {});");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("});");
    __context__.appendNewLine();
    __context__.endContentBlock();
    // This decrease pairs with the increase after the page div opened, so the closing tag lines up
    // with the opening one.
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
  }

  /**
   * The children here must be kept in step with renderTemplate, with the same names, the same
   * types and the same parameters. A mismatch would leave the render pass unable to find the
   * reused children under their names.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> __parameters__, TBuilderContext __context__) {
    {
      Map<String, Object> __componentParameters__ = new StringHashMap();
      __componentParameters__.put("issue", (Entity)__context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      __componentParameters__.put("pageSelector", "div." + "m-page-properties");
      __componentParameters__.put("left", MobileUtil.getMainId());
      __componentParameters__.put("right", MobileUtil.getMainId());
      {
        TemplateComponent __component__;
        TemplateComponent __parentTemplateComponent__ = __context__.getCurrentTemplateComponent();
        if (__parentTemplateComponent__ != null) {
          String __templateName__ = "h";
          __component__ = __context__.getOldChildTemplateComponent(__templateName__);
          // The branches are the reverse of those in renderTemplate but have the same effect: an
          // old child gets new parameters, and a missing one is created under this parent.
          if (__component__ != null) {
            __component__.setTemplateParameters(__componentParameters__);
          } else {
            __component__ = new MobileHeader_HtmlTemplateComponent(__parentTemplateComponent__, __templateName__, __componentParameters__);
          }
          // Unlike the render pass, the child is added to the parent right inside the parent
          // branch; a standalone child made without a parent is never registered.
          __parentTemplateComponent__.addChildTemplateComponent(__component__.getTemplateName(), __component__);
        } else {
          // With no parent, the parameters go to the map constructor, so the child takes the
          // default template name of its class.
          __component__ = new MobileHeader_HtmlTemplateComponent(__componentParameters__);
        }
        TemplateComponent.buildComponentTree(__component__, __context__);
      }
    }
    {
      Map<String, Object> __componentParameters__ = new StringHashMap();
      __componentParameters__.put("issue", (Entity)__context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      __componentParameters__.put("all", true);
      {
        TemplateComponent __component__;
        TemplateComponent __parentTemplateComponent__ = __context__.getCurrentTemplateComponent();
        if (__parentTemplateComponent__ != null) {
          String __templateName__ = "p";
          __component__ = __context__.getOldChildTemplateComponent(__templateName__);
          if (__component__ != null) {
            __component__.setTemplateParameters(__componentParameters__);
          } else {
            __component__ = new MobilePropertiesList_HtmlTemplateComponent(__parentTemplateComponent__, __templateName__, __componentParameters__);
          }
          __parentTemplateComponent__.addChildTemplateComponent(__component__.getTemplateName(), __component__);
        } else {
          __component__ = new MobilePropertiesList_HtmlTemplateComponent(__componentParameters__);
        }
        TemplateComponent.buildComponentTree(__component__, __context__);
      }
    }
    {
      Map<String, Object> __componentParameters__ = new StringHashMap();
      __componentParameters__.put("issue", (Entity)__context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      {
        TemplateComponent __component__;
        TemplateComponent __parentTemplateComponent__ = __context__.getCurrentTemplateComponent();
        if (__parentTemplateComponent__ != null) {
          String __templateName__ = "MobileIssueFooter";
          __component__ = __context__.getOldChildTemplateComponent(__templateName__);
          if (__component__ != null) {
            __component__.setTemplateParameters(__componentParameters__);
          } else {
            __component__ = new MobileIssueFooter_HtmlTemplateComponent(__parentTemplateComponent__, __templateName__, __componentParameters__);
          }
          __parentTemplateComponent__.addChildTemplateComponent(__component__.getTemplateName(), __component__);
        } else {
          __component__ = new MobileIssueFooter_HtmlTemplateComponent(__componentParameters__);
        }
        TemplateComponent.buildComponentTree(__component__, __context__);
      }
    }
  }

  /**
   * The method joins the thread's session when it is the executor's own. Otherwise it opens one
   * with prolog and start and closes it with epilog, so nested calls do not start a second
   * transaction.
   */
  public void refreshPropertyPageProperties() {
    ITransactionExecutor __txExecutor__ = executor;
    TransientStoreSession __txSession__ = __txExecutor__.getThreadSession();
    boolean __needStart__;
    // A missing thread session and a session that belongs to another executor are handled alike:
    // this call opens and owns a new one.
    if (__txSession__ == null || __txSession__ != __txExecutor__.getSession()) {
      __txSession__ = __txExecutor__.prolog();
      __needStart__ = true;
    } else {
      __needStart__ = false;
    }
    try {
      if (__needStart__) {
        __txExecutor__.start();
      }

      // The lookup depends on child "p" having been registered by an earlier build or render. The
      // refreshed list markup is attached to the command response that goes back to the client's
      // callMethod.
      Widget.addCommandResponseSafe(((MobilePropertiesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("p")), HtmlTemplate.refresh(((MobilePropertiesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("p"))));
    } catch (Throwable e) {
      // When this call owns the transaction, the executor handles the failure and
      // DoNothingException takes the place of the error. Otherwise the error propagates to the
      // outer owner, with checked throwables wrapped in RuntimeException.
      if (__needStart__) {
        __txExecutor__.handleException(e);
        throw new DoNothingException();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      // epilog runs only for a session this call opened through prolog, and it runs on both
      // success and failure.
      if (__needStart__) {
        __txExecutor__.epilog(__txSession__);
      }
    }
  }
}
