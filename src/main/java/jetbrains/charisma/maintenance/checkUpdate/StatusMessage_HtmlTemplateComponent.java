/*
 * Renders the update-check status block as a div whose content comes from the UpdateCheckResult in
 * the template parameter "result". When an update is available, it writes an infoNote paragraph
 * with the escaped message, a Download link when a URL is present, and advice on the license's
 * free-update end when the build is newer than that end. Otherwise it writes only the escaped
 * message. A progress line follows whenever the "updateChecker" bean reports a check in progress.
 * Indentation rises after each block's opening tag and falls before its closing tag.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class StatusMessage_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller, parent, name and parameter map
   * they pass; a missing controller or parent goes to the superclass as null, and the last two fix
   * the name to "StatusMessage".
   */
  public StatusMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StatusMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StatusMessage_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StatusMessage_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public StatusMessage_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatusMessage", templateParameters);
  }

  public StatusMessage_HtmlTemplateComponent() {
    super(null, null, "StatusMessage");
  }

  /**
   * "result" is read from the current template component's parameters rather than from
   * __rootMap__.
   */
  protected void renderTemplate(Map<String, Object> __rootMap__, TBuilderContext builderContext) {

    // 0/ HTML tag rendering
    // div
    // 0a/ html label
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("status"));

    // Set before the early return below, so both the hidden and the full rendering register this
    // id as the refresh target.
    setRefreshElementId(id);

    // When tryRenderHidden reports that it handled the element, nothing else is written.
    if (tryRenderHidden(__rootMap__, builderContext, id)) {
      return;
    }

    // 0b/ html component declaration
    builderContext.appendIndent();
    // The cn attribute carries the component's reference path for "status"; only the id attribute
    // value is HTML-escaped.
    builderContext.append(("<div"));

    // 0c/  component name reference
    builderContext.append((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("status") + "\""));

    // 0e/  other attributes
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    // 0f/  html:id attribute
    builderContext.append((" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("status"))) + "\""));

    // Content is indented one level deeper until the matching decrease before the closing div.
    builderContext.append((">"));
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // 1/  rendering content
    if (((UpdateCheckResult) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getUpdateAvailable()) {

      // html tag p
      builderContext.appendIndent();
      // This branch runs only when the result reports an available update.
      builderContext.append(("<p"));

      builderContext.append((" class=\"infoNote\""));

      builderContext.append((">"));
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // The message, and below it the download URL, are HTML-escaped before output.
      builderContext.append(HtmlStringUtil.html(((UpdateCheckResult) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getMessage()));
      builderContext.appendNewLine();
      // StringUtils.isNotEmpty rejects both null and "", so the link is left out in either case.
      if (StringUtils.isNotEmpty(((UpdateCheckResult) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDownloadUrl())) {
        // html tag a
        builderContext.appendIndent();
        builderContext.append(("<a"));

        builderContext.append((" href=\"" + HtmlStringUtil.html(((UpdateCheckResult) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDownloadUrl()) + "\""));

        builderContext.append((">"));

        builderContext.append(("Download"));

        builderContext.append(("</a>"));

        // html tag a ended
        builderContext.appendNewLine();
      }

      // Both conditions must hold: the release date is not null, and the free-update end is
      // strictly earlier than the release date at millisecond precision. For example, an end on
      // day 10 and a release on day 20 show the advice, while equal instants do not.
      if ((DateTimeOperations.compare(((UpdateCheckResult) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDate(), CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(CharismaLicenseChecker.getLicenseFreeUpdateEnd(), CompareType.LT, ((UpdateCheckResult) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDate(), DateTimeFieldType.millisOfSecond()))) {
        // html tag div
        builderContext.appendIndent();
        // This div is written inside the infoNote paragraph opened above.
        builderContext.append(("<div"));

        builderContext.append((" class=\"info-advice\""));

        builderContext.append((">"));
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("Your license allows free updates till ");
        builderContext.appendNewLine();
        // Both dates are converted to the current user's time zone, printed with the "humanDate"
        // formatter, and escaped.
        builderContext.appendIndent();
        // dateTimePrint
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(CharismaLicenseChecker.getLicenseFreeUpdateEnd(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("and new build was released at ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // dateTimePrint
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((UpdateCheckResult) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDate(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append(("</div>"));

        // html tag div ended
        builderContext.appendNewLine();

      }

      // Closes the infoNote paragraph opened at the start of this branch.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append(("</p>"));

      // html tag p ended
      builderContext.appendNewLine();

    } else {

      // With no update available, only the escaped message is written, with no wrapping paragraph.
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((UpdateCheckResult) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getMessage()));
      builderContext.appendNewLine();

    }
    // This check is independent of the result, so the progress line can follow either branch
    // whenever the checker bean reports a check in progress.
    if (((UpdateChecker) ServiceLocator.getBean("updateChecker")).isChecking()) {

      // html tag p
      builderContext.appendIndent();
      builderContext.append(("<p"));

      builderContext.append((">"));
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // html tag span
      builderContext.appendIndent();
      // The empty span only carries the progress-icon class.
      builderContext.append(("<span"));

      builderContext.append((" class=\"progress-icon\""));

      builderContext.append((">"));

      builderContext.append(("</span>"));

      // html tag span ended
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("Checking for update...");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append(("</p>"));

      // html tag p ended
      builderContext.appendNewLine();

    }

    // Matches the increaseIndent after the outer div's opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(("</div>"));

    // html tag div ended
    builderContext.appendNewLine();

  }

}
