/*
 * Renders the "Live Demo" dialog markup and shows it on request. The dialog holds a close link, a
 * focus link and an embedded plugin object whose source URL comes from getDemoUrl. showDemo stores
 * the demo name in the template parameters, queues a refresh and load of this component, then
 * queues a script that makes the dialog visible at a given anchor. The next render reads that name
 * back through getDemoUrl. Both public methods open their own transaction through the executor
 * only when the calling thread is not already inside the executor's session.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Demo_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors that take no template name use "Demo"; those without a controller or parent pass
   * null for it to the base constructor.
   */
  public Demo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Demo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Demo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Demo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Demo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Demo", templateParameters);
  }

  public Demo_HtmlTemplateComponent() {
    super(null, null, "Demo");
  }

  /**
   * The inheriting executor is what showDemo and getDemoUrl compare against the thread's session
   * before deciding whether to open a transaction of their own.
   */
  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from an "id" parameter, falling back to the full labeled input name of
    // "demoDlg"; the same id is registered as the refresh target, so a later refresh replaces this
    // outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demoDlg"));
    setRefreshElementId(id);
    // When the hidden-render path handles the component, nothing below is emitted, so the dialog
    // markup and both getDemoUrl calls are skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Each increaseIndent below is matched by a decreaseIndent before the closing tag it belongs
    // to, and the counts balance back to the starting level at the end; changing the nesting means
    // keeping that balance, or later output is indented wrongly.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("demoDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id attribute goes through checkId with the same "demoDlg" default as the refresh id and
    // is HTML-escaped before being written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demoDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel demo-dialog jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tools\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // An empty anchor with its own cn ref path and id, placed before the close link inside the
        // tools bar.
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-dialod-focus\"");
        builderContext.append(" href=\"javascript:void(0)\"></a>");
        builderContext.appendNewLine();
      }

      // The close link is addressed through the "close" ref path and labeled id, so actions bound
      // to that name find this element.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-dialog-close\"");
      builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    // The dialog title is a fixed string and is not escaped or parameterized.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append("Live Demo");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The object id is checked through checkId with only the fixed "csSWF" key; the dimensions
      // are hard-coded as 1024 by 786 here and again on the embed tag.
      builderContext.appendIndent();
      builderContext.append("<object id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("csSWF")));
      builderContext.append("\" classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version==8\" width=\"1024\" height=\"786\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<param name=\"src\" value=\"");
      // The cast requires the component currently being rendered to be a
      // Demo_HtmlTemplateComponent. Each getDemoUrl call may open and close its own transaction,
      // and this render calls it twice.
      builderContext.append(HtmlStringUtil.html(((Demo_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDemoUrl()));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("<param name=\"bgcolor\" value=\"ffffff\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<param name=\"quality\" value=\"best\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<param name=\"allowScriptAccess\" value=\"always\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<param name=\"loop\" value=\"0\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The embed element repeats the object's parameters and source URL so that both markup paths
    // get the same settings.
    builderContext.append("<embed name=\"csSWF\" src=\"");
    builderContext.append(HtmlStringUtil.html(((Demo_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDemoUrl()));
    builderContext.append("\" width=\"1024\" height=\"786\" bgcolor=\"FFFFFF\" loop=\"0\" quality=\"best\" allowScriptAccess=\"always\" pluginspage=\"http://www.adobe.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash\" menu=\"false\"></embed>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</object>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The inner panel content is written as an indented empty line, so the south area renders an
    // empty panel.
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns nothing; its whole effect is the three command responses queued on this component, in
   * order: refresh, load, then the visibility script.
   */
  public void showDemo(String name, final String anchor) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor = false;
    // open an own transaction unless the current thread already runs in the executor's session
    if (null == txSession || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // The name has to be stored before the refresh is queued, because re-rendering calls
      // getDemoUrl, which reads "name" from these same template parameters.
      getTemplateParameters().put("name", name);
      // Both responses go through addCommandResponseSafe, while the script below uses
      // addCommandResponse directly.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // The script text is built with a separate builder context bound to this component, so
      // getCurrentTemplateComponent inside the callback resolves to this instance.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // The widget id of the "demoDlg" child and the anchor both pass through stringLiteral
          // before being placed inside double-quoted script strings. For example, anchor "top"
          // yields setVisible(true, "top") on the widget found by that id.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "demoDlg"))));
          builderContext.append("\", []).setVisible(true, \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(anchor));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      // If this call opened the transaction, the executor handles the failure and a
      // DoNothingException is thrown. Otherwise the error reaches the enclosing transaction's
      // owner: runtime exceptions unchanged, checked ones wrapped.
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // The epilog runs only for a transaction this call opened, so a session inherited from the
      // caller is never closed here.
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Uses the same transaction handling as showDemo, so it can be called both from inside a running
   * render and on its own.
   */
  public String getDemoUrl() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor = false;
    // open an own transaction unless the current thread already runs in the executor's session
    if (null == txSession || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // For a stored name "intro.swf" this resolves "/demo/intro.swf" through
      // getClasspathResourceUri with false. If "name" was never set, string concatenation gives
      // "/demo/null"; a non-String value fails the cast inside the try and goes through the
      // exception handling below.
      return UrlUtil.getClasspathResourceUri("/demo/" + ((String)getTemplateParameters().get("name")), false);
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }
}
