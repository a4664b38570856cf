/*
 * Renders one table row for a single entity type: a header cell with a clickable link and a cell
 * with the number of stored entities of that type. Which link is rendered depends on whether the
 * type is in the loaded-types set of the parent EntityTypes_HtmlTemplateComponent. That set is
 * shared by every header under the same parent. An unloaded type gets a "load" link, and its
 * server-side click handler adds the type to the set, then refreshes both the sibling Entities
 * component and this header. A loaded type gets a toggler link whose client-side script shows or
 * hides the entities row. The parent component must be an EntityTypes_HtmlTemplateComponent, and
 * the "entityType" template parameter keys every element id the row uses.
 */
package jetbrains.mps.webr.entitybrowser.ui;

import java.util.Map;

import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ControlHeader_HtmlTemplateComponent extends TemplateComponent {

  public ControlHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public ControlHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public ControlHeader_HtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String,Object> templateParameters) {
    super(actionController, null, refName, templateParameters);
  }

  public ControlHeader_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String,Object> templateParameters) {
    super(actionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * With no parent or controller given, the ref name falls back to "ControlHeader".
   */
  public ControlHeader_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ControlHeader", templateParameters);
  }

  public ControlHeader_HtmlTemplateComponent() {
    super(null, null, "ControlHeader");
  }

  /**
   * Registers the server-side handler for clicks on the "load" widget, which only the unloaded
   * branch of renderTemplate emits.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("load").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String t = (String)getTemplateParameters().get("entityType");
        // The type is added to the parent's loaded set before the refreshes below, so the
        // refreshed header re-renders through the toggler branch instead of the load link. Because
        // it is a set, adding an already loaded type again leaves it unchanged.
        SetSequence.fromSet(EntityTypes_HtmlTemplateComponent.get$LoadedTypes(((EntityTypes_HtmlTemplateComponent)getParentTemplateComponent()))).addElement(t);
        final EntityTypes_HtmlTemplateComponent parentTemplate = ((EntityTypes_HtmlTemplateComponent)getParentTemplateComponent());
        {
          // Finds the sibling Entities component among the parent's children by the key built from
          // "e" and the type, and queues a refresh of it. The cast fails if that child is of
          // another class.
          Widget.addCommandResponseSafe(((Entities_HtmlTemplateComponent)getChildrenTemplateComponents(parentTemplate).get(ParameterUtil.getParameterString("e", t))), HtmlTemplate.refresh(((Entities_HtmlTemplateComponent)getChildrenTemplateComponents(parentTemplate).get(ParameterUtil.getParameterString("e", t)))));
          // Re-renders this header so the load link is replaced by the toggler produced for loaded
          // types.
          Widget.addCommandResponseSafe(ControlHeader_HtmlTemplateComponent.this, HtmlTemplate.refresh(ControlHeader_HtmlTemplateComponent.this));
          // Sends script to the client after the refreshes. It updates the header row and the
          // entities row by their derived ids and then navigates the client control to the type.
          // The type name goes through stringLiteral so it is escaped inside the quoted JavaScript
          // string.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var c = Control.CONTROL;");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("c.updateRow(\"");
              builderContext.append(ParameterUtil.getParameterString("controlHeader", t));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("c.updateRow(\"");
              builderContext.append(ParameterUtil.getParameterString("entities", t));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("c.navigateTo(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(t));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, ControlHeader_HtmlTemplateComponent.this)));
        }

      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Defaults "odd" to false when the caller did not pass it. renderTemplate unboxes that value as
   * a Boolean, and a missing entry would otherwise throw a NullPointerException there.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("odd") == null) {
      getTemplateParameters().put("odd", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // This is the same "controlHeader" id that the load handler passes to updateRow, so a refresh
    // or update targets this exact row.
    final String id = ParameterUtil.getParameterString("controlHeader", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, the method stops early and nothing
    // below is rendered for this row.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<tr id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("controlHeader", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType"))));
    builderContext.append("\"");
    // The row gets class "odd" only when the parameter is true. For example, an absent parameter
    // becomes false in onEnter and no class attribute is written.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("odd"))) {
      builderContext.append(" class=\"odd\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The branch is chosen by looking the type up in the parent's loaded-types set. Present means
    // the toggler is rendered, absent means the load link.
    if (SetSequence.fromSet(EntityTypes_HtmlTemplateComponent.get$LoadedTypes((((EntityTypes_HtmlTemplateComponent)((ControlHeader_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getParentTemplateComponent())))).contains((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType"))) {
      builderContext.appendIndent();
      builderContext.append("<a id=\"");
      // The toggler link id is later passed to ClassToggler.bind below, so both must come from the
      // same "entities_toggler" key.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("entities_toggler", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType"))));
      builderContext.append("\" class=\"outline-none\" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn and id attributes tie this div to the "toggleContent" widget. The script below
      // finds that widget again to flip its "open" class.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleContent"))));
      builderContext.append("\"");
      builderContext.append(" class=\"open\"");
      builderContext.append(">");
      builderContext.appendNewLine();      
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"node\"");
      builderContext.append(">&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();      
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the separate "__JAVASCRIPT_CONTENT__" block rather than the row
      // markup. endContentBlock must close it before the row continues.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      // Binds the toggler link so that clicking it toggles class "hidden" on the entities row. The
      // callback then flips "open" on the header div and navigates to the type.
      builderContext.append("Webr.component.ClassToggler.bind(\"");
      builderContext.append(ParameterUtil.getParameterString("entities_toggler", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType")));
      builderContext.append("\", \"");
      builderContext.append(ParameterUtil.getParameterString("entities", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType")));
      builderContext.append("\", \"");
      // The text appended between saveBuffer and restoreBuffer is escaped as a string literal
      // before it rejoins the output.
      builderContext.saveBuffer();
      builderContext.append("hidden");
      builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
      builderContext.append("\", false, null, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      // Looks up the client-side widget id of "toggleContent" and escapes it as a string literal
      // for cr.findGlobal.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "toggleContent"))));
      builderContext.append("\", [])).toggleClass(\"open\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Control.CONTROL.navigateTo(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType"))));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    } else {
      // Unloaded types get a link bound to the "load" widget, whose click reaches the handler
      // registered in initEventHandlers.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("load"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("load"))));
      builderContext.append("\"");
      builderContext.append(" class=\"outline-none\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"node\"");
      builderContext.append(">&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Counts every entity of this type through the current thread's session of the
    // "persistentEntityStore" bean. The count is HTML-escaped before it is written into the cell.
    builderContext.append(HtmlStringUtil.html(Long.valueOf(((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getThreadSession().getAll((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType")).size())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }
}
