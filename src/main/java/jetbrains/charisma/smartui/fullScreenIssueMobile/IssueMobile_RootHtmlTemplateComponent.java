/*
 * Renders the mobile full-screen page for one issue as three child pages: a properties page
 * ("mp"), a tags page ("mt") and a main page ("m"). It also writes the client script that lets the
 * browser switch pages and call back into this component's server methods. onEnter loads the issue
 * and its project from the "issueId" parameter and registers an entity listener on the issue;
 * onDestroy removes the listener and disposes the executor. Click handlers and method-call events
 * reload or refresh child components by name and queue JavaScript eval responses. Each server
 * method runs inside the executor's transaction unless the thread already holds the executor's
 * session.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.fullScreenIssueMobile.comments.MobileComments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueContent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileMain_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.properties.MobilePropertiesList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.properties.MobileProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileAddTag_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileTagList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileTags_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Looks up its children by the names "mp", "mt" and "m", and deeper by "c", "mpl", "mtl", "mcl",
 * "w", "p" and "tl". These names must stay in step with the names given to the children in
 * renderTemplate and doBuildComponentTree, or the casts and lookups below fail at run time.
 */
public class IssueMobile_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Set once in onEnter. It is not null afterwards, because onEnter throws when the lookup fails.
   * It is handed to all three child pages and read through the current template component while
   * rendering.
   */
  private Entity issue;
  /**
   * Derived from issue in onEnter, and passed only to the main page child "m".
   */
  private Entity project;
  /**
   * Created by createListener in onEnter and registered on issue with EventsMultiplexer; onDestroy
   * unregisters the same instance. The listener holds a reference to this component, because it
   * refreshes this component's children.
   */
  private IEntityListener listener;
  /**
   * The constructors differ only in which of controller and parent are given; the two that take no
   * name use the fixed template name "IssueMobile".
   */
  public IssueMobile_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueMobile_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssueMobile_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssueMobile_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueMobile_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueMobile", templateParameters);
  }
  public IssueMobile_RootHtmlTemplateComponent() {
    super(null, null, "IssueMobile");
  }
  /**
   * This registers the widget click handlers and one handler per server method. The methodCall_
   * names must match the event paths that renderTemplate writes into the page.
   */
  protected void initEventHandlers() {
    // Resolves the event name by walking the child names m, c and w to the "watch" widget. On
    // click it queues a refresh of the "tl" component inside the tags page "mt", so that page
    // matches the new watch state without reloading the whole tags page.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "m"), "c"), "w").getWidget("watch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((MobileAddTag_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt")).get("tl"), HtmlTemplate.refresh((MobileAddTag_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt")).get("tl")));
      }
    }));
    // A click on the main page's tag list fully loads the tags page, rather than refreshing it,
    // and then switches to it. The load response is queued before the page-change script. Unlike
    // loadTags, the changePage call here passes no reverse argument.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "m"), "c"), "mtl").getWidget("tagList").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt"), HtmlTemplate.load((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt")));
        // ContentBuilder turns the builder callback into a script string, which is sent back as an
        // eval response bound to this component.
        IssueMobile_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.changePage(\"m-page-tags\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueMobile_RootHtmlTemplateComponent.this)));
      }
    }));
    // "Show all" under the main page's property list loads the properties page and switches to it.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "m"), "c"), "mpl").getWidget("showProperties").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // false is passed through as the reverse argument that loadProperties writes into its
        // changePage call.
        IssueMobile_RootHtmlTemplateComponent.this.loadProperties(false);
      }
    }));
    // "Main page" in the headers of the properties and tags pages loads the main page and switches
    // back to it.
    for (String[] header : new String[][]{{"mp", "h"}, {"mt", "ht"}}) {
      // header is read only while the event name is built, so both registered handlers have the
      // same body and call loadMain with reverse set to true.
      addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, header[0]), header[1]).getWidget("back2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          IssueMobile_RootHtmlTemplateComponent.this.loadMain(true);
        }
      }));
    }
    // The methodCall_ event paths are the names that the client script written by renderTemplate
    // passes to Webr.Event.callMethod. The three load handlers read "__param__reverse" as a
    // Boolean, and booleanValue throws NullPointerException if that lookup yields null.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_loadProperties")) {
      public void handle() {
        // For example, a client call with {__param__reverse: true} ends in loadProperties(true),
        // which emits changePage("m-page-properties", true).
        IssueMobile_RootHtmlTemplateComponent.this.loadProperties(ControllerOperations.getEventParameter("__param__reverse", Boolean.class).booleanValue());
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_loadTags")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.loadTags(ControllerOperations.getEventParameter("__param__reverse", Boolean.class).booleanValue());
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_loadMain")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.loadMain(ControllerOperations.getEventParameter("__param__reverse", Boolean.class).booleanValue());
      }
    });
    // This is the last callback that renderTemplate passes to youtrack.mobile.Mobile.init; it
    // refreshes the property lists on both the main page and the properties page.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshProperties")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.refreshProperties();
      }
    });
    // renderTemplate passes this to youtrack.mobile.Mobile.init as the callback that follows the
    // main page property list widget.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshMainPagePropertiesList")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.refreshMainPagePropertiesList();
      }
    });
    // The executor's onLogicException also calls refreshPropertiesPageList directly, after a
    // revert.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshPropertiesPageList")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.refreshPropertiesPageList();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshMainPageTags")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.refreshMainPageTags();
      }
    });
  }
  /**
   * Every server method and createListener uses the executor built here through its thread-session
   * check. The "fsim" string is passed as is to CustomIssueExecutor, and the three overrides turn
   * executor events into client responses.
   */
  protected void createExecutor() {
    this.executor = new CustomIssueExecutor("fsim") {
      // Shows an inline system popup on the client that holds the FieldRequiredException message,
      // prefixed with "Issue is not saved: ". onCommitLongTransaction hides it again.
      @Override
      public void onSwitchToLongTransaction(final FieldRequiredException fre) {
        IssueMobile_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"Issue is not saved: \" + \"");
            // stringLiteral escapes the message, so quotes or backslashes in it cannot end the
            // JavaScript string literal early.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(fre.getMessage()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueMobile_RootHtmlTemplateComponent.this)));
      }
      // Reverts first, then shows the error, then refreshes both property lists. The refreshes
      // come after the revert so that the lists render the values as they are after the revert.
      @Override
      public void onLogicException(final LogicException e) {
        // super.revert() calls the executor's own revert, not a method of the enclosing component.
        super.revert();
        Widget.addCommandResponseSafe(IssueMobile_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(IssueMobile_RootHtmlTemplateComponent.this, e.getMessage()));
        IssueMobile_RootHtmlTemplateComponent.this.refreshMainPagePropertiesList();
        IssueMobile_RootHtmlTemplateComponent.this.refreshPropertiesPageList();
      }
      // Hides the popup that onSwitchToLongTransaction showed, once the long transaction commits.
      @Override
      public void onCommitLongTransaction() {
        IssueMobile_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.hide();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueMobile_RootHtmlTemplateComponent.this)));
      }
    };
  }
  /**
   * Fills the layout's parameters from the issue held by the component being rendered: a fixed
   * body class, a page title, and the issue itself.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("bodyClassName", "m-body");
    // The title is the summary, " : ", and the id. For example, summary "Crash on start" with id
    // "ABC-12" gives "Crash on start : ABC-12". A null summary is printed as "null" by string
    // concatenation.
    MapSequence.fromMap(templateParameters).put("title", (String) PrimitiveAssociationSemantics.get(((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue, "summary", String.class, null) + " : " + ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue, "Issue")).getId(((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue));
    MapSequence.fromMap(templateParameters).put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
  }
  /**
   * Grants the page only when IssueImpl.isAccessible allows the READ operation on the issue of the
   * component being rendered.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue, "Issue")).isAccessible(OperationImpl.READ.get(), ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
  }
  /**
   * The steps run in a fixed order. The issue is resolved first, because project, the listener and
   * the executor's init all need it. createListener goes through the executor, so createExecutor
   * must already have set executor.
   */
  protected void onEnter() {
    // "issueId" is put into the template parameters by initTemplateParameters when the page is
    // reached through an action controller.
    this.issue = IssueImpl.fromId((String) this.getTemplateParameters().get("issueId"));
    // An unknown or removed id stops the page with PageNotFoundException, and the raw id is echoed
    // in the message.
    if (this.issue == null) {
      throw new PageNotFoundException("Issue [ " + this.getTemplateParameters().get("issueId") + " ] was not found or has been removed");
    }
    // project is taken once here and is not re-read if the issue later moves.
    this.project = ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getProject(this.issue);
    // The listener captures the user who is current at this moment, and updatedSync compares
    // against that user for the life of the page.
    this.listener = createListener();
    EventsMultiplexer.getInstance().addListener(this.issue, this.listener);
    // Initialises the executor with this component and the issue after the listener is in place.
    CustomIssueExecutor.getExecutor(this).init(this, issue);
  }
  /**
   * Undoes the registration and initialisation that onEnter performed.
   */
  protected void onDestroy() {
    try {
      // The finally block makes sure super.onDestroy still runs if removing the listener or
      // disposing the executor throws.
      EventsMultiplexer.removeListenerSafe(this.issue, this.listener);
      CustomIssueExecutor.getExecutor(this).dispose();
    } finally {
      super.onDestroy();
    }
  }
  /**
   * Emits a deferred script first, then builds the children "mp", "mt" and "m" in that order.
   * After that it writes a JavaScript content block that needs the children's widget ids, so the
   * block must come after all three builds.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("youtrack.mobile.Mobile.instance = youtrack.mobile.Mobile.getInstance();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // LOAD_TEMPLATE_HANDLER is an array of three functions in the order properties, tags, main.
    // Each forwards its param to the server as __param__reverse. The order is positional, so
    // swapping entries changes which server method each slot calls.
    builderContext.append("youtrack.mobile.Mobile.LOAD_TEMPLATE_HANDLER = [function (param) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // The event path comes from the current template component and is escaped with stringLiteral
    // before it goes into the quoted JavaScript string.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_loadProperties")));
    builderContext.append("\", {__param__reverse: param});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function (param) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_loadTags")));
    builderContext.append("\", {__param__reverse: param});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function (param) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_loadMain")));
    builderContext.append("\", {__param__reverse: param});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(window).bind(\"hashchange\", youtrack.mobile.Mobile.processHashChange());");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    // The properties page child receives only the issue.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, a child of the same name kept from an earlier render is reused and
    // given fresh parameters, so its state carries over between renders. Otherwise a new child is
    // created under the current component.
    if (currentTemplateComponent != null) {
      String childTemplateName = "mp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new MobileProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the child is built standalone with its default constructor,
      // and its parameters are set afterwards.
      childTemplateComponent = new MobileProperties_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The child is registered under its template name, which is "mp" in the parented branch. That
    // is the key that lookups such as getChildrenTemplateComponents(this).get("mp") depend on.
    childTemplateComponent.setRefName("mp");
    if (builderContext.getCurrentTemplateComponent() != null) {
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The wrapper instance is not stored. Its constructor receives the child, and its
    // shouldRenderUnWrapped returns false. The main page child "m" below is built without such a
    // wrapper.
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // This renders the child's markup into the same builderContext, in place, after the script.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
    // refreshMainPageTags runs here during rendering, inside its own transaction check, and the
    // returned callback is handed to the tags page as "tagsChanged". When the callback is invoked
    // with true it refreshes the watches component "w"; when invoked with false it refreshes the
    // main page tag list "mtl".
    childTemplateParameters1.put("tagsChanged", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshMainPageTags());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "mt";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new MobileTags_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new MobileTags_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("mt");
    if (builderContext.getCurrentTemplateComponent() != null) {
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    new AbstractWrapper(childTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    // Only the main page child receives the project as well as the issue.
    childTemplateParameters2.put("issue", issue);
    childTemplateParameters2.put("project", project);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "m";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new MobileMain_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new MobileMain_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("m");
    if (builderContext.getCurrentTemplateComponent() != null) {
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // "m" is built last, so the script block that follows can look up widgets inside "m", "mp" and
    // "mt".
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Everything up to endContentBlock goes into the "__JAVASCRIPT_CONTENT__" block instead of the
    // inline markup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("youtrack.mobile.Mobile.init(cr.findGlobal(\"");
    // The first argument to Mobile.init is the element of the "main" widget of child "m", found
    // with cr.findGlobal by its widget id.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "m"), "main"))));
    builderContext.append("\", []), cr.findGlobal(\"");
    // The second argument is the "propertyList" widget reached through m, c and mpl. The function
    // after it calls methodCall_refreshMainPagePropertiesList.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "m"), "c"), "mpl"), "propertyList"))));
    builderContext.append("\", []), function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshMainPagePropertiesList")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, cr.findGlobal(\"");
    // The fourth argument is the "propertyList" widget of the properties page, reached through mp
    // and p. It is followed by a function with an empty body.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "mp"), "p"), "propertyList"))));
    builderContext.append("\", []), function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // The last argument calls methodCall_refreshProperties, which refreshes both property lists.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshProperties")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Passes MobileUtil.setIds the widget ids from the three children "m", "mp" and "mt". The
    // widget names are read through ParameterUtil.getParameterString for the keys "main",
    // "properties" and "tags". A missing child or one of another type fails at this point with a
    // NullPointerException or ClassCastException.
    MobileUtil.setIds(((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("m")).getWidget(ParameterUtil.getParameterString("main")).getWidgetId(), ((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("mp")).getWidget(ParameterUtil.getParameterString("properties")).getWidgetId(), ((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("mt")).getWidget(ParameterUtil.getParameterString("tags")).getWidgetId());
  }
  /**
   * Builds the same three children, with the same names, order and parameters as renderTemplate,
   * but produces no markup. This keeps the names that the event handlers and refresh methods look
   * up identical in both paths.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "mp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new MobileProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike renderTemplate, this path registers the child on the current component directly and
      // sets no ref name.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the standalone child gets its parameters through the
      // constructor instead of through setTemplateParameters.
      childTemplateComponent = new MobileProperties_HtmlTemplateComponent(childTemplateParameters);
    }
    // buildComponentTree recurses into the child's own tree, so names such as "c", "mpl" and "p"
    // exist below it afterwards.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
    // refreshMainPageTags runs again here, so each tree build hands the tags page a new callback.
    childTemplateParameters1.put("tagsChanged", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshMainPageTags());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "mt";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new MobileTags_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new MobileTags_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("issue", issue);
    childTemplateParameters2.put("project", project);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "m";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new MobileMain_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new MobileMain_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }
  /**
   * Uses the same transaction wrapper as the other server methods. The work is loading the
   * properties page and queuing a page switch, for example changePage("m-page-properties", true)
   * when reverse is true.
   */
  public void loadProperties(final boolean reverse) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If this thread already runs in the executor's session, as with a nested call from another
    // wrapped method, the work runs inline without prolog, start or epilog. This avoids opening a
    // second transaction around the same session.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      // prolog returns the session that epilog must later receive in the finally block.
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        // start runs inside the try block, so a failure in start is also routed to handleException
        // and still reaches epilog.
        exec.start();
      }
      // HtmlTemplate.load sends the whole page content of the child, whereas the refresh methods
      // re-render only a child.
      Widget.addCommandResponseSafe((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mp"), HtmlTemplate.load((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mp")));
      // The load response is queued before the changePage script.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.changePage(\"m-page-properties\", ");
          builderContext.append(Boolean.toString(reverse));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, IssueMobile_RootHtmlTemplateComponent.this)));
    } catch (Throwable ex) {
      // When this method owns the transaction, the executor handles the failure and
      // DoNothingException is thrown instead of the original error. In a nested call the error is
      // rethrown, and a checked Throwable is wrapped in RuntimeException so the outer owner can
      // handle it.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when this call opened the session with prolog, and it runs even after an
      // exception.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Same wrapper and steps as loadProperties, applied to the tags page "mt" and the client page
   * "m-page-tags".
   */
  public void loadTags(final boolean reverse) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // This loads the tags page content before the switch, rather than refreshing it.
      Widget.addCommandResponseSafe((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mt"), HtmlTemplate.load((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mt")));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.changePage(\"m-page-tags\", ");
          builderContext.append(Boolean.toString(reverse));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, IssueMobile_RootHtmlTemplateComponent.this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Same wrapper and steps as loadProperties, applied to the main page "m" and the client page
   * "m-page-main". The header "back2" widgets call it with reverse set to true.
   */
  public void loadMain(final boolean reverse) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The main page child is looked up by the name "m" given to it in renderTemplate and
      // doBuildComponentTree.
      Widget.addCommandResponseSafe((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("m"), HtmlTemplate.load((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("m")));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("youtrack.mobile.Mobile.changePage(\"m-page-main\", ");
          builderContext.append(Boolean.toString(reverse));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, IssueMobile_RootHtmlTemplateComponent.this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Refreshes the property lists on both pages and sends no script. It is the refresh callback
   * passed last to Mobile.init.
   */
  public void refreshProperties() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The main page list is reached through m, then its content "c", then "mpl".
      Widget.addCommandResponseSafe((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("m")).get("c")).get("mpl"), HtmlTemplate.refresh((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("m")).get("c")).get("mpl")));
      // The properties page list is reached through mp, then "p".
      Widget.addCommandResponseSafe((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mp")).get("p"), HtmlTemplate.refresh((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mp")).get("p")));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Refreshes only the main page property list, then asks the client to refresh that list view. It
   * is also called from onLogicException after a revert.
   */
  public void refreshMainPagePropertiesList() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Widget.addCommandResponseSafe((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("m")).get("c")).get("mpl"), HtmlTemplate.refresh((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("m")).get("c")).get("mpl")));
      // The value 500 is passed through unchanged to MobileUtil.refreshListView along with the
      // list element.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("MobileUtil.refreshListView($(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "m"), "c"), "mpl"), "propertyList"))));
          builderContext.append("\", []), 500));");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, IssueMobile_RootHtmlTemplateComponent.this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Refreshes only the properties page list ("mp", then "p") and asks the client to refresh that
   * list view, using the same script shape as refreshMainPagePropertiesList.
   */
  public void refreshPropertiesPageList() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Widget.addCommandResponseSafe((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mp")).get("p"), HtmlTemplate.refresh((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mp")).get("p")));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("MobileUtil.refreshListView($(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "mp"), "p"), "propertyList"))));
          builderContext.append("\", []), 500));");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, IssueMobile_RootHtmlTemplateComponent.this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns a callback instead of doing a refresh. The transaction wrapper covers only creating
   * the closure, so the refresh inside the callback runs in whatever context later invokes it,
   * after this method's epilog.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> refreshMainPageTags() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The closure looks up the children each time it runs, not when it is created, so it picks
      // up children rebuilt by a later render.
      return new _FunctionTypes._void_P1_E0<Boolean>() {
        public void invoke(Boolean isStar) {
          // isStar is unboxed, so a null argument throws NullPointerException. true refreshes the
          // watches component "w", and false refreshes the main page tag list "mtl".
          if (isStar) {
            Widget.addCommandResponseSafe((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("w"), HtmlTemplate.refresh((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("w")));
          } else {
            Widget.addCommandResponseSafe((MobileTagList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mtl"), HtmlTemplate.refresh((MobileTagList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mtl")));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Built inside the executor's transaction wrapper, because reading the current user and creating
   * the adapter happen in onEnter's context. Only updatedSync is overridden, and the other
   * callbacks keep EntityAdapter's behaviour.
   */
  private IEntityListener createListener() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The user is read once, here, and every later update event is compared against this entity.
      final Entity loggedUser = CurrentUserResidence.getResident();
      final IssueMobile_RootHtmlTemplateComponent template = this;
      return new EntityAdapter<Entity>() {
        public void updatedSync(Entity old, Entity current) {
          // only changes made by the current user are pushed to this page
          if (!(EntityOperations.equals(AssociationSemantics.getToOne(current, "updatedBy"), loggedUser))) {
            return;
          }
          // A change in resolved state refreshes the whole main content "c" and the properties
          // page. Otherwise only the tag list is refreshed, and only when hasTagsChanges reports
          // changes for loggedUser.
          if ((IssueStateService.isResolved(current) != IssueStateService.isResolved(old))) {
            Widget.addCommandResponseSafe((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c"), HtmlTemplate.refresh((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")));
            Widget.addCommandResponseSafe((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp"), HtmlTemplate.refresh((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")));
          } else {
            // These checks are called on the persistent class instance with the old entity as
            // argument, together with loggedUser.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasTagsChanges(loggedUser, old)) {
              Widget.addCommandResponseSafe((MobileTagList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mtl"), HtmlTemplate.refresh((MobileTagList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mtl")));
            }
          }
          // This check does not depend on the branch above. For example, an update that both
          // resolves the issue and changes a field refreshes "c" and "mp" first, and then
          // refreshes both property lists again.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(loggedUser, old)) {
            Widget.addCommandResponseSafe((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")).get("p"), HtmlTemplate.refresh((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")).get("p")));
            Widget.addCommandResponseSafe((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mpl"), HtmlTemplate.refresh((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mpl")));
          }
          // Refreshes the comments list "mcl" when hasNotOwnVisibleCommentsAdd reports true for
          // loggedUser and the old entity.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasNotOwnVisibleCommentsAdd(loggedUser, old)) {
            Widget.addCommandResponseSafe((MobileComments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mcl"), HtmlTemplate.refresh((MobileComments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mcl")));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Supplies the parameters that onEnter reads. When the page is reached through an action
   * controller, a new map is built from the action parameters; otherwise the superclass provides
   * the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {

      Map<String, Object> rootMap = new StringHashMap();

      // The raw "issueId" action parameter goes through the "typeConvertManager" bean to a String,
      // and becomes the only entry in the map.
      MapSequence.fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueId"), String.class.getName()));
      return rootMap;
    }
    // Without an action controller, the parameters come from the superclass, for example those
    // passed to the constructors that take a map.
    return super.initTemplateParameters();
  }
}
