/*
 * Renders the list of Mailbox entities as an HTML table. Above the table is an "Add Mailbox" link.
 * Each row shows the mailbox URL, a per-mailbox state child, a per-mailbox fetch-control child,
 * and Edit and Delete links. One shared edit dialog child, keyed "ets", is built after the table.
 * initEventHandlers ties link clicks to that dialog and to delete(). renderTemplate emits markup
 * while building children, and doBuildComponentTree builds the same children under the same keys
 * without producing output. Row striping uses the odd field, which is reset before each render and
 * flipped once per row. Every helper method runs inside the same transaction wrapper around
 * this.executor.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Mailboxes_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Striping flag. beforeRenderHandler sets it to true and each isOdd call negates it before
   * returning it, so the first row gets no class and the second gets "odd". For three rows the
   * classes are "", "odd", "".
   */
  private Boolean odd;

  /**
   * The constructors differ only in which of controller and parent they pass to the superclass;
   * any argument left out is passed as null.
   */
  public Mailboxes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Mailboxes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Mailboxes_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Mailboxes_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Mailboxes_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // A standalone instance has no controller and no parent and always uses the template name
    // "Mailboxes".
    super(null, null, "Mailboxes", templateParameters);
  }

  public Mailboxes_HtmlTemplateComponent() {
    super(null, null, "Mailboxes");
  }

  @Override
  protected void initEventHandlers() {
    // Resetting the flag here makes every render pass start striping from the same state, whatever
    // the previous render left behind. It also gives the Boolean field a value before isOdd
    // unboxes it.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        odd = true;
      }
    };
    // The dialog is looked up by the "ets" key, which is registered during rendering and tree
    // building. It is opened here with a null entity. The callback ignores its entity argument and
    // queues a refresh of the parent template component whenever the dialog invokes it.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addMailbox").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((EditMailboxDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Mailboxes_HtmlTemplateComponent.this).get("ets")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
          @Override
          public void invoke(Entity ms) {
            Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
          }
        });
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The mailbox is read from request parameter 0, which matches the p0 attribute written on
        // each Edit link. checkFetchingState throws while that mailbox is fetching, so the dialog
        // never opens in that case.
        checkFetchingState(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "edit");
        ((EditMailboxDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Mailboxes_HtmlTemplateComponent.this).get("ets")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          @Override
          public void invoke(Entity ms) {
            Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
          }
        });
      }
    }));
    // The delete event arrives under the "methodCall_delete" path, and its entity comes from the
    // "__param__ms" event parameter. All checks, including the fetching check and the permission
    // check, happen inside delete().
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      @Override
      public void handle() {
        Mailboxes_HtmlTemplateComponent.this.delete(ControllerOperations.<Entity>getEventParameter("__param__ms", Entity.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Every helper method below reads this.executor to decide whether to open its own transaction.
    // This must therefore run before any of them is called.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> _params, TBuilderContext builderContext) {
    // The root element id defaults to the full labeled input name of "servers" unless an "id"
    // parameter is supplied. That same id is registered as this component's refresh element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written, not even the closing div.
    if (tryRenderHidden(_params, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("servers"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of the "addMailbox" widget, the same name whose click
    // event initEventHandlers registers.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addMailbox"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addMailbox"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Add Mailbox</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The table is emitted only when at least one Mailbox exists. With none, the output holds only
    // the Add link and the dialog. The query runs again below for the iteration itself.
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("Mailbox")))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The three column widths add up to 100% and cover URL, state and the action links, in the
      // same order as the header cells.
      builderContext.append("<col width=\"55%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"25%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>URL</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>State</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Entity mailbox : QueryOperations.queryGetAll("Mailbox")) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd both reads and flips the flag. Any extra call during rendering would shift the
        // striping of every later row.
        if (((Mailboxes_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The URL comes from the persistent-class instance of the entity and is HTML-escaped
        // before output.
        builderContext.append(HtmlStringUtil.html(((MailboxImpl)DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).getUrl(mailbox)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        {
          // The state child is keyed per mailbox by getParameterString("mss", mailbox), so each
          // row gets its own child. An existing child under that key is reused with fresh
          // parameters; otherwise a new one is created with "ms" bound to the mailbox.
          Map<String, Object> _templateParameters = new StringHashMap();
          _templateParameters.put("ms", mailbox);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = (currentTemplateComponent != null ? builderContext.getOldChildTemplateComponent(ParameterUtil.getParameterString("mss", mailbox)) : null);
          if (childTemplateComponent == null) {
            // Without a current template component, the child is built with the no-argument
            // constructor and its parameters are set afterwards. In that case it is not registered
            // anywhere below.
            if (currentTemplateComponent != null) {
              childTemplateComponent = new MailboxState_HtmlTemplateComponent(currentTemplateComponent, ParameterUtil.getParameterString("mss", mailbox), _templateParameters);
            } else {
              childTemplateComponent = new MailboxState_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(_templateParameters);
            }
          } else {
            childTemplateComponent.setTemplateParameters(_templateParameters);
          }
          childTemplateComponent.setRefName("mss");
          childTemplateComponent.setCallParam(mailbox);
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            // The child is registered under its template name, which is the per-mailbox key passed
            // to its constructor. refreshStates depends on this to find the child again with the
            // same key.
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("<td style=\"text-align: right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          Map<String, Object> _templateParameters = new StringHashMap();
          _templateParameters.put("mailbox", mailbox);
          // Fresh fetch and cancel callbacks are created for every row. Each is built inside the
          // transaction wrapper of onFetch or onCancel on this component.
          _templateParameters.put("onFetch", ((Mailboxes_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onFetch());
          _templateParameters.put("onCancel", ((Mailboxes_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onCancel());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // The fetch-control child follows the same reuse-or-create rule as the state child, but
          // uses the separate "mfc" key per mailbox.
          TemplateComponent childTemplateComponent = (currentTemplateComponent != null ? builderContext.getOldChildTemplateComponent(ParameterUtil.getParameterString("mfc", mailbox)) : null);
          if (childTemplateComponent == null) {
            if (currentTemplateComponent != null) {
              childTemplateComponent = new MailboxFetchControl_HtmlTemplateComponent(currentTemplateComponent, ParameterUtil.getParameterString("mfc", mailbox), _templateParameters);
            } else {
              childTemplateComponent = new MailboxFetchControl_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(_templateParameters);
            }
          } else {
            childTemplateComponent.setTemplateParameters(_templateParameters);
          }
          childTemplateComponent.setRefName("mfc");
          childTemplateComponent.setCallParam(mailbox);
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(" | ");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the mailbox converted to a string by the typeConvertManager bean, then escaped.
        // The edit click handler reads it back as parameter 0.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(mailbox)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId also receives the mailbox, because every row renders its own Edit link under the
        // same "edit" label.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), mailbox)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Edit</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(" | ");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The Delete link carries two values: the mailbox in p0 and its URL in p1. checkId
        // receives both the mailbox and the URL.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(mailbox)));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((MailboxImpl)DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).getUrl(mailbox))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), mailbox, ((MailboxImpl)DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).getUrl(mailbox))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    {
      // The dialog child is built on every render, whether or not mailboxes exist, so the add
      // handler can always find it under "ets". Its fixed key means all rows share one dialog
      // instance.
      Map<String, Object> _templateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = (currentTemplateComponent != null ? builderContext.getOldChildTemplateComponent("ets") : null);
      if (childTemplateComponent == null) {
        if (currentTemplateComponent != null) {
          childTemplateComponent = new EditMailboxDialog_HtmlTemplateComponent(currentTemplateComponent, "ets", _templateParameters);
        } else {
          childTemplateComponent = new EditMailboxDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(_templateParameters);
        }
      } else {
        childTemplateComponent.setTemplateParameters(_templateParameters);
      }
      childTemplateComponent.setRefName("ets");
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The dialog child is wrapped by a wrapper whose shouldRenderUnWrapped answers false for
      // every context.
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> _params, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("Mailbox")))) {
      for (Entity mailbox : QueryOperations.queryGetAll("Mailbox")) {
        {
          Map<String, Object> _templateParameters = new StringHashMap();
          _templateParameters.put("ms", mailbox);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = (currentTemplateComponent != null ? builderContext.getOldChildTemplateComponent(ParameterUtil.getParameterString("mss", mailbox)) : null);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(_templateParameters);
          } else if (currentTemplateComponent != null) {
            childTemplateComponent = new MailboxState_HtmlTemplateComponent(currentTemplateComponent, ParameterUtil.getParameterString("mss", mailbox), _templateParameters);
          } else {
            // With no current template component, the parameter-taking constructor is used here,
            // while renderTemplate uses the no-argument one and sets parameters separately.
            childTemplateComponent = new MailboxState_HtmlTemplateComponent(_templateParameters);
          }
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // buildComponentTree recurses into the child's own tree without rendering it, unlike the
          // buildTemplateComponent calls in renderTemplate.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
          Map<String, Object> _templateParameters = new StringHashMap();
          _templateParameters.put("mailbox", mailbox);
          // Building callbacks here means the fetch-control child has the same parameters as after
          // a render, even when the tree is rebuilt without output.
          _templateParameters.put("onFetch", ((Mailboxes_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onFetch());
          _templateParameters.put("onCancel", ((Mailboxes_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onCancel());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = (currentTemplateComponent != null ? builderContext.getOldChildTemplateComponent(ParameterUtil.getParameterString("mfc", mailbox)) : null);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(_templateParameters);
          } else if (currentTemplateComponent != null) {
            childTemplateComponent = new MailboxFetchControl_HtmlTemplateComponent(currentTemplateComponent, ParameterUtil.getParameterString("mfc", mailbox), _templateParameters);
          } else {
            childTemplateComponent = new MailboxFetchControl_HtmlTemplateComponent(_templateParameters);
          }
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    {
      Map<String, Object> _templateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = (currentTemplateComponent != null ? builderContext.getOldChildTemplateComponent("ets") : null);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(_templateParameters);
      } else if (currentTemplateComponent != null) {
        childTemplateComponent = new EditMailboxDialog_HtmlTemplateComponent(currentTemplateComponent, "ets", _templateParameters);
      } else {
        childTemplateComponent = new EditMailboxDialog_HtmlTemplateComponent(_templateParameters);
      }
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Flips the striping flag and returns the new value. The body runs inside the wrapper shared by
   * all methods below. If the thread has no session, or its session is not the executor's, the
   * wrapper opens one with prolog and start and closes it with epilog in finally. A failure inside
   * that owned transaction goes to handleException and surfaces as DoNothingException. Otherwise
   * runtime exceptions are rethrown unchanged and checked ones are wrapped in RuntimeException.
   */
  public Boolean isOdd() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Requires odd to have been set, normally by beforeRenderHandler, since negating the Boolean
      // field unboxes it.
      return odd = !odd;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Deletes a mailbox in a fixed order: fetching check, then ADMIN_APP permission check for the
   * current resident, then removal, commit and a refresh of the parent. Either check failing stops
   * the method before anything is removed.
   */
  public void delete(final Entity ms) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The fetching check runs before the permission check, so a fetching mailbox is rejected
      // with the "Can't delete server while fetching." message even for users without the
      // permission.
      checkFetchingState(ms, "delete");
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        @Override
        public Boolean invoke() {
          return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
        }
      }, "Access rights violation.");
      // The removal is committed with intermediateCommit before the parent refresh response is
      // queued.
      EntityOperations.remove(ms);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the fetch callback given to each fetch-control child. The transaction wrapper here
   * covers only the creation of the callback, not its later invocation.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onFetch() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        @Override
        public void invoke(Entity mailbox) {
          // Fetching is refused while the mailbox is already fetching. Otherwise processAsync
          // starts processing and every row's state and fetch-control children are refreshed.
          checkFetchingState(mailbox, "fetch");
          ((MailboxImpl)DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).processAsync(mailbox);
          refreshStates();
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the cancel callback given to each fetch-control child. Unlike fetch, the callback does
   * no fetching-state check: it calls cancel on the mailboxLifecycle bean and then refreshes every
   * row.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onCancel() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        @Override
        public void invoke(Entity mailbox) {
          ((MailboxLifecycle)ServiceLocator.getBean("mailboxLifecycle")).cancel(mailbox);
          refreshStates();
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Throws ConstraintsValidationException when the mailboxLifecycle bean reports the mailbox as
   * running. The action word is spliced into the message, so action "edit" gives "Can't edit
   * server while fetching.". A removed entity gets an exception that is not tied to any entity;
   * otherwise the exception is tied to the mailbox as a TransientEntity.
   */
  private void checkFetchingState(final Entity ms, final String action) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // When this call opened its own transaction, the thrown exception goes through
      // handleException and reaches the caller as DoNothingException. Inside an existing
      // transaction it propagates unchanged.
      if (((MailboxLifecycle)ServiceLocator.getBean("mailboxLifecycle")).isRunning(ms)) {
        throw (EntityOperations.isRemoved(ms) ?
          new ConstraintsValidationException(new UserConstraintValidationException("Can't " + action + " server while fetching.")) :
          new ConstraintsValidationException(new UserConstraintValidationException("Can't " + action + " server while fetching.", (TransientEntity) ms))
        );
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * For every Mailbox in the store, looks up the two per-row children by the same "mss" and "mfc"
   * keys used while rendering, and queues a refresh for each. The whole table is not re-rendered.
   */
  public void refreshStates() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      for (Entity ms : QueryOperations.queryGetAll("Mailbox")) {
        // The child lookup is repeated for the component argument and for the refresh argument.
        // Both resolve through the same key, so they name the same child.
        Widget.addCommandResponseSafe(((MailboxState_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("mss", ms))), HtmlTemplate.refresh(((MailboxState_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("mss", ms)))));
        Widget.addCommandResponseSafe(((MailboxFetchControl_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("mfc", ms))), HtmlTemplate.refresh(((MailboxFetchControl_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("mfc", ms)))));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
