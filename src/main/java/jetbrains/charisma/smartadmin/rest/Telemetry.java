/*
 * Takes a snapshot of server health for the admin REST API. It covers JVM processor and memory
 * figures, uptime and start time, database worker threads and queued jobs, cache sizes and hit
 * rates, transaction counts and request rate, and online users as a child element. Every field is
 * filled by its initializer, which Java runs on each construction, including the no-arg one JAXB
 * uses, so a new instance always holds fresh readings. The readings are taken one after another in
 * field order, not atomically. Memory sizes, rates and uptime are preformatted strings, not raw
 * numbers.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

@XmlRootElement(name = "telemetry")
@XmlType(name = "Telemetry", propOrder = {"onlineUsers", "requestsPerSecond", "transactionsPerSecond", "totalTransactions", "blobStringsCacheHitRate", "queryCountsCacheHitRate", "cachedResultsCountInQueryCountsCache", "databaseEntitiesCacheHitRate", "databaseQueriesCacheHitRate", "cachedResultsCountInDBQueriesCache", "pendingAsyncJobs", "databaseBackgroundThreads", "startedTime", "uptime", "usedMemory", "allocatedMemory", "availableMemory", "availableProcessors"})
public class Telemetry {
  @XmlAttribute(name = "availableProcessors")
  private int availableProcessors = evalAvailableProcessors();

  @XmlAttribute(name = "availableMemory")
  private String availableMemory = evalAvailableMemory();

  @XmlAttribute(name = "allocatedMemory")
  private String allocatedMemory = evalAllocatedMemory();

  @XmlAttribute(name = "usedMemory")
  private String usedMemory = evalUsedMemory();

  @XmlAttribute(name = "uptime")
  private String uptime = evalUptime();

  @XmlAttribute(name = "startedTime")
  private Long startedTime = evalStartedTime();

  @XmlAttribute(name = "databaseBackgroundThreads")
  private int databaseBackgroundThreads = evalDatabaseBackgroundThreads();

  @XmlAttribute(name = "pendingAsyncJobs")
  private int pendingAsyncJobs = evalPendingAsyncJobs();

  @XmlAttribute(name = "cachedResultsCountInDBQueriesCache")
  private int cachedResultsCountInDBQueriesCache = evalCachedResultsCountInDBQueriesCache();

  @XmlAttribute(name = "databaseQueriesCacheHitRate")
  private String databaseQueriesCacheHitRate = evalDatabaseQueriesCacheHitRate();

  @XmlAttribute(name = "databaseEntitiesCacheHitRate")
  private String databaseEntitiesCacheHitRate = evalDatabaseEntitiesCacheHitRate();

  @XmlAttribute(name = "cachedResultsCountInQueryCountsCache")
  private int cachedResultsCountInQueryCountsCache = evalCachedResultsCountInQueryCountsCache();

  @XmlAttribute(name = "queryCountsCacheHitRate")
  private String queryCountsCacheHitRate = evalQueryCountsCacheHitRate();

  @XmlAttribute(name = "blobStringsCacheHitRate")
  private String blobStringsCacheHitRate = evalBlobStringsCacheHitRate();

  @XmlAttribute(name = "totalTransactions")
  private long totalTransactions = evalTotalTransactions();

  @XmlAttribute(name = "transactionsPerSecond")
  private String transactionsPerSecond = evalTransactionsPerSecond();

  @XmlAttribute(name = "requestsPerSecond")
  private String requestsPerSecond = evalRequestsPerSecond();

  // This is the only field written as a child element; every other field becomes an attribute of
  // the telemetry element.
  @XmlElement(name = "onlineUsers")
  private OnlineUsers onlineUsers = evalOnlineUsers();

  public Telemetry() {
  }

  public int getAvailableProcessors() {
    return this.availableProcessors;
  }

  public String getAvailableMemory() {
    return this.availableMemory;
  }

  public String getAllocatedMemory() {
    return this.allocatedMemory;
  }

  public String getUsedMemory() {
    return this.usedMemory;
  }

  public String getUptime() {
    return this.uptime;
  }

  public Long getStartedTime() {
    return this.startedTime;
  }

  public int getDatabaseBackgroundThreads() {
    return this.databaseBackgroundThreads;
  }

  public int getPendingAsyncJobs() {
    return this.pendingAsyncJobs;
  }

  public int getCachedResultsCountInDBQueriesCache() {
    return this.cachedResultsCountInDBQueriesCache;
  }

  public String getDatabaseQueriesCacheHitRate() {
    return this.databaseQueriesCacheHitRate;
  }

  public String getDatabaseEntitiesCacheHitRate() {
    return this.databaseEntitiesCacheHitRate;
  }

  public int getCachedResultsCountInQueryCountsCache() {
    return this.cachedResultsCountInQueryCountsCache;
  }

  public String getQueryCountsCacheHitRate() {
    return this.queryCountsCacheHitRate;
  }

  public String getBlobStringsCacheHitRate() {
    return this.blobStringsCacheHitRate;
  }

  public long getTotalTransactions() {
    return this.totalTransactions;
  }

  public String getTransactionsPerSecond() {
    return this.transactionsPerSecond;
  }

  public String getRequestsPerSecond() {
    return this.requestsPerSecond;
  }

  public OnlineUsers getOnlineUsers() {
    return this.onlineUsers;
  }

  private int evalAvailableProcessors() {
    return Runtime.getRuntime().availableProcessors();
  }

  // maxMemory is the ceiling the heap may grow to. totalMemory, used below, is what the JVM has
  // reserved so far.
  private String evalAvailableMemory() {
    return MaintenanceUtil.formatMemorySize(Runtime.getRuntime().maxMemory());
  }

  private String evalAllocatedMemory() {
    return MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory());
  }

  private String evalUsedMemory() {
    // Used memory is the reserved heap minus its free part; for example, 512 MB reserved with 200
    // MB free reports 312 MB. The two Runtime calls are separate reads, so the figure is
    // approximate while other threads allocate.
    return MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
  }

  private String evalUptime() {
    // Joda's Period(long) treats the uptime as milliseconds and fills only hours, minutes, seconds
    // and millis. So 7,384,000 ms prints as words such as "2 hours, 3 minutes and 4 seconds", and
    // a multi-day uptime is expressed in hours.
    return PeriodFormat.getDefault().print(new Period(MaintenanceUtil.getUptime()));
  }

  private Long evalStartedTime() {
    return MaintenanceUtil.getStartTime();
  }

  private int evalDatabaseBackgroundThreads() {
    // This figure and pendingAsyncJobs both come from the same shared async processor singleton,
    // read at different instants.
    return EntityStoreSharedAsyncProcessor.getInstance().getThreadCount();
  }

  private int evalPendingAsyncJobs() {
    return EntityStoreSharedAsyncProcessor.getInstance().pendingJobs();
  }

  private int evalCachedResultsCountInDBQueriesCache() {
    // Each database figure looks up the store again by the bean name persistentEntityStore, so
    // renaming that bean means changing every one of these methods. This count is the number of
    // results held in the entity-iterable cache; that cache's hit rate is read separately below.
    return (((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"))).getEntityIterableCache().count();
  }

  private String evalDatabaseQueriesCacheHitRate() {
    return MaintenanceUtil.formatFractionInPercents((((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"))).getEntityIterableCache().hitRate());
  }

  private String evalDatabaseEntitiesCacheHitRate() {
    return MaintenanceUtil.formatFractionInPercents((((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"))).getEntityCache().hitRate());
  }

  private int evalCachedResultsCountInQueryCountsCache() {
    // The query-count cache figures come from a different bean, sizeUtil, not from the entity
    // store.
    return ((SizeUtil) ServiceLocator.getBean("sizeUtil")).count();
  }

  private String evalQueryCountsCacheHitRate() {
    return MaintenanceUtil.formatFractionInPercents(((SizeUtil) ServiceLocator.getBean("sizeUtil")).hitRate());
  }

  private String evalBlobStringsCacheHitRate() {
    // Reports the hit rate of the blob vault's string-content cache, formatted the same way as the
    // other cache hit rates.
    return MaintenanceUtil.formatFractionInPercents((((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"))).getBlobVault().getStringContentCacheHitRate());
  }

  private long evalTotalTransactions() {
    return (((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"))).getTransactionCount();
  }

  private String evalTransactionsPerSecond() {
    // Per-second rates go through formatFraction, while the hit rates above use
    // formatFractionInPercents.
    return MaintenanceUtil.formatFraction((((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"))).getTransactionsPerSecond());
  }

  private String evalRequestsPerSecond() {
    return MaintenanceUtil.formatFraction(MainServlet.getRequestsPerSecond());
  }

  private OnlineUsers evalOnlineUsers() {
    return new OnlineUsers();
  }
}
