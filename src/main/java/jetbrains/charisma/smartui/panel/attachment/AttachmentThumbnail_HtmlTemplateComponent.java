/*
 * Renders the HTML thumbnail for one attachment entity, which is passed as the "attachment"
 * template parameter. Before rendering, a handler asks FilePreviewFactory for the attachment's
 * preview template and stores it in a field that the render and tree-building methods read later,
 * so that handler must run first. When "allowPreview" is true and the template has a preview, the
 * thumbnail link is emitted together with a popup that holds a child Preview component named "p".
 * Otherwise only a titled link is emitted. The "methodCall_showPreview" event loads that child and
 * opens the popup inside a transaction.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AttachmentThumbnail_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler and read by renderTemplate, doBuildComponentTree and the
   * child parameters; it stays null until that handler has run.
   */
  private AttachmentPreviewTemplate previewTemplate;
  public AttachmentThumbnail_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {super(null, parentTemplateComponent, templateName, templateParameters);}
  public AttachmentThumbnail_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {super(null, parentTemplateComponent, templateName);}
  public AttachmentThumbnail_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {super(templateActionController, null, templateName, templateParameters);}
  public AttachmentThumbnail_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {super(templateActionController, parentTemplateComponent, templateName, templateParameters);}
  /**
   * The two constructors without a parent or template name use the fixed template name
   * "AttachmentThumbnail".
   */
  public AttachmentThumbnail_HtmlTemplateComponent(Map<String, Object> templateParameters) {super(null, null, "AttachmentThumbnail", templateParameters);}
  public AttachmentThumbnail_HtmlTemplateComponent() {super(null, null, "AttachmentThumbnail");}

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The "attachment" parameter must hold an Entity; FilePreviewFactory caches its answer per
        // MIME type, so equal types share one template instance.
        previewTemplate = FilePreviewFactory.getPreviewForFile((Entity)getTemplateParameters().get("attachment"));
      }
    };
    // Binds the event path "methodCall_showPreview" to showPreview, which only works after a
    // render has built the child "p" and the popup element.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showPreview")) {
      public void handle() {
        showPreview();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // showPreview compares this executor's session with the thread's session to decide whether it
    // must open its own transaction.
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, with the full labeled name of "thumbnail"
    // given as the second argument; the same id is then registered as the refresh element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("thumbnail"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, it has already handled the output and nothing below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("thumbnail"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      {
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("thumbnail"))));
        builderContext.append("\"");
      }
      builderContext.append(" class=\"attach-thumb\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // "allowPreview" is unboxed here, so it must be a non-null Boolean. Both conditions must
        // hold for the popup branch: an allowed attachment whose MIME type resolves to
        // DefaultFilePreviewTemplate still takes the else branch, because that template's
        // hasPreview is false.
        if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview") && previewTemplate.hasPreview()) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("preview"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          {
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("preview"))));
            builderContext.append("\"");
          }
          builderContext.append(" class=\"");
          {
            // The class attribute becomes "show-img-attach pic" for images and " pic" for any
            // other file.
            if (((PersistentFileImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "PersistentFile")).isImage((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"))) {
              builderContext.append("show-img-attach");
            }
          }
          builderContext.append(" pic\"");
          builderContext.append(" target=\"_blank\" href=\"");
          // For images, getHref appends "&rw=..&rh=.." size parameters to the file URL when both
          // dimensions are known.
          builderContext.append(HtmlStringUtil.html(FilePreviewFactory.getHref((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<img src=\"");
            // The thumbnail URL depends on the chosen template; for the default template it is the
            // generic document icon.
            builderContext.append(HtmlStringUtil.html(previewTemplate.getThumbnail((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"))));
            builderContext.append("\"");
            builderContext.append(" width=\"");
            // The image is always drawn at a fixed 50 by 50 size, whatever the source dimensions
            // are.
            builderContext.append(HtmlStringUtil.html(50));
            builderContext.append("\"");
            builderContext.append(" height=\"");
            builderContext.append(HtmlStringUtil.html(50));
            builderContext.append("\"");
            builderContext.append("/>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // This popup container gets the labeled id "previewPopup", which showPreview later
            // uses to find the widget it shows.
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewPopup"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewPopup"))));
              builderContext.append("\"");
            }
            builderContext.append(" class=\"jt-panel popupComponent\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<div class=\"jt-panel-content\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                // The child receives the preview template as "template" and the attachment as "a".
                Map<String, Object> childTemplateParameters = new StringHashMap();
                childTemplateParameters.put("template", previewTemplate);
                childTemplateParameters.put("a", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"));
                TemplateComponent childTemplateComponent;
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent != null) {
                  String childTemplateName = "p";
                  // A child "p" kept from the previous render is reused with fresh parameters, so
                  // its identity survives re-renders; otherwise a new one is created under this
                  // component.
                  childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) {
                    childTemplateComponent = new Preview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  }
                  else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                }
                else {
                  childTemplateComponent = new Preview_HtmlTemplateComponent();
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
                // The name "p" is the key that showPreview uses to fetch this child from the
                // component's children.
                childTemplateComponent.setRefName("p");
                TemplateComponent currentTemplate = builderContext.getCurrentTemplateComponent();
                if (currentTemplate != null) {
                  currentTemplate.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
                new AbstractWrapper(childTemplateComponent) {
                  public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {return false;}
                };
                // Renders the child inline inside the popup content div, after it has been
                // registered as a child of the current component.
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
            }
            builderContext.decreaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }
        }
        else {
          // Without a popup, the link still opens the file in a new tab, and the image gets a
          // hover title instead.
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("preview2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          {
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("preview2"))));
            builderContext.append("\"");
          }
          builderContext.append(" class=\"");
          {
            if (((PersistentFileImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "PersistentFile")).isImage((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"))) {
              builderContext.append("show-img-attach");
            }
          }
          builderContext.append(" pic\"");
          builderContext.append(" target=\"_blank\" href=\"");
          builderContext.append(HtmlStringUtil.html(FilePreviewFactory.getHref((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<img src=\"");
            builderContext.append(HtmlStringUtil.html(previewTemplate.getThumbnail((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"))));
            builderContext.append("\"");
            builderContext.append(" width=\"");
            builderContext.append(HtmlStringUtil.html(50));
            builderContext.append("\"");
            builderContext.append(" height=\"");
            builderContext.append(HtmlStringUtil.html(50));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // The title reads "Added by <author visible name>, <created date>". The creation time
            // is converted into the current user's time zone and printed with the "humanDate"
            // formatter.
            builderContext.append(HtmlStringUtil.html("Added by " + ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "author"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "author")) + ", " + DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "created", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
            builderContext.append("\"");
            builderContext.append("/>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
        }
      }
    }
    // Closes the outer thumbnail div opened at the start of the render.
    builderContext.decreaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The condition must match the one in renderTemplate, so that child "p" is in the component
    // tree exactly when its popup markup is rendered.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview") && previewTemplate.hasPreview()) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("template", previewTemplate);
      childTemplateParameters.put("a", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"));
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "p";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new Preview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        // With no current component, the child is built without a parent and is not registered
        // anywhere.
        childTemplateComponent = new Preview_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  /**
   * Answers the showPreview event by queuing two command responses: the loaded HTML of child "p"
   * and a command that shows the popup widget.
   */
  public void showPreview() {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean startedTransaction;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // Reuse the thread's session when it belongs to this executor, otherwise open a new one
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      // startedTransaction records that this call owns the session, so only then are start,
      // handleException and epilog invoked on the executor.
      transactionSession = transactionExecutor.prolog();
      startedTransaction = true;
    }
    else {
      startedTransaction = false;
    }
    try {
      if (startedTransaction) {
        transactionExecutor.start();
      }
      // Looks up child "p" by name, which exists only if the last tree build took the preview
      // branch.
      Widget.addCommandResponseSafe((Preview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("p"), HtmlTemplate.load((Preview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("p")));
      // The popup widget is resolved from the "previewPopup" parameter string, and the show
      // command targets its widget id.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("previewPopup")), HtmlPopupComponent.show(this.getWidget(ParameterUtil.getParameterString("previewPopup")).getWidgetId()));
    }
    catch (Throwable ex$) {
      // An owned transaction passes the error to the executor and ends with DoNothingException;
      // otherwise the error is rethrown, with checked throwables wrapped in RuntimeException.
      if (startedTransaction) {transactionExecutor.handleException(ex$); throw new DoNothingException();}
      else throw (RuntimeException)(ex$ instanceof RuntimeException ? ex$ : new RuntimeException(ex$));
    }
    finally {
      if (startedTransaction) {
        // Ends only a transaction that this call opened, whether the call succeeded or failed.
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
