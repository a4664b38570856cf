/*
 * Renders the release notes page in two passes. On a request whose token parameter doesn't match
 * the session's token, only a header and a "Loading..." placeholder are written, with a script
 * that fires the methodCall_reload event after 100 ms. That event's handler redirects to the same
 * page carrying the session token. On the redirected request the header is written with a nested
 * ReleaseNotesContent child named "rnc", fed with the project, query and verbose flag. onEnter
 * must run first, because it sets the fields projectFilter, sessionId and reload that
 * renderTemplate and doBuildComponentTree read. When the title is empty, a link and an inline
 * editor span are rendered, and the editor's events answer with JavaScript that swaps in a text
 * input bound to the title parameter or puts the link back.
 */
package jetbrains.charisma.smartui.releaseNotes;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

@SuppressWarnings("unchecked")
public class ReleaseNotes_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The session's release notes token, set in onEnter; reload() sends it as the token parameter so
   * the redirected request matches it.
   */
  private String sessionId;
  /**
   * Project looked up in onEnter from the projectKey parameter with READ_ISSUE as the required
   * permission; it is passed to the child as "project" and gives the project name shown in the
   * header.
   */
  private Entity projectFilter;
  /**
   * True while the request's token parameter differs from sessionId; then only the loading
   * placeholder renders and no child component is built or rendered.
   */
  private boolean reload;

  /**
   * Child-component form: with no action controller, initTemplateParameters below defers to the
   * superclass, so the parameters come from the caller.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> params) {
    super(null, parentTemplateComponent, refName, params);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  /**
   * With an action controller, initTemplateParameters builds the parameters from the request's
   * action parameters.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> params) {
    super(actionController, null, refName, params);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> params) {
    super(actionController, parentTemplateComponent, refName, params);
  }

  /**
   * These forms use "ReleaseNotes" as the ref name, the same template name that reload() redirects
   * to.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "ReleaseNotes", params);
  }

  public ReleaseNotes_RootHtmlTemplateComponent() {
    super(null, null, "ReleaseNotes");
  }

  @Override
  protected void initEventHandlers() {
    // Clicking the description toggle flips verbose and redirects, so the page and its child are
    // rendered again with the new flag; the unboxing relies on onEnter having replaced a null
    // verbose with false.
    addEventHandler(new TemplateEventHandler(getWidget("toggleDescr").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        getTemplateParameters().put("verbose", !(Boolean)getTemplateParameters().get("verbose"));
        reload();
      }
    }));
    // createeditor answers with JavaScript, evaluated on the client, that finds the inline editor
    // widget by its id and the first event parameter and hands it an input field as its editor.
    addEventHandler(new TemplateEventHandler(getWidget("titleLinkInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext buildContext) {
            buildContext.appendIndent();
            buildContext.appendIndent();
            buildContext.append("cr.findGlobal(");
            buildContext.append("\"");
            buildContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(buildContext.getCurrentTemplateComponent(), "titleLinkInlineEditor"))));
            buildContext.append("\"");
            buildContext.append(", [");
            buildContext.append("\"");
            // Event parameter 0 is converted to a string and escaped as a JS literal so it can sit
            // inside the quoted array passed to cr.findGlobal.
            buildContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<String>getParameter(0, String.class))));
            buildContext.append("\"");
            buildContext.append("]");
            buildContext.append(").setEditor(");
            buildContext.append("\"");
            // The input markup is produced by a nested builder and then escaped as a single JS
            // string literal, since it is passed quoted to setEditor.
            buildContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext buildContext) {
                buildContext.appendIndent();
                buildContext.append("<input");
                buildContext.append(" name=\"");
                buildContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(buildContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), new Object[]{"set_title"})));
                buildContext.append("\"");
                buildContext.append(" cn=\"");
                buildContext.append(buildContext.getCurrentTemplateComponent().getRefPath("titleText"));
                buildContext.append("\"");
                buildContext.append(" p0=\"");
                buildContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set_title")));
                buildContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(buildContext);
                buildContext.append(" id=\"");
                buildContext.append(HtmlStringUtil.html(buildContext.checkId("id", buildContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), "set_title") ));
                buildContext.append("\"");
                buildContext.append(" class=\"jt-input\"");
                buildContext.append(" type=\"text\" value=\"");
                // registerInputValue binds the current title as the field's value; when the form
                // is posted, the populator below stores the submitted string back under "title",
                // where renderTemplate and reload() read it.
                buildContext.append(HtmlStringUtil.html(buildContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("title"), new ValuePopulator() {
                  @Override
                  public void populate(BoundValue boundValue, ITemplateComponentProvider buildContext) {
                        BoundValue<String> typedBoundValue = boundValue;
                        buildContext.getCurrentTemplateComponent().getTemplateParameters().put("title", typedBoundValue.getParameterValue(String.class));
                  }
                }), ParameterUtil.getParameterStringWithPost(buildContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), true, new Object[]{"set_title"}), false)));
                buildContext.append("\"/>");
                buildContext.appendNewLine();
              }
            }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
            buildContext.append("\");");
            buildContext.appendNewLine();
            buildContext.appendNewLine();
          }
        }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
      }
    }));
    // submit answers with JavaScript that looks up the same inline editor and, if found, sets its
    // presentation back to the "Click To Add a Title" link, matching what renderTemplate writes
    // when the title is empty.
    addEventHandler(new TemplateEventHandler(getWidget("titleLinkInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext buildContext) {
            buildContext.appendIndent();
            buildContext.appendIndent();
            buildContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(");
            buildContext.append("\"");
            buildContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(buildContext.getCurrentTemplateComponent(), "titleLinkInlineEditor"))));
            buildContext.append("\"");
            buildContext.append(", [");
            buildContext.append("\"");
            buildContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<String>getParameter(0, String.class))));
            buildContext.append("\"");
            buildContext.append("]");
            buildContext.append("));");
            buildContext.appendNewLine();
            buildContext.appendIndent();
            // The guard keeps the script from calling setPresentation when no editor exists for
            // that widget id and parameter.
            buildContext.append("if (editor) {");
            buildContext.appendNewLine();
            buildContext.increaseIndent();
            buildContext.appendIndent();
            buildContext.append("editor.setPresentation(");
            buildContext.append("\"");
            buildContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext buildContext) {
                buildContext.appendIndent();
                buildContext.append("<a");
                buildContext.append(" cn=\"");
                buildContext.append(buildContext.getCurrentTemplateComponent().getRefPath("titleLink"));
                buildContext.append("\"");
                buildContext.append(" p0=\"");
                buildContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set")));
                buildContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(buildContext);
                buildContext.append(" id=\"");
                buildContext.append(HtmlStringUtil.html(buildContext.checkId("id", buildContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set") ));
                buildContext.append("\"");
                buildContext.append(" href=\"javascript:void(0)\">Click To Add a Title</a>");
                buildContext.appendNewLine();
              }
            }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
            buildContext.append("\");");
            buildContext.appendNewLine();
            buildContext.decreaseIndent();
            buildContext.appendIndent();
            buildContext.append("}");
            buildContext.appendNewLine();
            buildContext.appendNewLine();
            buildContext.appendNewLine();
          }
        }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
      }
    }));
    // Target of the Webr.Event.callMethod call written by the loading script in renderTemplate; it
    // starts the redirect that carries the session token.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reload")) {
      @Override
      public void handle() {
        ReleaseNotes_RootHtmlTemplateComponent.this.reload();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Per-request executor that reload() and getTogglerText use to open their own transaction when
    // they can't join the one already bound to the thread.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> params, TBuilderContext buildContext) {
    // The layout title is the trimmed query followed by " | " and the application name, or only
    // the application name when q is null or blank; e.g. q "  bugs " gives "bugs | " plus the
    // name.
    MapSequence.fromMap(params).put("title", ((StringUtils.isNotEmpty(StringUtils.trim((String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("q"))) ? StringUtils.trim((String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("q")) + " | " : "") + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
  }

  @Override
  public boolean doHasAccess(TBuilderContext buildContext) {
    // Only users holding READ_ISSUE get access; the check goes through the persistent "User" class
    // for the current resident.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    // verbose can be null when the request carried no value for it; defaulting it here lets
    // getTogglerText and the toggle handler unbox it.
    if (getTemplateParameters().get("verbose") == null) {
      getTemplateParameters().put("verbose", false);
    }
    // Looked up on every entry, so projectFilter always follows the current projectKey parameter.
    projectFilter = ProjectImpl.findProjectSecured((String)getTemplateParameters().get("projectKey"), PermissionImpl.READ_ISSUE.get());
    HttpSession session = BaseApplication.getRequest().getSession();
    // For a session seen for the first time, getToken makes a fresh UUID, so an incoming token
    // (null on a first visit) can't match it yet and reload becomes true.
    sessionId = getToken(session);
    // Content is only rendered once the page was reached with the current session token
    reload = notEqual((String)getTemplateParameters().get("token"), sessionId);
  }

  /**
   * The session's release notes token, made on first use; an empty string without a session.
   */
  public static String getToken(HttpSession session) {
    // The attribute is created only when absent, so repeated calls within one session return the
    // same UUID.
    if (session != null && session.getAttribute("releaseNotesToken") == null) {
      session.setAttribute("releaseNotesToken", UUID.randomUUID().toString());
    }
    return (session != null ? (String)session.getAttribute("releaseNotesToken") : "");
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateParams, TBuilderContext buildContext) {
    // The outer div's id is computed before anything is written so it can be registered with
    // setRefreshElementId; if tryRenderHidden reports that it handled the render, nothing more is
    // written.
    String elemId = ParameterUtil.getParameterString("id", buildContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesInHtml"));
    setRefreshElementId(elemId);
    if (tryRenderHidden(templateParams, buildContext, elemId)) {
      return;
    }
    buildContext.appendIndent();
    buildContext.append("<div");
    buildContext.append(" cn=\"");
    buildContext.append(buildContext.getCurrentTemplateComponent().getRefPath("issuesInHtml"));
    buildContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(buildContext);
    buildContext.append(" id=\"");
    buildContext.append(HtmlStringUtil.html(buildContext.checkId("id", buildContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesInHtml")) ));
    buildContext.append("\"");
    buildContext.append(">");
    buildContext.appendNewLine();
    buildContext.increaseIndent();
    buildContext.appendIndent();
    buildContext.append("<h1>");
    buildContext.appendNewLine();
    buildContext.increaseIndent();
    // A non-empty title is shown as escaped text; otherwise a clickable placeholder link and an
    // inline editor span are written in its place.
    if (StringUtils.isNotEmpty((String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("title"))) {
      buildContext.appendIndent();
      buildContext.append(HtmlStringUtil.html((String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("title")));
      buildContext.appendNewLine();
    } else {
      buildContext.appendIndent();
      buildContext.append("<a");
      buildContext.append(" cn=\"");
      buildContext.append(buildContext.getCurrentTemplateComponent().getRefPath("titleLink"));
      buildContext.append("\"");
      buildContext.append(" p0=\"");
      buildContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set")));
      buildContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(buildContext);
      buildContext.append(" id=\"");
      buildContext.append(HtmlStringUtil.html(buildContext.checkId("id", buildContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set") ));
      buildContext.append("\"");
      buildContext.append(" href=\"javascript:void(0)\">Click To Add a Title</a>");
      buildContext.appendNewLine();
      buildContext.appendIndent();
      // The editor span refers to the link through pid and to the titleText input through eid; eid
      // uses the same checkId arguments as the input built in the createeditor handler, so both
      // give the same id.
      buildContext.append("<span cn=\"");
      buildContext.append(buildContext.getCurrentTemplateComponent().getRefPath("titleLinkInlineEditor"));
      buildContext.append("\" p0=\"");
      buildContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set")));
      buildContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(buildContext);
      buildContext.append(" id=\"");
      buildContext.append(HtmlStringUtil.html(buildContext.checkId("id", buildContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLinkInlineEditor"), "set") ));
      buildContext.append("\" pid=\"");
      buildContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", buildContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set")));
      buildContext.append("\" eid=\"");
      buildContext.append(HtmlStringUtil.html(buildContext.checkId("id", buildContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), "set_title") ));
      buildContext.append("\"></span>");
      buildContext.appendNewLine();
    }
    buildContext.decreaseIndent();
    buildContext.appendIndent();
    buildContext.append("</h1>");
    buildContext.appendNewLine();
    buildContext.appendIndent();
    buildContext.append("<p>");
    buildContext.appendNewLine();
    buildContext.increaseIndent();
    // The query line appears whenever q is non-null, even if it is empty, whereas the layout title
    // needs non-blank text.
    if ((String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("q") != null) {
      buildContext.appendIndent();
      buildContext.append("Query: ");
      buildContext.appendNewLine();
      buildContext.appendIndent();
      buildContext.append("<code");
      buildContext.append(">");
      buildContext.appendNewLine();
      buildContext.increaseIndent();
      buildContext.appendIndent();
      buildContext.append(HtmlStringUtil.html((String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("q")));
      buildContext.appendNewLine();
      buildContext.decreaseIndent();
      buildContext.appendIndent();
      buildContext.append("</code>");
      buildContext.appendNewLine();
    }
    // The test looks at the projectKey parameter, while the displayed name comes from
    // projectFilter, the entity looked up in onEnter.
    if ((String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey") != null) {
      buildContext.appendIndent();
      buildContext.append(" project ");
      buildContext.appendNewLine();
      buildContext.appendIndent();
      buildContext.append("<code");
      buildContext.append(">");
      buildContext.appendNewLine();
      buildContext.increaseIndent();
      buildContext.appendIndent();
      buildContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(projectFilter, "name", String.class, "<undefined>")));
      buildContext.appendNewLine();
      buildContext.decreaseIndent();
      buildContext.appendIndent();
      buildContext.append("</code>");
      buildContext.appendNewLine();
    }
    buildContext.appendIndent();
    buildContext.append(" ( <a");
    buildContext.append(" href=\"");
    // The link to the Issues page carries the same q and projectKey and is written in both passes.
    buildContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", (String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("q"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", (String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))) ));
    buildContext.append("\">show in ");
    buildContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    buildContext.append("</a>");
    // The description toggle appears only once content is rendered, because clicking it triggers
    // another redirect.
    if (!(reload)) {
      buildContext.appendIndent();
      buildContext.append(" | <a");
      buildContext.append(" cn=\"");
      buildContext.append(buildContext.getCurrentTemplateComponent().getRefPath("toggleDescr"));
      buildContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(buildContext);
      buildContext.append(" id=\"");
      buildContext.append(HtmlStringUtil.html(buildContext.checkId("id", buildContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleDescr")) ));
      buildContext.append("\"");
      buildContext.append(" href=\"javascript:void(0)\">");
      buildContext.append(HtmlStringUtil.html(((ReleaseNotes_RootHtmlTemplateComponent)buildContext.getCurrentTemplateComponent()).getTogglerText()));
      buildContext.append("</a>");
      buildContext.appendNewLine();
    }
    buildContext.append(")");
    buildContext.appendNewLine();
    buildContext.decreaseIndent();
    buildContext.appendIndent();
    buildContext.append("</p>");
    buildContext.appendNewLine();
    // First pass: a placeholder plus a deferred script that, after 100 ms, calls the
    // methodCall_reload event handled in initEventHandlers.
    if (reload) {
      buildContext.appendIndent();
      buildContext.append("<div class=\"nothing\">");
      buildContext.appendNewLine();
      buildContext.increaseIndent();
      buildContext.appendIndent();
      buildContext.append("<h1>Loading...</h1>");
      buildContext.appendNewLine();
      buildContext.decreaseIndent();
      buildContext.appendIndent();
      buildContext.append("</div>");
      buildContext.appendNewLine();
      buildContext.appendIndent();
      buildContext.append("<script type=\"text/javascript\"");
      buildContext.append(LinkUtil.DEFER_STRING);
      buildContext.append(">");
      buildContext.appendIndent();
      buildContext.appendIndent();
      buildContext.append("window.setTimeout(function () {");
      buildContext.appendNewLine();
      buildContext.increaseIndent();
      buildContext.appendIndent();
      buildContext.append("Webr.Event.callMethod(");
      buildContext.append("\"");
      buildContext.append(BaseHtmlStringUtil.stringLiteral(buildContext.getCurrentTemplateComponent().getEventPath("methodCall_reload")));
      buildContext.append("\"");
      buildContext.append(", {");
      buildContext.append("}");
      buildContext.append(");");
      buildContext.appendNewLine();
      buildContext.decreaseIndent();
      buildContext.appendIndent();
      buildContext.append("}, 100);");
      buildContext.appendNewLine();
      buildContext.appendNewLine();
      buildContext.append("</script>");
      buildContext.appendNewLine();
    } else {
      buildContext.appendIndent();
      // Second pass: the child gets the project entity, the raw query and the verbose flag.
      Map<String, Object> subParams = new StringHashMap<Object>();
      subParams.put("project", projectFilter);
      subParams.put("query", (String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      subParams.put("verbose", (Boolean)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("verbose"));
      TemplateComponent parentTemplateComponent = buildContext.getCurrentTemplateComponent();
      TemplateComponent newTemplateComponent;
      if (parentTemplateComponent != null) {
        String refName = "rnc";
        // A child named "rnc" left from an earlier render is reused and only given the new
        // parameters; otherwise a new one is created.
        newTemplateComponent = buildContext.getOldChildTemplateComponent(refName);
        if (newTemplateComponent == null) {
          newTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(parentTemplateComponent, refName, subParams);
        } else {
          newTemplateComponent.setTemplateParameters(subParams);
        }
      } else {
        newTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent();
        newTemplateComponent.setTemplateParameters(subParams);
      }
      // The ref name is set again so the child is named "rnc" in the branch without a parent too.
      newTemplateComponent.setRefName("rnc");
      {
        parentTemplateComponent = buildContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
        }
      }
      TemplateComponent.buildTemplateComponent(newTemplateComponent, buildContext);
      buildContext.appendNewLine();
    }
    buildContext.decreaseIndent();
    buildContext.appendIndent();
    buildContext.append("</div>");
    buildContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> templateParams, TBuilderContext buildContext) {
    // Mirrors the else branch of renderTemplate: the child's tree is built only when content will
    // render, with the same three parameters and the same reuse of an old "rnc" child.
    if(!(reload)) {
      Map<String, Object> subParams = new StringHashMap<Object>();
      subParams.put("project", projectFilter);
      subParams.put("query", (String)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      subParams.put("verbose", (Boolean)buildContext.getCurrentTemplateComponent().getTemplateParameters().get("verbose"));
      TemplateComponent subJspTemplateComponent;
      TemplateComponent parentTemplateComponent = buildContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "rnc";
        subJspTemplateComponent = buildContext.getOldChildTemplateComponent(refName);
        if (subJspTemplateComponent != null) {
          subJspTemplateComponent.setTemplateParameters(subParams);
        } else {
          subJspTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(parentTemplateComponent, refName, subParams);
        }
        parentTemplateComponent.addChildTemplateComponent(subJspTemplateComponent.getTemplateName(), subJspTemplateComponent);
      } else {
        subJspTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(subParams);
      }
      TemplateComponent.buildComponentTree(subJspTemplateComponent, buildContext);
    }
  }

  // Redirects to this page again, passing the current session token
  private void reload() {
    // When the executor's session is already the thread's session, the redirect joins that
    // transaction; otherwise it opens and starts its own and closes it in finally.
    final ITransactionExecutor tx = executor;
    final boolean ownsTransaction;
    TransientStoreSession session = tx.getThreadSession();
    if (session == null || session != tx.getSession()) {
      session = tx.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        tx.start();
      }
      // The redirect URL carries the current projectKey, q, title and verbose, plus
      // token=sessionId; on the next request onEnter finds the token equal to the session's,
      // reload is false and the content renders. E.g. after the toggle sets verbose to true, the
      // URL carries verbose=true.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("ReleaseNotes", "projectKey", new QueryParameter("projectKey", (String)getTemplateParameters().get("projectKey"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String)getTemplateParameters().get("q"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("title", (String)getTemplateParameters().get("title"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("token", sessionId, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("verbose", (Boolean)getTemplateParameters().get("verbose"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))) ));
    } catch (Throwable ex) {
      // In a transaction opened here, the failure goes to the executor and becomes
      // DoNothingException; in a joined one it propagates, wrapped in RuntimeException if it is
      // checked.
      if (ownsTransaction) {
        tx.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only for a transaction opened here, so a caller's transaction stays open.
      if (ownsTransaction) {
        tx.epilog(session);
      }
    }
  }

  /**
   * Label for the description toggle link, read while rendering, with the same join-or-own
   * transaction handling as reload(); true verbose gives the "Hide" text, false the "Show" text,
   * and a null verbose would fail to unbox.
   */
  public String getTogglerText() {
    final ITransactionExecutor tx = executor;
    final boolean ownsTransaction;
    TransientStoreSession session = tx.getThreadSession();
    if (session == null || session != tx.getSession()) {
      session = tx.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        tx.start();
      }
      return ((Boolean)getTemplateParameters().get("verbose") ? "Hide issues description" : "Show issues description");
    } catch (Throwable ex) {
      if (ownsTransaction) {
        tx.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (ownsTransaction) {
        tx.epilog(session);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller, each parameter is read from the action parameters and converted
    // by typeConvertManager: projectKey, q, title and token as String, verbose as boolean; onEnter
    // then replaces a null verbose with false.
    TemplateActionController actionController = templateActionController;
    if (actionController != null){
      Map<String, Object> root = new StringHashMap<Object>();
      MapSequence.fromMap(root).put("projectKey", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)actionController.getActionParameters().get("projectKey"), String.class.getName()));
      MapSequence.fromMap(root).put("q", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)actionController.getActionParameters().get("q"), String.class.getName()));
      MapSequence.fromMap(root).put("title", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)actionController.getActionParameters().get("title"), String.class.getName()));
      MapSequence.fromMap(root).put("token", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)actionController.getActionParameters().get("token"), String.class.getName()));
      MapSequence.fromMap(root).put("verbose", (Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)actionController.getActionParameters().get("verbose"), boolean.class.getName()));
      return root;
    }
    return super.initTemplateParameters();
  }

  /**
   * Null-aware inequality: two nulls count as equal, a null and a non-null differ; e.g. token null
   * and sessionId a UUID give true, so a first visit takes the loading pass.
   */
  private static boolean notEqual(Object x, Object y) {
    return x != null ? !x.equals(y) : x != y;
  }
}
