/*
 * Builds the body of a database backup report: a header line with the configured base URL, then
 * either a success line or the failure message with a nested ExceptionDump component. The only
 * state is the throwable t, set through append$T or the static set$T before rendering; null means
 * the backup succeeded. renderTemplate writes the text and builds the dump child.
 * doBuildComponentTree creates that same child without writing anything, and only when t is
 * non-null, so the component tree matches what is rendered.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.errors.ExceptionDump_HtmlTemplateComponent;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BackupStatus_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Null selects the success branch. Any non-null value selects the failure branch and is handed
   * to ExceptionDump as parameter "t".
   */
  private Throwable t;

  public BackupStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupStatus_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BackupStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupStatus", templateParameters);
  }

  public BackupStatus_HtmlTemplateComponent() {
    super(null, null, "BackupStatus");
  }

  /**
   * Fluent setter that returns this, so creation and configuration chain in one expression, e.g.
   * new BackupStatus_HtmlTemplateComponent().append$T(e).
   */
  public BackupStatus_HtmlTemplateComponent append$T(Throwable t) {
    this.t = t;
    return this;
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("Database backup status report from ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // baseUrl is read from the NotificationsConfigImpl instance with a null default and is
    // HTML-escaped before being written.
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "baseUrl", String.class, null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    if (t != null) {
      builderContext.appendIndent();
      builderContext.append("Exception while performing database backup:");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The exception message is HTML-escaped before it is written.
      builderContext.append(HtmlStringUtil.html(t.getMessage()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      {
        // The child receives the throwable under "t". An old "ExceptionDump" child is reused with
        // fresh parameters when the context still holds one; otherwise a new child is created
        // under the current component.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("t", t);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ExceptionDump";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the dump has no parent, and its parameters are set after
          // construction.
          childTemplateComponent = new ExceptionDump_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set and the child is registered before it is built, so it becomes part
        // of this component's tree.
        childTemplateComponent.setRefName("ExceptionDump");
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("Database backup completed successfuly.");
      builderContext.appendNewLine();
    }

  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // Same condition as the render branch, so a report for a successful backup builds no children.
    if (t != null) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("t", t);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ExceptionDump";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // A parentless child is created through the Map constructor here, whereas renderTemplate
          // uses the no-argument constructor and then sets parameters.
          childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }

  }

  /**
   * Null-safe accessor: it returns null for a null instance as well as when no throwable was set.
   */
  public static Throwable get$T(BackupStatus_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.t;
    }
    return null;
  }

  /**
   * Returns the stored value. For a null instance nothing is stored and null is returned, whatever
   * value was passed.
   */
  public static Throwable set$T(BackupStatus_HtmlTemplateComponent instance, Throwable value) {
    if (instance != null) {
      instance.t = value;
      return value;
    }
    return null;
  }

}
