/*
 * Renders one mailbox's status text as a span that the page can refresh in place. Every
 * constructor passes its arguments to TemplateComponent. The ones without a template name use
 * "MailboxState", and the ones without a controller or parent pass null. renderTemplate reads the
 * mailbox entity from the "ms" parameter.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The last status message of the mailbox "ms"; the mailbox list refreshes it while fetching.
 */
public class MailboxState_HtmlTemplateComponent extends TemplateComponent {
  public MailboxState_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailboxState_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MailboxState_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailboxState_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MailboxState_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailboxState", templateParameters);
  }

  public MailboxState_HtmlTemplateComponent() {
    super(null, null, "MailboxState");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The element id is built from the "id" parameter and this component's labeled name
    // "mailboxState". Registering it as the refresh element lets a refresh replace this span.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("mailboxState"));
    setRefreshElementId(id);
    builderContext.append("<span id=\"");
    // checkId receives the same "id"/"mailboxState" pair, and its result is HTML-escaped before it
    // goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("mailboxState"))));
    builderContext.append("\" class=\"mailbox-state\">");
    // A missing status renders as an empty span. The text is escaped, so markup in a status
    // message shows literally.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) templateParameters.get("ms"), "status", String.class, "")));
    builderContext.append("</span>");
  }
}
