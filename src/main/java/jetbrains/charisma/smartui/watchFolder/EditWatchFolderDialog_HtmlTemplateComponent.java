/*
 * Renders and controls a dialog for editing one watch folder, which is either an issue tag or a
 * saved search, and then saving, deleting or discarding the changes. showDlg and saveSearch abort
 * pending session changes and hand the entity to doShowDlg. doShowDlg stores the entity and its
 * owner in the two fields that rendering and every later call read, then queues a refresh, a load
 * and a script that opens the dialog. initEventHandlers maps browser events to save, which checks
 * for a duplicate name before doSave writes the inputs and commits, and to delete and cancel. Each
 * public method runs inside the executor's session and joins it when it is already active.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.smartui.colorPicker.IndexedColorPicker_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Keeps the dialog's state in two entity fields and renders from them, so renderTemplate,
 * doBuildComponentTree and the event methods assume that doShowDlg has already set watchFolder to
 * a non-null entity; delete clears it again after committing.
 */
public class EditWatchFolderDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Owner of the edited folder, captured by doShowDlg. save looks for duplicates among this
   * owner's saved searches or tags. isAccessible does not read this field and computes the owner
   * again from watchFolder.
   */
  private Entity owner;
  /**
   * The tag or saved search being edited. doSave can replace it with the existing search the user
   * chose to overwrite, and delete sets it to null after the removal is committed.
   */
  private Entity watchFolder;
  /**
   * The constructors differ only in whether a parent component, an action controller or both are
   * passed. Those without a template name use "EditWatchFolderDialog", and those without a
   * parameter map pass none to the superclass.
   */
  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public EditWatchFolderDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditWatchFolderDialog", templateParameters);
  }
  public EditWatchFolderDialog_HtmlTemplateComponent() {
    super(null, null, "EditWatchFolderDialog");
  }
  /**
   * Binds browser events to this dialog's methods. Widget events are found by widget name, and
   * methodCall_ paths serve calls sent from client script, such as the overwrite confirmation that
   * save emits for methodCall_doSave.
   */
  protected void initEventHandlers() {
    // A click on the color widget of the child picker named "ts" recolors the tag in three ordered
    // steps: a script that removes the class getCssClass returns before the change, the write of
    // the new index to cssClass, and a script that adds the class returned after it. For example,
    // with cssClass going from 2 to 5, the first script carries the class read while the index is
    // still 2 and the second the one read at 5. Swapping the steps would remove the new class
    // instead of the old one.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ts").getWidget("color").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditWatchFolderDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // The client element is found by the widget id of this component's watchFolderName
            // input, the field whose class shows the tag color.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
            builderContext.append("\", [])).removeClass(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag(), "IssueTag")).getCssClass(tag())));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditWatchFolderDialog_HtmlTemplateComponent.this)));
        // Event parameter 0 is read as an int and stored as the tag's cssClass index. The change
        // stays in the session until doSave commits it or cancel, showDlg or saveSearch aborts it.
        PrimitiveAssociationSemantics.set(tag(), "cssClass", HtmlComponentUtil.<Integer>getParameter(0, int.class), Integer.class);
        EditWatchFolderDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
            builderContext.append("\", [])).addClass(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag(), "IssueTag")).getCssClass(tag())));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditWatchFolderDialog_HtmlTemplateComponent.this)));
      }
    }));
    // A click on the Save button goes to save, which validates the name first. The methodCall_save
    // path below reaches the same method from script.
    addEventHandler(new TemplateEventHandler(getWidget("saveWatchFolder").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditWatchFolderDialog_HtmlTemplateComponent.this.save();
      }
    }));
    // Load events of the visibleForGroup combobox carry prefix and skip parameters. The reply is
    // the script built by getvisibleForGroupData, which the client evaluates to fill the list.
    addEventHandler(new TemplateEventHandler(getWidget("visibleForGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditWatchFolderDialog_HtmlTemplateComponent.this.getvisibleForGroupData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditWatchFolderDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // The same request and reply for the updateableForGroup combobox, answered by
    // getupdateableForGroupData.
    addEventHandler(new TemplateEventHandler(getWidget("updateableForGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditWatchFolderDialog_HtmlTemplateComponent.this.getupdateableForGroupData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditWatchFolderDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // These method-call paths let client script invoke cancel, save, doSave and delete directly
    // through this component's event path.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditWatchFolderDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditWatchFolderDialog_HtmlTemplateComponent.this.save();
      }
    });
    // The entity parameter is named __param__watchFolder to match the object that save's
    // confirmation script sends. A change to either name must be made in both places.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_doSave")) {
      public void handle() {
        EditWatchFolderDialog_HtmlTemplateComponent.this.doSave(ControllerOperations.<Entity>getEventParameter("__param__watchFolder", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        EditWatchFolderDialog_HtmlTemplateComponent.this.delete();
      }
    });
  }
  /**
   * Every method below reads this executor to find or open its session. The methods call
   * intermediateAbort and intermediateCommit on that session to drop or keep the edits gathered
   * between requests.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }
  /**
   * Writes the whole dialog as HTML from watchFolder's current values: the header tools, the
   * title, the field panel, the color picker column and the button row. Which fields appear
   * depends on whether the folder is explicit, whether it is a tag, and on isAccessible for
   * CREATE, UPDATE, SHARE and DELETE.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" template parameter when one is given, otherwise the labeled input
    // name of editWatchFolderDlg. The same id becomes the refresh target, so HtmlTemplate.refresh
    // replaces this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWatchFolderDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden has already produced the output for a hidden state, none of the markup
    // below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer dialog element. Its cn attribute carries the reference path by which the
    // editWatchFolderDlg widget is found, and hide and doShowDlg change the dialog's visibility
    // through that widget.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editWatchFolderDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWatchFolderDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel watchFolderDlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      {
        // The tools bar holds the empty getFocus link and the close link, each with its own id and
        // cn reference path.
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-tools\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          {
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditWatchFolderDlg"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditWatchFolderDlg"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-dialog-close\"");
            builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
            builderContext.appendNewLine();
          }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        // The title comes from getDialogTitle and is escaped with HtmlStringUtil.html because it
        // contains the name the user entered.
        builderContext.append(HtmlStringUtil.html(((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDialogTitle()));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The center column holds the form fields. The east column written after it holds the
        // color picker.
        builderContext.append("<div class=\"jt-bl-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<div");
                builderContext.append(" class=\"jt-panel\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    builderContext.append("<div class=\"jt-bl-wrapper\">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<div class=\"jt-bl-center block\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                          {
                            builderContext.appendIndent();
                            builderContext.append("<div");
                            builderContext.append(" class=\"jt-panel\"");
                            builderContext.append(">");
                            builderContext.appendNewLine();
                            builderContext.increaseIndent();
                              {
                                builderContext.appendIndent();
                                builderContext.append("<div class=\"jt-panel-content\">");
                                builderContext.appendNewLine();
                                builderContext.increaseIndent();
                                  {
                                    // Name, Pin and the two sharing fields are rendered only for
                                    // explicit folders. The untag-on-resolve checkbox further down
                                    // lies outside this block.
                                    if (((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isExplicit(watchFolder)) {
                                      // Name and Pin need UPDATE or CREATE. isAccessible is called
                                      // through the current template component, which is this
                                      // dialog, so its profile-owner rule applies here.
                                      if (((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(OperationImpl.UPDATE.get()) || ((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(OperationImpl.CREATE.get())) {
                                        builderContext.appendIndent();
                                        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
                                        builderContext.append(">");
                                        builderContext.appendNewLine();
                                        builderContext.increaseIndent();
                                          {
                                            builderContext.appendIndent();
                                            builderContext.append("<label");
                                            builderContext.append(" cn=\"");
                                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderNameLabel"));
                                            builderContext.append("\"");
                                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                            builderContext.append(" id=\"");
                                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderNameLabel"))));
                                            builderContext.append("\"");
                                            builderContext.append(" for=\"");
                                            // The label's for attribute uses the same id rule as
                                            // the input: the "id" parameter, or else the labeled
                                            // name of watchFolderName.
                                            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName")));
                                            builderContext.append("\">Name</label>");
                                            builderContext.appendNewLine();
                                            builderContext.appendIndent();
                                            builderContext.append("<input");
                                            builderContext.append(" name=\"");
                                            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName"))));
                                            builderContext.append("\"");
                                            builderContext.append(" cn=\"");
                                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderName"));
                                            builderContext.append("\"");
                                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                            builderContext.append(" id=\"");
                                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName"))));
                                            builderContext.append("\"");
                                            builderContext.append(" class=\"jt-input ");
                                            // The input gets the tag's color class only when the
                                            // folder is an issue tag and the current user owns it.
                                            // In every other case the extra class is an empty
                                            // string. The color click handler in initEventHandlers
                                            // swaps this same class on the client.
                                            builderContext.append((DnqUtils._instanceOf(watchFolder, "IssueTag") && ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? ((IssueTagImpl)DnqUtils.getPersistentClassInstance(DnqUtils.<Entity>cast(watchFolder, "IssueTag"), "IssueTag")).getCssClass(DnqUtils.<Entity>cast(watchFolder, "IssueTag")) : ""));
                                            builderContext.append("\"");
                                            builderContext.append(" type=\"text\" value=\"");
                                            // The shown value is the stored name, registered as a
                                            // bound value. Its populator writes the submitted text
                                            // back to the entity's name and records a field
                                            // binding for that field. The stored name is what save
                                            // compares against the owner's other folders when it
                                            // checks for duplicates.
                                            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String)PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null), new ValuePopulator() {
                                              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                                                BoundValue<String> __bv = _bv;
                                                PrimitiveAssociationSemantics.set(watchFolder, "name", __bv.<String>getParameterValue(String.class), String.class);
                                                __bv.addFieldBinding(EntityFieldHandler.create(watchFolder.getId(), "name"));
                                              }
                                            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName"), true), false)));
                                            builderContext.append("\"/>");
                                            builderContext.appendNewLine();
                                          }
                                        builderContext.decreaseIndent();
                                        builderContext.appendIndent();
                                        builderContext.append("</div>");
                                        builderContext.appendNewLine();
                                        builderContext.appendIndent();
                                        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
                                        builderContext.append(">");
                                        builderContext.appendNewLine();
                                        builderContext.increaseIndent();
                                          {
                                            builderContext.appendIndent();
                                            builderContext.append("<label");
                                            builderContext.append(" cn=\"");
                                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
                                            builderContext.append("\"");
                                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                            builderContext.append(" id=\"");
                                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
                                            builderContext.append("\"");
                                            builderContext.append(">Pin</label>");
                                            builderContext.appendNewLine();
                                            builderContext.appendIndent();
                                            builderContext.append("<input");
                                            builderContext.append(" name=\"");
                                            // The checkbox's name and id follow the labeled name
                                            // pinnedCheckbox. doSave reads the submitted value by
                                            // that widget's id.
                                            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"))));
                                            builderContext.append("\"");
                                            builderContext.append(" cn=\"");
                                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pinnedCheckbox"));
                                            builderContext.append("\"");
                                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                            builderContext.append(" id=\"");
                                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"))));
                                            builderContext.append("\"");
                                            builderContext.append(" class=\"jt-input\"");
                                            builderContext.append(" type=\"checkbox\"");
                                            // The box is checked when isNotUnpinned holds for the
                                            // current user, so the pin is kept per viewing user.
                                            // doSave stores the submitted box through setPinned
                                            // for the current user in the same way.
                                            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isNotUnpinned(CurrentUserResidence.getResident(), watchFolder)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"), true), false))) {
                                              builderContext.append(" checked=\"checked\"");
                                            }
                                            builderContext.append("/>");
                                            builderContext.appendNewLine();
                                            builderContext.appendIndent();
                                            builderContext.append("<div class=\"jt-fieldset-descr\">Always show in sidebar</div>");
                                            builderContext.appendNewLine();
                                          }
                                        builderContext.decreaseIndent();
                                        builderContext.appendIndent();
                                        builderContext.append("</div>");
                                        builderContext.appendNewLine();
                                      }
                                      // Both group comboboxes require SHARE. doSave writes their
                                      // values only under the same condition.
                                      if (((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(OperationImpl.SHARE.get())) {
                                        builderContext.appendIndent();
                                        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
                                        builderContext.append(" style=\"position: relative;z-index: 1\"");
                                        builderContext.append(">");
                                        builderContext.appendNewLine();
                                        builderContext.increaseIndent();
                                          {
                                            builderContext.appendIndent();
                                            builderContext.append("<label");
                                            builderContext.append(" cn=\"");
                                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibleForGroupLabel"));
                                            builderContext.append("\"");
                                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                            builderContext.append(" id=\"");
                                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroupLabel"))));
                                            builderContext.append("\"");
                                            builderContext.append(" for=\"");
                                            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup")));
                                            builderContext.append("\">Visible for group</label>");
                                            builderContext.appendNewLine();
                                            // The registered value is the folder's current share
                                            // group. Null means the folder is not shared with any
                                            // group.
                                            final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(new InputValue<Entity>(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getShareGroup(watchFolder)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"), true), false);
                                            builderContext.appendIndent();
                                            builderContext.append("<div");
                                            builderContext.append(" cn=\"");
                                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibleForGroup"));
                                            builderContext.append("\"");
                                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                            builderContext.append(" id=\"");
                                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"))));
                                            builderContext.append("\"");
                                            // _valueId on the wrapper and valueId on the input
                                            // both carry the converted id of the selected group.
                                            builderContext.append(" class=\"combobox\" _valueId=\"");
                                            builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
                                            builderContext.append("\">");
                                            builderContext.appendNewLine();
                                            builderContext.increaseIndent();
                                              {
                                                builderContext.appendIndent();
                                                builderContext.append("<div class=\"inputWrapper\">");
                                                builderContext.appendNewLine();
                                                builderContext.increaseIndent();
                                                  {
                                                    builderContext.appendIndent();
                                                    builderContext.append("<input");
                                                    builderContext.append(" name=\"");
                                                    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"))));
                                                    builderContext.append("\"");
                                                    builderContext.append(" autocomplete=\"off\"");
                                                    builderContext.append(" class=\"");
                                                    // A null group gets the "empty" class, which matches
                                                    // the styleClass of the empty option in
                                                    // getvisibleForGroupData.
                                                    if (EntityOperations.equals(value, null)) {
                                                      builderContext.append("empty");
                                                    }
                                                    builderContext.append("\"");
                                                    builderContext.append(" value=\"");
                                                    // With no group, the display text is "me only" when
                                                    // isOwner holds and "owner only" otherwise. With a
                                                    // group, it is the group's name, or "All Users" when
                                                    // that name is null. For example, a user who is not
                                                    // the owner and views an unshared folder sees "owner
                                                    // only".
                                                    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? (((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? "me" : "owner") + " only" : new _FunctionTypes._return_P1_E0<String, Entity>() {
                                                      public String invoke(Entity group) {
                                                        return (String)PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
                                                      }
                                                    }.invoke(value))));
                                                    builderContext.append("\"");
                                                    builderContext.append(" valueId=\"");
                                                    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
                                                    builderContext.append("\"");
                                                    builderContext.append("/>");
                                                    builderContext.appendNewLine();
                                                  }
                                                builderContext.decreaseIndent();
                                                builderContext.appendIndent();
                                                builderContext.append("</div>");
                                                builderContext.appendNewLine();
                                                builderContext.appendIndent();
                                                builderContext.append("<a class=\"arrow\">&nbsp;</a>");
                                                builderContext.appendNewLine();
                                              }
                                            builderContext.decreaseIndent();
                                            builderContext.appendIndent();
                                            builderContext.append("</div>");
                                            builderContext.appendNewLine();
                                          }
                                        builderContext.decreaseIndent();
                                        builderContext.appendIndent();
                                        builderContext.append("</div>");
                                        builderContext.appendNewLine();
                                        builderContext.appendIndent();
                                        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
                                        builderContext.append(">");
                                        builderContext.appendNewLine();
                                        builderContext.increaseIndent();
                                          {
                                            builderContext.appendIndent();
                                            builderContext.append("<label");
                                            builderContext.append(" cn=\"");
                                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateableForGroupLabel"));
                                            builderContext.append("\"");
                                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                            builderContext.append(" id=\"");
                                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroupLabel"))));
                                            builderContext.append("\"");
                                            builderContext.append(" for=\"");
                                            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup")));
                                            builderContext.append("\">Updatable by group</label>");
                                            builderContext.appendNewLine();
                                            // Same pattern as the visibility combobox, here for
                                            // the group allowed to update the folder, read from
                                            // getUpdateShareGroup.
                                            final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(new InputValue<Entity>(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getUpdateShareGroup(watchFolder)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"), true), false);
                                            builderContext.appendIndent();
                                            builderContext.append("<div");
                                            builderContext.append(" cn=\"");
                                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateableForGroup"));
                                            builderContext.append("\"");
                                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                            builderContext.append(" id=\"");
                                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"))));
                                            builderContext.append("\"");
                                            builderContext.append(" class=\"combobox\" _valueId=\"");
                                            builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
                                            builderContext.append("\">");
                                            builderContext.appendNewLine();
                                            builderContext.increaseIndent();
                                              {
                                                builderContext.appendIndent();
                                                builderContext.append("<div class=\"inputWrapper\">");
                                                builderContext.appendNewLine();
                                                builderContext.increaseIndent();
                                                  {
                                                    builderContext.appendIndent();
                                                    builderContext.append("<input");
                                                    builderContext.append(" name=\"");
                                                    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"))));
                                                    builderContext.append("\"");
                                                    builderContext.append(" autocomplete=\"off\"");
                                                    builderContext.append(" class=\"");
                                                    if (EntityOperations.equals(value, null)) {
                                                      builderContext.append("empty");
                                                    }
                                                    builderContext.append("\"");
                                                    builderContext.append(" value=\"");
                                                    // Same display rule as the visibility field: "me
                                                    // only" or "owner only" when no group is set,
                                                    // otherwise the group name with "All Users" as the
                                                    // default.
                                                    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? (((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? "me" : "owner") + " only" : new _FunctionTypes._return_P1_E0<String, Entity>() {
                                                      public String invoke(Entity group) {
                                                        return (String)PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
                                                      }
                                                    }.invoke(value))));
                                                    builderContext.append("\"");
                                                    builderContext.append(" valueId=\"");
                                                    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
                                                    builderContext.append("\"");
                                                    builderContext.append("/>");
                                                    builderContext.appendNewLine();
                                                  }
                                                builderContext.decreaseIndent();
                                                builderContext.appendIndent();
                                                builderContext.append("</div>");
                                                builderContext.appendNewLine();
                                                builderContext.appendIndent();
                                                builderContext.append("<a class=\"arrow\">&nbsp;</a>");
                                                builderContext.appendNewLine();
                                              }
                                            builderContext.decreaseIndent();
                                            builderContext.appendIndent();
                                            builderContext.append("</div>");
                                            builderContext.appendNewLine();
                                          }
                                        builderContext.decreaseIndent();
                                        builderContext.appendIndent();
                                        builderContext.append("</div>");
                                        builderContext.appendNewLine();
                                      }
                                    }
                                    // The untag-on-resolve option needs the folder to be an issue
                                    // tag and needs SHARE or UPDATE access. Unlike the fields
                                    // above, it does not depend on the folder being explicit.
                                    if (DnqUtils._instanceOf(watchFolder, "IssueTag") && (((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(OperationImpl.SHARE.get()) || ((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(OperationImpl.UPDATE.get()))) {
                                      builderContext.appendIndent();
                                      builderContext.append("");
                                      builderContext.appendNewLine();
                                      builderContext.appendIndent();
                                      builderContext.append("<div class=\"jt-fieldset-pair\"");
                                      builderContext.append(">");
                                      builderContext.appendNewLine();
                                      builderContext.increaseIndent();
                                        {
                                          builderContext.appendIndent();
                                          builderContext.append("<label");
                                          builderContext.append(" cn=\"");
                                          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uncheckOnResolveLabel"));
                                          builderContext.append("\"");
                                          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                          builderContext.append(" id=\"");
                                          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolveLabel"))));
                                          builderContext.append("\"");
                                          builderContext.append(" for=\"");
                                          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve")));
                                          builderContext.append("\">");
                                          // The label text is the display name of
                                          // RuleType.UNTAG_ON_RESOLVE.
                                          builderContext.append(HtmlStringUtil.html(RuleType.UNTAG_ON_RESOLVE.getName()));
                                          builderContext.append("</label>");
                                          builderContext.appendNewLine();
                                          builderContext.appendIndent();
                                          builderContext.append("<input");
                                          builderContext.append(" name=\"");
                                          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"))));
                                          builderContext.append("\"");
                                          builderContext.append(" cn=\"");
                                          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uncheckOnResolve"));
                                          builderContext.append("\"");
                                          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                          builderContext.append(" id=\"");
                                          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"))));
                                          builderContext.append("\"");
                                          builderContext.append(" class=\"jt-input\"");
                                          builderContext.append(" type=\"checkbox\"");
                                          // The checked state comes from the owner's watch rule,
                                          // not the current user's, because isWatched is asked
                                          // about the owner for UNTAG_ON_RESOLVE. doSave writes
                                          // the submitted value to the owner's rule in the same
                                          // way.
                                          if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isWatched(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).<Entity>getOwner(watchFolder), RuleType.UNTAG_ON_RESOLVE, watchFolder)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"), true), false))) {
                                            builderContext.append(" checked=\"checked\"");
                                          }
                                          builderContext.append("/>");
                                          builderContext.appendNewLine();
                                          builderContext.appendIndent();
                                          builderContext.append("<div class=\"jt-fieldset-descr\">Auto untag issue on resolve</div>");
                                          builderContext.appendNewLine();
                                        }
                                      builderContext.decreaseIndent();
                                      builderContext.appendIndent();
                                      builderContext.append("</div>");
                                      builderContext.appendNewLine();
                                    }
                                  }
                                builderContext.decreaseIndent();
                                builderContext.appendIndent();
                                builderContext.append("</div>");
                                builderContext.appendNewLine();
                              }
                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("</div>");
                            builderContext.appendNewLine();
                          }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</div>");
                        builderContext.appendNewLine();
                      }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                  }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The east column is always written, but it is hidden with display none unless the
            // folder is an issue tag.
            builderContext.append("<div class=\"jt-bl-east colorPicker\" style=\"display: ");
            builderContext.append((DnqUtils._instanceOf(watchFolder, "IssueTag") ? "block" : "none"));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
              {
                // The picker is built only for explicit issue tags where the folder itself grants
                // UPDATE. This calls the entity's own isAccessible, so the profile-owner rule of
                // this dialog's isAccessible does not enable the picker. doBuildComponentTree
                // checks the same condition.
                if (DnqUtils._instanceOf(watchFolder, "IssueTag") && (((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isAccessible(OperationImpl.UPDATE.get(), watchFolder) && ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isExplicit(watchFolder))) {
                  builderContext.appendIndent();
                  // The picker's parameters are the sample letter "t", the current cssClass index
                  // (null when none is stored) and a getter that maps an index to a CSS class
                  // name.
                  final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                  childTemplateParameters.put("sampleLetter", "t");
                  childTemplateParameters.put("current", PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(watchFolder, "IssueTag"), "cssClass", Integer.class, null));
                  childTemplateParameters.put("getter", ((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssueTagClassGetter());
                  TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                  TemplateComponent childTemplateComponent;
                  if (currentTemplateComponent != null) {
                    String childTemplateName = "ts";
                    // A picker kept from the previous render is reused with the new parameters;
                    // otherwise a new one is created under this component. Its name "ts" is the
                    // name the color click handler looks up.
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent == null) {
                      childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    } else {
                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                  } else {
                    // Without a current component, the picker is created standalone and receives
                    // its parameters afterwards.
                    childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent();
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                  childTemplateComponent.setRefName("ts");
                  TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                  if (currentTemplateComponent1 != null) {
                    // Registering the child makes it reachable by its template name from this
                    // component.
                    currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                  }
                  // Renders the picker's markup in place inside the east column.
                  TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                  builderContext.appendNewLine();
                }
              }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The south row is right-aligned. The Delete button floats left, and Save and Cancel
        // follow it.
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
              {
                builderContext.appendIndent();
                builderContext.append("<div class=\"jt-panel-content\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                  {
                    // Delete is offered only with DELETE access, for a folder that is already
                    // stored (not new) and explicit. Its label names a tag or a saved search
                    // according to the entity type.
                    if (((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(OperationImpl.DELETE.get()) && !(EntityOperations.isNew(watchFolder)) && ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isExplicit(watchFolder)) {
                      builderContext.appendIndent();
                      builderContext.append("<button");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteWatchFolder"));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteWatchFolder"))));
                      builderContext.append("\"");
                      builderContext.append(" class=\"jt-button floatLeft\"");
                      builderContext.append(">");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                        {
                          builderContext.appendIndent();
                          builderContext.append("Delete ");
                          builderContext.appendNewLine();
                          builderContext.appendIndent();
                          builderContext.append(HtmlStringUtil.html((DnqUtils._instanceOf(watchFolder, "IssueTag") ? "tag" : "saved search")));
                          builderContext.appendNewLine();
                          builderContext.appendIndent();
                          builderContext.append("");
                          builderContext.appendNewLine();
                        }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</button>");
                      builderContext.appendNewLine();
                    }
                    // Save and Cancel are written whenever the dialog renders. The Save click
                    // event is bound to save.
                    builderContext.appendIndent();
                    builderContext.append("<button");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveWatchFolder"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveWatchFolder"))));
                    builderContext.append("\"");
                    builderContext.append(" class=\"jt-button submit-btn\"");
                    builderContext.append(">Save</button>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<button");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelWatchFolder"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelWatchFolder"))));
                    builderContext.append("\"");
                    builderContext.append(" class=\"jt-button\"");
                    builderContext.append(">Cancel</button>");
                    builderContext.appendNewLine();
                  }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the component tree without writing HTML. Only the "ts" color picker child is created,
   * under the same condition and with the same parameters as in renderTemplate, so the child is in
   * the tree exactly when the markup includes it. A change to one condition must be repeated in
   * the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (DnqUtils._instanceOf(watchFolder, "IssueTag") && (((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isAccessible(OperationImpl.UPDATE.get(), watchFolder) && ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isExplicit(watchFolder))) {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("sampleLetter", "t");
      // current may be null when the tag has no cssClass stored, because the value is read without
      // a default.
      childTemplateParameters.put("current", PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(watchFolder, "IssueTag"), "cssClass", Integer.class, null));
      childTemplateParameters.put("getter", ((EditWatchFolderDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssueTagClassGetter());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ts";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the picker is built standalone from the parameter map.
        childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(childTemplateParameters);
      }
      // Builds the picker's own subtree in turn.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  /**
   * Returns watchFolder cast to IssueTag. The color click handler uses it to read and write
   * cssClass, and that handler belongs to the picker, which renders only for tags.
   */
  public Entity tag() {
    // join the running session if there is one, otherwise run in an own transaction
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return DnqUtils.<Entity>cast(watchFolder, "IssueTag");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog closes only a session that this call opened with prolog. A joined session stays
      // with the call that opened it.
      if (useExec) {
        exec.epilog(session);
      }
    }
  }
  /**
   * Returns a function from a color index to a CSS class name through the static
   * IssueTagImpl.getCssClass, and renderTemplate passes it to the picker as "getter". The index
   * must not be null, because intValue is called on it. For example, invoking it with 3 returns
   * whatever getCssClass(3) gives.
   */
  public _FunctionTypes._return_P1_E0<? extends String, ? super Integer> getIssueTagClassGetter() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P1_E0<String, Integer>() {
        public String invoke(Integer idx) {
          return IssueTagImpl.getCssClass(idx.intValue());
        }
      };
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Creates a saved search with an empty name, the given project and the given query through the
   * current user's search request, then opens the dialog on it. When the result is new, the title
   * reads "Save search", save offers to overwrite a search of the same name, and doSave requires
   * CREATE.
   */
  public void saveSearch(final Entity project, String query) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Pending changes from earlier use of the dialog are aborted before the search is created,
      // so they are not committed together with it.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Entity savedQuery = ((SearchRequestImpl)DnqUtils.getPersistentClassInstance(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), "SearchRequest")).save("", project, query, SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()));
      doShowDlg(savedQuery);
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Opens the dialog for a folder after aborting pending session changes. A null argument reaches
   * doShowDlg, which then only notifies onSaveOrDelete.
   */
  public void showDlg(final Entity _watchFolder) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      doShowDlg(_watchFolder);
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Stores the folder and its owner, then queues three responses in order: a refresh of this
   * template, a load, and a script that makes the dialog visible and focuses the name input.
   */
  private void doShowDlg(final Entity _watchFolder) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // A null folder is reported to onSaveOrDelete as null, and the dialog stays closed. The
      // fields keep their previous values.
      if (EntityOperations.equals(_watchFolder, null)) {
        ((_FunctionTypes._void_P1_E0<? super Entity>)getTemplateParameters().get("onSaveOrDelete")).invoke(null);
        return;
      }
      // The fields must be set before the refresh, because the refresh re-renders from watchFolder
      // and the later saves compare against owner.
      this.watchFolder = _watchFolder;
      this.owner = ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(_watchFolder, "WatchFolder")).<Entity>getOwner(_watchFolder);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editWatchFolderDlg"))));
          builderContext.append("\", []).setVisible(true);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The focus step is guarded because the name input exists only for explicit folders with
          // UPDATE or CREATE access.
          builderContext.append("if (cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
          builderContext.append("\", [])) {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
              builderContext.append("\", []).focus();");
              builderContext.appendNewLine();
            }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, EditWatchFolderDialog_HtmlTemplateComponent.this)));
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Discards every change gathered in the session, including the bound name, the pin and the
   * color, and hides the dialog without calling onSaveOrDelete.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      hide();
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Checks the name against the owner's other folders before saving. A saved search with a
   * clashing name either prompts to overwrite, when the search is new, or is refused with a
   * message on the name input. A tag with a clashing name is always refused. When nothing clashes,
   * doSave runs on the current folder.
   */
  public void save() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      boolean proceed = true;
      if (DnqUtils._instanceOf(watchFolder, "SavedQuery")) {
        // Takes the first query in the owner's search request's savedQueries whose name equals
        // this folder's name, leaving this folder out, or null when there is none. Leaving itself
        // out lets a folder keep its own unchanged name.
        final Entity duplicate = QueryOperations.getFirst(Sequence.<Entity>fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(owner), "savedQueries")), "SavedQuery", new PropertyEqual("name", (String)PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null)))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.equals(it, watchFolder));
          }
        }));
        // Example: a new search named "Open bugs", while the owner already has a saved "Open
        // bugs", leads to a confirm box instead of a save.
        if (!(EntityOperations.equals(duplicate, null))) {
          // isNew separates a search created by saveSearch from one already stored. Only the new
          // one may overwrite the duplicate.
          if (EntityOperations.isNew(watchFolder)) {
            // The script asks the user and, on confirm, calls methodCall_doSave with the
            // duplicate's string id. Nothing is saved in this request.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("if (window.confirm(\"A saved search with this name already exists. Do you want to overwrite it?\")) {");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    builderContext.append("Webr.Event.callMethod(\"");
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_doSave")));
                    builderContext.append("\", {__param__watchFolder: \"");
                    // The duplicate is written as a string through typeConvertManager. The doSave
                    // handler turns it back into an entity through getEventParameter.
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Entity>toString(duplicate)));
                    builderContext.append("\"});");
                    builderContext.appendNewLine();
                  }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("}");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, this)));
          } else {
            // For a stored search, the clash is only reported as a highlight on the name input.
            // Nothing is saved or aborted, so the user can change the name and save again.
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("watchFolderName")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("watchFolderName")).getWidgetId(), "A saved search with this name already exists."));
          }
          // proceed stays false for every clash, so doSave runs only when no duplicate was found.
          proceed = false;
        }
      } else if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
        // Tags are compared within the owner's tags association by equal name, again leaving this
        // folder out.
        if (!(QueryOperations.isEmpty(Sequence.<Entity>fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(owner, "tags")), "IssueTag", new PropertyEqual("name", (String)PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null)))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.equals(it, watchFolder));
          }
        })))) {
          // The tag message is attached to the name widget found by its labeled name, and the tag
          // is not saved.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("watchFolderName")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("watchFolderName")).getWidgetId(), "Tag with this name already exists"));
          proceed = false;
        }
      }
      if (proceed) {
        doSave(watchFolder);
      }
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Saves the given folder. When it differs from the one shown, this is the overwrite path: the
   * shown search's project, query and date are copied into the given entity, the shown entity is
   * removed, and the given one becomes watchFolder. The method then checks access and writes from
   * the submitted inputs the pinned state for the current user, the group choices and the tag's
   * untag rule. Finally it commits, hides the dialog, shows a message and calls onSaveOrDelete
   * with the saved folder.
   */
  public void doSave(Entity watchFolder) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The plain save path passes this.watchFolder, so this branch runs only for an overwrite
      // confirmed in the browser.
      if (!(EntityOperations.equals(watchFolder, this.watchFolder))) {
        if (DnqUtils._instanceOf(watchFolder, "SavedQuery")) {
          Entity copySavedQuery = DnqUtils.<Entity>cast(watchFolder, "SavedQuery");
          // Here the original is the new search. Its project, query text and date are copied onto
          // the chosen existing search before the new one is removed, because the copy reads from
          // it.
          Entity originalSavedQuery = DnqUtils.<Entity>cast(this.watchFolder, "SavedQuery");
          ((SavedQueryImpl)DnqUtils.getPersistentClassInstance(copySavedQuery, "SavedQuery")).setQuery(AssociationSemantics.<Entity>getToOne(originalSavedQuery, "project"), ((SavedQueryImpl)DnqUtils.getPersistentClassInstance(originalSavedQuery, "SavedQuery")).<String>getQuery(originalSavedQuery), (Long)PrimitiveAssociationSemantics.get(originalSavedQuery, "date", null), copySavedQuery);
        }
        EntityOperations.remove(this.watchFolder);
        // The parameter shadows the field. From here on, both refer to the entity being saved.
        this.watchFolder = watchFolder;
      }
      // The access check runs after the swap, so isAccessible, which reads this.watchFolder,
      // judges the entity actually being saved: CREATE for a new folder, UPDATE for a stored one.
      if (EntityOperations.isNew(watchFolder)) {
        UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return EditWatchFolderDialog_HtmlTemplateComponent.this.isAccessible(OperationImpl.CREATE.get());
          }
        }, "You have no access rights to save it.");
      } else {
        UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return EditWatchFolderDialog_HtmlTemplateComponent.this.isAccessible(OperationImpl.UPDATE.get());
          }
        }, "You have no access rights to save it.");
      }
      ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).setPinned(CurrentUserResidence.getResident(), ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("pinnedCheckbox")).getWidgetId(), Boolean.class), watchFolder);
      // The group choices are written only with SHARE, the same condition under which the
      // comboboxes are rendered.
      if (isAccessible(OperationImpl.SHARE.get())) {
        ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).setShareGroup(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("visibleForGroup")).getWidgetId(), Entity.class), watchFolder);
        ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).setUpdateShareGroup(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("updateableForGroup")).getWidgetId(), Entity.class), watchFolder);
      }
      // For tags, the submitted uncheckOnResolve box is set as the UNTAG_ON_RESOLVE flag of the
      // owner's watch rule for this folder.
      if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
        ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).<Entity>getWatchRule(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).<Entity>getOwner(watchFolder), watchFolder), "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("uncheckOnResolve")).getWidgetId(), Boolean.class).booleanValue(), ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).<Entity>getWatchRule(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).<Entity>getOwner(watchFolder), watchFolder));
      }
      // The commit stores everything gathered in the session, including the name set by the bound
      // input and any cssClass change, before the dialog is hidden.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      hide();
      // After the message, onSaveOrDelete receives the saved folder. After an overwrite, that is
      // the existing search rather than the one first shown.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(EditWatchFolderDialog_HtmlTemplateComponent.this, "Changes saved."));
      ((_FunctionTypes._void_P1_E0<? super Entity>)getTemplateParameters().get("onSaveOrDelete")).invoke(watchFolder);
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Needs DELETE. It removes the folder, commits, hides the dialog as save does, and then reports
   * the removed entity to the onSaveOrDelete callback.
   */
  public void delete() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return EditWatchFolderDialog_HtmlTemplateComponent.this.isAccessible(OperationImpl.DELETE.get());
        }
      }, "You have no access rights to delete it.");
      // A local copy keeps the removed entity for the callback once the field is cleared. The tag
      // test is taken before removal and decides the wording of the message.
      Entity watchFolder = this.watchFolder;
      boolean isTag = DnqUtils._instanceOf(watchFolder, "IssueTag");
      EntityOperations.remove(watchFolder);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The field is cleared only after the commit has gone through.
      this.watchFolder = null;
      hide();
      // Example: deleting a tag shows "Tag has been deleted.", while any other folder shows "Saved
      // search has been deleted.".
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(EditWatchFolderDialog_HtmlTemplateComponent.this, (isTag ? "Tag" : "Saved search") + " has been deleted."));
      ((_FunctionTypes._void_P1_E0<? super Entity>)getTemplateParameters().get("onSaveOrDelete")).invoke(watchFolder);
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Queues an unload of this template and a response that hides the editWatchFolderDlg dialog
   * widget. cancel, doSave and delete each end with it.
   */
  private void hide() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editWatchFolderDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editWatchFolderDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * For UPDATE, SHARE, DELETE and CREATE, access is granted when the current user is not the
   * folder's owner but may update the owner's profile, or when the folder itself grants the
   * operation. Any other operation is refused. For example, a user with UPDATE on another user's
   * profile may edit, share and delete that user's tags even where the tag denies it, while the
   * owner depends on the folder's own rights.
   */
  public boolean isAccessible(Entity operation) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Entity owner = ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).<Entity>getOwner(watchFolder);
      // canUpdateProfile is false for the owner, so the profile route only widens access for other
      // users.
      final boolean canUpdateProfile = (!(EntityOperations.equals(CurrentUserResidence.getResident(), owner)) && ((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(owner, "profile"), "UserProfile")).isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.<Entity>getToOne(owner, "profile")));
      // These four operations are the ones the dialog's rendering and saving ask about. Each is
      // compared against the entity from OperationImpl.
      if (EntityOperations.equals(operation, OperationImpl.UPDATE.get()) || EntityOperations.equals(operation, OperationImpl.SHARE.get()) || EntityOperations.equals(operation, OperationImpl.DELETE.get()) || EntityOperations.equals(operation, OperationImpl.CREATE.get())) {
        return (canUpdateProfile || ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isAccessible(operation, watchFolder));
      }
      return false;
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Shortens names longer than 150 characters to the first 150 followed by "...", so a
   * 200-character name becomes 153 characters. The name must not be null, because its length is
   * read.
   */
  private String getWatchFolderName() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return (((String)PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null)).length() > 150 ? StringUtils.substring((String)PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null), 0, 150) + "..." : (String)PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null));
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * A new folder, such as one from saveSearch, is titled "Save search". A stored one is titled
   * "Edit '" followed by the shortened name and a closing quote.
   */
  private String getDialogTitle() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return (EntityOperations.isNew(watchFolder) ? "Save search" : "Edit '" + getWatchFolderName() + "'");
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Builds a script that sets a client array a and passes it to the visibleForGroup combobox's
   * update. The array starts with the empty option, then lists every group visible to the current
   * user in the order getVisibleUserGroupsSorted gives. For example, with groups Dev and QA it
   * holds three entries: "me only" or "owner only", then Dev, then QA.
   */
  public String getvisibleForGroupData(final String prefix, final Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The groups come from the current user, not from the folder's owner, so the choices depend
      // on who is editing.
      final Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleUserGroupsSorted(CurrentUserResidence.getResident());
      boolean remote = false;
      int step = 20;
      // from is 0 and to is the full size, so the skip and take below cover the whole list.
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // The empty option's text follows the same owner rule as the rendered input. Its id is
          // an empty string, and it is flagged empty with the "empty" style class.
          String emptyValue = (((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? "me" : "owner") + " only";
          // emptyValue always ends in " only", so the empty option always comes first and first is
          // already false when the loop starts.
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity group) {
              return (String)PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
            }
          };
          // Each group becomes an entry with its name, or "All Users" when the name is null, and
          // with its id from typeConvertManager. A comma goes before every entry after the first.
          for (Entity r : Sequence.<Entity>fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
            builderContext.append("\", empty: false}");
          }
          // After the array closes, the script looks up the combobox by its widget id and replaces
          // its items with a.
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibleForGroup"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, EditWatchFolderDialog_HtmlTemplateComponent.this);
      return data;
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
  /**
   * Builds the same list and script as getvisibleForGroupData but sends them to the
   * updateableForGroup combobox, so the client offers the same groups and the same empty option
   * for both fields.
   */
  public String getupdateableForGroupData(final String prefix, final Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleUserGroupsSorted(CurrentUserResidence.getResident());
      boolean remote = false;
      int step = 20;
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // Empty option text: "me only" for the owner, "owner only" for anyone else.
          String emptyValue = (((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? "me" : "owner") + " only";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity group) {
              return (String)PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
            }
          };
          for (Entity r : Sequence.<Entity>fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // Only the target widget differs from the visibility list.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "updateableForGroup"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, EditWatchFolderDialog_HtmlTemplateComponent.this);
      return data;
    } catch (Throwable ex) {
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
        exec.epilog(session);
      }
    }
  }
}
