/*
 * Renders an HTML panel that lists the bundle entities passed in the "bundles" template parameter,
 * sorted by name, with per-row edit link, element count, usage summary, Delete link, an "Add
 * Bundle" link and an embedded edit dialog. initEventHandlers wires the two add links to
 * showCreateDialog and the "methodCall_delete" event to delete. renderTemplate and
 * doBuildComponentTree walk the same sorted bundles and create or reuse child components under the
 * same names ("pu" and "du" per bundle, plus "editDialog"), so the component tree matches the
 * rendered markup. The odd flag is shared state: it is reset before each render and flipped once
 * per row. Every method after doBuildComponentTree runs its body through the executor, opening its
 * own transaction only when the thread's session is not already the executor's.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.DefaultsUsages_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.EditBundleDialog_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each constructor forwards to TemplateComponent, passing null for whichever controller or parent
 * it lacks; the two constructors without a template name use "BundlesList".
 */
public class BundlesList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping parity. beforeRenderHandler sets it to true and isOdd flips it before returning,
   * so the first row gets false (no class), the second true ("odd"), the third false, and so on.
   */
  private boolean odd;
  /**
   * Set to true in initTemplateProperties; decides whether either "Add Bundle" link is written.
   */
  private boolean editable;

  public BundlesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundlesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BundlesList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BundlesList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BundlesList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BundlesList", templateParameters);
  }

  public BundlesList_HtmlTemplateComponent() {
    super(null, null, "BundlesList");
  }

  /**
   * The widget names "createBundleLink" and "createBundleLink2" must match the refs written in
   * renderTemplate, or the click events would not reach these handlers.
   */
  protected void initEventHandlers() {
    // Resets parity before each render so striping restarts at the first row; without it a
    // re-render would continue from the parity left by the previous one.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        BundlesList_HtmlTemplateComponent.this.odd = true;
      }
    };
    // Only one of the two add links is rendered at a time (the first when the list is empty, the
    // second otherwise), but both open the same create dialog.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("createBundleLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BundlesList_HtmlTemplateComponent.this.showCreateDialog();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("createBundleLink2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BundlesList_HtmlTemplateComponent.this.showCreateDialog();
      }
    }));
    // Reads the event parameter "__param__b" as an Entity and passes it to delete.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        BundlesList_HtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__b", Entity.class));
      }
    });
  }

  /**
   * The executor assigned here is the one every wrapped method below reads from the executor
   * field.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void initTemplateProperties() {
    editable = true;
  }

  /**
   * Writes the whole panel into builderContext. The element id comes from the "id" parameter,
   * falling back to the full labeled name of "bundlesList", and is registered as the refresh
   * target before anything is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundlesList"));
    this.setRefreshElementId(id);
    // When the hidden rendering applies, nothing below runs, so no rows, usage children or edit
    // dialog are emitted.
    if(this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundlesList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundlesList"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Empty or absent bundle list: only an info paragraph, with the first add link inside it when
    // editable.
    if(QueryOperations.isEmpty((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">No bundles.");
      if(editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createBundleLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createBundleLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add Bundle</a>");
        builderContext.appendNewLine();
      }
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    else {
      // Non-empty list: the second add link sits above the table instead of inside a message.
      if(editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createBundleLink2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createBundleLink2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add Bundle</a>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The first col spans the Name and Usages columns; the third, at 6% width, holds the Delete
      // link.
      builderContext.append("<col span=\"2\"/>");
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
      builderContext.append("<th>Name<span class=\"light\"> (");
      // The header count is the size of the unsorted "bundles" parameter, so it equals the number
      // of rows the loop below writes.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles")))));
      builderContext.append(" total)</span></th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Usages</th>");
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
      // Iterates the bundles sorted by their "name" property; doBuildComponentTree uses the same
      // query so per-bundle children line up with these rows.
      for(Entity b : QueryOperations.query((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"), "Bundle", new SortByProperty(null, "name", true))) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // Casts the current component back to this class to reach isOdd; each call flips the flag,
        // so it must be called exactly once per row to keep the alternation.
        if(((BundlesList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The edit link carries the bundle (p0) and the "bundleParameterName" parameter (p1), both
        // converted to strings by the typeConvertManager bean, and the same two values feed
        // checkId to make the id unique per row.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editBundle"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(b)));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBundle"), (Object)b, (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // Link text is the bundle's "name" property, HTML-escaped.
        builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(b, "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(""));
        builderContext.append("\"");
        builderContext.append(" class=\"light\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("(");
        // The bundle's element count from BundleImpl.getElementsCount, shown in parentheses next
        // to the name.
        builderContext.append(HtmlStringUtil.html(Long.valueOf(((BundleImpl)DnqUtils.getPersistentClassInstance(b, "Bundle")).getElementsCount(b))));
        builderContext.append(")");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // A bundle with neither project usages nor defaults usages gets a plain "No usages" cell
        // and no child components; doBuildComponentTree skips the same bundles.
        if(QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b)) && QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b, "Bundle")).getDefaultsUsages(b))) {
          builderContext.appendIndent();
          builderContext.append("<td>No usages</td>");
          builderContext.appendNewLine();
        }
        else {
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Project usages are rendered by a ProjectUsages child that receives those usages as
          // "projects" and "Fields" as its default tab.
          if(!QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b))) {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("projects", ((BundleImpl)DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b));
            childTemplateParameters.put("defaultTab", "Fields");
            {
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if(currentTemplateComponent != null) {
                // The child name is built from "pu" and the bundle, so each row gets its own
                // child. A child from the previous tree with that name is reused with fresh
                // parameters; otherwise a new one is created under this component.
                String childTemplateName = ParameterUtil.getParameterString("pu", b);
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if(childTemplateComponent == null) {
                  childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              }
              else {
                childTemplateComponent = new ProjectUsages_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              // The ref name "pu" is shared by all rows; the call parameter b is what tells the
              // row children apart.
              childTemplateComponent.setRefName("pu");
              childTemplateComponent.setCallParam(b);
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if(currentTemplateComponent1 != null) {
                // The child is registered under its template name before it is built, so later
                // lookups in the same tree find it.
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
            builderContext.appendNewLine();
          }
          // "and" joins the two usage children only when both are present; a bundle with just one
          // kind of usage shows only that child.
          if(!QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b)) && !QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b, "Bundle")).getDefaultsUsages(b))) {
            builderContext.appendIndent();
            builderContext.append("and");
            builderContext.appendNewLine();
          }
          // Defaults usages are rendered by a DefaultsUsages child that receives the bundle itself
          // as "bundle", named from "du" and the bundle in the same way as the project child.
          if(!QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b, "Bundle")).getDefaultsUsages(b))) {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("bundle", b);
            {
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if(currentTemplateComponent != null) {
                String childTemplateName = ParameterUtil.getParameterString("du", b);
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if(childTemplateComponent == null) {
                  childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              }
              else {
                childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              childTemplateComponent.setRefName("du");
              childTemplateComponent.setCallParam(b);
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if(currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        // The Delete link carries the bundle (p0) and its name (p1), both string-converted, and
        // uses both again for its per-row id.
        builderContext.append("<td align=\"right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteBundle"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(b)));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((String)PrimitiveAssociationSemantics.get(b, "name", String.class, null))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteBundle"), (Object)b, (Object)((String)PrimitiveAssociationSemantics.get(b, "name", String.class, null)))));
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
      // The edit dialog is emitted in both branches with an empty parameter map under the fixed
      // name "editDialog", which showCreateDialog looks up when an add link is clicked.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if(currentTemplateComponent != null) {
          String childTemplateName = "editDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if(childTemplateComponent == null) {
            childTemplateComponent = new EditBundleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        }
        else {
          childTemplateComponent = new EditBundleDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("editDialog");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if(currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Closes the "jt-panel-content" div and then the outer panel div, undoing the two indent
    // increases made after they were opened.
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
   * Builds the child-component tree without writing markup. It uses the same sorted bundles, the
   * same skip rule and the same child names as renderTemplate, reusing old children with refreshed
   * parameters or creating new ones, then recursing with buildComponentTree. Unlike renderTemplate
   * it sets no ref name or call parameter on the children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if(!QueryOperations.isEmpty((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"))) {
      for(Entity b1 : QueryOperations.query((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"), "Bundle", new SortByProperty(null, "name", true))) {
        if(QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b1, "Bundle")).getUsages(b1)) && QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b1, "Bundle")).getDefaultsUsages(b1))) {
          // Matches the "No usages" cell: such a bundle has no children to build.
          continue;
        }
        if(!QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b1, "Bundle")).getUsages(b1))) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("projects", ((BundleImpl)DnqUtils.getPersistentClassInstance(b1, "Bundle")).getUsages(b1));
          childTemplateParameters.put("defaultTab", "Fields");
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if(currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("pu", b1);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if(childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              else {
                childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              // Added to the current component directly, since this branch has already checked it
              // is not null.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            else {
              // With no current component the child is built standalone through its map
              // constructor.
              childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
        if(!QueryOperations.isEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(b1, "Bundle")).getDefaultsUsages(b1))) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("bundle", b1);
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if(currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("du", b1);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if(childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              else {
                childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            else {
              childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
    }
    // The edit dialog child is built whether or not there are bundles, just as renderTemplate
    // always renders it.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "editDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new EditBundleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        childTemplateComponent = new EditBundleDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Flips the odd flag and returns its new value. If the thread already holds the executor's
   * session the body runs directly; otherwise prolog opens a session, start begins work and epilog
   * in finally closes it.
   */
  private boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // Reentrancy check: the rendering thread usually already owns the session, so no nested
    // transaction is opened per row.
    if(session != null && session == exec.getSession()) {
      useExec = false;
    }
    else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      odd = !odd;
      return odd;
    }
    catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if(useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Returns a callback that, when invoked, queues a refresh of the parent component as a command
   * response. The callback runs later, outside the transaction wrapper around its creation.
   */
  private _FunctionTypes._void_P0_E0 getRefresh() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if(session != null && session == exec.getSession()) {
      useExec = false;
    }
    else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Widget.addCommandResponseSafe(BundlesList_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(BundlesList_HtmlTemplateComponent.this.getParentTemplateComponent()));
        }
      };
    }
    catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if(useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Returns a function that maps any entity, ignoring it, to the tab id "Custom Fields".
   */
  public _FunctionTypes._return_P1_E0<? extends String, ? super Entity> createTabId() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if(session != null && session == exec.getSession()) {
      useExec = false;
    }
    else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(final Entity entity) {
          return "Custom Fields";
        }
      };
    }
    catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if(useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Deletes a bundle unless getUsages reports project usages. With usages an error message is
   * queued, e.g. 3 usages gives "Can't delete bundle, because it used in 3 projects."; otherwise
   * the entity is removed, committed and the parent refreshed.
   */
  public void delete(final Entity b) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if(session != null && session == exec.getSession()) {
      useExec = false;
    }
    else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      int usages = QueryOperations.getSize(((BundleImpl)DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b));
      // A zero count, including for a bundle never attached to a project, takes the removal
      // branch.
      if(usages > 0) {
        Widget.addCommandResponseSafe(BundlesList_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(BundlesList_HtmlTemplateComponent.this, "Can't delete bundle, because it used in " + usages + " projects."));
      }
      else {
        EntityOperations.remove(b);
        // Commits the removal in the current session before the refresh response is queued.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        this.getRefresh().invoke();
      }
    }
    catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if(useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Opens the "editDialog" child in create mode, titled "Create Bundle", with the "createNew"
   * template parameter as the factory. The lookup needs that child to have been registered by
   * renderTemplate or doBuildComponentTree first, and the callback runs once the dialog yields a
   * bundle.
   */
  private void showCreateDialog() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if(session != null && session == exec.getSession()) {
      useExec = false;
    }
    else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      ((EditBundleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("editDialog")).showDlg("Create Bundle", null, (_FunctionTypes._return_P0_E0)this.getTemplateParameters()
        .get("createNew"), new _FunctionTypes._void_P1_E0<Entity>() {
        // Given the created bundle, queues a parent refresh and then a JavaScript eval response
        // for this component.
        public void invoke(final Entity b) {
          Widget.addCommandResponseSafe(BundlesList_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(BundlesList_HtmlTemplateComponent.this.getParentTemplateComponent()));
          BundlesList_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
              // Stores the bundle's string form in the page state under the "bundleParameterName"
              // key; stringLiteral escapes both values for use inside JavaScript string literals.
              builderContext.append(BaseHtmlStringUtil.stringLiteral((String)BundlesList_HtmlTemplateComponent.this.getTemplateParameters().get("bundleParameterName")));
              builderContext.append("\", \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(b)));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, BundlesList_HtmlTemplateComponent.this)));
        }
      });
    }
    catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if(useExec) {
        exec.epilog(session);
      }
    }
  }
}
