/*
 * Renders the visibility block of an issue and answers the browser events of its group combobox.
 * The block holds a label, a link that shows the icon and name of the issue's permitted group
 * (falling back to "All Users"), and a popup panel. When the current user may update the issue, it
 * also holds a combobox bound to that group. renderTemplate writes the markup and registers the
 * combo's bound value, while doBuildComponentTree builds the same IssuePermittedGroupIcon child
 * without writing HTML. The change handler refreshes this block or reloads the window, and the
 * Load handler returns script from getissueVisibilityComboData that fills the combo with the
 * project's groups. Every method reads the "issue" entity from the template parameters, so that
 * parameter has to be set before rendering or handling events.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueDetailLevel.IssuePermittedGroupIcon_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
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

public class Visibility_HtmlTemplateComponent extends TemplateComponent {
  public Visibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Visibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no name use "Visibility" as the template name. Those without a
   * controller or a parent pass null for it to the superclass.
   */
  public Visibility_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Visibility", templateParameters);
  }

  public Visibility_HtmlTemplateComponent() {
    super(null, null, "Visibility");
  }

  /**
   * Both handlers are keyed by event names taken from the issueVisibilityCombo widget, so that
   * widget must be resolvable when the handlers are registered.
   */
  protected void initEventHandlers() {

    // On change, the UPDATE permission is checked again at event time rather than trusting the
    // rendered state. If the user still may update the issue, the block is refreshed and may show
    // the popup. Otherwise the whole window is reloaded, so the page drops the editable combo.
    this.addEventHandler(new TemplateEventHandler(getWidget("issueVisibilityCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("issue"))) {
          // The refresh re-renders the element whose id renderTemplate passed to
          // setRefreshElementId, so the link text and icon show the newly bound group.
          Widget.addCommandResponseSafe(Visibility_HtmlTemplateComponent.this, HtmlTemplate.refresh(Visibility_HtmlTemplateComponent.this));
          // The popup is shown only when the combo's submitted value converts to an Entity. When
          // the conversion yields null, only the refresh above is sent.
          if (!(EntityOperations.equals(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("issueVisibilityCombo")).getWidgetId(), Entity.class), null))) {
            // The eval script looks up the visibilityPopup global by widget id and shows it,
            // passing the visibilityContent global as the second argument. The ids go through
            // stringLiteral so that they can sit inside the double-quoted JavaScript strings.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibilityPopup"))));
                builderContext.append("\", []).show(false, cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibilityContent"))));
                builderContext.append("\", []));");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, Visibility_HtmlTemplateComponent.this)));
          }
        } else {
          Widget.addCommandResponseSafe(Visibility_HtmlTemplateComponent.this, BaseHtmlTemplate.reloadWindow(Visibility_HtmlTemplateComponent.this));
        }
      }
    }));


    // On Load, the prefix and skip event parameters are read and handed to
    // getissueVisibilityComboData. The script it returns is sent back as an eval response that
    // repopulates the combo.
    this.addEventHandler(new TemplateEventHandler(getWidget("issueVisibilityCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getissueVisibilityComboData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));


  }

  /**
   * InheritTransactionExecutor is the executor that getissueVisibilityComboData compares against
   * the thread's session when it decides whether to open its own transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * renderTemplate writes the whole block: the wrapper div, the label, the group link (wrapped in
   * a clickable div only when the user may update), the bound combo (only when the user may
   * update), and the popup panel.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" request parameter when one is given, otherwise the full labeled
    // name of visibilityWrapper. The same id is registered for refreshes, so the change handler's
    // refresh targets this wrapper.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityWrapper"));
    setRefreshElementId(id);

    // tryRenderHidden can end rendering here, before any markup is written. In that case the
    // refresh element id has already been set.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityWrapper"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issuePermission\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"lightText\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Issue is visible to: ");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");

    builderContext.appendNewLine();
    // Editable branch: the link sits inside a div.regCC whose onclick returns regCC2(this, event).
    // The else branch emits the same link without that wrapper.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityContent"))));
      builderContext.append("\"");
      // Draft issues get tabindex 13 on the link. Other issues get no tabindex attribute.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(13));
        builderContext.append("\"");
      }
      builderContext.append(" title=\"");
      // The title reads the name of the issue's permittedGroup. The fourth argument, "All Users",
      // is the fallback text used when no name is obtained, so an issue without a group is titled
      // "Visible to group: All Users".
      builderContext.append(HtmlStringUtil.html("Visible to group: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The child gets its own parameter map that carries only the "issue" entry.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        // The child from the previous render under this name is reused when there is one, and it
        // only receives the new parameters. Otherwise a new IssuePermittedGroupIcon component is
        // created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name and the registration with the parent let later lookups find the child by
      // name. This is the same name getOldChildTemplateComponent searches on the next render.
      childTemplateComponent.setRefName("IssuePermittedGroupIcon");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // Building the child writes its icon markup into the same builder, inside the open link and
      // before the group name.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.appendIndent();
      // The visible link text is the same group name or "All Users" fallback as the title. It is
      // HTML-escaped, unlike the raw string in the title prefix.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");


      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityContent"))));
      builderContext.append("\"");
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(13));
        builderContext.append("\"");
      }
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Visible to group: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // Only in this read-only branch can the permission check fail, which gives the link the
      // "disabled" class.
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("IssuePermittedGroupIcon");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");

      builderContext.appendNewLine();
    }

    // The combo is emitted only for users with UPDATE permission. Users without it see just the
    // link and the popup.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue"))
        .isAccessible(OperationImpl.UPDATE.get(), (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
      // registerInputValue ties the combo's posted parameter, named by its full labeled name, to
      // the issue's current permittedGroup and returns that current value for rendering. When the
      // value is submitted, the populator sets the group as the issue's permittedGroup through
      // setManyToOne, which keeps the group's securedIssues side in step. It also records a field
      // binding on the issue id's permittedGroup field.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Entity>create(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> entityBoundValue = (BoundValue<Entity>) _bv;


          UndirectedAssociationSemantics.setManyToOne(entityBoundValue.getParameterValue(Entity.class), "securedIssues", "permittedGroup", (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"));
          entityBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")).getId(), "permittedGroup"));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueVisibilityCombo"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueVisibilityCombo"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueVisibilityCombo"))));
      builderContext.append("\"");
      // _valueId carries the string form of the currently bound group, so the client combo can
      // show the current selection before any Load event.
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityPopup"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPopup"))));
    builderContext.append("\"");
    // The popup panel is always written with the text explaining the restriction. It is displayed
    // by the script that the change handler sends.
    builderContext.append(" class=\"jt-panel popupComponent filter-popup permissionPopup\"");
    builderContext.append(" lyt=\"");
    builderContext.append(1);
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"filter-popup-arrow-border\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"filter-popup-arrow\"");
    builderContext.append("></span>");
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
    builderContext.append(" class=\"filter-popup-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("The issue is visible to the selected user group only");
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
   * Builds the IssuePermittedGroupIcon child into the component tree without writing markup,
   * reusing the child from the previous build when there is one. Both branches of the permission
   * check do the same work, so the child exists whether or not the user may update.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue"))
        .isAccessible(OperationImpl.UPDATE.get(), (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, registration with the parent here happens only when a current
        // component exists. Without one, the child is built standalone from the parameter map.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns a script that fills the issueVisibilityCombo with "All Users" followed by every group
   * of the issue's project. The prefix and skip arguments do not affect the result.
   */
  public String getissueVisibilityComboData(final String prefix, final Integer skip) {
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // When the thread already runs in the executor's session, the query joins that transaction.
    // Otherwise this method opens its own transaction with prolog and start, and closes it with
    // epilog in the finally block.
    boolean useExecutor = (transactionSession == null || transactionSession != transactionExecutor.getSession());
    if (useExecutor) {
      transactionSession = transactionExecutor.prolog();
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      // The groups come from the issue's project in the order getSortedGroupsForVisibility returns
      // them. The combo entries follow that order.
      final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"));
      boolean remote = false;
      int step = 25;

      // from is 0 and to is the full count, so the skip and take below cover the whole list. With
      // 7 groups, skip(0) and take(7 - 0) yield all 7.
      int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);

      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // The array always starts with an "All Users" entry that has an empty id and empty:
          // true, because emptyValue is a non-empty literal. That entry sets first to false, so
          // every group entry is preceded by a comma. For groups A and B the result is [{All
          // Users},{A},{B}].
          builderContext.append("var a = [");
          boolean first = true;
          String emptyValue = "All Users";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity group) {
              // Each group's label is its name, with "All Users" as the fallback when no name is
              // obtained.
              return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The group's id is the string form produced by the typeConvertManager bean, escaped
            // for a JavaScript string literal.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // After the array, the script looks up the combo's global by widget id and calls
          // update(a) on it to replace its entries.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueVisibilityCombo"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);

      return data;
    } catch (Throwable ex) {
      // Inside its own transaction, the exception goes to the executor and DoNothingException is
      // thrown in its place. Inside an inherited transaction, a RuntimeException is rethrown as it
      // is and any other Throwable is wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        // epilog runs only for a transaction this method opened, on both the normal and the
        // exceptional path. An inherited session is left to its owner.
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
