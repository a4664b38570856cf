/*
 * Renders a labelled text box for a new bundle name inside a wrapping div, and binds whatever the
 * user posts back into the "initialName" template parameter. The template parameters map is the
 * shared state: "disabled" controls the input's disabled attribute and "initialName" holds both
 * the starting and the posted text. onEnter supplies the "disabled" default that renderTemplate
 * later unboxes. getSelectedName reads the bound text and setDisabled changes the flag and queues
 * a refresh. Both public methods run inside the transaction executor created by createExecutor.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NewBundleNameSelector_HtmlTemplateComponent extends TemplateComponent {
  public NewBundleNameSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NewBundleNameSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NewBundleNameSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NewBundleNameSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public NewBundleNameSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewBundleNameSelector", templateParameters);
  }
  public NewBundleNameSelector_HtmlTemplateComponent() {
    super(null, null, "NewBundleNameSelector");
  }
  @Override
  protected void createExecutor() {
    // getSelectedName and setDisabled read this executor to decide whether to open their own
    // session or reuse the thread's current one.
    this.executor = new InheritTransactionExecutor();
  }
  @Override
  protected void onEnter() {
    // Only a missing (null) flag is replaced, so an explicit true or false passed in stays.
    // renderTemplate unboxes this value with a (boolean) cast, and a null there would throw
    // NullPointerException.
    if(getTemplateParameters().get("disabled") == null) {
      getTemplateParameters().put("disabled", false);
    }
  }
  @Override
  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" parameter when given, else the full labelled name of "newNameInput". The
    // result becomes the refresh element id, so later refreshes locate the outer div by it.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newNameInput"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the markup below is
    // written.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newNameInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The outer div's id is HTML-escaped before it goes into the attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newNameInput"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<div class=\"jt-fieldset-pair\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                                builderContext.appendIndent();
                builderContext.append("<label");
    builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newBundleNameLabel"));
    builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleNameLabel"))));
                builderContext.append("\"");
                builderContext.append(" for=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleName"))));
                builderContext.append("\"");
                builderContext.append(">");
                // Appended without html() escaping. The apostrophe is already written as the
                // entity &#39;.
                builderContext.append("New bundle&#39;s name");
                builderContext.append("</label>");
                builderContext.appendNewLine();

builderContext.appendIndent();
builderContext.append("<input");
                    builderContext.append(" name=\"");
                    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleName"))));
                    builderContext.append("\"");
                    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newBundleName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleName"))));
    builderContext.append("\"");
    // This unboxing relies on onEnter having filled in "disabled". When the flag is false, no
    // attribute is written at all.
    if(((boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled"))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialName")), 
      new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<String> value = boundValue;
          // Here builderContext is the populator's own parameter and shadows the render context,
          // so the write goes to the component that parameter supplies.
          builderContext.getCurrentTemplateComponent().getTemplateParameters().put("initialName", value.getParameterValue(String.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleName"), true, new Object[0]), false)));
    builderContext.append("\"/>");
builderContext.appendNewLine();
// The two decreaseIndent calls undo the increases made after each opening div, so both closing
// tags line up with their openers.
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
   * Returns the bound name with surrounding whitespace trimmed. For example, "  Fixed  " becomes
   * "Fixed", "   " becomes "", and a null parameter stays null.
   */
  public String getSelectedName() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession session = null;
    // The executor is used only when the thread has no session or holds one different from the
    // executor's. Otherwise the call runs in the existing session, with no prolog, start or
    // epilog.
    boolean useExecutor = (session = transactionExecutor.getThreadSession()) == null || session != transactionExecutor.getSession();
    if(useExecutor) {
      session = transactionExecutor.prolog();
    }
    try {
      if(useExecutor) {
        transactionExecutor.start();
      }
      return StringUtils.trim(((String)getTemplateParameters().get("initialName")));
    }
    catch(Throwable ex) {
      // Under the executor, the failure is handed to handleException and replaced by
      // DoNothingException. Without it, runtime exceptions pass through unchanged and checked ones
      // are wrapped in RuntimeException.
      if(useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      else {
        throw new RuntimeException(ex);
      }
    }
    finally {
      if(useExecutor) {
        // epilog runs only when prolog ran, and it receives the session that prolog returned.
        transactionExecutor.epilog(session);
      }
    }
  }
  public void setDisabled(boolean value) {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession session = null;
    boolean useExecutor = (session = transactionExecutor.getThreadSession()) == null || session != transactionExecutor.getSession();
    if(useExecutor) {
      session = transactionExecutor.prolog();
    }
    try {
      if(useExecutor) {
        transactionExecutor.start();
      }
      // The flag is stored before the refresh is queued, so the re-rendered input carries or drops
      // the disabled attribute to match.
      getTemplateParameters().put("disabled", value);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
    catch(Throwable ex) {
      if(useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      else {
        throw new RuntimeException(ex);
      }
    }
    finally {
      if(useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
