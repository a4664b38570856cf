package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Table cell with the state of mailbox "ms": a loader and the live status while it is fetched,
 * otherwise the status of the last fetch and when it was.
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

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity mailbox = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ms");
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("state"), mailbox);
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    MailboxLifecycle lifecycle = (MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle");
    builderContext.appendIndent();
    builderContext.append("<td id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("state"), mailbox)));
    builderContext.append("\">");
    if (lifecycle.isRunning(mailbox)) {
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
      builderContext.append("\"/> ");
      builderContext.append(HtmlStringUtil.html(lifecycle.getStatus(mailbox)));
    } else {
      String status = (String) PrimitiveAssociationSemantics.get(mailbox, "status", String.class, null);
      Long lastFetch = (Long) PrimitiveAssociationSemantics.get(mailbox, "lastFetch", null);
      if (status != null) {
        builderContext.append(HtmlStringUtil.html(status));
      }
      if (lastFetch != null) {
        Entity me = CurrentUserResidence.getResident();
        builderContext.append(" <span class=\"lightText\">");
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(lastFetch, ((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).getTimeZone(me)), DateTimeFormat.shortDateTime(), null)));
        builderContext.append("</span>");
      }
    }
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }
}
