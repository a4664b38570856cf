/*
 * Builds an administrator-only panel for choosing which languages the text index stems, and
 * applies the choice by committing it and reindexing. The handler kept in beforeRenderHandler
 * loads the settings entity from the service locator into tis, which renderTemplate and the
 * checkbox populators then read and write. renderTemplate writes the panel's HTML and registers
 * one checkbox per language; each bound checkbox carries a populator that copies the posted
 * boolean into a matching stem property of tis. The Apply event runs apply(), which commits the
 * current transient session, reinitializes the text index manager from the settings bean and calls
 * reindex. Revert aborts the session's uncommitted changes and refreshes the panel. Unless the
 * deployment is hosted, a TextIndexRefreshable child is nested both in the rendered HTML and in
 * the component tree.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose template name defaults to TextIndex. It holds the settings entity
 * between rendering and form population, and it runs its apply work through a
 * LongTransactionExecutor.
 */
public class TextIndex_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Settings entity. renderTemplate reads it for each checkbox's initial value, and every
   * populator writes to it. It is assigned only in beforeRenderHandler, so it stays null until
   * that handler has run. The populators read this field when they run, not a copy taken at render
   * time.
   */
  private Entity tis;
  /**
   * Nests this panel under a parent component that has no action controller of its own. The
   * template name and parameters are passed straight to the superclass.
   */
  public TextIndex_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Same as the constructor above, but passes no template parameters to the superclass.
   */
  public TextIndex_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Root form driven by an action controller, with no parent. With a controller set,
   * initTemplateParameters starts from an empty map.
   */
  public TextIndex_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  /**
   * Full form that takes both a controller and a parent. The other constructors show that either
   * may be null.
   */
  public TextIndex_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone instance with no controller or parent, under the fixed template name TextIndex,
   * with the given parameters.
   */
  public TextIndex_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TextIndex", templateParameters);
  }
  /**
   * Parameterless standalone instance, also under the template name TextIndex.
   */
  public TextIndex_RootHtmlTemplateComponent() {
    super(null, null, "TextIndex");
  }
  /**
   * Registers the three handlers the panel relies on: the loader for tis, the Revert click handler
   * and the Apply method call. The widget name revert used here has to match the ref name that
   * renderTemplate writes for the second button.
   */
  protected void initEventHandlers() {
    // Receives the builder context but ignores it. Its only job is to refresh tis, so each render
    // sees whatever entity the textIndexSettings bean returns at that moment.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The bean is cast to Entity without a check, so a bean of another type fails here with a
        // ClassCastException.
        tis = (Entity)ServiceLocator.getBean("textIndexSettings");
      }
    };
    // Revert is wired to the click event of the widget named revert, which renderTemplate emits as
    // the second button.
    addEventHandler(new TemplateEventHandler(getWidget("revert").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Drops the uncommitted changes of the current transient session. These include whatever
        // the checkbox populators wrote into tis since the last commit, so the stored settings are
        // left as they were.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        // Sends a refresh of this component back as a command response, so the checkboxes are
        // redrawn from the entity's values. The abort has to come first; otherwise the refresh
        // would read the edited values.
        Widget.addCommandResponseSafe(TextIndex_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndex_RootHtmlTemplateComponent.this));
      }
    }));
    // Apply is bound to the event path methodCall_apply rather than to a widget click. It only
    // delegates to apply(), which manages its own transaction.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_apply")) {
      public void handle() {
        TextIndex_RootHtmlTemplateComponent.this.apply();
      }
    });
  }
  /**
   * Supplies the executor field that apply() uses for prolog, start, exception handling and
   * epilog.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }
  /**
   * Sets the page title from the application name held by the centralManager bean. For an
   * application named Demo, the title becomes Text Index Settings | Demo. No other layout
   * parameter is touched.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Text Index Settings | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }
  /**
   * Grants access only when the current resident, loaded as a User instance, has the application
   * admin permission. The resident is passed again as the second argument of hasPermission. A
   * resident that is not a UserImpl fails the cast rather than returning false.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }
  /**
   * Writes the whole panel as indented HTML in document order: the outer panel, the optional
   * refreshable child, a fieldset of sixteen language checkboxes in two columns of eight, and the
   * Apply and Revert buttons. Every increaseIndent is paired with a later decreaseIndent, so
   * adding or removing a nested element means keeping those pairs balanced. tis must already be
   * set, because each bound checkbox reads its property while rendering.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is looked up under the key id, with the labeled input name of textIndex
    // passed alongside. The same id becomes the refresh target below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndex"));
    // Registered before the hidden-render check, so the refresh id is recorded even when nothing
    // else is written.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the rest of the markup is skipped, including every read
    // of tis.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Opens the outer jt-panel div. It is closed by the last </div> of this method, after the
    // buttons.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textIndex"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId with the labeled textIndex name and then through
    // HtmlStringUtil.html. The cn attribute above is written from getRefPath as it is.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndex"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Static heading text. The same words start the page title built by fillLayoutParameters.
    builderContext.append("<div class=\"jt-panel-title\">Text Index Settings</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Panel content holds the optional child, the language fieldset and the buttons. It is closed
    // just before the root div.
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The refreshable child is nested only when the deployment is not hosted. doBuildComponentTree
    // tests the same condition, and the two must agree so the tree and the markup hold the same
    // children.
    if (!(ConfigurationUtil.isYoutrackHosted())) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "TextIndexRefreshable";
        // A child built earlier under the name TextIndexRefreshable is reused and only given the
        // fresh, empty parameter map. A new one is created only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TextIndexRefreshable_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created detached with the no-argument
        // constructor and receives the empty parameter map afterwards.
        childTemplateComponent = new TextIndexRefreshable_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set in both branches. doBuildComponentTree does not set it, so this render
      // path is what names the child.
      childTemplateComponent.setRefName("TextIndexRefreshable");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      // Attaches the child under its template name only when a current component exists to own it.
      // A detached child is still rendered below.
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's markup at this point, between the panel heading and the language
      // fieldset.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // Wraps the Stemmed Languages fieldset. The wrapper closes just before the buttons, so the
    // buttons sit outside it but inside the panel content.
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">Stemmed Languages</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    // Fixed inline width of 30em for the two-column block of languages.
    builderContext.append(" style=\"width: 30em\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Two-column layout: a west column of eight languages and an east column of eight more. Each
    // column is a jt-panel with a jt-panel-content inside.
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-west ");
    // Adds a class looked up from InlineClassIdMap under a fixed key. The east column below uses
    // its own key.
    builderContext.append(InlineClassIdMap.getInstance().getId("TextIndex_3ocdps_b0a0a0a0a0b0b0a1a0a"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.appendIndent();
    // Each language is one jt-fieldset-pair div holding a checkbox and its label. Apart from
    // English, all sixteen pairs share this structure and differ only in the input name, the stem
    // property and the label text.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The name attribute is taken through getParameterStringWithPost for the labeled name English,
    // the same name the posted value is read from below.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("English"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("English"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("English"))));
    builderContext.append("\"");
    // English is rendered disabled, so the user cannot toggle it on the page.
    builderContext.append(" disabled=\"true\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Unlike every other language, English registers a plain InputValue holding true instead of a
    // BoundValue. It therefore has no populator, and nothing is written to tis for it. Whether
    // checked is appended depends on InputUtil.toBoolean of what registerInputValue returns for
    // that value.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(true)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("English"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("EnglishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("EnglishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is derived from the same labeled input name, English, under the id
    // key, which ties the label to its checkbox. Renaming the input means renaming it here and in
    // the id above.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("English"))));
    builderContext.append("\">English</label>");
    builderContext.appendNewLine();
    // Ends the English pair. This decrease matches the increase made after the pair's opening div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("French"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("French"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("French"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // French seeds a BoundValue with the current stemFrench value of tis and registers it against
    // the posted French parameter. InputUtil.toBoolean of the result decides whether checked is
    // appended.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemFrench", Boolean.class, null), new ValuePopulator() {
      // Runs when the framework populates this bound value from a post, and writes the posted
      // boolean into tis under stemFrench. The change stays in the current transient session until
      // apply commits it or Revert aborts it.
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        // The raw BoundValue is viewed as BoundValue<Boolean> with no runtime check.
        BoundValue<Boolean> typedValue = boundValue;
        // getParameterValue(boolean.class) converts the posted parameter to a boolean before it is
        // stored as a Boolean property. The key must be the same string used in the get above;
        // otherwise the checkbox would show one property and save another.
        PrimitiveAssociationSemantics.set(tis, "stemFrench", typedValue.getParameterValue(boolean.class), Boolean.class);
        // Records a binding from this value to the stemFrench field of the entity identified by
        // tis.getId(), keyed by the same property name as the get and set.
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemFrench"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("French"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("FrenchLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("FrenchLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("French"))));
    // The label text is the language's own name. Only this visible text varies between labels.
    builderContext.append("\">Français</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Italian"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Italian"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Italian"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Italian repeats the French pattern with the key stemItalian in all three places: the initial
    // get, the set in the populator and the field binding. Keep those three keys and the input
    // name Italian in step when editing.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemItalian", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemItalian", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemItalian"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Italian"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ItalianLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ItalianLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Italian"))));
    builderContext.append("\">Italiano</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Russian"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Russian"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Russian"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Russian follows the same pattern under stemRussian. As with every bound language, the read
    // happens at render time, and the write happens later in the populator, each through the tis
    // field as it is at that moment.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemRussian", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemRussian", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemRussian"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Russian"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("RussianLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("RussianLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Russian"))));
    builderContext.append("\">Русский</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Dutch"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Dutch"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Dutch"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Dutch, stored under stemDutch, is the fifth entry of the west column.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemDutch", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemDutch", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemDutch"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Dutch"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("DutchLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DutchLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Dutch"))));
    builderContext.append("\">Nederlands</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Swedish"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Swedish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Swedish"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Swedish is stored under stemSwedish. If get returns null for an unset property, the null
    // passes through the Boolean cast into BoundValue.create, and how it renders then rests on
    // InputUtil.toBoolean.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemSwedish", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemSwedish", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemSwedish"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Swedish"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("SwedishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("SwedishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Swedish"))));
    builderContext.append("\">Svenskt</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Norwegian"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Norwegian"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Norwegian"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Norwegian is stored under stemNorwegian and is the seventh of eight entries in the west
    // column.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemNorwegian", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemNorwegian", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemNorwegian"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Norwegian"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("NorwegianLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("NorwegianLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Norwegian"))));
    builderContext.append("\">Norske</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Greek"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Greek"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Greek"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Greek, stored under stemGreek, is the last west-column entry. After its pair, three divs
    // close the west column.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemGreek", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemGreek", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemGreek"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Greek"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("GreekLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("GreekLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Greek"))));
    builderContext.append("\">ελληνικά</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Three closes in a row: panel content, panel, then the jt-bl-west column. The east column
    // opens at the same depth inside jt-bl-wrapper.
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-east ");
    // The east column's class comes from InlineClassIdMap under its own fixed key.
    builderContext.append(InlineClassIdMap.getInstance().getId("TextIndex_3ocdps_b0b0a0a0a0b0b0a1a0a"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("German"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("German"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("German"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // German, stored under stemGerman, starts the east column, which repeats the west column's
    // structure for eight more languages.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemGerman", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemGerman", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemGerman"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("German"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("GermanLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("GermanLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("German"))));
    builderContext.append("\">Deutsch</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Spanish"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Spanish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Spanish"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Spanish is stored under stemSpanish. The posted value is read for the labeled name Spanish,
    // so the input name and the label's for must stay on that same name.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemSpanish", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemSpanish", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemSpanish"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Spanish"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("SpanishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("SpanishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Spanish"))));
    builderContext.append("\">Español</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Portuguese"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Portuguese"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Portuguese"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Portuguese, stored under stemPortuguese, is third in the east column.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemPortuguese", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemPortuguese", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemPortuguese"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Portuguese"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("PortugueseLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PortugueseLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Portuguese"))));
    builderContext.append("\">Português</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Czech"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Czech"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Czech"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Czech, stored under stemCzech, is fourth in the east column.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemCzech", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemCzech", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemCzech"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Czech"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("CzechLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("CzechLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Czech"))));
    builderContext.append("\">Český</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Danish"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Danish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Danish"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Danish, stored under stemDanish, is fifth in the east column.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemDanish", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemDanish", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemDanish"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Danish"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("DanishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DanishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Danish"))));
    builderContext.append("\">Dansk</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Finnish"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Finnish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Finnish"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Finnish, stored under stemFinnish, is sixth in the east column.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemFinnish", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemFinnish", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemFinnish"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Finnish"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("FinnishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("FinnishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Finnish"))));
    builderContext.append("\">Suomi</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Latvian"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Latvian"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Latvian"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Latvian, stored under stemLatvian, is seventh in the east column.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemLatvian", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemLatvian", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemLatvian"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Latvian"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("LatvianLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("LatvianLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Latvian"))));
    builderContext.append("\">Latvijas</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Arabic"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Arabic"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Arabic"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Arabic, stored under stemArabic, is the sixteenth and last checkbox. Adding a language means
    // adding one more pair like this, with a matching input name and stem property key in the get,
    // the set and the field binding.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(tis, "stemArabic", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(tis, "stemArabic", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.<Boolean>create(tis.getId(), "stemArabic"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Arabic"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ArabicLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ArabicLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Arabic"))));
    builderContext.append("\">العربية</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Five div closes unwind the layout in order: east panel content, east panel, jt-bl-east,
    // jt-bl-wrapper, then the inner jt-panel. The fieldset closes after them.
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Apply button. Its ref name apply is written here, while the handler in initEventHandlers
    // listens on the methodCall_apply event path.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("apply"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("apply"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    // The end of Apply and the start of Revert are written as one string, so no whitespace
    // separates the two buttons.
    builderContext.append(">Apply</button><button");
    // Revert button. Its ref name revert is the widget whose click event initEventHandlers binds
    // to the abort-and-refresh handler.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("revert"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("revert"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Revert</button>");
    builderContext.appendNewLine();
    // Closes the panel content and then the root panel opened at the top. After this the indent is
    // back where it was on entry.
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
   * Builds the component tree without writing HTML. It adds the same TextIndexRefreshable child
   * that renderTemplate nests, under the same not-hosted condition.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(ConfigurationUtil.isYoutrackHosted())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "TextIndexRefreshable";
        // An existing child of that name is reused with the fresh empty parameters; otherwise one
        // is created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TextIndexRefreshable_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Attachment happens only in this branch. renderTemplate instead attaches after creating
        // the child, with its own null check.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child is created from the parameters alone and left
        // unattached, but its own tree is still built below.
        childTemplateComponent = new TextIndexRefreshable_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child's own component tree.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  /**
   * Persists the settings and rebuilds the index inside a transaction, either joining one the
   * executor already runs on this thread or opening its own. Only when it opened its own does it
   * call start, route failures to handleException and finish with epilog.
   */
  public void apply() {
    // executor is the LongTransactionExecutor supplied by createExecutor.
    ITransactionExecutor exec = executor;
    // The session bound to the current thread, or null when there is none. It is compared with the
    // executor's own session below.
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // reuse the executor's session if this thread already runs in it
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      // prolog returns the session that epilog receives later in the finally block.
      tran = exec.prolog();
      useExec = true;
    }
    try {
      // start is called only for a transaction this method opened; a joined one is already
      // running.
      if (useExec) exec.start();
      // persist the edited settings, then rebuild the index with them
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The settings entity is fetched again from the service locator rather than taken from tis.
      // The text index manager is reinitialized from it before reindex runs, so the rebuild uses
      // the committed languages. A failure here, including a failed cast of the manager bean,
      // falls into the catch below.
      TextIndexSettingsFactory.initTextIndexManager((Entity)ServiceLocator.getBean("textIndexSettings"));
      ((TextIndexManagerBase)(TextIndexManager)ServiceLocator.getBean("textIndexManager")).reindex();
    } catch (Throwable ex) {
      // In its own transaction, the failure goes to the executor's handleException and is then
      // replaced by DoNothingException, so the original exception does not propagate from here.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        // In a joined transaction, runtime exceptions are rethrown unchanged. Anything else,
        // including Errors, is wrapped; for example, an AssertionError would surface as a
        // RuntimeException with it as the cause.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs for this method's own transaction whether the body succeeded or failed,
      // including after DoNothingException is thrown. A joined transaction is left for its owner
      // to finish.
      if (useExec) exec.epilog(tran);
    }
  }
  /**
   * With an action controller present, the component starts from a new empty map; otherwise the
   * superclass decides the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
