/*
 * Runs an update check as a background job and publishes the outcome to listeners. checkForUpdate
 * submits a job through the job container; the job asks UpdateRest for a build newer than the
 * fixed build number on a channel chosen from configuration, sending license counts as parameters.
 * The job stores the result through setRecentResult, which notifies every listener on the job's
 * thread. The job container, update client, product code and job name come in through setters and
 * must be set before checkForUpdate or isChecking is called.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.charisma.license.runtime.CharismaLicenseUtil;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.checkUpdate.Channel;
import jetbrains.youtrack.checkUpdate.ChannelStatus;
import jetbrains.youtrack.checkUpdate.UpdateRest;

public class UpdateChecker {

  /**
   * Sent as the current build; the server compares against it to decide whether a newer one
   * exists.
   */
  private static final String APPLICATION_BUILD = "2503";

  private UserActionJobContainer jobContainer;
  /**
   * Guarded by resultLock; starts as notAvailable() until a check completes.
   */
  private UpdateCheckResult recentResult;
  /**
   * Guards both recentResult and the listeners list.
   */
  private ReadWriteLock resultLock = new ReentrantReadWriteLock();
  private List<_FunctionTypes._void_P1_E0<? super UpdateCheckResult>> listeners;
  private ReadWriteLock listenersLock;
  private String myProductCode;
  private String myJobName;
  private UpdateRest myUpdateRest;

  public UpdateChecker() {
    this.recentResult = UpdateCheckResult.notAvailable();
    this.listeners = ListSequence.fromList(new ArrayList<_FunctionTypes._void_P1_E0<? super UpdateCheckResult>>());
    this.listenersLock = new ReentrantReadWriteLock();
  }

  /**
   * Checks are needed only when the installation is not hosted.
   */
  public boolean isUpdateCheckRequired() {
    return !ConfigurationUtil.isYoutrackHosted();
  }

  public void checkForUpdate() {
    // The job is registered under getJobName(), which is also the key isChecking() uses to report
    // a running check.
    jobContainer.getOrCreateJob(new Runnable() {
      @Override
      public void run() {
        UpdateCheckResult result;
        try {
          // A null channel means the server has no newer build for this product and channel.
          Channel channel = getUpdateRest().getNewerBuild(getProductCode(), getChannelStatus(), APPLICATION_BUILD, createParams());
          if (channel != null) {
            result = UpdateCheckResult.available(channel.getBuild().getMessage(), channel.getBuild().getDate(), channel.getUrl());
          } else {
            result = UpdateCheckResult.nothingFoundToUpdate();
          }
        } catch (Exception e) {
          // Any exception, including one from createParams or the REST call, becomes the shared
          // FAIL result after logging.
          result = UpdateCheckResult.fail(e);
        }
        // Publishing happens on the job thread, so listeners run there too.
        setRecentResult(result);
      }
    }, getJobName());
  }

  private Map<String, String> createParams() {
    // Insertion order is kept (access order is false), so the parameters are sent in the order u,
    // r, p, i, exp, upd.
    Map<String, String> params = MapSequence.fromMap(new LinkedHashMap<String, String>(16, 0.75f, false));
    addParameter(params, "u", CharismaLicenseChecker.getUserCount(), Integer.MAX_VALUE);
    addParameter(params, "r", CharismaLicenseChecker.getReporterCount(), CharismaLicenseUtil.MAX_REPORTER_PACK_SIZE);
    addParameter(params, "p", CharismaLicenseChecker.getProjectCount(), Integer.MAX_VALUE);
    addParameter(params, "i", CharismaLicenseChecker.getIssueCount(), Long.MAX_VALUE);
    addParameter(params, "exp", CharismaLicenseChecker.getLicenseExpirationTime(), Long.MAX_VALUE);
    addParameter(params, "upd", CharismaLicenseChecker.getLicenseFreeUpdateEnd(), Long.MAX_VALUE);
    return params;
  }

  /**
   * A value equal to its sentinel is left out. For example, a user count of Integer.MAX_VALUE
   * (2147483647 after widening) omits "u", while a count of 50 adds "u"="50". Reporters use
   * MAX_REPORTER_PACK_SIZE as their sentinel.
   */
  private void addParameter(Map<String, String> params, String key, long value, long undefinedValue) {
    if (value != undefinedValue) {
      MapSequence.fromMap(params).put(key, String.valueOf(value));
    }
  }

  public boolean isChecking() {
    return jobContainer.hasGlobalJob(getJobName());
  }

  public ChannelStatus getChannelStatus() {
    ChannelStatus status;
    // EAP is tested first, so a configuration where both flags are true maps to EAP; the second
    // flag yields BETA only when the first is false.
    if (ConfigurationUtil.isEap()) {
      status = ChannelStatus.EAP;
    } else if (ConfigurationUtil.isEapOrBetaOrRC()) {
      status = ChannelStatus.BETA;
    } else {
      status = ChannelStatus.RELEASE;
    }

    return status;
  }

  public void setJobContainer(UserActionJobContainer jobContainer) {
    this.jobContainer = jobContainer;
  }

  public UpdateCheckResult getRecentResult() {
    Lock r = resultLock.readLock();
    r.lock();
    try {
      return recentResult;
    } finally {
      r.unlock();
    }
  }

  /**
   * The write lock covers only the assignment. fire then runs after it is released, under the read
   * lock.
   */
  public void setRecentResult(UpdateCheckResult recentResult) {
    final Lock w = resultLock.writeLock();
    w.lock();
    try {
      this.recentResult = recentResult;
    } finally {
      w.unlock();
    }
    fire(recentResult);
  }

  public void addListener(_FunctionTypes._void_P1_E0<? super UpdateCheckResult> listener) {
    // The listeners list shares resultLock's write lock with the result, so adding a listener
    // waits while fire is iterating.
    Lock w = resultLock.writeLock();
    w.lock();
    try {
      ListSequence.fromList(listeners).addElement(listener);
    } finally {
      w.unlock();
    }
  }

  public void removeListener(_FunctionTypes._void_P1_E0<? super UpdateCheckResult> listener) {
    Lock w = resultLock.writeLock();
    w.lock();
    try {
      ListSequence.fromList(listeners).removeElement(listener);
    } finally {
      w.unlock();
    }
  }

  /**
   * Listeners run while the read lock is held. A listener must not add or remove listeners,
   * because a ReentrantReadWriteLock cannot upgrade a held read lock to the write lock.
   */
  protected void fire(final UpdateCheckResult result) {
    Lock r = resultLock.readLock();
    r.lock();
    try {
      ListSequence.fromList(listeners).visitAll(new IVisitor<_FunctionTypes._void_P1_E0<? super UpdateCheckResult>>() {
        public void visit(_FunctionTypes._void_P1_E0<? super UpdateCheckResult> it) {
          it.invoke(result);
        }
      });
    } finally {
      r.unlock();
    }
  }

  public String getProductCode() {
    return myProductCode;
  }

  public void setProductCode(String value) {
    myProductCode = value;
  }

  public String getJobName() {
    return myJobName;
  }

  public void setJobName(String value) {
    myJobName = value;
  }

  public UpdateRest getUpdateRest() {
    return myUpdateRest;
  }

  public void setUpdateRest(UpdateRest value) {
    myUpdateRest = value;
  }
}
