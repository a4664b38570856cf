/*
 * Renders an issue's "Add Comment" form and handles its actions. The form holds a wiki-help link,
 * a textarea filled from the current user's comment draft, a settings child, an optional attach
 * link, buttons, an attachment panel and a preview. onEnter builds the CommentWrapper
 * `draftComment` from the user's draft and defaults `showSettings`. Rendering and tree building
 * then hand that one wrapper to the children "cs", "ap" and "acp", so all of them see the same
 * draft. Typing updates the draft and refreshes the preview, and the attach link calls back into
 * the parent with the draft. save checks permission, reports the comment, commits it, clears the
 * wrapper and sends script that resets the form.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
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
import webr.framework.url.UrlUtil;

/**
 * Reads the template parameters "issue", "showSettings", "scrollable", "replyTo" and
 * "addFileAction". The code expects "issue" and "scrollable" to be present whenever it renders or
 * saves, and "addFileAction" whenever the attach link is clicked.
 */
public class AddComment_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stays null until onEnter runs, so onEnter must come before rendering or any event handler. The
   * same instance is given to the three children and to the handlers, so a text change made
   * through any of them is visible to all.
   */
  private CommentWrapper draftComment;

  /**
   * Any constructor that gets no action controller passes null for it, and any constructor that
   * gets no parent passes null for the parent; the two shortest ones fix the template name to
   * "AddComment".
   */
  public AddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AddComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddComment", templateParameters);
  }

  public AddComment_HtmlTemplateComponent() {
    super(null, null, "AddComment");
  }

  /**
   * Registers three handlers: the textarea's value change, the attach link's click, and the
   * "methodCall_save" call path used by save.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("commentTextarea").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the posted textarea value by its widget id and stores it in the shared wrapper, so
        // the preview child renders the new text on its next refresh.
        draftComment.setText(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("commentTextarea")).getWidgetId(), String.class));
        // The child is found by the ref name "acp" set during rendering, so this lookup assumes
        // the form has been rendered at least once.
        CommentPreview_HtmlTemplateComponent acp = ((CommentPreview_HtmlTemplateComponent)getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp"));
        Widget.addCommandResponseSafe(acp, HtmlTemplate.refresh(acp));
      }
    }));
    // The click carries a FileAction as parameter 0, which the link writes as its p0 attribute
    // during rendering.
    addEventHandler(new TemplateEventHandler(getWidget("fileItem").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // During a long transaction the click is ignored and the callback is not called.
        if (CustomIssueExecutor.isInLongTransaction(AddComment_HtmlTemplateComponent.this)) {
          return;
        }

        // createComment runs on the wrapper before the "addFileAction" callback receives it; the
        // callback then gets the issue, the wrapper and the decoded FileAction, in that order.
        draftComment.createComment();

        ((_FunctionTypes._void_P3_E0)getTemplateParameters().get("addFileAction")).invoke((Entity)getTemplateParameters().get(
          "issue"), draftComment, HtmlComponentUtil.getParameter(0, FileAction.class));

      }
    }));
    // The save path takes its text from the "__param__text" event parameter, not from the
    // textarea's registered input value.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        String text = ControllerOperations.getEventParameter("__param__text", String.class);

        save(text);
      }
    });
  }

  protected void createExecutor() {
    // save, onFileAdd and getAttachLinkStyle all run through this executor; each checks whether
    // the thread's session already belongs to it before opening its own.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // getCommentDraft is called with the issue, false and the current user, and the result is
    // wrapped together with the issue. Each entry replaces the previous wrapper, so children
    // rebuilt afterwards receive the new one.
    this.draftComment = new CommentWrapper(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft((Entity)getTemplateParameters().get("issue"), false, CurrentUserResidence.getResident()), (Entity)getTemplateParameters().get(
        "issue"));
    // A default is filled in only when the parameter is absent, and an explicit false passed by
    // the caller is kept. By default a guest gets false and any other user gets true.
    if (((Boolean)getTemplateParameters().get("showSettings")) == (null)) {
      getTemplateParameters().put("showSettings", !(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())));
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An "id" request parameter overrides the default full labeled name of "newComment". The same
    // value becomes the refresh element id, so a refresh targets this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newComment"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing else is written for this
    // component.
    if (tryRenderHidden(rootMap, builderContext, id)) {return;}


    builderContext.appendIndent();


    builderContext.append("<div");
    // The cn attribute carries the element's ref path, which ties the DOM node back to its widget
    // on this component.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newComment"));
    builderContext.append("\"");

    //to set passed parameters
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);


    builderContext.append(" id=\"");
    {
      // checkId resolves the element id from the "id" parameter or from the labeled name, and the
      // result is HTML-escaped before it is written.
      String idValue = builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newComment"));
      builderContext.append(HtmlStringUtil.html(idValue));
    }
    builderContext.append("\"");
    builderContext.append(" class=\"addComment\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<span class=\"issueWikiHelp\">");
    builderContext.append("You can use ");
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wikiHelp"));
    builderContext.append("\"");

    //to set passed parameters
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);


    builderContext.append(" id=\"");
    {
      String idValue = builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wikiHelp"));
      builderContext.append(HtmlStringUtil.html(idValue));
    }
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // Points at the "WikiHelpWrapper" template URI and opens it in a new window via target _blank.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "")));
    builderContext.append("\">");
    builderContext.append("wiki markup");
    builderContext.append("</a>");
    builderContext.append(" in description");
    builderContext.append("</span>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextareaLabel"));
    builderContext.append("\"");

    //to set passed parameters
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);


    builderContext.append(" id=\"");
    {
      String idValue = builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextareaLabel"));
      builderContext.append(HtmlStringUtil.html(idValue));
    }
    builderContext.append("\"");
    builderContext.append(" class=\"addComment-title\"");
    builderContext.append(" for=\"");
    // The label's for attribute is built from the "id" parameter or the textarea's full labeled
    // name.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea")));
    builderContext.append("\">");
    builderContext.append("Add Comment");
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    // The name attribute uses the posted form of the labeled name, so the submitted value is bound
    // back to this textarea.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextarea"));
    builderContext.append("\"");

    //to set passed parameters
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);


    builderContext.append(" id=\"");
    {
      String idValue = builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"));
      builderContext.append(HtmlStringUtil.html(idValue));
    }
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input commentArea\"");
    builderContext.append(">");
    {

      // The same posted name is used to register the input value below, so the value shown and the
      // value posted back are keyed alike.
      String paramName = ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"), true, new Object[0]);

      // The textarea starts with the draft's current text, so text typed earlier but not yet saved
      // is shown again.
      InputValue value = new InputValue<String>(draftComment.getText());

      // registerInputValue returns the text to display, and it is HTML-escaped because it sits
      // inside the textarea element.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(value, paramName, false)));
    }
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    // The scroll-and-focus script is emitted only when a "replyTo" entity is passed; without one
    // no script block is written.
    if (!(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"), null))) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // Script goes into the "__JAVASCRIPT_CONTENT__" block instead of the markup stream, and
      // endContentBlock closes it.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

      builderContext.appendIndent();

      builderContext.append("var commentTextarea = $(cr.findGlobal(\"");
      {
        String widgetId = Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextarea"));
        // stringLiteral escapes the widget id so it can sit inside the double-quoted JS string.
        builderContext.append(BaseHtmlStringUtil.stringLiteral(widgetId));
      }
      builderContext.append("\", []));");
      builderContext.appendNewLine();

      builderContext.appendIndent();

      builderContext.append("commentTextarea.scrollTo();");
      builderContext.appendNewLine();

      builderContext.appendIndent();

      builderContext.append("commentTextarea.focus();");
      builderContext.appendNewLine();
      builderContext.endContentBlock();

      builderContext.appendNewLine();
    }

    // These parameters must match the ones built in doBuildComponentTree, or the two passes would
    // configure the settings child differently.
    Map<String, Object> csParams = new StringHashMap();
    //setting parameters.wrapper
    csParams.put("wrapper", draftComment);
    //setting parameters.showSettings
    csParams.put("showSettings", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
      "showSettings")));


    TemplateComponent csParent = builderContext.getCurrentTemplateComponent();

    TemplateComponent csChild;

    if (csParent != null) {
      String childTemplateName = "cs";
      // An existing child with the same name from an earlier render is reused with fresh
      // parameters, so it keeps its instance across re-renders; a new one is created only when
      // none exists.
      csChild = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (csChild == null) {
        //create a new instance otherwise

        csChild = new CommentSettings_HtmlTemplateComponent(csParent, childTemplateName, csParams);

      } else {
        //set parameters to existing instance


        csChild.setTemplateParameters(csParams);

      }
    } else {
      // Without a current component the child is built standalone, with no parent and no
      // controller.
      csChild = new CommentSettings_HtmlTemplateComponent();

      csChild.setTemplateParameters(csParams);
    }
    // save looks this child up by the ref name "cs" to refresh it.
    csChild.setRefName("cs");
    TemplateComponent csParent1 = builderContext.getCurrentTemplateComponent();
    // The child is registered under its template name, which the handlers later use to find it
    // among the children.
    if (csParent1 != null)
      csParent1.addChildTemplateComponent(csChild.getTemplateName(), csChild);

    // The child's markup is written into the same builder, inline at this point of the div.
    TemplateComponent.buildTemplateComponent(csChild, builderContext);


    builderContext.appendIndent();

    // Emits an HTML comment that reaches the browser as part of the page.
    builderContext.append("<!--");
    builderContext.append("Applet should be updated to use JetShot");
    builderContext.append("-->");
    builderContext.appendNewLine();
    // The attach link is written only when canCreateAttachment allows it for the issue.
    if (IssueAttachmentImpl.canCreateAttachment(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
      "issue")))) {
      builderContext.appendIndent();


      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
      builderContext.append("\"");
      // p0 holds FileAction.UPLOAD_FILE turned into a string by the "typeConvertManager" bean; the
      // click handler reads it back as parameter 0 of type FileAction.
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(
        FileAction.UPLOAD_FILE)));
      builderContext.append("\"");

      //to set passed parameters
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      {
        // The extra UPLOAD_FILE argument is passed to checkId together with the labeled name.
        String idValue = builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem")
          , FileAction.UPLOAD_FILE);
        builderContext.append(HtmlStringUtil.html(idValue));
      }
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // The CSS class depends on "showSettings": true gives "comment-attach-link" and false gives
      // "comment-attach-link2".
      builderContext.append(((AddComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAttachLinkStyle());
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.append("Attach file");
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();

    // The list opened here is closed below after the buttons, with its indent level restored.
    builderContext.append("<ul class=\"buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addComment"));
    builderContext.append("\"");

    //to set passed parameters
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);


    builderContext.append(" id=\"");
    {
      String idValue = builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addComment"));
      builderContext.append(HtmlStringUtil.html(idValue));
    }
    builderContext.append("\"");
    builderContext.append(" title=\"");
    {
      // The title shows the presentation of the key stroke bound to "Submit" in the "keyContainer"
      // bean.
      String keyId = ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("Submit").getPresentation();
      builderContext.append(HtmlStringUtil.html(keyId));
    }
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">");
    builderContext.append("Add Comment");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // The value is unboxed, so "scrollable" must be supplied as a non-null Boolean. When it is
    // true a Cancel button is added as well.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"))) {
      builderContext.appendIndent();


      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeCommentsLink"));
      builderContext.append("\"");

      //to set passed parameters
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      {
        String idValue = builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeCommentsLink"));
        builderContext.append(HtmlStringUtil.html(idValue));
      }
      builderContext.append("\"");
      builderContext.append(" title=\"");
      {
        // The Cancel button's title shows the key stroke bound to "Dismiss".
        String keyId = ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("Dismiss").getPresentation();
        builderContext.append(HtmlStringUtil.html(keyId));
      }
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button btn\"");
      builderContext.append(">");
      builderContext.append("Cancel");
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</ul>");
    builderContext.appendNewLine();

    // The attachment panel gets the issue, fullList set to true and the shared draft wrapper.
    Map<String, Object> apParams = new StringHashMap();
    //setting parameters.issue
    apParams.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    //setting parameters.fullList
    apParams.put("fullList", true);
    //setting parameters.commentWrapper
    apParams.put("commentWrapper", draftComment);


    TemplateComponent apParent = builderContext.getCurrentTemplateComponent();

    TemplateComponent apChild;

    if (apParent != null) {
      String childTemplateName = "ap";
      apChild = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (apChild == null) {
        //create a new instance otherwise

        apChild = new AttachmentPanel_HtmlTemplateComponent(apParent, childTemplateName, apParams);

      } else {
        //set parameters to existing instance


        apChild.setTemplateParameters(apParams);

      }
    } else {
      apChild = new AttachmentPanel_HtmlTemplateComponent();

      apChild.setTemplateParameters(apParams);
    }
    // onFileAdd's callback looks this child up by the ref name "ap" to refresh it.
    apChild.setRefName("ap");
    TemplateComponent apParent1 = builderContext.getCurrentTemplateComponent();
    if (apParent1 != null)
      apParent1.addChildTemplateComponent(apChild.getTemplateName(), apChild);

    TemplateComponent.buildTemplateComponent(apChild, builderContext);

    // The preview receives only the wrapper, and the textarea's value-change handler refreshes it
    // under the ref name "acp".
    Map<String, Object> acpParams = new StringHashMap();
    //setting parameters.wrapper
    acpParams.put("wrapper", draftComment);


    TemplateComponent acpParent = builderContext.getCurrentTemplateComponent();

    TemplateComponent acpChild;

    if (acpParent != null) {
      String childTemplateName = "acp";
      acpChild = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (acpChild == null) {
        //create a new instance otherwise

        acpChild = new CommentPreview_HtmlTemplateComponent(acpParent, childTemplateName, acpParams);

      } else {
        //set parameters to existing instance


        acpChild.setTemplateParameters(acpParams);

      }
    } else {
      acpChild = new CommentPreview_HtmlTemplateComponent();

      acpChild.setTemplateParameters(acpParams);
    }
    acpChild.setRefName("acp");
    TemplateComponent acpParent1 = builderContext.getCurrentTemplateComponent();
    if (acpParent1 != null)
      acpParent1.addChildTemplateComponent(acpChild.getTemplateName(), acpChild);

    TemplateComponent.buildTemplateComponent(acpChild, builderContext);
    // Matches the increaseIndent after the outer div opened, so the closing tag lines up with it.
    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children in the same order without writing markup. Here a child with no
   * parent is made with the parameter-map constructor, and no ref names are set.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> csParams = new StringHashMap();
    //setting parameters.wrapper
    csParams.put("wrapper", draftComment);
    //setting parameters.showSettings
    csParams.put("showSettings", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
      "showSettings")));


    TemplateComponent csParent = builderContext.getCurrentTemplateComponent();

    TemplateComponent csChild;
    if (csParent != null) {
      String childTemplateName = "cs";
      csChild = builderContext.getOldChildTemplateComponent(childTemplateName);
      // An existing child is given the new parameter map, so it picks up the current wrapper.
      if (csChild != null) {
        //set parameters to existing instance
        csChild.setTemplateParameters(csParams);

      } else {
        //create a new instance otherwise
        csChild = new CommentSettings_HtmlTemplateComponent(csParent, childTemplateName, csParams);

      }
      // The child is registered under its template name on the parent, as in the rendering pass.
      csParent.addChildTemplateComponent(csChild.getTemplateName(), csChild);
    } else {
      // Without a parent the child is created with its parameters and is not registered anywhere.
      csChild = new CommentSettings_HtmlTemplateComponent(csParams);

    }

    // Each child builds its own subtree before the next child is prepared.
    TemplateComponent.buildComponentTree(csChild, builderContext);

    Map<String, Object> apParams = new StringHashMap();
    //setting parameters.issue
    apParams.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    //setting parameters.fullList
    apParams.put("fullList", true);
    //setting parameters.commentWrapper
    apParams.put("commentWrapper", draftComment);


    TemplateComponent apParent = builderContext.getCurrentTemplateComponent();

    TemplateComponent apChild;
    if (apParent != null) {
      String childTemplateName = "ap";
      apChild = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (apChild != null) {
        //set parameters to existing instance
        apChild.setTemplateParameters(apParams);

      } else {
        //create a new instance otherwise
        apChild = new AttachmentPanel_HtmlTemplateComponent(apParent, childTemplateName, apParams);

      }
      apParent.addChildTemplateComponent(apChild.getTemplateName(), apChild);
    } else {
      apChild = new AttachmentPanel_HtmlTemplateComponent(apParams);

    }

    // Builds the attachment panel's tree with the issue, full list and wrapper set above.
    TemplateComponent.buildComponentTree(apChild, builderContext);

    Map<String, Object> acpParams = new StringHashMap();
    //setting parameters.wrapper
    acpParams.put("wrapper", draftComment);


    TemplateComponent acpParent = builderContext.getCurrentTemplateComponent();

    TemplateComponent acpChild;
    if (acpParent != null) {
      String childTemplateName = "acp";
      acpChild = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (acpChild != null) {
        //set parameters to existing instance
        acpChild.setTemplateParameters(acpParams);

      } else {
        //create a new instance otherwise
        acpChild = new CommentPreview_HtmlTemplateComponent(acpParent, childTemplateName, acpParams);

      }
      acpParent.addChildTemplateComponent(acpChild.getTemplateName(), acpChild);
    } else {
      acpChild = new CommentPreview_HtmlTemplateComponent(acpParams);

    }

    // The preview is built last, as in rendering.
    TemplateComponent.buildComponentTree(acpChild, builderContext);
  }

  /**
   * When the thread's session already belongs to the executor, the body runs inside that session
   * (useExec false); otherwise prolog opens a session that start begins and epilog closes in
   * finally. On failure with its own session it calls handleException and throws
   * DoNothingException; inside an inherited session it rethrows RuntimeExceptions as they are and
   * wraps other throwables.
   */
  public void save(final String text) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // During a long transaction nothing is saved, yet finally still runs epilog if prolog was
      // called.
      if (CustomIssueExecutor.isInLongTransaction(AddComment_HtmlTemplateComponent.this)) {
        return;
      }
      // Requires the CREATE_COMMENT permission in the issue's project for the current user; when
      // refused, the given message is reported and the steps below do not run.
      jetbrains.charisma.persistence.user.UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT
            .get(), ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).getProject((Entity)getTemplateParameters().get(
            "issue")), CurrentUserResidence.getResident());
        }
      }, "You have no access rights to add comments in this project.");


      // The order matters. The text is set before report(), and setComment(null) comes after the
      // commit, so the wrapper no longer holds the comment it just reported, yet keeps a refused one.
      draftComment.setText(text);
      // report runs after setText, so the comment it reports carries the text sent with this call.
      draftComment.report();
      // Refreshes the settings child so it shows the draft after the reset below.
      Widget.addCommandResponseSafe(((CommentSettings_HtmlTemplateComponent)getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get(
        "cs")), HtmlTemplate.refresh(((CommentSettings_HtmlTemplateComponent)getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get(
        "cs"))));


      // intermediateCommit persists the comment in the current session while the request goes on.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      draftComment.setComment(null);
      // The info message is shown only on scrollable forms; the reset script below is sent in all
      // cases.
      if (((Boolean)getTemplateParameters().get("scrollable"))) {
        Widget.addCommandResponseSafe(AddComment_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(AddComment_HtmlTemplateComponent.this, "Your comment has been posted"));
      }
      // ContentBuilder turns the builder lambda into a script string, which is sent back as an
      // eval response with this component as context.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();

          builderContext.appendIndent();

          // Removes the "btn-disabled" class from the Add Comment button.
          builderContext.append("$(cr.findGlobal(\"");
          {
            String id = Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addComment"));
            builderContext.append(BaseHtmlStringUtil.stringLiteral(id));
          }
          builderContext.append("\", [])).removeClass(\"btn-disabled\");");
          builderContext.appendNewLine();

          builderContext.appendIndent();

          builderContext.append("cr.findGlobal(\"");
          {
            String id = Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextarea"));
            builderContext.append(BaseHtmlStringUtil.stringLiteral(id));
          }
          // Empties the textarea in the browser, to match the cleared wrapper on the server.
          builderContext.append("\", []).value = \"\";");
          builderContext.appendNewLine();

          builderContext.appendIndent();

          builderContext.append("cr.findGlobal(\"");
          {
            String id = Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addComment"));
            builderContext.append(BaseHtmlStringUtil.stringLiteral(id));
          }
          // Re-enables the Add Comment button by clearing its disabled flag.
          builderContext.append("\", []).disabled = false;");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, AddComment_HtmlTemplateComponent.this)));
    } catch (Throwable _exception) {
      // Only a session this method opened goes through handleException; DoNothingException then
      // stops further handling.
      if (useExec) {
        exec.handleException(_exception);
        throw new DoNothingException();
      } else {
        if (_exception instanceof RuntimeException) {
          throw (RuntimeException)_exception;
        }
        throw new RuntimeException(_exception);
      }
    } finally {
      // epilog closes only the session that prolog opened here, never an inherited one.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns a callback instead of refreshing at once. The lookup of "ap" and the refresh run when
   * the callback is invoked, after this method's executor scope has ended.
   */
  public _FunctionTypes._void_P0_E0 onFileAdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          AttachmentPanel_HtmlTemplateComponent ap = ((AttachmentPanel_HtmlTemplateComponent)getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get(
            "ap"));
          // The refresh response lets the attachment panel show the newly added file.
          Widget.addCommandResponseSafe(ap, HtmlTemplate.refresh(ap));

        }
      };
    } catch (Throwable _exception) {
      if (useExec) {
        exec.handleException(_exception);
        throw new DoNothingException();
      } else {
        if (_exception instanceof RuntimeException) {
          throw (RuntimeException)_exception;
        }
        throw new RuntimeException(_exception);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Picks the attach link's CSS class from "showSettings" under the same executor pattern as save.
   * The value is unboxed, so it must be non-null; onEnter fills it in when absent.
   */
  private String getAttachLinkStyle() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (((Boolean)getTemplateParameters().get("showSettings"))) {
        return "comment-attach-link";
      } else {
        return "comment-attach-link2";
      }
    } catch (Throwable _exception) {
      if (useExec) {
        exec.handleException(_exception);
        throw new DoNothingException();
      } else {
        if (_exception instanceof RuntimeException) {
          throw (RuntimeException)_exception;
        }
        throw new RuntimeException(_exception);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
