/*
 * Renders a small issue fragment: a group-icon child, then, when the issue has attachments, a link
 * plus a hidden popup holding a thumbnail preview list, and finally a span showing when the issue
 * was last updated, in the current user's time zone. onEnter prepares the state that
 * renderTemplate reads: a default for "descriptionExpanded" and the cached user time zone.
 * renderTemplate writes HTML and creates or reuses child components by name. doBuildComponentTree
 * builds the same children without writing any markup. showPopup runs on the
 * "methodCall_showPopup" event, reloads the "tpl" child and asks the client to open the popup,
 * opening its own transaction when the thread has none from this executor.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueAttachmentAndDate_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and read by renderTemplate for all three date outputs, so it stays null until
   * onEnter has run.
   */
  private DateTimeZone userTimeZone;

  public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with the fixed template name "IssueAttachmentAndDate" and no controller or
   * parent component.
   */
  public IssueAttachmentAndDate_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentAndDate", templateParameters);
  }

  public IssueAttachmentAndDate_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentAndDate");
  }

  @Override
  protected void initEventHandlers() {
    // A client event addressed to this component's "methodCall_showPopup" path is routed to
    // showPopup.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
      @Override
      public void handle() {
        IssueAttachmentAndDate_HtmlTemplateComponent.this.showPopup();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // showPopup compares the thread's session with this executor's session to decide whether it
    // must run prolog/epilog itself.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // The default is set only when the key is absent, so a value passed by the caller is kept, and
    // the Boolean unboxing in renderTemplate never meets null.
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    // The "filterData" parameter must be present, because it is dereferenced directly. The time
    // zone is read from its user objects under "userTimeZone", and the closure is the supplier
    // that computes the current user's stored time zone for that key.
    userTimeZone = (DateTimeZone)((FilterData)getTemplateParameters().get("filterData")).getUserObject("userTimeZone", new _FunctionTypes._return_P0_E0<DateTimeZone>() {
      public DateTimeZone invoke() {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident());
      }
    });
  }

  protected void renderTemplate(Map<String, Object> staticsContext, TBuilderContext builderContext) {
    // Each child gets a fresh map holding only the issue, so the parent's other parameters do not
    // leak into it.
    Map<String, Object> templateParameters = new StringHashMap();
    templateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent cloneTC;
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      String scTemplateName = "IssuePermittedGroupIcon";
      // Reusing the child left by the previous render keeps its state across re-renders; only its
      // parameters are replaced.
      cloneTC = builderContext.getOldChildTemplateComponent(scTemplateName);
      if (cloneTC != null) {
        cloneTC.setTemplateParameters(templateParameters);
      } else {
        cloneTC = new IssuePermittedGroupIcon_HtmlTemplateComponent(parentComponent, scTemplateName, templateParameters);
      }
    } else {
      // Without a parent component there is nothing to reuse from, so a standalone instance is
      // built and given the parameters afterwards.
      cloneTC = new IssuePermittedGroupIcon_HtmlTemplateComponent();
      cloneTC.setTemplateParameters(templateParameters);
    }
    // The ref name is what getRefPath and child lookups use to find this instance.
    cloneTC.setRefName("IssuePermittedGroupIcon");
    TemplateComponent componentParent = builderContext.getCurrentTemplateComponent();
    if (componentParent != null) {
      // Registering the child under its template name is what lets getOldChildTemplateComponent
      // return it on the next render.
      componentParent.addChildTemplateComponent(cloneTC.getTemplateName(), cloneTC);
    }
    TemplateComponent.buildTemplateComponent(cloneTC, builderContext);
    // The same attachment test gates the link, the popup markup and the "tpl" child here and in
    // doBuildComponentTree, so markup and component tree stay in step.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      {
        //template component name
        builderContext.append(" cn=\"");
        // The cn attribute carries the ref path of "previewAttachedFiles", which ties client-side
        // events on this link back to this component.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        //html id
        builderContext.append(" id=\"");
        // The id comes from the labeled input name, passed through checkId and HTML-escaped before
        // it is written into the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
        builderContext.append("\"");
        //css class
        builderContext.append(" class=\"issue-attachment\"");
        //html standard
        builderContext.append(" href=");
        // javascript:void(0) makes the anchor clickable without navigating away from the page.
        builderContext.append("\"javascript:void(0)\">");
      }
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The popup container; showPopup later opens it by the widget id of "attachedFilesPopup",
      // and its jt-panel popupComponent classes style it as a panel.
      builderContext.append("<div");
      {
        //template component name
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachedFilesPopup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        //html id
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachedFilesPopup"))));
        builderContext.append("\"");
        //css class
        builderContext.append(" class=\"jt-panel popupComponent\"");
        builderContext.append(">");
      }
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      Map<String, Object> templateParameters_1 = new StringHashMap();
      templateParameters_1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent cloneTC_1;
      TemplateComponent parentComponent_1 = builderContext.getCurrentTemplateComponent();
      if (parentComponent_1 != null) {
        String scTemplateName_1 = "tpl";
        cloneTC_1 = builderContext.getOldChildTemplateComponent(scTemplateName_1);
        if (cloneTC_1 != null) {
          cloneTC_1.setTemplateParameters(templateParameters_1);
        } else {
          cloneTC_1 = new ThumbnailPreviewList_HtmlTemplateComponent(parentComponent_1, scTemplateName_1, templateParameters_1);
        }
      } else {
        cloneTC_1 = new ThumbnailPreviewList_HtmlTemplateComponent();
        cloneTC_1.setTemplateParameters(templateParameters_1);
      }
      cloneTC_1.setRefName("tpl");
      TemplateComponent componentParent_1 = builderContext.getCurrentTemplateComponent();
      if (componentParent_1 != null) {
        componentParent_1.addChildTemplateComponent(cloneTC_1.getTemplateName(), cloneTC_1);
      }
      // The anonymous wrapper's shouldRenderUnWrapped always returns false. The instance is not
      // kept, so any effect comes from its constructor acting on the thumbnail list.
      new AbstractWrapper(cloneTC_1) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The thumbnail list writes its own markup here, inside the panel content div, before that
      // div is closed.
      TemplateComponent.buildTemplateComponent(cloneTC_1, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    //html title
    builderContext.append(" title=\"");
    // The tooltip shows the updater's full name and the update time in the humanDateTime format.
    // Both values are HTML-escaped, and a missing fullName falls back to the null default.
    builderContext.append("Recently updated by ");
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"), "fullName", String.class, null)));
    builderContext.append(" at ");
    // "updated" is stored as a Long timestamp, so it is converted into userTimeZone before
    // formatting; the same instant therefore prints differently for users in different zones.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When expanded, the visible text uses the humanDate format followed by a space; otherwise it
    // uses the gmailLike format. The tooltip always keeps the fuller humanDateTime form.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
      builderContext.append(" ");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), null)));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate without writing HTML, so the component tree exists
   * for event handling. Here a missing parent uses the map-taking constructor, and ref names are
   * not set.
   */
  protected void doBuildComponentTree(Map<String, Object> staticsContext, TBuilderContext builderContext) {
    Map<String, Object> templateParameters_2 = new StringHashMap();
    templateParameters_2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent cloneTC_2;
    TemplateComponent parentComponent_2 = builderContext.getCurrentTemplateComponent();
    if (parentComponent_2 != null) {
      String scTemplateName_2 = "IssuePermittedGroupIcon";
      cloneTC_2 = builderContext.getOldChildTemplateComponent(scTemplateName_2);
      if (cloneTC_2 != null) {
        cloneTC_2.setTemplateParameters(templateParameters_2);
      } else {
        cloneTC_2 = new IssuePermittedGroupIcon_HtmlTemplateComponent(parentComponent_2, scTemplateName_2, templateParameters_2);
      }
      // Within the parent branch the child is always registered, whether it was reused or newly
      // created.
      parentComponent_2.addChildTemplateComponent(cloneTC_2.getTemplateName(), cloneTC_2);
    } else {
      cloneTC_2 = new IssuePermittedGroupIcon_HtmlTemplateComponent(templateParameters_2);
    }
    TemplateComponent.buildComponentTree(cloneTC_2, builderContext);
    // This mirrors the render-time attachment check, so a "tpl" child exists in the tree only when
    // the popup markup would be rendered.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      Map<String, Object> templateParameters_3 = new StringHashMap();
      templateParameters_3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent cloneTC_3;
      TemplateComponent parentComponent_3 = builderContext.getCurrentTemplateComponent();
      if (parentComponent_3 != null) {
        String scTemplateName_3 = "tpl";
        cloneTC_3 = builderContext.getOldChildTemplateComponent(scTemplateName_3);
        if (cloneTC_3 != null) {
          cloneTC_3.setTemplateParameters(templateParameters_3);
        } else {
          cloneTC_3 = new ThumbnailPreviewList_HtmlTemplateComponent(parentComponent_3, scTemplateName_3, templateParameters_3);
        }
        parentComponent_3.addChildTemplateComponent(cloneTC_3.getTemplateName(), cloneTC_3);
      } else {
        cloneTC_3 = new ThumbnailPreviewList_HtmlTemplateComponent(templateParameters_3);
      }
      // Building the thumbnail list's own subtree makes its children available as well, not just
      // the list itself.
      TemplateComponent.buildComponentTree(cloneTC_3, builderContext);
    }
  }

  /**
   * Queues two client commands, in order: refresh the thumbnail list's HTML, then show the popup,
   * so the popup opens with current content.
   */
  public void showPopup() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // An own transaction is needed when the thread has no session, or has one that belongs to a
    // different executor; prolog then supplies the session that epilog later closes.
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The "tpl" child is looked up among this component's children and its template is reloaded
      // into the response.
      Widget.addCommandResponseSafe(((ThumbnailPreviewList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("tpl")), HtmlTemplate.load(((ThumbnailPreviewList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("tpl"))));
      // The popup widget is found by the parameter name "attachedFilesPopup", and its widget id is
      // passed to the client-side show command.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
    } catch (Throwable ex) {
      // Inside its own transaction the executor handles the failure and a DoNothingException
      // replaces it. Otherwise runtime exceptions pass through unchanged and checked ones are
      // wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        // epilog runs only when prolog ran, and always receives the session prolog returned.
        exec.epilog(tran);
      }
    }
  }
}
