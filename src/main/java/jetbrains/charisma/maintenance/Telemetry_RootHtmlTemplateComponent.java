/*
 * Renders an administrator-only status panel headed "Telemetry" as an HTML table of live figures:
 * JVM processors and memory, uptime, online users and sessions, database and text index sizes,
 * cache counts and hit rates, transaction and request rates, and job queue sizes. Every figure is
 * read from the runtime, a static accessor or a bean fetched from ServiceLocator while the markup
 * is written, so nothing is cached between renders. A hidden "ticker" span is written inside the
 * panel, and the handler registered in initEventHandlers answers its "tick" event with a refresh
 * of this component, which runs renderTemplate again. The executor created in createExecutor is
 * the one getCurrentUserActionJobMessage uses to read the current user action job inside a
 * transaction.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.main.SessionManager;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormat;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "Telemetry" page; it keeps no state of its own beyond what
 * TemplateComponent holds, such as the executor and the refresh element id.
 */
public class Telemetry_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-component constructor: no action controller is passed, and the parent, template name and
   * parameters go straight to TemplateComponent.
   */
  public Telemetry_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the constructor above, but without template parameters.
   */
  public Telemetry_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor driven by an action controller and with no parent;
   * initTemplateParameters returns a fresh map when a controller is present.
   */
  public Telemetry_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Passes both the controller and the parent through, for a component that has both.
   */
  public Telemetry_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor that fixes the template name to "Telemetry".
   */
  public Telemetry_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Telemetry", templateParameters);
  }

  /**
   * Standalone constructor with the fixed "Telemetry" name and no parameters.
   */
  public Telemetry_RootHtmlTemplateComponent() {
    super(null, null, "Telemetry");
  }

  /**
   * Binds the "tick" event of the "ticker" widget, the hidden span written at the end of
   * renderTemplate, so the panel can refresh itself.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Adds a refresh of this whole component as the command response, which re-renders the
        // element whose id renderTemplate passed to setRefreshElementId.
        Widget.addCommandResponseSafe(Telemetry_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Telemetry_RootHtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Sets up the executor that getCurrentUserActionJobMessage reads from the protected executor
   * field, so this must have run before that method is called.
   */
  @Override
  protected void createExecutor() {
    // A per-request executor, so each render gets transaction handling scoped to the current
    // request.
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Puts "Telemetry" under "title" in the layout parameter map, replacing any title already there.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Telemetry");
  }

  /**
   * Access test for the page: the current resident is resolved as a "User" entity and must hold
   * ADMIN_APP.
   */
  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // The same resident is passed both to resolve the user and as the second argument of
    // hasPermission.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  /**
   * Writes the whole panel in document order; each row is a label cell and a value cell, and each
   * value is escaped with HtmlStringUtil.html before it is appended.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id comes from the "id" parameter, with the systemPanel's full labeled input name
    // passed as the second argument.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("systemPanel"));
    // Records this id as the element a refresh replaces, so a tick refresh swaps only this div.
    setRefreshElementId(id);
    // If tryRenderHidden reports that it handled the render, nothing more is written for this
    // call.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The outer div carries the systemPanel ref path in "cn", the template parameter attributes
    // and the checked id; its closing tag is the last thing written.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("systemPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("systemPanel"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indent changes only shape the output text, but each increaseIndent is matched by a
    // decreaseIndent before the matching closing tag, which keeps nested tags aligned.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Available processors");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Number of processors the JVM reports as available to it.
    builderContext.append(HtmlStringUtil.html(Runtime.getRuntime().availableProcessors()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Available memory");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // maxMemory is the most heap the JVM will try to use, which is what this page labels
    // "Available memory".
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatMemorySize(Runtime.getRuntime().maxMemory())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Allocated memory");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // totalMemory is the heap currently reserved by the JVM, shown as "Allocated memory".
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Used memory");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Used heap is reserved minus free, so 512 MB allocated with 200 MB free shows as 312 MB.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Uptime");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Period(long) takes the value as milliseconds and fills only the time fields, so a two-day
    // uptime prints as 48 hours rather than as days.
    builderContext.append(HtmlStringUtil.html(PeriodFormat.getDefault().print(new Period(MaintenanceUtil.getUptime()))));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" (started at");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The start time is shifted into the current user's time zone and printed with Joda's full
    // date-time format.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(MaintenanceUtil.getStartTime(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDateTime(), null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(")");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Online users");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Users: ");
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each session figure fetches the "sessionManager" bean and calls it separately, so the
    // figures in this cell come from separate calls rather than one snapshot.
    builderContext.append(HtmlStringUtil.html(((SessionManager) ServiceLocator.getBean("sessionManager")).getUsersCount()));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" (max is ");
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The highest user count recorded, followed by the date it was reached.
    builderContext.append(HtmlStringUtil.html(((SessionManager) ServiceLocator.getBean("sessionManager")).getMaxUsersCountEver()));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(", ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // That date is shown in the current user's time zone using the "optimalPrecise" formatter from
    // DateFormats.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((SessionManager) ServiceLocator.getBean("sessionManager")).getMaxUsersCountEverDate(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(")");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Sessions: ");
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Session count, on its own line after a line break.
    builderContext.append(HtmlStringUtil.html(((SessionManager) ServiceLocator.getBean("sessionManager")).getSessionsCount()));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Windows: ");
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Window count, the last figure in the online users cell.
    builderContext.append(HtmlStringUtil.html(((SessionManager) ServiceLocator.getBean("sessionManager")).getWindowsCount()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Database size (without blobs)");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The entity store's size as formatDiskSpace renders it; the label notes that blobs are not
    // included.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatDiskSpace(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getStoreSize())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Text index size");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Size of the text index store, formatted the same way as the database size.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatDiskSpace(((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getStoreSize())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Database background threads");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Thread count of the shared asynchronous store processor, read from its singleton instance.
    builderContext.append(HtmlStringUtil.html(EntityStoreSharedAsyncProcessor.getInstance().getThreadCount()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Pending asynchronous jobs");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Jobs still waiting in that same shared processor.
    builderContext.append(HtmlStringUtil.html(EntityStoreSharedAsyncProcessor.getInstance().pendingJobs()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Number of cached results in the database queries cache");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Number of results held in the entity store's iterable cache.
    builderContext.append(HtmlStringUtil.html(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().count()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Database queries cache hit rate");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The cache reports its hit rate as a fraction, which formatFractionInPercents turns into a
    // percentage string.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().hitRate())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Number of cached results in query counts cache");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Count and hit rate of the query counts cache come from the "sizeUtil" bean, not from the
    // entity store.
    builderContext.append(HtmlStringUtil.html(((SizeUtil) ServiceLocator.getBean("sizeUtil")).count()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Query counts cache hit rate");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The hit rate fraction from "sizeUtil" is formatted the same way as the query cache rate
    // above.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(((SizeUtil) ServiceLocator.getBean("sizeUtil")).hitRate())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Blob strings cache hit rate");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Hit rate of the blob vault's string content cache, formatted as a percentage.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getBlobVault().getStringContentCacheHitRate())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Total transactions");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Transaction count as reported by the entity store.
    builderContext.append(HtmlStringUtil.html(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getTransactionCount()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Transactions per second");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Transaction rate from the store, passed through formatFraction.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFraction(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getTransactionsPerSecond())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr class=\"odd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Requests per second");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Request rate comes from a static accessor on MainServlet, so no bean lookup is needed.
    builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFraction(MainServlet.getRequestsPerSecond())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Notification Analyzer Queue Size");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Queue size is the sum of immediate and timed pending jobs, so 3 pending and 2 timed jobs
    // show as 5.
    builderContext.append(HtmlStringUtil.html(((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).pendingJobs() + ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).pendingTimedJobs()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>Notification Sender Queue Size");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The notification sender queue is summed the same way, from the "notificationJobProcessor"
    // bean.
    builderContext.append(HtmlStringUtil.html(((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).pendingJobs() + ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).pendingTimedJobs()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>User Action Job Processor Queue Size");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The user action queue is summed the same way, and the name of the job now running is written
    // under it.
    builderContext.append(HtmlStringUtil.html(((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("userActionJobProcessor")).pendingJobs() + ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("userActionJobProcessor")).pendingTimedJobs()));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Goes through the current template component cast to this class, which runs
    // getCurrentUserActionJobMessage inside a transaction.
    builderContext.append(HtmlStringUtil.html(((Telemetry_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCurrentUserActionJobMessage()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The ticker span is the widget whose "tick" event initEventHandlers handles; the "hidden"
    // class keeps it out of view.
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ticker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ticker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The interval attribute is 3000 converted to text by the "typeConvertManager" bean.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(3000)));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append(">");
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns a line naming the user action job now running, or a fixed message when none runs,
   * reading the job container under a store transaction.
   */
  public String getCurrentUserActionJobMessage() {
    ITransactionExecutor transactionExecutor = executor;
    // The session bound to this thread, which may be null when no transaction is open here.
    final TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // reuse the executor's session if this thread already runs in it, otherwise open a new transaction
    boolean useExecutor = transactionSession == null || transactionSession != transactionExecutor.getSession();
    // When a new transaction is needed, prolog supplies its session; otherwise the thread's
    // existing session is kept and no new one is started.
    final TransientStoreSession session = useExecutor ? transactionExecutor.prolog() : transactionSession;
    try {
      if (useExecutor) {
        // start runs only for a transaction opened here, so a reused session is never started
        // twice.
        transactionExecutor.start();
      }
      String currentJobName = ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getCurrentJobName();
      // A null job name is the only case that gives the "no executing job" message.
      if (currentJobName != null) {
        return "Current job name: " + currentJobName;
      } else {
        return "There is no executing job.";
      }
    } catch (Throwable ex) {
      // For a transaction opened here, the executor handles the failure first and
      // DoNothingException is thrown in place of the original error.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog closes only the transaction this method opened, and runs on every exit path, return
      // or throw alike.
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * With an action controller the component starts from a new empty StringHashMap; without one it
   * takes the parameters chosen by TemplateComponent.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
