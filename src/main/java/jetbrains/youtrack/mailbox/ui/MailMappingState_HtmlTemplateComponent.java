/*
 * Renders one table cell showing the live state of a mail mapping's mailbox. The mapping entity is
 * read from the "m" template parameter, and the cell's id and p0 attribute are both derived from
 * it. The "mailboxLifecycle" bean is asked whether the mapping's "mailbox" association is running.
 * If it is, a loader image and the bean's status text are written; otherwise the cell is left
 * empty.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MailMappingState_HtmlTemplateComponent extends TemplateComponent {

  public MailMappingState_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailMappingState_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MailMappingState_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailMappingState_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or action controller, the template name is fixed to "MailMappingState".
   */
  public MailMappingState_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "MailMappingState", templateParameters);
  }

  public MailMappingState_HtmlTemplateComponent() {
    super(null, null, "MailMappingState");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id combines the "state" label with the mapping entity in "m", so each mapping
    // row gets its own refresh target. An "id" request parameter, if present, is used in
    // preference.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("state"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    setRefreshElementId(id);
    // When tryRenderHidden has already handled this id, the cell is not written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("state"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the mapping entity converted to text by "typeConvertManager" and HTML-escaped, so
    // the cell identifies which mapping it belongs to.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("state"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The mailbox is reached through the mapping's to-one "mailbox" association. The cell gets
    // content only while the lifecycle bean reports that mailbox as running.
    if (((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isRunning(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")), "mailbox"))) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // The loader image URI comes from a classpath resource, and the status text after it is
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
      builderContext.append("\"");
      builderContext.append("/> ");
      builderContext.append(HtmlStringUtil.html(((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).getStatus(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")), "mailbox"))));
      builderContext.appendNewLine();
    }
    // This decrease matches the increaseIndent written after the opening td, whether or not the
    // running branch wrote anything.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }
}
