/*
 * Makes user logins unique when case is ignored and replaces spaces in them with underscores.
 * apply reads every User once and keeps a map keyed by the lower-cased login with spaces turned
 * into underscores. A user with no clash is registered under that key, and its login is rewritten
 * if it has a space. On a clash, two users with the same non-empty email are merged. Otherwise one
 * of the two gets a numbered login. Changes are committed while the loop runs, and the refactoring
 * is recorded as applied at the end.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class RefactoringFixDuplicateLogins extends Refactoring {

    private static final Log uniqueConstraintsLog = LogFactory.getLog("UNIQUECONSTRAINTSRESOLUTION");

    public RefactoringFixDuplicateLogins() {
    }

    public void apply(Entity metaDataEntity) {
        Map<String, Entity> loginMap = MapSequence.fromMap(new HashMap<String, Entity>());
        for (Entity it : Sequence.fromIterable(QueryOperations.queryGetAll("User")).toListSequence()) {
            // An unset login is read as "<no user>", which contains a space and so is rewritten to
            // "<no_user>".
            String login = (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");

            boolean shouldUpdateLogin = login.indexOf(' ') >= 0;
            // The key folds case and spaces: "John Doe" gives "john_doe" and "Admin" gives
            // "admin".
            String loginLowerCase = (shouldUpdateLogin ? login.toLowerCase().replace(' ', '_') : login.toLowerCase());
            Entity user = MapSequence.fromMap(loginMap).get(loginLowerCase);
            if (shouldUpdateLogin && EntityOperations.equals(user, null)) {
                // For a login with a space and no map clash, the clash check asks the store for the
                // underscore form. "John Doe" is checked against a stored "john_doe".
                user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", loginLowerCase)));
            }
            // Here user is null both for a map miss and, for a spaced login, for a store miss on
            // its underscore form.
            if (EntityOperations.equals(user, null)) {
                if (shouldUpdateLogin) {
                    // here create new login via converting from existing one
                    String newLogin = login.replace(' ', '_');
                    uniqueConstraintsLog.trace("User " + login + "(" + PrimitiveAssociationSemantics.get(it, "email", String.class, null) + ") got new login (without duplicating): " + newLogin);
                    PrimitiveAssociationSemantics.set(it, "login", newLogin, String.class);
                    DnqUtils.getCurrentTransientSession().intermediateCommit();
                }
                // The underscore key is stored, so a later "JOHN DOE" or "john_doe" clashes with
                // this user.
                MapSequence.fromMap(loginMap).put(loginLowerCase, it);
            } else {
                // A merge happens only when both emails are non-empty and equal with exact case.
                // The user that clashes may come from the store query rather than the map.
                if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)) && StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(it, "email", String.class, null)) && (((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)).equals((String) PrimitiveAssociationSemantics.get(it, "email", String.class, null)))) {
                    ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).merge(it, user);
                    uniqueConstraintsLog.trace("Users merged: " + login + "(" + PrimitiveAssociationSemantics.get(user, "email", String.class, null) + ")");
                } else {
                    // The numbered login is built from the current user's login even when the
                    // other user is renamed. A clash of "John Doe" with "john_doe" yields
                    // "John_Doe0" for whichever user is renamed.
                    String fixedLogin = login.replace(' ', '_');
                    // rename the user who logged in less recently
                    Entity toUpdate = (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(user, "lastLoggenIn", null), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(it, "lastLoggenIn", null), DateTimeFieldType.millisOfSecond()) ? user : it);
                    // The user taken from the map or store is renamed only when its lastLoggenIn
                    // compares strictly less than the current user's. When the times are equal,
                    // the current user is renamed.
                    int i = 0;
                    // Candidates are fixedLogin plus 0, 1, 2 and so on. The first one with no
                    // exact-case match among stored logins is taken.
                    while (true) {
                        String loginCandidate = fixedLogin + i;
                        if (QueryOperations.isEmpty(QueryOperations.query(null, "User", new PropertyEqual("login", loginCandidate)))) {
                            PrimitiveAssociationSemantics.set(toUpdate, "login", loginCandidate, String.class);
                            uniqueConstraintsLog.trace("User " + login + "(" + PrimitiveAssociationSemantics.get(toUpdate, "email", String.class, null) + ") got new login: " + loginCandidate);
                            // If the user already in the map was renamed, the original key now
                            // belongs to the current user, whose spaces become underscores.
                            if (EntityOperations.equals(toUpdate, user)) {
                                if (shouldUpdateLogin) {
                                    PrimitiveAssociationSemantics.set(it, "login", fixedLogin, String.class);
                                }
                                MapSequence.fromMap(loginMap).put(loginLowerCase, it);
                            }
                            // The renamed user is registered under its new lower-cased login, so
                            // later users clash with it as well.
                            MapSequence.fromMap(loginMap).put(loginCandidate.toLowerCase(), toUpdate);
                            break;
                        }
                        i++;
                    }
                }
                // One intermediate commit covers either the merge or the rename together with any
                // change to the current user's login.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
            }
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

}
