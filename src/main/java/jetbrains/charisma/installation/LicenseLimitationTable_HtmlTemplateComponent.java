/*
 * Builds an HTML table that sets license limits beside actual usage (users, reporters, projects,
 * issues, disk space), followed by rows for guest banning, HTTPS, license expiration and end of
 * free updates. Before each render, the before-render handler reads the license values into fields
 * and recounts usage into a fresh list of Limitation rows. renderTemplate then writes the table
 * from those fields only, so it relies on that handler having run first. Clicking the Update link
 * marks the table active and requests a refresh of the element whose id renderTemplate registered.
 * Row striping comes from isOdd, which flips shared state on every call.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.license.runtime.CharismaLicenseUtil;
import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DiskSpaceManagement;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.closures.runtime._Adapters;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LicenseLimitationTable_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Rows for the counted limits, rebuilt from scratch by the before-render handler on every
   * render, in the order users, reporters, projects, issues, disk space.
   */
  private List<Limitation> limitations;
  /**
   * Striping state flipped by every isOdd call and never reset, so it carries over from one render
   * to the next.
   */
  private boolean odd;
  /**
   * Starts false, which keeps the table's hidden class on; only the updateDiskSpace click handler
   * sets it, and nothing here clears it again.
   */
  private boolean active;
  /**
   * License expiration instant in milliseconds; Long.MAX_VALUE is rendered as "Never" instead of a
   * date.
   */
  private long expirationTime;
  /**
   * End of free updates; when it equals Long.MAX_VALUE the "Free updates till" row is left out
   * entirely.
   */
  private Long freeUpdateEnd;
  private boolean hostedSolution;
  /**
   * Decides whether the Ban Guest row reads "Forbidden" or "Allowed".
   */
  private boolean banGuestForbidden;
  /**
   * Decides whether the Https row reads "enabled" or "disabled".
   */
  private boolean httpsEnabled;

  public LicenseLimitationTable_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String controlId, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, controlId, parameters);
  }

  public LicenseLimitationTable_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String controlId) {
    super(null, parentTemplateComponent, controlId);
  }

  public LicenseLimitationTable_HtmlTemplateComponent(TemplateActionController actionController, String controlId, Map<String, Object> parameters) {
    super(actionController, null, controlId, parameters);
  }

  public LicenseLimitationTable_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String controlId, Map<String, Object> parameters) {
    super(actionController, parentTemplateComponent, controlId, parameters);
  }

  /**
   * The constructors without a controlId fall back to "LicenseLimitationTable" as the control id;
   * the others pass through whichever of action controller and parent they get, with null for the
   * one they lack.
   */
  public LicenseLimitationTable_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "LicenseLimitationTable", parameters);
  }

  public LicenseLimitationTable_HtmlTemplateComponent() {
    super(null, null, "LicenseLimitationTable");
  }

  /**
   * Registers two handlers: one refills every field before rendering, and one reacts to clicks on
   * the updateDiskSpace link.
   */
  protected void initEventHandlers() {
    // The adapter turns this value-returning closure into a void handler, so the Limitation
    // returned by the last addElement is discarded.
    beforeRenderHandler = new _Adapters._return_P1_E0_to__void_P1_E0_adapter<Limitation, TBuilderContext>(new _FunctionTypes._return_P1_E0<Limitation, TBuilderContext>() {
      public Limitation invoke(TBuilderContext builderContext) {
        Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
        expirationTime = CharismaLicenseChecker.getLicenseExpirationTime();
        freeUpdateEnd = CharismaLicenseChecker.getLicenseFreeUpdateEnd();
        hostedSolution = CharismaLicenseChecker.checkFlag(LicenseFlags.HOSTED_SOLUTION);
        banGuestForbidden = CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN);
        httpsEnabled = CharismaLicenseChecker.checkFlag(LicenseFlags.HTTPS_ENABLED);
        limitations = ListSequence.fromList(new ArrayList<Limitation>());
        int realNewFormatUsersSize;
        int realNewFormatReportersSize = 0;
        {
          // The counts are taken in a separate transient session: the caller's session, if any, is
          // suspended first and resumed in the outer finally, so the caller gets back the same
          // session whether counting succeeds or throws.
          TransientStoreSession oldSession = DnqUtils.getCurrentTransientSession();
          if (oldSession != null) {
            TransientStoreUtil.suspend(oldSession);
          }
          try {
            TransientStoreSession newSession = DnqUtils.beginTransientSession("initEventHandlers_0", false);
            try {
              // realNewFormatUsersSize is always assigned before use because the catch block
              // always throws, so no path reaches the row building without the count.
              realNewFormatUsersSize = UserImpl.getAllUsersSizeForLicenseCheck();
              realNewFormatReportersSize = UserImpl.getReportersSizeForLicenseCheck();
              // The all-users count includes reporters, so reporters are subtracted to make "User
              // Count" hold only non-reporter users; for example 120 users with 20 reporters gives
              // 100 users and 20 reporters.
              realNewFormatUsersSize -= realNewFormatReportersSize;
            } catch (Throwable ex) {
              TransientStoreUtil.abort(ex, newSession);
              throw new RuntimeException("Actual throws is inside about.");
            } finally {
              TransientStoreUtil.commit(newSession);
            }
          } finally {
            if (oldSession != null) {
              DnqUtils.resumeTransientSession(oldSession);
            }
          }
        }
        // Each Limitation gets a title, the measured value, the licensed maximum from
        // CharismaLicenseChecker and one more bound; the rows appear in the table in the order
        // they are added here.
        ListSequence.fromList(limitations).addElement(new Limitation("User Count", realNewFormatUsersSize, CharismaLicenseChecker.getUserCount(), Integer.MAX_VALUE));
        ListSequence.fromList(limitations).addElement(new Limitation("Reporter Count", realNewFormatReportersSize, CharismaLicenseChecker.getReporterCount(), CharismaLicenseUtil.MAX_REPORTER_PACK_SIZE));
        ListSequence.fromList(limitations).addElement(new Limitation("Project Count", QueryOperations.getSize(QueryOperations.queryGetAll("Project")), CharismaLicenseChecker.getProjectCount(), Integer.MAX_VALUE));
        ListSequence.fromList(limitations).addElement(new Limitation("Issue Count", QueryOperations.getSize(QueryOperations.queryGetAll("Issue")), CharismaLicenseChecker.getIssueCount(), Long.MAX_VALUE));
        // When the licensed disk space equals Integer.MAX_VALUE the storage size is not read and 0
        // is passed; otherwise the byte size is shifted right by 20, giving whole mebibytes, so
        // 5,242,880 bytes becomes 5 and anything under 1,048,576 bytes becomes 0.
        return ListSequence.fromList(limitations).addElement(new Limitation("Disk Space", ((CharismaLicenseChecker.getDiskSpace() == Integer.MAX_VALUE) ? 0 : (((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).getStorageSize() >> 20)), CharismaLicenseChecker.getDiskSpace(), Integer.MAX_VALUE) {
          // Values are kept in mebibytes and multiplied back by 0x100000 to bytes for
          // formatDiskSpace, so 5 is formatted from 5,242,880 bytes; a negative value prints
          // "Unknown" instead.
          public String getPresenation(long value) {
            return ((value < 0) ? "Unknown" : MaintenanceUtil.formatDiskSpace(value * 0x100000));
          }

          @Override
          public long getCurrent() {
            // A current value of 0, from either the unlimited case or storage under one mebibyte,
            // is reported as -1, which the presentation above turns into "Unknown".
            return ((super.getCurrent() == 0) ? -1 : super.getCurrent());
          }

        });
      }
    });
    // On an Update click the cached disk-space data is invalidated only when disk space is
    // limited, since the unlimited case never reads it; the refresh response then triggers a new
    // render that runs the before-render handler again.
    addEventHandler(new TemplateEventHandler(getWidget("updateDiskSpace").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (CharismaLicenseChecker.getDiskSpace() != Integer.MAX_VALUE) {
          ((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).invalidate();
        }
        // Setting active before the refresh is what lets the re-rendered table drop its hidden
        // class.
        active = true;
        Widget.addCommandResponseSafe(LicenseLimitationTable_HtmlTemplateComponent.this, HtmlTemplate.refresh(LicenseLimitationTable_HtmlTemplateComponent.this));
      }
    }
    ));

  }

  protected void createExecutor() {
    // isOdd runs its toggle through this executor, so its transaction handling depends on the
    // executor created here.
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the table markup from the fields filled by the before-render handler, escaping each
   * dynamic value with HtmlStringUtil.html.
   */
  protected void renderTemplate(Map<String, Object> emptyMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" template parameter and falls back to the full labeled
    // input name of "limitations".
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitations"));
    // Registering this id tells a refresh which element to replace, so it must match the id
    // attribute written on the table below.
    setRefreshElementId(id);
    // When tryRenderHidden reports it handled the render, nothing else is written.
    if (tryRenderHidden(emptyMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("limitations"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitations"))));
    builderContext.append("\"");
    builderContext.append(" class=\"table ");
    // The class attribute always contains "table ", with "hidden" added while active is false.
    if (!(active)) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>Parameter</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>Limit</th>");
    builderContext.appendNewLine();
    {
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("Current (");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The Update link carries the updateDiskSpace reference path and id, which is how a click
        // on it reaches the click handler registered in initEventHandlers.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateDiskSpace"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateDiskSpace"))));
        builderContext.append("\"");
        builderContext.append(" style=\"color: lightblue\"");
        builderContext.append(" href=\"javascript:void(0)\">Update</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(")");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    {
      builderContext.appendIndent();
      builderContext.append("<tbody");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // Each limitation row has a title, a limit and a current cell; isOdd is called once for
        // each row written, including the fixed rows after this loop.
        for (Limitation lim : limitations) {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"");
          // The first call of a fresh component returns true, because odd starts false, so the
          // first row gets "odd" and rows alternate from there. Since odd is never reset, the next
          // render starts on the opposite parity whenever the previous one made an odd number of
          // calls: five limitations plus three fixed rows is eight calls, and the optional
          // free-updates row makes it nine.
          if (((LicenseLimitationTable_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
            builderContext.append("odd");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>");
            builderContext.append(HtmlStringUtil.html(lim.getTitle()));
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            builderContext.append("<td>");
            // Rows that are not limited show "Unlimited" in place of a formatted maximum.
            builderContext.append(HtmlStringUtil.html(((lim.isLimited()) ? lim.getPresenation(lim.getMax()) : "Unlimited")));
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            builderContext.append("<td");
            // The current cell is highlighted only for limited rows whose percent is above 1.0.
            if (lim.isLimited() && lim.getPercent() > 1.0f) {
              builderContext.append(" style=\"background-color: #feffd9\"");
            }
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append(HtmlStringUtil.html(lim.getPresenation(lim.getCurrent())));
              builderContext.appendNewLine();
              // The percentage is shown only for limited rows and is skipped when getPercent
              // returns -1.
              if (lim.isLimited() && lim.getPercent() != -1) {
                builderContext.appendIndent();
                builderContext.append("<span class=\"light\">(");
                builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(lim.getPercent())));
                builderContext.append(")</span>");
                builderContext.appendNewLine();
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        if (((LicenseLimitationTable_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<td>Ban Guest</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          // This row and the following fixed rows show no current value, only a non-breaking space
          // in the third cell.
          builderContext.append(HtmlStringUtil.html(((banGuestForbidden) ? "Forbidden" : "Allowed")));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>&nbsp;</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        if (((LicenseLimitationTable_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<td>Https</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.append(HtmlStringUtil.html(((httpsEnabled) ? "enabled" : "disabled")));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>&nbsp;</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        if (((LicenseLimitationTable_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<td>License expiration date</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<b");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Dates are converted into the time zone of the current user's User entity and printed
            // with the "humanDate" formatter; Long.MAX_VALUE skips the conversion and prints
            // "Never".
            builderContext.append(HtmlStringUtil.html(((expirationTime == Long.MAX_VALUE) ? "Never" : DateTimeOperations.print(DateTimeOperations.convert(expirationTime, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null))));
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</b>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>&nbsp;</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        // freeUpdateEnd is unboxed for this comparison; when it equals Long.MAX_VALUE neither the
        // row nor an isOdd call is produced.
        if (freeUpdateEnd != Long.MAX_VALUE) {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"");
          if (((LicenseLimitationTable_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
            builderContext.append("odd");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td>Free updates till</td>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<td>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<b");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(freeUpdateEnd, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</b>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<td>&nbsp;</td>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Flips odd and returns its new value, running the flip inside a transaction from executor.
   */
  public boolean isOdd() {
    ITransactionExecutor _theXTransactionExecutor = executor;
    TransientStoreSession _curSession = _theXTransactionExecutor.getThreadSession();
    boolean _newSession;
    // A new transaction is opened only when the thread has no session or its session is not the
    // executor's own; otherwise the current one is reused, and start and epilog run only for the
    // new one.
    if (_curSession == null || _curSession != _theXTransactionExecutor.getSession()) {
      _curSession = _theXTransactionExecutor.prolog();
      _newSession = true;
    } else {
      _newSession = false;
    }
    try {
      if (_newSession) {
        _theXTransactionExecutor.start();
      }
      return odd = !(odd);
    } catch (Throwable _ex) {
      // Failures in a transaction opened here go to the executor's handleException and end with
      // DoNothingException; inside a reused session they propagate, with checked throwables
      // wrapped in RuntimeException.
      if (_newSession) {
        _theXTransactionExecutor.handleException(_ex);
        throw new DoNothingException();
      } else {
        if (_ex instanceof RuntimeException) {
          throw (RuntimeException) _ex;
        }
        throw new RuntimeException(_ex);
      }
    } finally {
      if (_newSession) {
        _theXTransactionExecutor.epilog(_curSession);
      }
    }
  }

}
