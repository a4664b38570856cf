/*
 * Renders an issue's permitted-group icon and, only when the issue has attachments, a link
 * followed by a popup panel that holds a thumbnail preview list of those attachments. Two passes
 * handle the same children: doBuildComponentTree creates or reuses them without output, and
 * renderTemplate writes the HTML and builds them again. Both passes read the issue from the
 * "issue" template parameter. The "methodCall_showPopup" event reaches showPopup, which reloads
 * the "tpl" preview child and sends a command that shows the popup, using the executor's
 * transaction unless the thread already holds the executor's session.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "IssueAttachmentAndPermittedGroup", whose child components are kept
 * under template names so they can be found again on later passes and in showPopup.
 */
public class IssueAttachmentAndPermittedGroup_HtmlTemplateComponent extends TemplateComponent {

  ///////////////////////////////////////////////  base constructors
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    // A parent is given but no action controller, so this instance is built as a child of another
    // component.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(
      TemplateActionController templateActionController, TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two parameterless-name constructors fix the template name to
   * "IssueAttachmentAndPermittedGroup" and have neither a parent nor a controller.
   */
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentAndPermittedGroup", templateParameters);
  }

  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentAndPermittedGroup");
  }
  ////////////////////////////////////////////////// END base constructors

  protected void initEventHandlers() {
    // Routes the "methodCall_showPopup" event to showPopup on the enclosing instance.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
      @Override
      public void handle() {
        IssueAttachmentAndPermittedGroup_HtmlTemplateComponent.this.showPopup();
      }
    });
  }

  protected void createExecutor() {
    // showPopup takes its thread session, prolog, epilog and exception handling from this
    // executor.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // The default is set only when the key is absent, so a value the caller supplied, true or
    // false, is kept.
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
  }


  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> iconParameters = new StringHashMap();
    // Whatever object is stored under "issue" is cast to Entity and passed on, so a missing issue
    // becomes null.
    iconParameters.put("issue", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent iconChild;
    if (currentComponent != null) {
      String iconTemplateName = "IssuePermittedGroupIcon";
      // A child left from the previous pass under the same template name is reused, and only its
      // parameters are replaced; otherwise a new child is created and attached to the current
      // component.
      iconChild = builderContext.getOldChildTemplateComponent(iconTemplateName);
      if (iconChild == null) {
        iconChild = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentComponent, iconTemplateName, iconParameters);
      } else {
        iconChild.setTemplateParameters(iconParameters);
      }
    } else {
      // With no current component, the child is built detached and receives its parameters
      // afterwards; the null check below then keeps it out of any parent.
      iconChild = new IssuePermittedGroupIcon_HtmlTemplateComponent();
      iconChild.setTemplateParameters(iconParameters);
      
    }
    iconChild.setRefName("IssuePermittedGroupIcon");
    TemplateComponent iconParent = builderContext.getCurrentTemplateComponent();
    if (iconParent != null) {
      iconParent.addChildTemplateComponent(iconChild.getTemplateName(), iconChild);
    }
    buildTemplateComponent(iconChild, builderContext);
    // Attachments are checked through the persistent "Issue" class instance. When this is false,
    // only the icon and the trailing empty line are written.
    if ((((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).hasAttachments((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute holds the ref path and the id comes from checkId. The id is HTML-escaped,
      // because it is derived from the component's labeled input name.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
      builderContext.append("\"");
      builderContext.append(" class=\"issue-attachment\"");
      // The javascript:void(0) href stops the browser from navigating when the link is clicked.
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The link's only content is a non-breaking space.
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The popup div uses the label "attachedFilesPopup", the same string showPopup passes
      // through ParameterUtil.getParameterString before looking up the widget it shows.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachedFilesPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachedFilesPopup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      Map<String, Object> previewParameters = new StringHashMap();
      previewParameters.put("issue", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent previewCurrentComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent previewChild;
      if (previewCurrentComponent != null) {
        // The name "tpl" is the key showPopup uses to fetch this preview child from the children
        // map, so the two must stay equal.
        String previewTemplateName = "tpl";
        previewChild = builderContext.getOldChildTemplateComponent(previewTemplateName);
        if (previewChild == null) {
          previewChild = new ThumbnailPreviewList_HtmlTemplateComponent(previewCurrentComponent, previewTemplateName, previewParameters);
        } else {
          previewChild.setTemplateParameters(previewParameters);
        }
      } else {
        previewChild = new ThumbnailPreviewList_HtmlTemplateComponent();
        previewChild.setTemplateParameters(previewParameters);
        
      }
      previewChild.setRefName("tpl");
      TemplateComponent previewParent = builderContext.getCurrentTemplateComponent();
      if (previewParent != null) {
        previewParent.addChildTemplateComponent(previewChild.getTemplateName(), previewChild);
      }
      new AbstractWrapper((TemplateComponent)(previewChild)) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The preview list is written inside the jt-panel-content div, so it ends up within the
      // popup panel.
      buildTemplateComponent(previewChild, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Written on every call, with or without attachments, so the output always ends with an
    // indented empty line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Makes the same child decisions as renderTemplate without writing HTML. A reused child is
   * re-added to the current component here, and a detached child receives its parameters through
   * its constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap,
      TBuilderContext builderContext) {
    Map<String, Object> iconParameters = new StringHashMap();
    iconParameters.put("issue", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent iconChild;
    if (currentComponent != null) {
      String iconTemplateName = "IssuePermittedGroupIcon";
      iconChild = builderContext.getOldChildTemplateComponent(iconTemplateName);
      if (iconChild != null) {
        iconChild.setTemplateParameters(iconParameters);
      } else {
        iconChild = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentComponent, iconTemplateName, iconParameters);
      }
      currentComponent.addChildTemplateComponent(iconChild.getTemplateName(), iconChild);
    } else {
      iconChild = new IssuePermittedGroupIcon_HtmlTemplateComponent(iconParameters);
    }
    buildComponentTree(iconChild, builderContext);
    // Uses the same condition as renderTemplate, so the "tpl" child joins the tree only for an
    // issue with attachments.
    if ((((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).hasAttachments((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> previewParameters = new StringHashMap();
      previewParameters.put("issue", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent previewCurrentComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent previewChild;
      if (previewCurrentComponent != null) {
        String previewTemplateName = "tpl";
        previewChild = builderContext.getOldChildTemplateComponent(previewTemplateName);
        if (previewChild != null) {
          previewChild.setTemplateParameters(previewParameters);
        } else {
          previewChild = new ThumbnailPreviewList_HtmlTemplateComponent(previewCurrentComponent, previewTemplateName, previewParameters);
        }
        previewCurrentComponent.addChildTemplateComponent(previewChild.getTemplateName(), previewChild);
      } else {
        previewChild = new ThumbnailPreviewList_HtmlTemplateComponent(previewParameters);
      }
      buildComponentTree(previewChild, builderContext);
    }
  }

  /**
   * Sends two command responses: the reloaded preview list first, then the show command for the
   * popup widget.
   */
  public void showPopup() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // reuse the thread's session if it already belongs to this executor
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      // prolog returns the session that the finally block later hands to epilog, so both calls
      // work on the same session.
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The preview child is fetched by its "tpl" key, and HtmlTemplate.load of it gives the
      // content sent in the response.
      Widget.addCommandResponseSafe((ThumbnailPreviewList_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this).get("tpl")), HtmlTemplate.load((ThumbnailPreviewList_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this).get("tpl"))));
      // The widget is looked up twice: once as the command target and once for the id passed to
      // HtmlPopupComponent.show.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the exception and a
      // DoNothingException is thrown in its place. Otherwise runtime exceptions are rethrown as
      // they are, and checked ones are wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        // epilog runs only when prolog ran above, and it runs on success and on failure alike.
        exec.epilog(session);
      }
    }
  }

}
