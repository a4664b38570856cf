/*
 * Holds the behaviour of Mailbox entities: default values for new ones, connection checks, mail
 * fetching and folder listing over JavaMail. process and getFolders both run under
 * doInsideFetchLock, which uses the shared MailboxLifecycle bean so that at most one of them works
 * on a given mailbox at a time; a second caller returns without doing anything. Both open the
 * store through connect, which builds a Session via getStore, hands the connected Store to a
 * callback and closes it in every case. Progress is written to the mailbox status field by
 * updateStatus in its own session, so it is committed apart from the fetch's own session.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import jetbrains.charisma.persistent.QuartzThreadExecutor;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.EmailFetcher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class MailboxImpl extends BasePersistentClassImpl {
  /**
   * Entity type name under which this instance is registered and looked up.
   */
  private static String __ENTITY_TYPE__ = "Mailbox";

  /**
   * Status texts that process stores through updateStatus at the start and at each possible end of
   * a fetch.
   */
  private static final String STATUS_START = "Start mail fetching";
  private static final String STATUS_FINISHED = "Finished mail fetching";
  private static final String STATUS_CANCELED = "Mail fetching canceled";
  private static final String STATUS_FAILED = "Failed to fetch";

  protected static Log log = LogFactory.getLog(MailboxImpl.class);

  public MailboxImpl() {
    super();
  }

  /**
   * Registers this object as the handler for the Mailbox entity type; constructor() and
   * DnqUtils.getPersistentClassInstance lookups depend on this having run.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity mailbox = super._constructor(entityType);

    // A new mailbox starts with the POP protocol, a port copied from that protocol's defaultPort,
    // and a connection timeout of 30, which getStore treats as seconds (30 becomes 30000 ms).
    DirectedAssociationSemantics.setToOne(mailbox, "protocol", MailProtocolImpl.POP.get());
    final Integer protocolDefaultPort = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(mailbox, "protocol"), "defaultPort", Integer.class, null);
    PrimitiveAssociationSemantics.set(mailbox, "port",protocolDefaultPort, Integer.class);
    PrimitiveAssociationSemantics.set(mailbox, "connectionTimeout", 30, Integer.class);

    return mailbox;
  }

  /**
   * Tests the mailbox settings on the quartzThreadExecutor and reports through callback: null when
   * both connecting and closing succeeded, otherwise the MessagingException. The method returns
   * before the test finishes.
   */
  public void checkConnection(final _FunctionTypes._void_P1_E0<? super MessagingException> callback, final Entity mailbox) {
    // All fields are read here, on the calling thread, so the background task works only with
    // these local copies.
    final String host = PrimitiveAssociationSemantics.get(mailbox, "host", String.class, null);
    // A port above zero is used as given; zero or less falls back to the protocol's defaultPort,
    // e.g. port 0 with a defaultPort of 110 connects to 110.
    final int port = PrimitiveAssociationSemantics.get(mailbox, "port", Integer.class, null) > 0 ? PrimitiveAssociationSemantics.get(mailbox, "port", Integer.class, null) : PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(mailbox, "protocol"), "defaultPort", Integer.class, null);
    final String protocolName = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(mailbox, "protocol"), "name", String.class, null);
    final String login = PrimitiveAssociationSemantics.get(mailbox, "login", String.class, null);
    final String password = PrimitiveAssociationSemantics.get(mailbox, "password", String.class, null);
    final int connectionTimeout = PrimitiveAssociationSemantics.get(mailbox, "connectionTimeout", Integer.class, null);
    final int socketTimeout = PrimitiveAssociationSemantics.get(mailbox, "socketTimeout", Integer.class, null);

    ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        try {
          Store store = null;
          try {
            store = getStore(protocolName, connectionTimeout, socketTimeout);
            store.connect(host, port, login, password);
          } finally {
            if (store != null) {
              store.close();
            }
          }
          // Reached only when connect and close both succeeded.
          callback.invoke(null);
        } catch (MessagingException error) {
          callback.invoke(error);
        }
      }
    });
  }

  /**
   * Runs process on the quartzThreadExecutor and returns at once; the result is visible only
   * through the mailbox status field.
   */
  public void processAsync(final Entity mailbox) {
    ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        process(mailbox);
      }
    });
  }

  /**
   * Fetches mail for each rule of the mailbox, but only when no other fetch or folder listing
   * holds this mailbox. A mailbox without rules is left untouched, including its status and
   * lastFetch.
   */
  public void process(final Entity mailbox) {
    doInsideFetchLock(mailbox, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only a session opened here is committed or aborted here; when a caller already has a
        // session, that caller keeps control of it.
        final boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        final jetbrains.exodus.database.TransientStoreSession session = DnqUtils.beginTransientSession("process_0");
        try {
          if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("MailRule", AssociationSemantics.getToMany(mailbox, "rules"))))) {
            updateStatus(STATUS_START, null, mailbox);
            try {
              // A cancel comes from MailboxLifecycle.cancel switching this mailbox to CANCELING;
              // the check is passed to EmailFetcher and also tested before each rule.
              final _FunctionTypes._return_P0_E0<Boolean> isCanceling = new _FunctionTypes._return_P0_E0<Boolean>() {
                public Boolean invoke() {
                  return ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isCanceling(mailbox);
                }
              };
              connect(new _FunctionTypes._void_P1_E0<Store>() {
                public void invoke(Store store) {
                  EmailFetcher folderFetcher = new EmailFetcher(store, new _FunctionTypes._void_P2_E0<String, Exception>() {
                    public void invoke(String action, Exception exception) {
                      updateStatus(action, exception, mailbox);
                    }
                  }, isCanceling);
                  // The rules are copied into a list before the loop, and the loop stops before
                  // the next rule once a cancel is seen; rules already processed stay processed.
                  for (Entity mapping : Sequence.fromIterable((Iterable<Entity>) new StaticTypedIterableDecorator("MailRule", AssociationSemantics.getToMany(mailbox, "rules"))).toListSequence()) {
                    if (isCanceling.invoke()) {
                      break;
                    }
                    ((MailRuleImpl) DnqUtils.getPersistentClassInstance(mapping, "MailRule")).process(folderFetcher, mapping);
                  }
                }
              }, mailbox);
              // Reached only when connect and every processed rule finished without
              // MessagingException; a cancel seen at this point writes STATUS_CANCELED instead of
              // STATUS_FINISHED.
              updateStatus((isCanceling.invoke() ? STATUS_CANCELED : STATUS_FINISHED), null, mailbox);
            } catch (MessagingException error) {
              updateStatus(STATUS_FAILED, error, mailbox);
            }
            // Set after both success and MessagingException failure, as a millisecond timestamp.
            PrimitiveAssociationSemantics.set(mailbox, "lastFetch", System.currentTimeMillis());
          }
        } catch (Throwable t) {
          if (isNewSession) {
            TransientStoreUtil.abort(t, session);
          }
          // Checked throwables are wrapped so the closure, which declares no exceptions, can
          // rethrow them.
          throw ((t instanceof RuntimeException) ? ((RuntimeException) t) : new RuntimeException(t));
        } finally {
          if (isNewSession) {
            TransientStoreUtil.commit(session);
          }
        }
      }
    });
  }

  /**
   * Logs the status and stores it in the mailbox status field; when an exception is given, it is
   * logged under statusMessage but the stored text becomes the exception's message.
   */
  public void updateStatus(String statusMessage, Exception e, Entity mailbox) {
    if (e != null) {
      if (log.isErrorEnabled()) {
        log.error(statusMessage, e);
      }
      statusMessage = e.getMessage();
    } else {
      if (log.isInfoEnabled()) {
        log.info(statusMessage);
      }
    }

    // The caller's session is suspended and a separate one opened, so the status write is
    // committed on its own; the caller's session is resumed in the outer finally.
    jetbrains.exodus.database.TransientStoreSession currentSession = DnqUtils.getCurrentTransientSession();
    if (currentSession != null) {
      TransientStoreUtil.suspend(currentSession);
    }
    try {
      final jetbrains.exodus.database.TransientStoreSession session = DnqUtils.beginTransientSession("updateStatus_0", false);
      try {
        PrimitiveAssociationSemantics.set(mailbox, "status", statusMessage, String.class);
      } catch (Throwable t) {
        TransientStoreUtil.abort(t, session);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(session);
      }
    } finally {
      if (currentSession != null) {
        DnqUtils.resumeTransientSession(currentSession);
      }
    }
  }

  public String getUrl(Entity mailbox) {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(mailbox, "protocol"), "name", String.class, null) + "://" + PrimitiveAssociationSemantics.get(mailbox, "login", String.class, null) +
      "@" + PrimitiveAssociationSemantics.get(mailbox, "host", String.class, null) +
      ":" + PrimitiveAssociationSemantics.get(mailbox, "port", Integer.class, null);
  }

  /**
   * Returns up to limit full folder names found by walking the store depth first from its default
   * folder. If another fetch holds the mailbox the list comes back empty; on MessagingException
   * the names gathered so far are returned and the error is logged.
   */
  public Iterable<String> getFolders(final int limit, final Entity mailbox) {
    final List<String> folders = ListSequence.fromList(new ArrayList<String>());
    doInsideFetchLock(mailbox, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        final jetbrains.exodus.database.TransientStoreSession session = DnqUtils.beginTransientSession("getFolders_0");
        try {
          ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).connect(new _FunctionTypes._void_P1_E0<Store>() {
            public void invoke(Store store) {
              try {
                Folder rootFolder = store.getDefaultFolder();
                // Used as a stack: removeLastElement takes the newest entry, so the walk goes
                // depth first.
                List<Folder> stack = ListSequence.fromList(new ArrayList<Folder>());
                ListSequence.fromList(stack).addElement(rootFolder);
                // Counts every visited folder, including the root and folders with empty names, so
                // limit bounds the walk rather than the result; with limit 3 and an unnamed root,
                // at most 2 names are returned.
                int count = 0;
                // The loop also stops as soon as a cancel is requested for this mailbox.
                while (ListSequence.fromList(stack).isNotEmpty() && count < limit && !(((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isCanceling(mailbox))) {
                  Folder current = ListSequence.fromList(stack).removeLastElement();
                  final String folderName = current.getFullName();
                  if (StringUtils.isNotEmpty(folderName)) {
                    ListSequence.fromList(folders).addElement(folderName);
                  }
                  // Only folders whose type includes HOLDS_FOLDERS are asked for children.
                  if ((current.getType() & Folder.HOLDS_FOLDERS) != 0) {
                    for (Folder subFolder : current.list()) {
                      ListSequence.fromList(stack).addElement(subFolder);
                    }
                  }
                  count++;
                }
              } catch (MessagingException e) {
                if (log.isErrorEnabled()) {
                  log.error("Can't get list of folders", e);
                }
              }
            }
          }, mailbox);
        } catch (Throwable t) {
          if (isNewSession) {
            TransientStoreUtil.abort(t, session);
          }
          throw ((t instanceof RuntimeException) ? ((RuntimeException) t) : new RuntimeException(t));
        } finally {
          if (isNewSession) {
            TransientStoreUtil.commit(session);
          }
        }
      }
    });
    return folders;
  }

  /**
   * Connects to the mailbox's store, passes it to process if one is given, and closes it in every
   * case. Exceptions from getStore, connect or process propagate; a failure while closing is only
   * logged.
   */
  private void connect(@Nullable _FunctionTypes._void_P1_E0<? super Store> process, Entity mailbox) throws MessagingException {
    Store store = null;
    try {
      store = getStore(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(mailbox, "protocol"), "name", String.class, null), PrimitiveAssociationSemantics.get(mailbox, "connectionTimeout", Integer.class, null), PrimitiveAssociationSemantics.get(mailbox, "socketTimeout", Integer.class, null));
      // Same port rule as checkConnection: a port of zero or less uses the protocol's defaultPort.
      store.connect(PrimitiveAssociationSemantics.get(mailbox, "host", String.class, null), PrimitiveAssociationSemantics.get(mailbox, "port", Integer.class, null) > 0 ? PrimitiveAssociationSemantics.get(mailbox, "port", Integer.class, null) : PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(mailbox, "protocol"), "defaultPort", Integer.class, null), PrimitiveAssociationSemantics.get(mailbox, "login", String.class, null), PrimitiveAssociationSemantics.get(mailbox, "password", String.class, null));
      if (process != null) {
        process.invoke(store);
      }
    } finally {
      if (store != null) {
        try {
          store.close();
        } catch (MessagingException error) {
          if (log.isErrorEnabled()) {
            log.error("Can't close store", error);
          }
        }
      }
    }
  }


  /**
   * Creates a new Mailbox entity through the registered instance, so the defaults from
   * _constructor are applied.
   */
  public static Entity constructor() {
    return ((MailboxImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Creates a fresh JavaMail Session per call with the system properties as defaults, adding
   * timeouts only when they are positive. Stored timeouts are seconds: for protocol name imap and
   * connectionTimeout 30, mail.imap.connectiontimeout is set to 30000.
   */
  private static Store getStore(String name, int connectionTimeout, int socketTimeout) throws NoSuchProviderException {
    Properties properties = new Properties(System.getProperties());
    if (connectionTimeout > 0) {
      String key = "mail." + name + ".connectiontimeout";
      String value = String.valueOf(connectionTimeout * 1000);
      properties.setProperty(key, value);
    }
    if (socketTimeout > 0) {
      String key = "mail." + name + ".timeout";
      String value = String.valueOf(socketTimeout * 1000);
      properties.setProperty(key, value);
    }
    // No authenticator is given; credentials are passed to Store.connect instead.
    Session session = Session.getInstance(properties, null);
    return session.getStore(name);
  }

  /**
   * Runs job only if startIfNotRunning marked this mailbox as FETCHING; otherwise returns without
   * running it. finish is called in finally, so the mark is cleared even when job throws.
   */
  private static void doInsideFetchLock(Entity server, _FunctionTypes._void_P0_E0 job) {
    boolean started = ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).startIfNotRunning(server);
    if (!started) {
      return;
    }
    try {
      job.invoke();
    } finally {
      ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).finish(server);
    }
  }
}
