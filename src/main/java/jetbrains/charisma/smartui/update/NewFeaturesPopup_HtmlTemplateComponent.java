/*
 * Shows a popup of the features the current user has not yet seen, for the feature type given in
 * the "type" template parameter, and marks them seen when the popup is dismissed. Before each
 * render, the before-render handler asks the featureList bean for those features. It caches them
 * with hasNew and size in fields that renderTemplate and doBuildComponentTree then read. Each
 * feature names a child template, which is built under the ref name "f" keyed by the feature's
 * token. Clicking either the close link or the Close button runs saveAndClose. That method records
 * every cached feature as seen inside a transaction and queues a refresh of the popup.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NewFeaturesPopup_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only by the before-render handler and null until it has run. renderTemplate,
   * doBuildComponentTree and saveAndClose all read it, so they rely on that handler having run
   * first.
   */
  private Iterable<Feature> unseenFeatures;
  /**
   * True when unseenFeatures has at least one element. It decides whether the outer div gets the
   * hidden class and whether any content or child components are produced.
   */
  private boolean hasNew;
  /**
   * Left at 0 without counting when hasNew is false. It is only compared against 1, to decide
   * whether the "New Features" heading is shown.
   */
  private int size;

  public NewFeaturesPopup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewFeaturesPopup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NewFeaturesPopup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewFeaturesPopup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NewFeaturesPopup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewFeaturesPopup", templateParameters);
  }

  public NewFeaturesPopup_HtmlTemplateComponent() {
    super(null, null, "NewFeaturesPopup");
  }

  @Override
  protected void initEventHandlers() {
    // Reassigned on every render, so each refresh queries featureList again for the current
    // resident rather than reusing an earlier list.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The "type" parameter is cast to FeatureType without a check. The featureList bean is
        // looked up through the ServiceLocator on each call.
        NewFeaturesPopup_HtmlTemplateComponent.this.unseenFeatures = ((FeatureList)ServiceLocator.getBean("featureList")).getUnseenFeatures(CurrentUserResidence.getResident(), (FeatureType)NewFeaturesPopup_HtmlTemplateComponent.this.getTemplateParameters().get("type"));
        NewFeaturesPopup_HtmlTemplateComponent.this.hasNew = Sequence.fromIterable(NewFeaturesPopup_HtmlTemplateComponent.this.unseenFeatures).isNotEmpty();
        // Counting is skipped for an empty sequence. For example, two unseen features give hasNew
        // true and size 2, which later turns on the heading.
        NewFeaturesPopup_HtmlTemplateComponent.this.size = (NewFeaturesPopup_HtmlTemplateComponent.this.hasNew ? Sequence.fromIterable(NewFeaturesPopup_HtmlTemplateComponent.this.unseenFeatures).count() : 0);
      }
    };
    // Both the close link and the Close button lead to saveAndClose, so dismissing the popup
    // either way marks every listed feature as seen. The widget names close and saveAsSeen match
    // the labels used for the ids and ref paths in renderTemplate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NewFeaturesPopup_HtmlTemplateComponent.this.saveAndClose();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("saveAsSeen").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NewFeaturesPopup_HtmlTemplateComponent.this.saveAndClose();
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // saveAndClose reads this executor through the executor field, so it must exist before any
    // click is handled.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is looked up through ParameterUtil under the key "id", with the labelled
    // input name of newFeatures as the second argument. The same id is registered as this
    // component's refresh element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeatures"));
    this.setRefreshElementId(id);
    // When the framework renders this component hidden, the method returns before writing any
    // markup.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newFeatures"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeatures"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The wrapper div is written even when there is nothing new, with class hidden and no content.
    // This keeps the element with this id present in the page either way.
    if (!(((NewFeaturesPopup_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasNew)) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (((NewFeaturesPopup_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasNew) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"new-features\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The heading is added only for two or more features. A single feature is shown without it.
      if (this.size > 1) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"new-feature\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<b");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("New Features");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"new-features-wrp\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each feature is rendered by its own child template. The child is looked up by a ref name
      // built from "f" and the feature's token, so two features with equal tokens would resolve to
      // the same earlier child.
      for (Feature f : this.unseenFeatures) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = f.getTemplate();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // reuse the child component from the previous render if there is one
          String childTemplateRefName = ParameterUtil.getParameterString("f", f.getToken());
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          // A child from the previous render is reused but given a new, empty parameter map.
          // Otherwise a new child is created under this component with that ref name.
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is created from its template name alone, with
          // no parent or ref name, and then gets the empty map.
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // Script dependencies are added per feature, because the child template name is known only
        // at render time.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        childTemplateComponent.setRefName("f");
        childTemplateComponent.setCallParam(f.getToken());
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        if (parentComponent != null) {
          // The child is registered with this component under its template name before it is built
          // into the output.
          parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"new-feature-btn\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      // The cn ref path and the id derived from the label saveAsSeen link this button to the click
      // handler registered in initEventHandlers.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveAsSeen"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveAsSeen"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button btn\"");
      builderContext.append(">Close</button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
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
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Close"));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-dialog-close\"");
      // A javascript:void(0) href keeps the browser from navigating, so the click does nothing
      // beyond the event it is tied to through its cn and id.
      builderContext.append(" href=\"javascript:void(0)\"></a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // This closes the indent opened for the outer div. It runs whether or not hasNew was true,
    // which keeps the indent level balanced.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate, with the same ref names, empty parameter
   * maps and token call params, but writes no markup and adds no script dependencies. Changing how
   * children are created in one loop but not the other would make the component tree and the
   * rendered output disagree.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // As in rendering, nothing is built when hasNew is false. This also relies on unseenFeatures
    // having been loaded by the before-render handler.
    if (((NewFeaturesPopup_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasNew) {
      for (Feature f : this.unseenFeatures) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = f.getTemplate();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateRefName = ParameterUtil.getParameterString("f", f.getToken());
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("f");
        childTemplateComponent.setCallParam(f.getToken());
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Marks the cached features as seen for the current resident and queues a refresh of this popup,
   * all inside one transaction.
   */
  public void saveAndClose() {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean useExecutor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // A new transaction is opened through prolog only when the thread has no session or holds a
    // session other than this executor's. Otherwise the work joins the current transaction and the
    // executor is left alone.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Uses the features cached at the last render rather than a fresh query, so only the
      // features that were shown are marked.
      Sequence.fromIterable(this.unseenFeatures).visitAll(new IVisitor<Feature>() {
        public void visit(Feature it) {
          it.saveAsSeen(CurrentUserResidence.getResident());
        }
      });
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      // If this method opened the transaction, the executor handles the failure and a
      // DoNothingException is thrown in place of the original error. When joined to an outer
      // transaction, the error is rethrown as is if unchecked, or wrapped in a RuntimeException if
      // checked.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this method opened through prolog, and it runs on both
      // success and failure.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
