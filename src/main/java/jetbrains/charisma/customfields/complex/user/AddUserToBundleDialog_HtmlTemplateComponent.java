/*
 * Shows a modal dialog in which one user who is not yet in a users bundle is picked and linked to
 * that bundle's "individuals" association. showDlg stores the bundle and a completion callback,
 * then queues load, refresh and show commands; renderTemplate writes the dialog markup with a
 * combobox bound to selectedUser. The combobox's Load event calls getuserSelectorData, whose
 * JavaScript result fills one page of at most 25 matching users in the browser. Save runs submit,
 * which links the chosen user, commits, closes the dialog and then fires the callback, while
 * Cancel and the close icon only hide and unload it. showDlg must run before Save or Load, because
 * both read bundle and submit also calls onSubmit.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddUserToBundleDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Target bundle, set by showDlg; submit adds the chosen user to it, and getuserSelectorData
   * excludes the users it already has from the candidates.
   */
  private Entity bundle;
  /**
   * User picked in the combobox, written back by the ValuePopulator registered in renderTemplate;
   * null means no pick, in which case submit adds no link.
   */
  private Entity selectedUser;
  /**
   * Callback from showDlg, run by submit after the commit and the close; submit does not check it
   * for null.
   */
  private _FunctionTypes._void_P0_E0 onSubmit;

  public AddUserToBundleDialog_HtmlTemplateComponent(TemplateComponent templateComponent, String parentRefId, Map<String, Object> scope) {
    super(null, templateComponent, parentRefId, scope);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent(TemplateComponent templateComponent, String parentRefId) {
    super(null, templateComponent, parentRefId);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent(TemplateActionController taController, String parentRefId, Map<String, Object> scope) {
    super(taController, null, parentRefId, scope);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent(TemplateActionController taController, TemplateComponent templateComponent, String parentRefId, Map<String, Object> scope) {
    super(taController, templateComponent, parentRefId, scope);
  }

  /**
   * With neither a controller nor a parent, the component uses "AddUserToBundleDialog" as its own
   * ref id.
   */
  public AddUserToBundleDialog_HtmlTemplateComponent(Map<String, Object> scope) {
    super(null, null, "AddUserToBundleDialog", scope);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent() {
    super(null, null, "AddUserToBundleDialog");
  }


  /**
   * Binds the widget events to actions; the widget names must match the cn ref paths written in
   * renderTemplate, or getWidget resolves a different element.
   */
  @Override
  protected void initEventHandlers() {
    // Clears the pick before every render, so a selection left over from an earlier opening does
    // not carry into the next one.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        AddUserToBundleDialog_HtmlTemplateComponent.this.selectedUser = null;
      }
    };

    // Cancel and the close icon both go to closeDialog, so dismissing the dialog leaves the bundle
    // unchanged.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AddUserToBundleDialog_HtmlTemplateComponent.this.closeDialog();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AddUserToBundleDialog_HtmlTemplateComponent.this.closeDialog();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AddUserToBundleDialog_HtmlTemplateComponent.this.submit();
      }
    }));
    // The combobox raises Load with a search prefix and a skip count; the script that
    // getuserSelectorData builds is sent back as an eval response for the browser to run.
    addEventHandler(new TemplateEventHandler(getWidget("userSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = AddUserToBundleDialog_HtmlTemplateComponent.this.getuserSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        AddUserToBundleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Every action method below gets its session from this executor, so the executor decides how
   * prolog, start and epilog behave.
   */
  @Override
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div's id comes from the "id" parameter and defaults to the full labeled name of
    // "userDialog"; it is also used as the refresh target, and tryRenderHidden may end rendering
    // here.
    String ___refId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userDialog"));
    setRefreshElementId(___refId);
    if (tryRenderHidden(rootMap, builderContext, ___refId)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Each tag that has a cn attribute gets its widget's ref path plus an HTML-escaped id derived
    // from the same name, which is how getWidget and the event names find it later.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Add user</div>");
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

      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel customField\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {

        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userSelectorLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelectorLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // Points the label at the combobox using the same "id" parameter lookup on the
        // "userSelector" name that the combobox div's id uses.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector")));
        builderContext.append("\">Select user</label>");
        builderContext.appendNewLine();
        // Registers selectedUser as the input bound to the posted "userSelector" parameter; the
        // populator casts the bound value to Entity and stores it back on the component, and the
        // returned value drives the markup below.
        Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((AddUserToBundleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedUser, new ValuePopulator() {

          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
            ((AddUserToBundleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedUser = typedValue.getParameterValue(Entity.class);
          }

        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userSelector"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"))));
        builderContext.append("\"");
        // The entity's string form goes into both _valueId here and valueId on the input, so the
        // div and its input carry the same current value.
        builderContext.append(" class=\"combobox\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        // Only an empty selection gets the "empty" class, paired with the placeholder text written
        // next.
        if (EntityOperations.equals(value, null)) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        // No user shows "No user selected", the same text as the placeholder entry in
        // getuserSelectorData; otherwise it shows the user's visible name with login,
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "No user selected" : new _FunctionTypes._return_P1_E0<String, Entity>() {

          public String invoke(Entity ___user) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(___user, "User")).getVisibleNameWithLogin(___user);
          }

        }.invoke(value))));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // Closes the jt-bl-center block; the south block that follows holds the buttons.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {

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
      {

        builderContext.appendIndent();
        // The Save and Cancel buttons use the "save" and "cancel" widget names that
        // initEventHandlers listens on.
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button jt-button-default\"");
        builderContext.append(">Save</button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button jt-button\"");
        builderContext.append(">Cancel</button>");
        builderContext.appendNewLine();
      }
    }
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
   * Opens the dialog for a bundle, keeping the bundle and the callback that submit uses later.
   */
  public void showDlg(final Entity ___bundle, final _FunctionTypes._void_P0_E0 ___onSubmit) {
    // If the thread already runs in this executor's session, the method joins it and leaves ending
    // it to the caller; otherwise prolog opens a session, and this method owns it, starts it and
    // ends it in finally.
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean __needEpilog__ = false;
    if ((tran != null && tran == __exec__.getSession())) {
      __needEpilog__ = false;
    } else {
      tran = __exec__.prolog();
      __needEpilog__ = true;
    }
    try {
      if (__needEpilog__) {
        __exec__.start();
      }
      // Both fields are set before the load and refresh commands, so the render and any later Load
      // or Save see this bundle and callback.
      AddUserToBundleDialog_HtmlTemplateComponent.this.bundle = ___bundle;
      AddUserToBundleDialog_HtmlTemplateComponent.this.onSubmit = ___onSubmit;
      // Queues three client commands in this order: load the template, refresh its markup, then
      // make the "userDialog" widget visible.
      Widget.addCommandResponseSafe(AddUserToBundleDialog_HtmlTemplateComponent.this, HtmlTemplate.load(AddUserToBundleDialog_HtmlTemplateComponent.this));
      Widget.addCommandResponseSafe(AddUserToBundleDialog_HtmlTemplateComponent.this, HtmlTemplate.refresh(AddUserToBundleDialog_HtmlTemplateComponent.this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("userDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("userDialog")).getWidgetId(), true));
    } catch (Throwable ex) {
      if (__needEpilog__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__needEpilog__) {
        __exec__.epilog(tran);
      }
    }
  }

  /**
   * Handles Save: links the picked user to the bundle, commits, closes the dialog and notifies the
   * caller, inside the same session pattern as showDlg.
   */
  private void submit() {
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean __needEpilog__ = false;
    if ((tran != null && tran == __exec__.getSession())) {
      __needEpilog__ = false;
    } else {
      tran = __exec__.prolog();
      __needEpilog__ = true;
    }
    try {
      if (__needEpilog__) {
        __exec__.start();
      }
      // With no pick, no link is created, but the commit, the close and the callback still run.
      if (!(EntityOperations.equals(this.selectedUser, null))) {
        // Adds selectedUser to the bundle's "individuals" to-many association.
        DirectedAssociationSemantics.createToMany(this.bundle, "individuals", this.selectedUser);
      }
      // Commits before the close and the callback, so onSubmit runs after the link is committed;
      // if the commit throws, the catch is reached and neither the close nor the callback happens.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      closeDialog();
      this.onSubmit.invoke();
    } catch (Throwable ex) {
      if (__needEpilog__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__needEpilog__) {
        __exec__.epilog(tran);
      }
    }
  }

  /**
   * Hides the dialog and then unloads its template; both are queued as client commands, and no
   * data is changed.
   */
  private void closeDialog() {
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean __needEpilog__ = false;
    if ((tran != null && tran == __exec__.getSession())) {
      __needEpilog__ = false;
    } else {
      tran = __exec__.prolog();
      __needEpilog__ = true;
    }
    try {
      if (__needEpilog__) {
        __exec__.start();
      }
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("userDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("userDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(AddUserToBundleDialog_HtmlTemplateComponent.this, HtmlTemplate.unload(AddUserToBundleDialog_HtmlTemplateComponent.this));
    } catch (Throwable ex) {
      if (__needEpilog__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__needEpilog__) {
        __exec__.epilog(tran);
      }
    }
  }

  /**
   * Builds the script that fills one page of the combobox: the users not in the bundle who match
   * the prefix, starting at the page that skip selects.
   */
  public String getuserSelectorData(final String ___prefix, Integer skip) {
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean __needEpilog__ = false;
    if ((tran != null && tran == __exec__.getSession())) {
      __needEpilog__ = false;
    } else {
      tran = __exec__.prolog();
      __needEpilog__ = true;
    }
    try {
      if (__needEpilog__) {
        __exec__.start();
      }
      // The candidates are all Users minus the bundle's current users, narrowed by the user
      // service's search; a null prefix is searched as an empty string.
      final Iterable<Entity> ___records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {

        public Iterable<Entity> invoke(final String ___prefix) {
          return ((UserService) ServiceLocator.getBean("userService")).search(QueryOperations.exclude(QueryOperations.queryGetAll("User"), ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AddUserToBundleDialog_HtmlTemplateComponent.this.bundle, "UsersBundle")).getUsers(AddUserToBundleDialog_HtmlTemplateComponent.this.bundle)), ___prefix);
        }

      }.invoke((___prefix == null ? "" : ___prefix));
      boolean ___remote = true;
      int ___step = 25;
      // The total match count is sent to the client and also decides the final flag in the update
      // call.
      final int ___size = QueryOperations.getSize(___records);
      final Wrappers._int to = new Wrappers._int(___size);
      final Wrappers._int from = new Wrappers._int(0);
      // The page bounds come from the skip count and a page size of 25, with from derived from to;
      // the loop takes records starting at index from, and to - from of them, so from 25 and to 50
      // yields the 26th through the 50th match.
      to.value = FilterUtil.skip(skip, ___size, 25);
      from.value = FilterUtil.substract(to.value, 25);

      // Renders the script text with this component as the current template component, which is
      // how the widget lookup inside it finds "userSelector".
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // emptyValue is a non-empty constant, so the array always opens with a placeholder entry
          // that has an empty id and empty: true, and first is already false before any user is
          // added.
          String emptyValue = "No user selected";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ?super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {

            public String invoke(Entity ___user) {
              return ((UserImpl) DnqUtils.getPersistentClassInstance(___user, "User")).getVisibleNameWithLogin(___user);
            }

          };
          // Every entry after the first gets a leading comma; because of the placeholder, each
          // user entry gets one here, giving for example [placeholder, userA, userB] for two
          // matches.
          for (final Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(___records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // The display text and the id both go through stringLiteral, so names that contain
            // quotes cannot break the JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The id is the entity's string form from the typeConvertManager bean, which the
            // combobox sends back when a user is picked.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Finds the combobox by its widget id and passes the array, the total, from and to, and
          // a flag; the flag is true only when fewer than 25 users match, for example 10 gives
          // true and 40 gives false.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userSelector"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(___size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(___size < 25));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }

      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (__needEpilog__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__needEpilog__) {
        __exec__.epilog(tran);
      }
    }
  }
}
