/*
 * Renders the project-to-TeamCity build configuration mapping list as an HTML fragment, and
 * handles its create links and periodic status refresh. doBuildComponentTree and renderTemplate
 * check the same conditions, so the child components in the tree match the ones the HTML refers
 * to. Each TeamcityBuildConfMapping entity gets one row child, keyed by the parameter string of
 * its entity. An EditBuildTypeMappingDialog child is added whenever at least one TeamcityServer
 * exists. The odd field is shared state: beforeRenderHandler resets it, and every isOdd call flips
 * it, which gives each row an alternating parity flag. create and isOdd run inside the executor's
 * transaction, opening their own only when the thread does not already hold the executor's
 * session.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose children are the mapping rows and the edit dialog, with the rows looked
 * up by name from the event handlers.
 */
public class TeamcityBuildTypeMappingList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Row parity flag that holds null until beforeRenderHandler sets it to true; isOdd flips it
   * before returning, so from true the calls return false, true, false and so on.
   */
  private java.lang.Boolean odd;

  /**
   * Creates a child of another component without its own action controller.
   */
  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Creates a root component bound to an action controller, with no parent.
   */
  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "TeamcityBuildTypeMappingList" with no parent or controller; the
   * no-argument constructor below does the same without parameters.
   */
  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityBuildTypeMappingList", templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent() {
    super(null, null, "TeamcityBuildTypeMappingList");
  }

  /**
   * Binds handlers to the event names of widgets rendered in renderTemplate: the two create links
   * and the hidden refreshStatuses timer span.
   */
  @Override
  protected void initEventHandlers() {
    // Resetting odd to true means the first isOdd call after this returns false, so the parity
    // sequence restarts on each render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        TeamcityBuildTypeMappingList_HtmlTemplateComponent.this.odd = true;
      }
    };
    // Only one of the two create links is rendered at a time: this one when no mappings exist, and
    // createNewMapping2 above the table otherwise. Both run create.
    addEventHandler(new TemplateEventHandler(getWidget("createNewMapping1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        create();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("createNewMapping2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        create();
      }
    }));
    // Fires on each tick of the hidden refreshStatuses span. Each mapping row is looked up among
    // the children by the same "m" parameter string used as its template name when it was built.
    addEventHandler(new TemplateEventHandler(getWidget("refreshStatuses").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity m : QueryOperations.queryGetAll("TeamcityBuildConfMapping")) {
          TeamcityBuildTypeMapping_HtmlTemplateComponent t = ((TeamcityBuildTypeMapping_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("m", m)));
          // A mapping added after the last build has no row child yet, so it is skipped here
          // rather than refreshed.
          if (t != null) {
            // Queues a refresh of only the row's "msg" status child, so status updates do not
            // rebuild the row or the list.
            Widget.addCommandResponseSafe(((StateOrProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("msg")), HtmlTemplate.refresh(((StateOrProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("msg"))));
          }
        }
      }
    }));
  }

  /**
   * create and isOdd use this per-request executor for their transaction handling.
   */
  @Override
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Writes a wrapping div. Its content depends on what exists: nothing when there are no
   * TeamcityServer entities, a prompt paragraph when there are no mappings, and otherwise the
   * timer span, a create link and the mapping table. The edit dialog is added in both of the last
   * two cases.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The div id is derived from the full labeled input name of "mappings" and recorded as the
    // refresh element, so HtmlTemplate.refresh on this component can target the div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mappings"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, nothing further is written, including the closing
    // div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mappings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mappings"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // With no TeamcityServer entities the div stays empty, and no dialog child is rendered, so
    // create cannot find the dialog.
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityServer")))) {
      // With an empty mapping query only the prompt with createNewMapping1 is written. The else
      // branch writes the table.
      if (QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityBuildConfMapping"))) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("You should ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");

        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewMapping1"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewMapping1"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">define mapping</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" between your project and TeamCity build configuration.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<span");

        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refreshStatuses"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refreshStatuses"))));
        builderContext.append("\"");
        // The interval value 3000 is turned into text through the typeConvertManager bean and sets
        // how often the tick event reaches the refreshStatuses handler.
        builderContext.append(" interval=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(3000)));
        builderContext.append("\"");
        builderContext.append(" class=\"hidden\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");

        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewMapping2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewMapping2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Create New Mapping</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The seven col elements give widths to the seven header cells below in order; the second
        // column has no width and takes the remaining space.
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"17%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"10%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"10%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"6%\"/>");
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
        builderContext.append("<th>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append(" Project <div class=\"light\">(");
        // The total in the header is the size of the same mapping query that the row loop below
        // iterates.
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(QueryOperations.queryGetAll("TeamcityBuildConfMapping"))));
        builderContext.append(" total)</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>TeamCity Server</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>TeamCity Build Configuration</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>Status</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>Last Processed Build</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>Run on Behalf of</th>");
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
        // Each row reuses the child from the previous build with the same template name when one
        // exists, so its state carries over, and only receives fresh parameters. Otherwise a new
        // child is created. Either way it is registered again under that name for the tick handler
        // to find.
        for (Entity m : QueryOperations.queryGetAll("TeamcityBuildConfMapping")) {
          builderContext.appendIndent();
          Map<String, Object> __tcParams = new StringHashMap();
          __tcParams.put("m", m);
          // isOdd is called once per row, so with three mappings after a reset the rows receive
          // false, true, false.
          __tcParams.put("odd", ((TeamcityBuildTypeMappingList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent newTemplateComponent;
          // Without a current component the row is created without parent or name, and its
          // parameters are set afterwards.
          if (currentTemplateComponent != null) {
            String templateName = ParameterUtil.getParameterString("m", m);
            newTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
            if (newTemplateComponent == null) {
              newTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(currentTemplateComponent, templateName, __tcParams);
            } else {
              newTemplateComponent.setTemplateParameters(__tcParams);
            }
          } else {
            newTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent();
            newTemplateComponent.setTemplateParameters(__tcParams);
          }
          // The ref name "m" and the entity as call parameter are set on every row, whether it was
          // reused or new.
          newTemplateComponent.setRefName("m");
          newTemplateComponent.setCallParam(m);

          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
          }

          TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);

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
        Map<String, Object> __tcParams = new StringHashMap();

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent newTemplateComponent;
        if (currentTemplateComponent != null) {
          String templateName = "EditBuildTypeMappingDialog";
          // Reusing the previous dialog instance keeps its state across re-renders; it only gets
          // the empty parameter map again.
          newTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (newTemplateComponent == null) {
            newTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(currentTemplateComponent, templateName, __tcParams);
          } else {
            newTemplateComponent.setTemplateParameters(__tcParams);
          }
        } else {
          newTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent();
          newTemplateComponent.setTemplateParameters(__tcParams);
        }
        newTemplateComponent.setRefName("EditBuildTypeMappingDialog");

        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
        }

        new AbstractWrapper(newTemplateComponent) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext _tbctx) {
            return false;
          }
        };

        TemplateComponent.buildTemplateComponent(newTemplateComponent, builderContext);
      }
    }

    // Closes the div opened above; this is reached in every case except the hidden-render early
    // return.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree under the same server and mapping checks as renderTemplate, so every
   * child the HTML names exists for event dispatch. It also calls isOdd once per row, which
   * advances odd as well.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityServer")))) {
      if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityBuildConfMapping")))) {
        for (Entity m : QueryOperations.queryGetAll("TeamcityBuildConfMapping")) {
          TemplateComponent newTemplateComponent;
          {
            Map<String, Object> __tcParams = new StringHashMap();
            __tcParams.put("m", m);
            // This isOdd call changes odd too, so the parity values seen here and in
            // renderTemplate depend on when beforeRenderHandler runs relative to each.
            __tcParams.put("odd", ((TeamcityBuildTypeMappingList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());

            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String templateName = ParameterUtil.getParameterString("m", m);
              newTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
              // An existing child from the previous tree is reused with new parameters, and a new
              // one is made only when none matches the entity's parameter string.
              if (newTemplateComponent != null) {
                newTemplateComponent.setTemplateParameters(__tcParams);
              } else {
                newTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(currentTemplateComponent, templateName, __tcParams);
              }
              // Registration is needed here so that getChildrenTemplateComponents in the tick
              // handler and in create can resolve the row by its name.
              currentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
            } else {
              // Without a current component the row is created from parameters alone and is not
              // registered anywhere.
              newTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(__tcParams);
            }

          }
          TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
        }
      }
      {
        Map<String, Object> __tcParams = new StringHashMap();

        TemplateComponent newTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String templateName = "EditBuildTypeMappingDialog";
          newTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (newTemplateComponent != null) {
            newTemplateComponent.setTemplateParameters(__tcParams);
          } else {
            newTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(currentTemplateComponent, templateName, __tcParams);
          }
          currentTemplateComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
        } else {
          newTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(__tcParams);
        }
        // The dialog subtree is built whenever a server exists, matching the rendering branch, so
        // create can always resolve it once servers exist.
        TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Opens the edit dialog for a new mapping by passing null as the entity. The callback refreshes
   * the whole list after the dialog reports an entity. The refresh is needed because a first
   * mapping switches the prompt to the table, and a new row changes the count and the rows.
   */
  private void create() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession transaction = executor.getThreadSession();
    boolean ownsTransaction;
    // The call owns a transaction only when the thread has no session or a session other than the
    // executor's. In that case prolog opens one, which must later be closed by epilog.
    if (transaction == null || transaction != executor.getSession()) {
      transaction = executor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        executor.start();
      }
      ((EditBuildTypeMappingDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this).get("EditBuildTypeMappingDialog")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity m) {
          Widget.addCommandResponseSafe(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this));
        }
      });
    } catch (Throwable ex) {
      // In an owned transaction the executor handles the failure, and a DoNothingException is
      // thrown in place of the original one.
      if (ownsTransaction) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        // In a transaction owned by the caller, runtime exceptions pass through unchanged, and
        // checked ones are wrapped so the caller's handler sees them.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a transaction this call opened, on success and on failure alike.
      if (ownsTransaction) {
        executor.epilog(transaction);
      }
    }
  }

  /**
   * Flips odd and returns the new value, inside the same transaction-ownership pattern as create.
   * Each call changes the state, so callers must call it exactly once per row to keep the
   * alternation.
   */
  public java.lang.Boolean isOdd() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession transaction = executor.getThreadSession();
    boolean ownsTransaction;
    if (transaction == null || transaction != executor.getSession()) {
      transaction = executor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        executor.start();
      }
      // The toggle happens before the return, so the value returned is the new parity and not the
      // previous one.
      odd = !(odd);
      return odd;
    } catch (Throwable ex) {
      if (ownsTransaction) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        executor.epilog(transaction);
      }
    }
  }
}
