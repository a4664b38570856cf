/*
 * Renders the attachment block of an issue on the mobile full-screen page. Before rendering, it
 * reads the issue's attachments, filters them by permissions, sorts them by creation time, and
 * stores the list and its count in fields. The output is a wrapper div. When the count is
 * positive, the div also holds a collapser button labelled with the count and a child component
 * named "mac" that gets the same list. The "methodCall_load" event calls load(), which reloads
 * that child inside a transaction and sends script that enables the collapser again.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.attachment;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileInplaceAttachments_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Attachments the current user may see, sorted by creation. Set in the before-render handler and
   * passed as-is to the "mac" child as its "attachments" parameter.
   */
  private Iterable<Entity> allowedAttachments;
  /**
   * Number of entries in allowedAttachments. Zero suppresses the button and child, leaving an
   * empty div. The value also picks the singular or plural label.
   */
  private int size;

  public MobileInplaceAttachments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileInplaceAttachments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileInplaceAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileInplaceAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileInplaceAttachments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileInplaceAttachments", templateParameters);
  }

  public MobileInplaceAttachments_HtmlTemplateComponent() {
    super(null, null, "MobileInplaceAttachments");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The issue entity comes from the "issue" template parameter. Its persistent Issue class
        // supplies the attachments, applyPermissions filters them, and the query sorts the result
        // by the "created" property.
        allowedAttachments = QueryOperations.query(IssueAttachmentImpl.applyPermissions(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).getAttachments( ((Entity)getTemplateParameters().get("issue")) )), "IssueAttachment", new SortByProperty(null, "created", true));
        // The count is computed once per render here, so renderTemplate and doBuildComponentTree
        // reuse it instead of querying again.
        size = QueryOperations.getSize(allowedAttachments);
      }
    };

    // Routes client calls on the "methodCall_load" event path to load().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_load")) {
      @Override
      public void handle() {
        load();
      }
    });

  }

  /**
   * load() reads this executor to decide whether it must open and close its own session.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Chainable setter that returns this. The before-render handler later overwrites size with the
   * freshly queried count.
   */
  public MobileInplaceAttachments_HtmlTemplateComponent append$Size(int size) {
    this.size = size;
    return this;
  }

  protected void onEnter() {

    // Defaults "all" to false. Both renderTemplate and the wrapper cast this parameter to Boolean
    // and unbox it, so a missing value would fail there.
    if (this.getTemplateParameters().get("all") == null) {
      this.getTemplateParameters().put("all", false);
    }

  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The resolved id becomes the refresh element id, tying later refreshes of this component to
    // the wrapper div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachments"));
    this.setRefreshElementId(id);

    // When tryRenderHidden returns true, no markup is written here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachments"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachments"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Size is read through the builder's current component cast to this class. At zero, only the
    // empty div is closed below.
    if (((MobileInplaceAttachments_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).size > 0) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapser"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapser"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button m-btn-decorator m-button m-corners\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("icon"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("icon"))));
      builderContext.append("\"");
      // The icon always gets "m-plus" and adds "m-minus" when "all" is true, giving class "m-plus
      // m-minus" in that case.
      builderContext.append(" class=\"m-plus ");
      if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
        builderContext.append("m-minus");
      }
      builderContext.append("\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Attachment");
      // The suffix is added only for more than one item. Size 1 yields "Attachment (1)" and size 3
      // yields "Attachments (3)".
      builderContext.append(HtmlStringUtil.html(((MobileInplaceAttachments_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).size > 1 ? "s" : ""));
      builderContext.append(" (");
      builderContext.append(HtmlStringUtil.html(((MobileInplaceAttachments_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).size));
      builderContext.append(")");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();

      { Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("attachments", allowedAttachments);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "mac";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new MobileAttachmentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);}
      } else {
        // Without a current component, the child is built with the default constructor and gets
        // its parameters afterwards.
        childTemplateComponent = new MobileAttachmentContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name "mac" matches the key load() uses to find this child among the children.
      childTemplateComponent.setRefName("mac");
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The wrapper's shouldRenderUnWrapped returns the "all" flag of whichever component is
      // current in the builder context when it is asked.
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"));
        }
      }; TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext); }

    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing markup, using the same size check and "mac" reuse as
   * renderTemplate. This lets the child be registered under its template name. When there is no
   * current component, the child is created with the map constructor and is not attached to any
   * parent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    if (((MobileInplaceAttachments_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).size > 0) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("attachments", allowedAttachments);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "mac";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MobileAttachmentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new MobileAttachmentContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Runs in a transaction it manages only when the thread has no session or has a session other
   * than the executor's. In that case prolog opens the session, start begins the work, and the
   * finally block always calls epilog. Otherwise the caller's session is used unchanged.
   */
  public void load() {
    ITransactionExecutor executor1 = this.executor;
    TransientStoreSession session1;
    boolean managed = (session1 = executor1.getThreadSession()) == null || session1 != executor1.getSession();
    if (managed) {
      session1 = executor1.prolog();
    }
    try {
      if (managed) {
        executor1.start();
      }
      // Sends the reloaded "mac" child content as a command response. The child is looked up by
      // name in this component's children map.
      Widget.addCommandResponseSafe((MobileAttachmentContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("mac"), HtmlTemplate.load((MobileAttachmentContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("mac")));
      // Adds a JavaScript eval response. The script finds the collapser widget globally by its id,
      // quoted as a string literal, and sets its disabled flag to false.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "collapser"))));
          builderContext.append("\", []).disabled = false;");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable t) {
      // In a managed transaction, the executor handles the error and a DoNothingException is
      // thrown. Without one, runtime exceptions are rethrown unchanged and checked ones are
      // wrapped in a RuntimeException.
      if (managed) {
        executor1.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException)t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      if (managed) {
        executor1.epilog(session1);
      }
    }
  }


  /**
   * Null-safe static accessor: a null instance reads as size 0.
   */
  public static int get$Size(MobileInplaceAttachments_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.size;
    } else {
      return 0;
    }
  }

  /**
   * Static setter that returns the stored size. For a null instance, nothing is stored and it
   * returns 0.
   */
  public static int set$Size(MobileInplaceAttachments_HtmlTemplateComponent instance, int size) {
    if (instance != null) {
      instance.size = size; return size;
    } else {
      return 0;
    }
  }

}
