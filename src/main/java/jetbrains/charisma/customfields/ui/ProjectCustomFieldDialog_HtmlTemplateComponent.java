/*
 * Shows and drives a modal dialog for updating one project custom field entity. The dialog is a
 * panel with focus and close links, a title, a nested content child registered as "cpcfd", and
 * Save and Cancel buttons. showDlg stores the entity and a callback, then queues responses that
 * load the template and make the dialog visible. Close, Cancel and the "methodCall_dismiss" event
 * lead to dismiss, which aborts pending changes and hides and unloads the dialog. Save and the
 * "methodCall_submit" event lead to submit, which lets the child decide and submit, commits, hides
 * the dialog and runs the callback. showDlg, submit and dismiss each join the executor's current
 * session or open and close their own.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each constructor forwards to TemplateComponent; the parameter-only and no-argument forms pass
 * null for both controller and parent and use the fixed template name "ProjectCustomFieldDialog".
 */
public class ProjectCustomFieldDialog_HtmlTemplateComponent extends TemplateComponent {
  public ProjectCustomFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ProjectCustomFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ProjectCustomFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ProjectCustomFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public ProjectCustomFieldDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldDialog", templateParameters);
  }
  public ProjectCustomFieldDialog_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldDialog");
  }

  /**
   * Binds the click events of the widgets named "close", "cancel" and "submit" to dismiss or
   * submit, so these names must match the cn ref paths written in renderTemplate.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        dismiss();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        dismiss();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        submit();
      }
    }));
    // These two handlers listen on named event paths instead of widget clicks, so a request can
    // trigger submit or dismiss without a button being pressed.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_dismiss")) {
      @Override
      public void handle() {
        dismiss();
      }
    });
  }

  /**
   * The executor created here is the one that showDlg, submit and dismiss read to find, open or
   * close their session.
   */
  @Override
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Takes the "id" template parameter, with the full labeled input name of customFieldChooser
    // given as the fallback, so the dialog's element id and refresh id agree.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldChooser"));

    // Set before the hidden check, so the refresh target is recorded even when rendering stops
    // early.
    setRefreshElementId(id);

    // When tryRenderHidden returns true, none of the dialog markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // Each interactive element follows this pattern: a cn attribute holding the component's ref
    // path, template parameter attributes, then an id that passes checkId and is HTML-escaped
    // before it is appended.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldChooser"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldChooser"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-panel cfChooserDlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-tools\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

            builderContext.appendIndent();
            // The empty focus anchor has no handler of its own; its javascript:void(0) href keeps
            // a click from navigating the page.
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
            builderContext.append("\"");

            builderContext.append(" class=\"jt-dialod-focus\"");
            builderContext.append(" href=\"javascript:void(0)\"");
            builderContext.append("></a>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            // The cn ref path "close" is what ties this link to the close click handler in
            // initEventHandlers.
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
            builderContext.append("\"");

            builderContext.append(" class=\"jt-dialog-close\"");
            builderContext.append(" href=\"javascript:void(0)\"");
            builderContext.append(">&nbsp;</a>");
            builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-panel-title\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          builderContext.appendIndent();
            builderContext.append("Update Custom Field");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          // The wrapper holds the center region with the child content; the south region with the
          // buttons follows it.
          builderContext.append("<div class=\"jt-bl-wrapper\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-bl-center\"");
            builderContext.append(" style=\"width: 100%\"");
            builderContext.append(">");

          // The child receives the entity stored by showDlg; before showDlg has run, the field is
          // still null and that null is passed on.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          // assumes that the current template component is an instance of ProjectCustomFieldDialog_HtmlTemplateComponent
          childTemplateParameters.put("projectCustomField", ((ProjectCustomFieldDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectCustomField);

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          // With a current component, an existing "cpcfd" child from an earlier render is reused
          // and only its parameters are replaced, so its state survives a re-render; otherwise a
          // new child is created under that name. Without a current component, a standalone child
          // is built and given the parameters afterwards.
          if (null != currentTemplateComponent) {
                String childTemplateName = "cpcfd";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (null != childTemplateComponent) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new ContentProjectCFDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
          } else {
            childTemplateComponent = new ContentProjectCFDialog_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // submit later fetches the child from the children map under the key "cpcfd"; that map
          // is filled below using the child's template name, which is "cpcfd" in the
          // current-component branch.
          childTemplateComponent.setRefName("cpcfd");
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (null != parentTemplateComponent) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // the wrapper makes the child render without its own wrapping element
          AbstractWrapper unWrapper = new AbstractWrapper(childTemplateComponent) {
            @Override
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return true;
            }
          };
          // Writes the child's markup inline, inside the still-open center div.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

          // Closes the center div; the next block closes the wrapper div.
          builderContext.append("</div>");
          builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

          builderContext.appendIndent();
          // The south region right-aligns the Save and Cancel buttons.
          builderContext.append("<div class=\"jt-bl-south\"");
          builderContext.append(" style=\"text-align: right\"");
          builderContext.append(">");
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

                builderContext.appendIndent();
                // The Save button's cn is "submit", so its click runs submit.
                builderContext.append("<button");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
                builderContext.append("\"");

                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
                builderContext.append("\"");

                builderContext.append(" class=\"jt-button jt-button-default\"");
                builderContext.append(">");

                builderContext.append("Save");

                builderContext.append("</button>");
                builderContext.appendNewLine();

                builderContext.appendIndent();
                // The Cancel button's cn is "cancel", so its click runs dismiss, the same as the
                // close link.
                builderContext.append("<button");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
                builderContext.append("\"");

                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
                builderContext.append("\"");

                builderContext.append(" class=\"jt-button jt-button\"");
                builderContext.append(">");

              builderContext.append("Cancel");

              builderContext.append("</button>");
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
        // Closes the south region; the block that follows closes the outer dialog div opened at
        // the start.
        builderContext.append("</div>");
        builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }



  /**
   * Builds the component tree without writing markup, using the same reuse-or-create rule for the
   * "cpcfd" child as renderTemplate. The child is registered with the current component only when
   * one exists; otherwise it is created through the parameter constructor. Building then continues
   * recursively into the child.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    Map<String, Object> childTemplateParameters = new StringHashMap();
  childTemplateParameters.put("projectCustomField", ((ProjectCustomFieldDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectCustomField);
  
  TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
  TemplateComponent childTemplateComponent;
  
  
  if (null != currentTemplateComponent) {
    String childTemplateName = "cpcfd";
    
    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    if (null != childTemplateComponent) {
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    } else {
      childTemplateComponent = new ContentProjectCFDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
    }
    
    
    currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
  } else {
    childTemplateComponent = new ContentProjectCFDialog_HtmlTemplateComponent(childTemplateParameters);
  }
  
  
  
  TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  
  
  }



  /**
   * Callback stored by showDlg and run only at the end of a submit that the child accepted.
   */
  private _FunctionTypes._void_P0_E0 onSubmit;
  /**
   * Entity being edited; renderTemplate and doBuildComponentTree pass it to the child as
   * "projectCustomField".
   */
  private Entity projectCustomField;
  /**
   * Opens the dialog for one entity, with a callback to run after a successful save.
   */
  public void showDlg(Entity projectCustomField, _FunctionTypes._void_P0_E0 onSubmit) {

    ITransactionExecutor transactionExecutor = executor;
    // reuse the thread's session if it belongs to this executor, otherwise open a new one
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    // outer is true when the thread has no session, or has one that is not this executor's own.
    // Example: called from within a request already running on this executor's session, outer is
    // false and the work joins that session with no prolog or epilog.
    boolean outer = (transientSession == null) || (transientSession != transactionExecutor.getSession());
    if (outer) {
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (outer) {
        transactionExecutor.start();
      }

          // The fields are set inside the session before the load response is queued, so the
          // re-render that follows reads the new entity.
          this.onSubmit = onSubmit;
      this.projectCustomField = projectCustomField;

      // Queues a load of this template first, then a response that makes the customFieldChooser
      // widget visible.
      Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("customFieldChooser")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("customFieldChooser")).getWidgetId(), true));
    } catch (final Throwable e) {
      if (outer) {
        transactionExecutor.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException) {
          throw ((RuntimeException) e);
        } else {
          throw new RuntimeException(e);
        }
      }
    } finally {
      // Only the call that opened the session with prolog closes it with epilog.
      if (outer) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  private void submit() {

    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    // The same join-or-open decision as in showDlg, made separately on each call.
    boolean outer = (transientSession == null) || (transientSession != transactionExecutor.getSession());
    if (outer) {
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (outer) {
        transactionExecutor.start();
      }


                // The child's call container decides by fire(true). When it returns false, nothing
                // below runs and the dialog stays open.
                if (ContentProjectCFDialog_HtmlTemplateComponent.get$CallContainer((ContentProjectCFDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cpcfd")).fire(true)) {
        ((ContentProjectCFDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cpcfd")).submit();
        // The commit runs after the child's submit and before hiding the dialog, so the callback
        // sees the child's changes already committed.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("customFieldChooser")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("customFieldChooser")).getWidgetId(), false));
        // The hide response is queued first, then the unload, the reverse of the order used in
        // showDlg.
        Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.HtmlTemplate.unload(this));
        // The caller's callback runs last, after the commit and after both responses have been
        // queued.
        onSubmit.invoke();
      }
    } catch (final Throwable e) {
      // Same error handling as showDlg: the outer owner handles the error and stops the action,
      // and a nested call passes the error up.
      if (outer) {
        transactionExecutor.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException) {
          throw ((RuntimeException) e);
        } else {
          throw new RuntimeException(e);
        }
      }
    } finally {
      if (outer) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  private void dismiss() {

    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    // Closing needs its own session, or the current one, because it undoes changes through that
    // session.
    boolean outer = (transientSession == null) || (transientSession != transactionExecutor.getSession());
    if (outer) {
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (outer) {
        transactionExecutor.start();
      }

      // Aborting first discards uncommitted changes in the current session, such as edits made in
      // the child, before the dialog is hidden and unloaded.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("customFieldChooser")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("customFieldChooser")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.HtmlTemplate.unload(this));
    } catch (final Throwable e) {
      // Same error handling as in showDlg and submit.
      if (outer) {
        transactionExecutor.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException) {
          throw ((RuntimeException) e);
        } else {
          throw new RuntimeException(e);
        }
      }
    } finally {
      // The epilog runs only when this call opened the session, even if the abort or a queued
      // response failed.
      if (outer) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

}
