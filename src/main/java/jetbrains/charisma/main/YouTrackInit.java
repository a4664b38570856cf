/*
 * Brings the application up at startup and fixes the order of its steps. With text indexing
 * suspended, it stops on an old-format database, installs a free license when none is stored,
 * applies refactorings and initialises unique properties. It then sets up supplied fields, the
 * root group and the root and guest users, and fetches a series of beans. After that it loads
 * configuration, creates issue link types, registers a wiki-stripping function for the text index
 * and starts the lifecycle listeners. Most steps run inside their own named transient session,
 * opened and ended by the same needClose pattern, so a failing step aborts only its own work.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.businessRules.runtime.impl.RulesSelectorImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YouTrackInit {
    public static String DATABASE_LOCATION_PROPERTY_NAME = "jetbrains.exodus.enabled";
    /**
     * Evaluated once, when the class loads, from the hosted check; FAQ_URL is built from it, so
     * both keep whichever base was chosen at that moment.
     */
    public static final String helpBaseUrl = ConfigurationUtil.isYoutrackHosted() ? "http://wiki.example/display/YTHB/" : "http://wiki.example/display/YTD3/";
    public static final String FAQ_URL = helpBaseUrl + "FAQ";
    public static final String JETBRAINS_TV_CONTENT_URL = "http://tv.example/videocontent/";

    protected static Log log = LogFactory.getLog(YouTrackInit.class);

    /**
     * Any failing step stops the remaining steps with an unchecked exception; only the indexing
     * resume in the outer finally still runs.
     */
    public static void init() {
        // Suspended for the whole of startup; every exit path, normal or exceptional, reaches the
        // resume in the outer finally, so a failed step does not leave indexing suspended.
        TextIndexOperations.getTextIndexManager().suspendIndexing();

        try {
            // Runs before anything else so an old-format store halts startup before any later step
            // writes to it.
            checkBerkeleyDb();

            installFreeLicense();

            // needClose is true only when no transient session is already current. Only then does
            // this block abort its session on failure and commit it in the finally; otherwise
            // ending the session is left to whoever opened the current one. The blocks labelled
            // init_1 to init_8 and init_10 repeat this pattern around their own step.
            final boolean needClose6284 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6284 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_0");
            try {
                Refactoring.applyAll();
            } catch (Throwable t6284) {
                if (needClose6284) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6284, session6284);
                }
                //noinspection InstanceofCatchParameter
                if (t6284 instanceof RuntimeException) {
                    throw (RuntimeException) t6284;
                }
                // Reached for checked exceptions and Errors, which are wrapped; a RuntimeException
                // is rethrown unchanged just above, so init only ever throws unchecked exceptions.
                // Every later block that uses a needClose flag follows the same rule.
                throw new RuntimeException(t6284);
            } finally {
                if (needClose6284) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6284);
                }
            }
            // Runs with no session opened here, after the refactoring session has been ended.
            jetbrains.teamsys.dnq.runtime.util.DnqUtils.initUniqueProperties();

            final boolean needClose6312 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6312 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_1");
            try {
                ((jetbrains.charisma.plugins.SuppliedFieldManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("suppliedFieldManager")).installSuppliedFields();
            } catch (Throwable t6312) {
                if (needClose6312) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6312, session6312);
                }
                //noinspection InstanceofCatchParameter
                if (t6312 instanceof RuntimeException) {
                    throw (RuntimeException) t6312;
                }
                throw new RuntimeException(t6312);
            } finally {
                if (needClose6312) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6312);
                }
            }
            final boolean needClose6336 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6336 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_2");
            try {
                // The returned root group is discarded, so this step exists only for whatever
                // getRoot does when it is reached inside this session.
                jetbrains.charisma.persistence.security.UserGroupRootImpl.getRoot();
            } catch (Throwable t6336) {
                if (needClose6336) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6336, session6336);
                }
                //noinspection InstanceofCatchParameter
                if (t6336 instanceof RuntimeException) {
                    throw (RuntimeException) t6336;
                }
                throw new RuntimeException(t6336);
            } finally {
                if (needClose6336) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6336);
                }
            }
            final boolean needClose6359 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6359 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_3");
            try {
                // Boolean.getBoolean is true only when the system property exists and equals
                // "true", ignoring case. A missing or other value takes the create-if-missing path
                // instead of restoring the root account. Either way, root's email and jabber are
                // then overwritten from configuration parameters and the guest check runs, all in
                // this one session.
                if (Boolean.getBoolean("jetbrains.charisma.restoreRootPassword")) {
                    ((jetbrains.charisma.service.UserService) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("userService")).restoreRoot("root");
                } else {
                    ((jetbrains.charisma.service.UserService) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("userService")).createRootIfNotExists();
                }
                ((jetbrains.charisma.service.UserService) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("userService")).updateRootCredentials(jetbrains.charisma.main.ConfigurationParameter.getParameter("root.email"), jetbrains.charisma.main.ConfigurationParameter.getParameter("root.jabber"));
                ((jetbrains.charisma.service.UserService) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("userService")).checkGuest();
            } catch (Throwable t6359) {
                if (needClose6359) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6359, session6359);
                }
                //noinspection InstanceofCatchParameter
                if (t6359 instanceof RuntimeException) {
                    throw (RuntimeException) t6359;
                }
                throw new RuntimeException(t6359);
            } finally {
                if (needClose6359) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6359);
                }
            }
            // Blocks init_4 to init_7 each fetch one bean and discard its hashCode. A bare cast is
            // not a valid Java statement, so a method call is needed. What each block contributes
            // is obtaining its bean inside its own session, in this order.
            final boolean needClose6428 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6428 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_4");
            try {
                ((jetbrains.charisma.persistence.user.UserPermissionsCache) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("userPermissionsCache")).hashCode();
            } catch (Throwable t6428) {
                if (needClose6428) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6428, session6428);
                }
                //noinspection InstanceofCatchParameter
                if (t6428 instanceof RuntimeException) {
                    throw (RuntimeException) t6428;
                }
                throw new RuntimeException(t6428);
            } finally {
                if (needClose6428) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6428);
                }
            }
            final boolean needClose6442 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6442 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_5");
            try {
                ((jetbrains.exodus.database.Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("databaseBackupConfig")).hashCode();
            } catch (Throwable t6442) {
                if (needClose6442) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6442, session6442);
                }
                //noinspection InstanceofCatchParameter
                if (t6442 instanceof RuntimeException) {
                    throw (RuntimeException) t6442;
                }
                throw new RuntimeException(t6442);
            } finally {
                if (needClose6442) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6442);
                }
            }
            final boolean needClose6456 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6456 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_6");
            try {
                ((jetbrains.exodus.database.Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("textIndexSettings")).hashCode();
            } catch (Throwable t6456) {
                if (needClose6456) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6456, session6456);
                }
                //noinspection InstanceofCatchParameter
                if (t6456 instanceof RuntimeException) {
                    throw (RuntimeException) t6456;
                }
                throw new RuntimeException(t6456);
            } finally {
                if (needClose6456) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6456);
                }
            }
            final boolean needClose6471 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6471 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_7");
            try {
                ((jetbrains.charisma.smartui.filter.SideBarUpdaterGlobal) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("sideBarUpdaterGlobal")).hashCode();
            } catch (Throwable t6471) {
                if (needClose6471) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6471, session6471);
                }
                //noinspection InstanceofCatchParameter
                if (t6471 instanceof RuntimeException) {
                    throw (RuntimeException) t6471;
                }
                throw new RuntimeException(t6471);
            } finally {
                if (needClose6471) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6471);
                }
            }
            final boolean needClose6487 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6487 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_8");
            try {
                // Narrows failure handling for configuration input: any Exception while reading
                // init params or system properties is logged as a warning and startup goes on to
                // initConfiguration. Errors still reach the outer catch and abort the session.
                try {
                    // Hosted instances take configuration from servlet init params; others take
                    // only an optional base URL from a system property.
                    if (ConfigurationUtil.isYoutrackHosted()) {
                        Map<String, String> params = jetbrains.charisma.main.ConfigurationParameter.getServletInitParams();
                        // Once setup is complete, an init-param value of true for either key is
                        // replaced by null before parsing, so these two params stop taking effect
                        // at that point.
                        updateBooleanParameter(params, ConfigurationParameter.ENABLE_JABBER.getKey());
                        updateBooleanParameter(params, ConfigurationParameter.ENABLE_SMTP.getKey());
                        ConfigurationUtil.parseConfiguration(params);
                    } else {
                        // The current session, if any, is suspended so init_9 is a separate
                        // session of its own. The finally resumes the suspended session even when
                        // init_9 fails.
                        jetbrains.exodus.database.TransientStoreSession oldSession = DnqUtils.getCurrentTransientSession();
                        if (oldSession != null) {
                            TransientStoreUtil.suspend(oldSession);
                        }
                        try {
                            // Unlike the surrounding blocks, this session is ended without a
                            // needClose check: it is aborted on failure and committed in its
                            // finally.
                            jetbrains.exodus.database.TransientStoreSession session = DnqUtils.beginTransientSession("init_9", false);
                            try {
                                // Only when the property is set is the stored baseUrl overwritten
                                // and then validated; without it the stored entity is left
                                // unchanged.
                                final String youtrackBaseUrl = System.getProperty("jetbrains.youtrack.baseUrl");
                                if (youtrackBaseUrl != null) {
                                    Entity nc = (Entity) ServiceLocator.getBean("notificationsConfig");
                                    PrimitiveAssociationSemantics.set(nc, "baseUrl", youtrackBaseUrl, String.class);
                                    ConfigurationUtil.validateBaseUrl(nc);
                                }
                            } catch (Throwable t) {
                                TransientStoreUtil.abort(t, session);
                                throw new RuntimeException("Actual throws is inside about.");
                            } finally {
                                TransientStoreUtil.commit(session);
                            }
                        } finally {
                            if (oldSession != null) {
                                DnqUtils.resumeTransientSession(oldSession);
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (log.isWarnEnabled()) {
                        log.warn("Unable to parse configuration from servlet init params (or system properties)", ex);
                    }
                }
                // Runs whether or not parsing above failed, since any Exception from it was logged
                // and swallowed.
                ConfigurationUtil.initConfiguration();
            } catch (Throwable t6487) {
                if (needClose6487) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6487, session6487);
                }
                //noinspection InstanceofCatchParameter
                if (t6487 instanceof RuntimeException) {
                    throw (RuntimeException) t6487;
                }
                throw new RuntimeException(t6487);
            } finally {
                if (needClose6487) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6487);
                }
            }
            ((RulesSelectorImpl) ServiceLocator.getBean("ruleSelector")).hashCode();
            ((jetbrains.charisma.main.PermissionUtil) ServiceLocator.getBean("permissionUtil")).hashCode();
            ((jetbrains.charisma.smartui.watchFolder.WatchUtil) ServiceLocator.getBean("watchUtil")).hashCode();
            ((jetbrains.charisma.persistence.customfields.ProjectCustomFieldListener) ServiceLocator.getBean("projectCustomFieldListener")).hashCode();
            ((jetbrains.charisma.smartui.keyword.KeyWordBundle) ServiceLocator.getBean("keyWordBundle")).init();
            // The five beans fetched just before this block are obtained with no session opened in
            // this method; only KeyWordBundle gets an explicit init call.
            final boolean needClose6578 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
            jetbrains.exodus.database.TransientStoreSession session6578 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("init_10");
            try {
                jetbrains.charisma.persistent.IssueLinkTypeImpl.createIssueLinkTypeIfNotExists();
            } catch (Throwable t6578) {
                if (needClose6578) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t6578, session6578);
                }
                //noinspection InstanceofCatchParameter
                if (t6578 instanceof RuntimeException) {
                    throw (RuntimeException) t6578;
                }
                throw new RuntimeException(t6578);
            } finally {
                if (needClose6578) {
                    com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session6578);
                }
            }
            ((TextIndexMetaData) ServiceLocator.getBean("textIndexMetaData")).setRemoveWikiFunction(new TextIndexMetaData.RemoveWikiFunction() {
                @Override
                public String removeWiki(String input) {
                    // Each call builds a new remove-markup processor for its input string and
                    // returns the text from processSafe.
                    return CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(input).processSafe();
                }
            });

            // The uptime result is discarded. The lifecycle listeners are then started as the last
            // step, after configuration and beans are in place; the shutdown class stops them
            // first.
            MaintenanceUtil.getUptime();
            ((jetbrains.charisma.plugins.AppLifecycleListeners) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("appLifecycleListeners")).start();
        } finally {
            TextIndexOperations.getTextIndexManager().resumeIndexing();
        }
    }

    /**
     * Writes the free license only when setup is not complete and either the license or the
     * username blob is missing. StringUtils.isEmpty counts both null and "" as missing. The
     * tuple's first value is stored as username and the second as license, and an empty value in
     * either fails startup. Example: setup incomplete, username present, license empty, so both
     * blobs are replaced with the free pair.
     */
    private static void installFreeLicense() {
        final boolean needClose5235 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
        jetbrains.exodus.database.TransientStoreSession session5235 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("installFreeLicense_0");
        try {
            Entity e = (Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("applicationMetaData");
            if (!(Boolean) PrimitiveAssociationSemantics.get(e, "setupComplete", Boolean.class, null)) {
                if (StringUtils.isEmpty(PrimitiveAssociationSemantics.getBlobAsString(e, "license")) || StringUtils.isEmpty(PrimitiveAssociationSemantics.getBlobAsString(e, "username"))) {
                    final Tuples._2<String, String> license = CharismaLicenseChecker.getFreeLicense();
                    if (StringUtils.isEmpty(license._0()) || StringUtils.isEmpty(license._1())) {
                        throw new RuntimeException("Free pack license is invalid");
                    }
                    PrimitiveAssociationSemantics.setBlob(e, "username", license._0());
                    PrimitiveAssociationSemantics.setBlob(e, "license", license._1());
                }
            }
        } catch (Throwable t5235) {
            if (needClose5235) {
                com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t5235, session5235);
            }
            //noinspection InstanceofCatchParameter
            if (t5235 instanceof RuntimeException) {
                throw (RuntimeException) t5235;
            }
            throw new RuntimeException(t5235);
        } finally {
            if (needClose5235) {
                com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session5235);
            }
        }
    }

    /**
     * Fails startup when setup is not complete and the store directory holds any file whose name
     * ends in ".jdb"; the match is case-sensitive. listFiles returns null when the location is not
     * a readable directory, and that case passes the check. Once setup is complete, the directory
     * is not examined at all.
     */
    private static void checkBerkeleyDb() {
        final boolean needClose5695 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;
        jetbrains.exodus.database.TransientStoreSession session5695 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("checkBerkeleyDb_0");
        try {
            Entity e = (Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("applicationMetaData");
            if (!(Boolean) PrimitiveAssociationSemantics.get(e, "setupComplete", Boolean.class, null)) {
                PersistentEntityStore store = (PersistentEntityStore) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("persistentEntityStore");
                File location = new File(store.getLocation());
                final File[] jeFiles = location.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".jdb");
                    }
                });
                if (jeFiles != null && jeFiles.length > 0) {
                    throw new RuntimeException("Old format database exists and should be converted. Look at http://wiki.example/display/YTD3/Converting+Database+for+YouTrack+Upgrade for details.");
                }
            }
        } catch (Throwable t5695) {
            if (needClose5695) {
                com.jetbrains.teamsys.dnq.database.TransientStoreUtil.abort(t5695, session5695);
            }
            //noinspection InstanceofCatchParameter
            if (t5695 instanceof RuntimeException) {
                throw (RuntimeException) t5695;
            }
            throw new RuntimeException(t5695);
        } finally {
            if (needClose5695) {
                com.jetbrains.teamsys.dnq.database.TransientStoreUtil.commit(session5695);
            }
        }
    }

    /**
     * Opens no session of its own: it reads applicationMetaData in whatever session is current,
     * which during init is init_8's.
     */
    private static void updateBooleanParameter(Map<String, String> params, String key) {
        // if the parameter is enabled and setup is complete, clear it in the init params
        final boolean isEnabled = Boolean.parseBoolean(MapSequence.fromMap(params).get(key));
        if (isEnabled) {
            Entity e = (Entity) ServiceLocator.getBean("applicationMetaData");
            if ((Boolean) PrimitiveAssociationSemantics.get(e, "setupComplete", Boolean.class, null)) {
                MapSequence.fromMap(params).put(key, null);
            }
        }
    }
}
