/*
 * Renders an issue's subcontent as a div of class "subcontent" that holds child components, each
 * given the same "issue" entity taken from this component's template parameters. A
 * vertical-properties child ("vp") and a by-properties child ("bp") are added unconditionally. A
 * watchers list ("iwl") is added only when the issue allows viewing or updating watchers, and a
 * voters list ("ivl", with expanded set to false) only when it allows viewing voters.
 * renderTemplate writes the HTML and builds the children inline, while doBuildComponentTree builds
 * the same child tree under the same names without output, so a later pass can reuse those
 * children through getOldChildTemplateComponent. refreshWatchersList depends on the "iwl" child
 * registered by either pass and re-renders only that child inside a transaction from this
 * component's executor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("all") 
public class IssueSubcontent_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Constructors without a controller or parent pass null for it, and the two that take no
   * template name use "IssueSubcontent".
   */
  public IssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName,templateParameters);
  }
  
  public IssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public IssueSubcontent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName,templateParameters);
  }
  
  public IssueSubcontent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName ,templateParameters);
  }
  
  public IssueSubcontent_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "IssueSubcontent",templateParameters);
  }
  
  public IssueSubcontent_HtmlTemplateComponent() {
    super(null, null, "IssueSubcontent");
  }
  
  /**
   * refreshWatchersList reads this.executor, so the executor created here decides how its
   * transaction is opened and closed.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }
  
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is read from the "id" parameter, with this component's full labeled input name for
    // "subContent" as the second argument, and that same name is checked again when the id
    // attribute is written.
    String id = jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent"));
    // The refresh element id is set before the hidden check, so it is recorded even when
    // tryRenderHidden returns true and the method returns without writing the div.
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subContent"));
    builderContext.append("\"");
    
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    
    
    builderContext.append(" id=\"");
    
    // The id goes through checkId and is then HTML-escaped before it is placed inside the quoted
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent"))));
    builderContext.append("\"");
    builderContext.append(" class=\"subcontent\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    
    
    // Each child gets a fresh map, so changing one child's parameters never affects a sibling.
    Map<String,Object> vpParameters = new StringHashMap();
    
    vpParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    
    TemplateComponent vpParentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent vpComponent;
    if(vpParentComponent != null) {
      String childTemplateName = "vp";
      // A child built under the name "vp" on an earlier pass is reused and only given the new
      // parameters, so whatever state it holds survives a re-render; a new one is created only
      // when none exists.
      vpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(vpComponent == null){
        
          vpComponent = new VerticalProperties_HtmlTemplateComponent(vpParentComponent, childTemplateName, vpParameters);
        
        
        
      } else {
        vpComponent.setTemplateParameters(vpParameters);
      }
    } else {
      // With no current component, the child is built detached through its no-argument
      // constructor, and the parameters are set afterwards.
      vpComponent = new VerticalProperties_HtmlTemplateComponent();
      vpComponent.setTemplateParameters(vpParameters);
    }
    vpComponent.setRefName("vp");
    
    // The child is registered under its own template name, which is "vp" when it was created at
    // the branch above, so later lookups by that name find it.
    TemplateComponent vpCurrentComponent = builderContext.getCurrentTemplateComponent();
    if(vpCurrentComponent != null) {
      vpCurrentComponent.addChildTemplateComponent(vpComponent.getTemplateName(), vpComponent);
    }
    // The child writes into the same builder, between the open and close tags, so the output order
    // is vp, bp, then the optional watchers and voters lists.
    TemplateComponent.buildTemplateComponent(vpComponent, builderContext);
    
    
    
    
    // Same build-or-reuse steps as for "vp", for the by-properties child named "bp".
    Map<String,Object> bpParameters = new StringHashMap();
    
    bpParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    
    TemplateComponent bpParentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent bpComponent;
    if(bpParentComponent != null) {
      String childTemplateName = "bp";
      bpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(bpComponent == null){
        
          bpComponent = new ByProperties_HtmlTemplateComponent(bpParentComponent, childTemplateName, bpParameters);
        
        
        
      } else {
        bpComponent.setTemplateParameters(bpParameters);
      }
    } else {
      bpComponent = new ByProperties_HtmlTemplateComponent();
      bpComponent.setTemplateParameters(bpParameters);
    }
    bpComponent.setRefName("bp");
    
    TemplateComponent bpCurrentComponent = builderContext.getCurrentTemplateComponent();
    if(bpCurrentComponent != null) {
      bpCurrentComponent.addChildTemplateComponent(bpComponent.getTemplateName(), bpComponent);
    }
    TemplateComponent.buildTemplateComponent(bpComponent, builderContext);
    
    
    
    // watchers list is shown to users who may view or update the issue's watchers
    if(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) || ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE_WATCHES.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))
    {
      // The watchers child is wrapped in its own indent and newline, and when the permission test
      // fails no "iwl" child is registered on this pass.
      builderContext.appendIndent();
      
      Map<String,Object> iwlParameters = new StringHashMap();
      
      iwlParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      
      TemplateComponent iwlParentComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent iwlComponent;
      if(iwlParentComponent != null) {
        String childTemplateName = "iwl";
        iwlComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(iwlComponent == null){
          
            iwlComponent = new IssueWatchersList_HtmlTemplateComponent(iwlParentComponent, childTemplateName, iwlParameters);
          
          
          
        } else {
          iwlComponent.setTemplateParameters(iwlParameters);
        }
      } else {
        iwlComponent = new IssueWatchersList_HtmlTemplateComponent();
        iwlComponent.setTemplateParameters(iwlParameters);
      }
      iwlComponent.setRefName("iwl");
      
      TemplateComponent iwlCurrentComponent = builderContext.getCurrentTemplateComponent();
      if(iwlCurrentComponent != null) {
        iwlCurrentComponent.addChildTemplateComponent(iwlComponent.getTemplateName(), iwlComponent);
      }
      TemplateComponent.buildTemplateComponent(iwlComponent, builderContext);
      
      builderContext.appendNewLine();
    }
    
    
    
    // Voters are shown only with VIEW_VOTERS; unlike the watchers list, there is no alternative
    // update permission.
    if(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.VIEW_VOTERS.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))
    {
      builderContext.appendIndent();
      
      Map<String,Object> ivlParameters = new StringHashMap();
      
      ivlParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      
      // The voters list is always started with expanded set to false, and the value is autoboxed
      // into the Object map.
      ivlParameters.put("expanded", false);
      
      
      TemplateComponent ivlParentComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent ivlComponent;
      if(ivlParentComponent != null) {
        String childTemplateName = "ivl";
        ivlComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(ivlComponent == null){
          
            ivlComponent = new IssueVotersList_HtmlTemplateComponent(ivlParentComponent, childTemplateName, ivlParameters);
          
          
          
        } else {
          ivlComponent.setTemplateParameters(ivlParameters);
        }
      } else {
        ivlComponent = new IssueVotersList_HtmlTemplateComponent();
        ivlComponent.setTemplateParameters(ivlParameters);
      }
      ivlComponent.setRefName("ivl");
      
      TemplateComponent ivlCurrentComponent = builderContext.getCurrentTemplateComponent();
      if(ivlCurrentComponent != null) {
        ivlCurrentComponent.addChildTemplateComponent(ivlComponent.getTemplateName(), ivlComponent);
      }
      TemplateComponent.buildTemplateComponent(ivlComponent, builderContext);
      
      builderContext.appendNewLine();
    }
    
    
    // Undoes the increaseIndent applied after the opening tag, so the closing div lines up with
    // the opening one.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  
  /**
   * Builds the same children under the same names and conditions as renderTemplate but writes no
   * HTML; it does not call setRefName, and a reused child is registered with the parent again.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    
    
    Map<String,Object> childTemplateParameters = new StringHashMap();
    
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    
    
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    
    if(currentTemplateComponent != null) {
      String childTemplateName = "vp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The detached path passes the parameters to the constructor instead of calling
      // setTemplateParameters.
      childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(childTemplateParameters);
    }
    
    
    
    
    // Recurses so the child adds its own descendants before the next sibling is built.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    
    Map<String,Object> childTemplateParameters1 = new StringHashMap();
    
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    
    
    
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    
    if(currentTemplateComponent1 != null) {
      String childTemplateName = "bp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new ByProperties_HtmlTemplateComponent(childTemplateParameters1);
    }
    
    
    
    
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    
    
    
    // The permission test matches the one in renderTemplate, so "iwl" exists in the tree in
    // exactly the cases where it would be rendered.
    if(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) || ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE_WATCHES.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))
    {
      
      Map<String,Object> childTemplateParameters2 = new StringHashMap();
      
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      
      
      
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      
      if(currentTemplateComponent2 != null) {
        String childTemplateName = "iwl";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new IssueWatchersList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new IssueWatchersList_HtmlTemplateComponent(childTemplateParameters2);
      }
      
      
      
      
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
    
    
    if(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.VIEW_VOTERS.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))
    {
      
      Map<String,Object> childTemplateParameters2 = new StringHashMap();
      
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      
      // The value false matches what renderTemplate passes, so a voters child reused later gets
      // the same parameters either way.
      childTemplateParameters2.put("expanded", false);
      
      
      
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      
      if(currentTemplateComponent2 != null) {
        String childTemplateName = "ivl";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new IssueVotersList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new IssueVotersList_HtmlTemplateComponent(childTemplateParameters2);
      }
      
      
      
      
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }
  /**
   * Uses the thread's current session when it is the executor's own session; otherwise it opens
   * one with prolog, calls start, and always calls epilog in the finally block.
   */
  public void refreshWatchersList() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    // For example, when no session is bound to the thread (txSession is null), prolog opens one
    // and this method owns the whole transaction.
    if(txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // Looks up the child registered as "iwl" and passes the HTML from HtmlTemplate.refresh for
      // it to Widget.addCommandResponseSafe.
      Widget.addCommandResponseSafe(((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("iwl")), HtmlTemplate.refresh(((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("iwl"))));
    } catch (Throwable ex) {
      // When this method owns the transaction, the executor handles the error and
      // DoNothingException is thrown in its place; otherwise runtime exceptions are rethrown as
      // they are and checked ones are wrapped.
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor) {
        // epilog receives the session that prolog returned, closing the same session this call
        // opened.
        txExecutor.epilog(txSession);
      }
    }
  }
}
