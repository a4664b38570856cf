/*
 * Renders a status box saying that a database backup is running, with a spinner image and the
 * backup's start time. The before-render handler reads the backup start ticks from the
 * persistentEntityStore bean into backupElapsed. renderTemplate then prints that value in the
 * current user's time zone using the "secondsAgo" formatter. The div carries the ref path for
 * "backupProgress" in its cn attribute, and an id built from the labeled "backupProgress" input
 * name. That same name drives the refresh element id, so the box can be re-rendered in place.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BackupProgress_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the value of getBackupStartTicks, not a duration. It is refreshed before every render
   * and converted as a point in time below.
   */
  private Long backupElapsed;

  public BackupProgress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupProgress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupProgress_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BackupProgress_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupProgress_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupProgress", templateParameters);
  }

  public BackupProgress_HtmlTemplateComponent() {
    super(null, null, "BackupProgress");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Reading the ticks before rendering means every render shows the start time the store
        // reports at that moment.
        BackupProgress_HtmlTemplateComponent.this.backupElapsed = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getBackupStartTicks();
      }
    };
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id parameter is looked up with the labeled "backupProgress" input name as its second
    // argument. setRefreshElementId registers the result. If tryRenderHidden handles the render,
    // the div is not written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupProgress"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupProgress"));
    builderContext.append("\"");
    // The template parameter attributes are added between cn and id, just as on other elements
    // tagged with a ref path.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupProgress"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img");
    builderContext.append(" src=\"");
    // The spinner is the classpath resource "images/loader.gif", drawn at 16 by 16 with a tooltip
    // that repeats the status.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(16));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(16));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html("Loading"));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Database backup is in progress"));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The leading space separates the text from the image on the same line. The time printed after
    // it depends entirely on the "secondsAgo" formatter.
    builderContext.append(" Database backup is in progress since ");
    builderContext.append(HtmlStringUtil.html(
      DateTimeOperations.print(DateTimeOperations.convert(backupElapsed, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("secondsAgo"), null)
    ));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
