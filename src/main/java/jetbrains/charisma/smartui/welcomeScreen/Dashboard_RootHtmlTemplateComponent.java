/*
 * Builds the dashboard page. It checks that the current user may read or create issues, then
 * resolves the project from the "projectKey" parameter. It records that project as the user's
 * profile filter and loads the search request. Finally it renders a header, an inline new-issue
 * form, a search bar, welcome content and three dialogs as child components under the ref names
 * "h", "ni", "sb", "wc", "cd", "aa" and "as". renderTemplate emits the HTML and JavaScript, and
 * doBuildComponentTree builds the same tree without output, so the two must create the same
 * children in the same order with the same parameters. The callbacks given to the children look up
 * their siblings by ref name only when they fire, and they share the showNewIssue flag, which
 * onEnter resets. Every public callback factory runs inside the executor that createExecutor
 * installs, joining the current session when it can.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AddAttachmentDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Header_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.SearchBar_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root page component for the dashboard. Children are keyed by ref name, and callbacks fetch them
 * through getChildrenTemplateComponents, so renaming a ref here also means changing every lookup
 * below.
 */
public class Dashboard_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled lazily by getProject and then reused. While the lookup finds nothing it stays null, so
   * each call to getProject repeats the secured lookup.
   */
  private Entity project;
  /**
   * Set once per entry in onEnter and passed unchanged to the search bar as its "searchRequest"
   * parameter.
   */
  private Entity searchRequest;
  /**
   * Tells whether the inline new-issue form is open. onEnter sets it to false, the callback from
   * setNewIssueVisibility flips it, and setNewIssueState mirrors it to the browser.
   */
  private boolean showNewIssue;
  /**
   * Grants access when the current user holds READ_ISSUE or CREATE_ISSUE; the user is also passed
   * as the second argument of each check. Because the seed is true, the result is just that OR: a
   * user who holds only CREATE_ISSUE still gets the page.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    boolean doHasAccessResult = true;
    doHasAccessResult = doHasAccessResult && ((((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident())) || (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident())));
    return doHasAccessResult;
  }
  /**
   * Runs on entry, before rendering. It validates the project, stores it as the profile filter,
   * loads the search request and closes the new-issue form, in that order.
   */
  protected void onEnter() {
    final Entity project = getProject();
    // Throws "not found" only when a non-empty projectKey was given and resolved to nothing. A
    // missing or empty key leaves project null and the page opens with no project. For example,
    // projectKey "" passes, while a key that names no readable project throws.
    if (EntityOperations.equals(project, null) && ((String) getTemplateParameters().get("projectKey") != null && ((String) getTemplateParameters().get("projectKey")).length() > 0)) {
      throw new PageNotFoundException("Project was not found or has been removed.");
    }
    // only a session opened here is aborted or committed here
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    // The profile write and the search-request read below both happen inside this transient
    // session, under the label "onEnter_0".
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("onEnter_0");
    try {
      // Writes the resolved project to the current user's profile association "filterProject". A
      // null project is written as given, because this line runs even when no key was supplied.
      DirectedAssociationSemantics.setToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterProject", project);
      // Read after filterProject has been written and within the same session, so it runs against
      // the profile state that was just set.
      searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
    } catch (Throwable throwable) {
      if (newSession) {
        TransientStoreUtil.abort(throwable, transientSession);
      }
      // Runtime exceptions are rethrown as they are; checked throwables are wrapped so the method
      // keeps its unchecked signature.
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
    // Resetting the flag on every entry means each visit starts with the new-issue form closed,
    // whatever state an earlier visit left behind.
    showNewIssue = false;
  }
  /**
   * Emits the page in a fixed order: the app bootstrap script, the header and the new-issue form,
   * then the main panel holding the search bar and welcome content, then the command, attachment
   * and screenshot dialogs. Scripts inside the main panel depend on the header having been built
   * first.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent currentTemplateComponent;
    TemplateComponent childTemplateComponent;
    String refName;
    Map<String, Object> templateParams;
    // The element id comes from the optional "id" parameter and falls back to the labeled name of
    // "mainPanel". It is registered as the refresh target, so a partial refresh replaces this
    // element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden has already produced the output, nothing else is emitted and the
    // children are not built.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Creates the client-side App singleton before any child script refers to
    // charisma.smartui.App.APP. The global getSelectedIssueId defined here is what the command
    // dialog's "focusedIssueGetter" expression calls.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP = new charisma.smartui.App();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var getSelectedIssueId = charisma.smartui.App.getSelectedIssueId;");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // The header gets the raw projectKey string and the toggle callback for its new-issue link. A
    // fresh map per child keeps the parameters of one child from leaking into the next.
    templateParams = new StringHashMap();
    templateParams.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    templateParams.put("onNewIssueClick", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).setNewIssueVisibility());
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "h";
      // Reusing the child from the previous render keeps its state and only swaps its parameters.
      // A new child is created only on the first render.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Header_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      } else {
        childTemplateComponent.setTemplateParameters(templateParams);
      }
    } else {
      // With no current component, the header is built standalone and its parameters are set
      // afterwards.
      childTemplateComponent = new Header_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(templateParams);
    }
    childTemplateComponent.setRefName("h");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // When the child is created here with a parent, the ref name is passed as its templateName,
      // so it is registered under the same key ("h") that later lookups use.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    templateParams = new StringHashMap();
    // The new-issue form receives the finish callback, which redirects or closes the form, and the
    // dispatcher for upload, screenshot and paste actions.
    templateParams.put("onFinish", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    templateParams.put("addFileAction", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileActions());
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "ni";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      } else {
        childTemplateComponent.setTemplateParameters(templateParams);
      }
    } else {
      childTemplateComponent = new NewIssue_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(templateParams);
    }
    childTemplateComponent.setRefName("ni");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    // Opens the main panel with its reference path in "cn", the checked id and the layout classes.
    // The panel is hidden and shown by setNewIssueState through the "mainPanel" widget.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mainPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-panel default-layout fsi-layout welcome-screen");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-bl-north");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // searchRequest is the value loaded in onEnter. project goes through getProject, so it is the
    // cached entity or a new lookup.
    templateParams = new StringHashMap();
    templateParams.put("searchRequest", searchRequest);
    templateParams.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "sb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SearchBar_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      } else {
        childTemplateComponent.setTemplateParameters(templateParams);
      }
    } else {
      childTemplateComponent = new SearchBar_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(templateParams);
    }
    childTemplateComponent.setRefName("sb");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Hands the header's "newIssueLink" widget to the App. This requires child "h" to be built
    // already, which happened above; moving the header after this point would break the lookup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.setNewInlineIssue(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "h"), "newIssueLink"))));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" id=\"");
    // Opens the south region, whose id is checked through builderContext like the other ids.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("d-south")));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-bl-south");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The welcome content gets the project and the "tab" parameter exactly as
    // initTemplateParameters read it; tab may be null.
    templateParams = new StringHashMap();
    templateParams.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    templateParams.put("tab", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "wc";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new WelcomeContent_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      } else {
        childTemplateComponent.setTemplateParameters(templateParams);
      }
    } else {
      childTemplateComponent = new WelcomeContent_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(templateParams);
    }
    childTemplateComponent.setRefName("wc");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // "focusedIssueGetter" is a JavaScript expression string that the browser evaluates, relying
    // on the global defined in the bootstrap block. The other three entries are callbacks that
    // read the "ni" child when they fire.
    templateParams = new StringHashMap();
    templateParams.put("focusedIssueGetter", "getSelectedIssueId()");
    templateParams.put("onSubmit", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnCommandSubmit());
    templateParams.put("getExecutor", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCustomIssueExecutor());
    templateParams.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "cd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      } else {
        childTemplateComponent.setTemplateParameters(templateParams);
      }
    } else {
      childTemplateComponent = new CommandDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(templateParams);
    }
    childTemplateComponent.setRefName("cd");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The attachment dialog takes no parameters. It is opened only through the UPLOAD_FILE branch
    // of getFileActions, which finds it as child "aa".
    templateParams = new StringHashMap();
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "aa";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      } else {
        childTemplateComponent.setTemplateParameters(templateParams);
      }
    } else {
      childTemplateComponent = new AddAttachmentDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(templateParams);
    }
    childTemplateComponent.setRefName("aa");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The screenshot dialog also takes no parameters. The three screenshot and paste branches of
    // getFileActions reach it as child "as".
    templateParams = new StringHashMap();
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "as";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      } else {
        childTemplateComponent.setTemplateParameters(templateParams);
      }
    } else {
      childTemplateComponent = new AddScreenshotDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(templateParams);
    }
    childTemplateComponent.setRefName("as");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }
  /**
   * Builds the same seven children as renderTemplate, with the same parameters and ref names, but
   * emits no markup. Without a current component it uses the constructors that take parameters
   * instead of setting them afterwards. Any child added to or changed in one method must match in
   * the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent currentTemplateComponent;
    TemplateComponent childTemplateComponent;
    String refName;
    Map<String, Object> templateParams;
    templateParams = new StringHashMap();
    templateParams.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    templateParams.put("onNewIssueClick", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).setNewIssueVisibility());
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "h";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      // Here a reused child is checked first; renderTemplate tests for the missing case first.
      // Both paths lead to the same outcome.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(templateParams);
      } else {
        childTemplateComponent = new Header_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Header_HtmlTemplateComponent(templateParams);
    }
    // Recurses so that each child builds its own subtree before the next sibling is added.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    templateParams = new StringHashMap();
    templateParams.put("onFinish", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    templateParams.put("addFileAction", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileActions());
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "ni";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(templateParams);
      } else {
        childTemplateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new NewIssue_HtmlTemplateComponent(templateParams);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    templateParams = new StringHashMap();
    templateParams.put("searchRequest", searchRequest);
    templateParams.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "sb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(templateParams);
      } else {
        childTemplateComponent = new SearchBar_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SearchBar_HtmlTemplateComponent(templateParams);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    templateParams = new StringHashMap();
    templateParams.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    templateParams.put("tab", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "wc";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(templateParams);
      } else {
        childTemplateComponent = new WelcomeContent_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new WelcomeContent_HtmlTemplateComponent(templateParams);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    templateParams = new StringHashMap();
    templateParams.put("focusedIssueGetter", "getSelectedIssueId()");
    templateParams.put("onSubmit", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnCommandSubmit());
    templateParams.put("getExecutor", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCustomIssueExecutor());
    templateParams.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "cd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(templateParams);
      } else {
        childTemplateComponent = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new CommandDialog_HtmlTemplateComponent(templateParams);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    templateParams = new StringHashMap();
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "aa";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(templateParams);
      } else {
        childTemplateComponent = new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AddAttachmentDialog_HtmlTemplateComponent(templateParams);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    templateParams = new StringHashMap();
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      refName = "as";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(templateParams);
      } else {
        childTemplateComponent = new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent, refName, templateParams);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AddScreenshotDialog_HtmlTemplateComponent(templateParams);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  /**
   * Returns the project named by "projectKey", looked up once and then cached. Like every method
   * below, it joins the executor's transaction when the thread already holds that session, and
   * otherwise wraps the work in prolog, start and epilog.
   */
  public Entity getProject() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    // A join is needed when the thread has no session, or has one other than the executor's. In
    // that case this call opens the transaction and must also close it in the finally block.
    boolean needToJoin = (txSession == null) || (txSession != txExecutor.getSession());
    if (needToJoin)
      txSession = txExecutor.prolog();
    try {
      if (needToJoin)
        txExecutor.start();
      // Uses findProjectSecured with READ_ISSUE and stores the result in the field. A null result
      // is stored too, so the next call looks again.
      return ((Entity)(EntityOperations.equals(project, null) ? (project = ProjectImpl.findProjectSecured((String)getTemplateParameters().get("projectKey"), PermissionImpl.READ_ISSUE.get())) : project));
    } catch(Throwable __throwable__) {
      // If this call opened the transaction, the error goes to the executor and is replaced by
      // DoNothingException. Otherwise it is rethrown to whoever owns the outer transaction,
      // wrapped first if it is checked.
      if (needToJoin) {
        txExecutor.handleException(__throwable__);
        throw new DoNothingException();
      } else
        if (__throwable__ instanceof RuntimeException) {
          throw ((RuntimeException)__throwable__);
        } else {
          throw new RuntimeException(__throwable__);
        }
    } finally {
      if (needToJoin) {
        txExecutor.epilog(txSession);
       }
    }
  }
  /**
   * Returns a dispatcher that the new-issue form calls with the issue, the draft comment and the
   * requested action. Each action routes to the attachment dialog or the screenshot dialog.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super CommentWrapper, ? super FileAction> getFileActions() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean needToJoin = (txSession == null) || (txSession != txExecutor.getSession());
    if (needToJoin)
      txSession = txExecutor.prolog();
    try {
      if (needToJoin)
        txExecutor.start();
      return new _FunctionTypes._void_P3_E0<Entity, CommentWrapper, FileAction>() {
        public void invoke(final Entity issue, final CommentWrapper draftComment, final FileAction action) {
          // Switching on a null action throws NullPointerException. Any constant not listed here
          // does nothing.
          switch(action) {
            // Each branch passes a new createOnAttachAdd callback, so the attachment panel
            // refreshes after the dialog adds a file.
            case UPLOAD_FILE : ((AddAttachmentDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("aa")).showDlg(issue, draftComment, createOnAttachAdd()); break;
            case TAKE_SCREENSHOT : ((AddScreenshotDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("as")).takeScreenshot(issue, draftComment, createOnAttachAdd()); break;
            case PASTE_IMAGE : ((AddScreenshotDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("as")).pasteFromClipboard(issue, draftComment, createOnAttachAdd()); break;
            case PASTE_IMAGE_NO_PREVIEW : ((AddScreenshotDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("as")).pasteFromClipboardNoPreview(issue, draftComment, createOnAttachAdd()); break;
          }
        }
      }
      ;
    } catch(Throwable __throwable__) {
      if (needToJoin) {
        txExecutor.handleException(__throwable__);
        throw new DoNothingException();
      } else
        if (__throwable__ instanceof RuntimeException) {
          throw ((RuntimeException)__throwable__);
        } else {
          throw new RuntimeException(__throwable__);
        }
    } finally {
      if (needToJoin) {
        txExecutor.epilog(txSession);
       }
    }
  }
  /**
   * Returns the toggle that the header's new-issue link runs. The toggle reads showNewIssue and
   * the "ni" child only when it is invoked, not when it is created.
   */
  public _FunctionTypes._void_P0_E0 setNewIssueVisibility() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean needToJoin = (txSession == null) || (txSession != txExecutor.getSession());
    if (needToJoin)
      txSession = txExecutor.prolog();
    try {
      if (needToJoin)
        txExecutor.start();
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // When the form is not accessible the toggle does nothing, and showNewIssue keeps its
          // value.
          if (((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).isAccessible()) {
            // The flag is flipped first, and then both the browser and the form are updated from
            // it. For example, false becomes true, the main panel is hidden, the App is given the
            // draft, and the form is made visible.
            showNewIssue = !(showNewIssue);
            setNewIssueState(showNewIssue);
            ((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).setVisible(showNewIssue);
          }
        }
      }
      ;
    } catch(Throwable __throwable__) {
      if (needToJoin) {
        txExecutor.handleException(__throwable__);
        throw new DoNothingException();
      } else
        if (__throwable__ instanceof RuntimeException) {
          throw ((RuntimeException)__throwable__);
        } else {
          throw new RuntimeException(__throwable__);
        }
    } finally {
      if (needToJoin) {
        txExecutor.epilog(txSession);
       }
    }
  }
  /**
   * Queues a JavaScript eval response that makes the browser match visible: the main panel and the
   * new-issue form are never shown together.
   */
  public void setNewIssueState(final boolean visible) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean needToJoin = (txSession == null) || (txSession != txExecutor.getSession());
    if (needToJoin)
      txSession = txExecutor.prolog();
    try {
      if (needToJoin)
        txExecutor.start();
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(");
          builderContext.append("\"");
          // The widget is looked up from the builder context's current component under
          // "mainPanel", the name the main panel was rendered with.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "mainPanel"))));
          builderContext.append("\"");
          builderContext.append(", []");
          builderContext.append(")).setVisible(");
          // The value is inverted on purpose: the main panel is visible exactly when the form is
          // not. With visible=true the script contains setVisible(false).
          builderContext.append(Boolean.toString(!(visible)));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.setNewIssueActive((");
          builderContext.append(Boolean.toString(visible));
          builderContext.append(") ?");
          builderContext.append("\"");
          // The draft is converted to a string on the server every time, even when visible is
          // false; the ternary in the script then picks the draft or null on the client.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).getDraft())));
          builderContext.append("\"");
          builderContext.append(" :null);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
      , false, this)));
    } catch(Throwable __throwable__) {
      if (needToJoin) {
        txExecutor.handleException(__throwable__);
        throw new DoNothingException();
      } else
        if (__throwable__ instanceof RuntimeException) {
          throw ((RuntimeException)__throwable__);
        } else {
          throw new RuntimeException(__throwable__);
        }
    } finally {
      if (needToJoin) {
        txExecutor.epilog(txSession);
       }
    }
  }
  /**
   * Returns the callback the new-issue form runs when it finishes. After a creation the page is
   * redirected to the new issue; otherwise the form is closed.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean needToJoin = (txSession == null) || (txSession != txExecutor.getSession());
    if (needToJoin)
      txSession = txExecutor.prolog();
    try {
      if (needToJoin)
        txExecutor.start();
      return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
        public void invoke(final Entity issue, final Boolean created) {
          // created is unboxed here, so the form must pass true or false, never null.
          if (created) {
            {
              // Builds an "issueId" query parameter from the issue's id through the shared
              // typeConvertManager. The "Issue" page URI is then sent as a redirect response.
              QueryParameter issueQueryParameter = new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")));
              Widget.addCommandResponseSafe(Dashboard_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Dashboard_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", issueQueryParameter)));
            }
          } else {
            // Gets a fresh toggle and runs it. Since the form is open when it finishes, this flips
            // showNewIssue back to false and hides the form, provided the form is still
            // accessible.
            setNewIssueVisibility().invoke();
          }
        }
      }
      ;
    } catch(Throwable __throwable__) {
      if (needToJoin) {
        txExecutor.handleException(__throwable__);
        throw new DoNothingException();
      } else
        if (__throwable__ instanceof RuntimeException) {
          throw ((RuntimeException)__throwable__);
        } else {
          throw new RuntimeException(__throwable__);
        }
    } finally {
      if (needToJoin) {
        txExecutor.epilog(txSession);
       }
    }
  }
  /**
   * Returns the callback the command dialog runs after a submit. It refreshes the "ni" child,
   * passing false, so the form reflects the command's effect.
   */
  public _FunctionTypes._void_P0_E0 createOnCommandSubmit() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean needToJoin = (txSession == null) || (txSession != txExecutor.getSession());
    if (needToJoin)
      txSession = txExecutor.prolog();
    try {
      if (needToJoin)
        txExecutor.start();
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
        }
      }
      ;
    } catch(Throwable __throwable__) {
      if (needToJoin) {
        txExecutor.handleException(__throwable__);
        throw new DoNothingException();
      } else
        if (__throwable__ instanceof RuntimeException) {
          throw ((RuntimeException)__throwable__);
        } else {
          throw new RuntimeException(__throwable__);
        }
    } finally {
      if (needToJoin) {
        txExecutor.epilog(txSession);
       }
    }
  }
  /**
   * Returns the function the command dialog uses to choose an executor for an issue. While the
   * new-issue form is visible, commands go through the executor of that form; otherwise the
   * function returns null.
   */
  public _FunctionTypes._return_P1_E0<? extends ITransactionExecutor, ? super Entity> getCustomIssueExecutor() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean needToJoin = (txSession == null) || (txSession != txExecutor.getSession());
    if (needToJoin)
      txSession = txExecutor.prolog();
    try {
      if (needToJoin)
        txExecutor.start();
      return new _FunctionTypes._return_P1_E0<CustomIssueExecutor, Entity>() {
        public CustomIssueExecutor invoke(Entity issue) {
          // The issue argument is not used here; only the visibility of the form decides the
          // result.
          if (((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            return CustomIssueExecutor.getExecutor(((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")));
          }
          return null;
        }
      }
      ;
    } catch(Throwable __throwable__) {
      if (needToJoin) {
        txExecutor.handleException(__throwable__);
        throw new DoNothingException();
      } else
        if (__throwable__ instanceof RuntimeException) {
          throw ((RuntimeException)__throwable__);
        } else {
          throw new RuntimeException(__throwable__);
        }
    } finally {
      if (needToJoin) {
        txExecutor.epilog(txSession);
       }
    }
  }
  /**
   * Returns the callback that the attachment and screenshot dialogs run once a file has been
   * added. It commits the pending changes and then refreshes the new-issue form's attachment
   * panel.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnAttachAdd() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean needToJoin = (txSession == null) || (txSession != txExecutor.getSession());
    if (needToJoin)
      txSession = txExecutor.prolog();
    try {
      if (needToJoin)
        txExecutor.start();
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          // Commits the current session before the refresh, so the new attachment is stored when
          // the panel re-reads the issue.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // Walks from child "ni" to its child "ei" and then to "atch". The panel may be missing,
          // in which case nothing is refreshed.
          AttachmentPanel_HtmlTemplateComponent atch = ((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni"))).get("ei"))).get("atch"));
          if (atch != null) {
            // Marks the last attachment for outlining before queuing the refresh, so the panel
            // renders with that flag set.
            AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(atch, true);
            Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni"))).get("ei"))).get("atch")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni"))).get("ei"))).get("atch"))));
          }
        }
      }
      ;
    } catch(Throwable __throwable__) {
      if (needToJoin) {
        txExecutor.handleException(__throwable__);
        throw new DoNothingException();
      } else
        if (__throwable__ instanceof RuntimeException) {
          throw ((RuntimeException)__throwable__);
        } else {
          throw new RuntimeException(__throwable__);
        }
    } finally {
      if (needToJoin) {
        txExecutor.epilog(txSession);
       }
    }
  }
  /**
   * When the page is opened through an action controller, its parameters are "projectKey" and
   * "tab", each converted from the action's string value to String. Otherwise the superclass
   * supplies them. Either value may be null.
   */
  protected Map<String, Object> initTemplateParameters() {
    Map<String, Object> rootMap;
    if (templateActionController != null) {
      rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("projectKey", (String) ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String) templateActionController.getActionParameters().get("projectKey"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("tab", (String) ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String) templateActionController.getActionParameters().get("tab"), String.class.getName()));
      return rootMap;
    }

    return super.initTemplateParameters();
  }
  /**
   * These constructors only choose between a parent component and an action controller. A page
   * made by the action controller goes through the branch of initTemplateParameters that reads the
   * action parameters.
   */
  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Used for a standalone page; the template name defaults to "Dashboard".
   */
  public Dashboard_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Dashboard", templateParameters);
  }
  public Dashboard_RootHtmlTemplateComponent() {
    super(null, null, "Dashboard");
  }
  /**
   * Gives each request its own transaction executor. Every method above reads this executor
   * through the executor field to decide whether to join a session or open one.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }
  /**
   * Sets a fixed page title for the layout, whatever project or tab is shown.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Welcome to JetBrains YouTrack");
  }
}
