/*
 * Renders an HTML table of backup files taken from the "backupFiles" template parameter. Each file
 * gets one row with a download link, its last-modified time in the current user's time zone, a
 * rounded size and a remove link. The before-render handler resets the shared odd flag first. Then
 * renderTemplate writes the header and loops over the files, calling isOdd once per row, and each
 * call flips that flag so the "odd" class appears on every second row. isOdd does the flip inside
 * the component's executor whenever the thread's session is not the executor's own.
 */
package jetbrains.charisma.maintenance;

import java.io.File;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BackupFileList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping flag shared between the before-render handler and isOdd. It starts each render as
   * true, and each isOdd call flips it before returning it. Three rows therefore get classes "",
   * "odd" and "" in that order.
   */
  private Boolean odd;

  /**
   * Each constructor passes null for whichever of action controller and parent it does not take.
   * The two that take no template name use "BackupFileList".
   */
  public BackupFileList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupFileList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupFileList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BackupFileList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupFileList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupFileList", templateParameters);
  }

  public BackupFileList_HtmlTemplateComponent() {
    super(null, null, "BackupFileList");
  }

  /**
   * Resetting odd here makes every render start striping from the same state, so the first row
   * never carries the "odd" class.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        BackupFileList_HtmlTemplateComponent.this.odd = true;
      }
    };
  }

  /**
   * isOdd reads this executor to decide whether it must open and close its own transaction around
   * the flag flip.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is read from the "backupFileList" parameter and registered as the refresh
    // element. If tryRenderHidden reports that it handled the render, nothing else is written.
    String id = ParameterUtil.getParameterString("backupFileList");
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" class=\"");
    builderContext.append("table");
    builderContext.append("\"");
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("backupFileList")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The first column group covers the Backup and Date columns. The second gives the Size and
    // action columns a 12% width.
    builderContext.appendIndent();
    builderContext.append("<col");
    builderContext.append(" span=\"");
    builderContext.append("2");
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col");
    builderContext.append(" span=\"");
    builderContext.append("2");
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append("12%");
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<thead");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">");
    builderContext.append("Backup");
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">");
    builderContext.append("Date");
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">");
    builderContext.append("Size");
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">");
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tbody");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "backupFiles" parameter is cast unchecked to an Iterable of File, so it must hold File
    // elements. A null value makes this loop throw NullPointerException, and an empty iterable
    // leaves the tbody empty.
    for (File file : (Iterable<File>) (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("backupFiles")) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(" class=\"");
      // isOdd flips state on every call, so it must be called exactly once per row. Any extra call
      // during the render shifts the striping of all later rows.
      if (((BackupFileList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
        builderContext.append("odd");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The link targets the "BackupFile" dispatch action, with the file's bare name as the
      // "fileName" query parameter converted by the typeConvertManager bean. The finished URL is
      // HTML-escaped before it goes into the attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("BackupFile", "fileName", new QueryParameter("fileName", file.getName(), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(file.getName()));
      builderContext.append("</a>");
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      // lastModified milliseconds are converted into the current user's time zone and printed with
      // the "humanDateTime" formatter.
      builderContext.append(HtmlStringUtil.html(
        DateTimeOperations.print(DateTimeOperations.convert(file.lastModified(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)
      ));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Sizes below 1024 are shown in bytes, those below 1048576 in whole kilobytes and the rest
      // in whole megabytes, truncating by integer division. For example, 1536 bytes shows as "1
      // kB" and 5000000 bytes as "4 MB".
      if (file.length() < 1024) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(file.length()));
        builderContext.append("&nbsp;b");
        builderContext.appendNewLine();
      } else if (1024 <= file.length() && file.length() < 1048576) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(file.length() / 1024));
        builderContext.append("&nbsp;kB");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(file.length() / 1048576));
        builderContext.append("&nbsp;MB");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      // The cn attribute carries this component's ref path for "remove", and p0 carries the file
      // name as converted by typeConvertManager. That pair, plus the template parameter attributes
      // added next, is what ties the link to the remove handling.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(file.getName())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id combines the labeled "remove" input name with the file name, so each row's link
      // gets its own id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), file.getName())));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Delete backup file"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // javascript:void(0) keeps a click from navigating the page.
      builderContext.append("javascript:void(0)");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("remove");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Flips odd and returns the new value. When the thread has no session, or has one that is not
   * the executor's, it opens one with prolog and start, and epilog in finally always closes it.
   * Failures inside that own session go to handleException and then surface as DoNothingException.
   * Failures inside an inherited session are rethrown unchanged if they are RuntimeExceptions and
   * wrapped in RuntimeException otherwise.
   */
  public boolean isOdd() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      this.odd = !(this.odd);
      return this.odd;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
