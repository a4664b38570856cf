/*
 * Provides the predefined issue State field, which is backed by a single shared states bundle
 * named "States". getFieldBundle looks the bundle up by name and, if it is absent, creates it with
 * twelve states in its own transient session. createState builds each state, both for the seeded
 * bundle and for createValue, which adds a state after the highest existing ordinal. getStates
 * reads an issue's state values through the state-field prototypes of the issue's project. The
 * bundle is looked up once outside a lock and again inside it, so that two threads cannot both
 * create it.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.complex.state.StateImpl;
import jetbrains.charisma.customfields.complex.state.StatesBundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class IssueStateSuppliedField extends BaseBundleSuppliedField {
    private static final String BUNDLE_NAME = "States";

    public static final String SUBMITTED = "Submitted";
    public static final String OPEN = "Open";
    public static final String IN_PROGRESS = "In Progress";
    public static final String CANT_REPRODUCE = "Can't Reproduce";
    public static final String DUPLICATE = "Duplicate";
    public static final String FIXED = "Fixed";
    public static final String WONT_FIX = "Won't fix";
    public static final String TO_BE_DISCUSSED = "To be discussed";
    public static final String REOPENED = "Reopened";
    public static final String INCOMPLETE = "Incomplete";
    public static final String OBSOLETE = "Obsolete";
    public static final String VERIFIED = "Verified";

    @Override
    @NotNull
    public
    Entity getFieldBundle() {
        // This first lookup runs in the caller's session and no lock is taken. It is the fast path
        // whenever the bundle already exists.
        Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "StatesBundle",
                new PropertyEqual("name", BUNDLE_NAME)));
        if (EntityOperations.equals(bundle, null)) {
            // re-check and create the bundle in a separate transient session
            synchronized (this) {
                // The caller's session is suspended so the new bundle is created and committed in
                // a separate session, apart from the caller's own work.
                TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
                if (superSession != null) {
                    TransientStoreUtil.suspend(superSession);
                }
                try {
                    TransientStoreSession transientSession = DnqUtils.beginTransientSession("getFieldBundle_0", false);
                    try {
                        // This re-check inside the lock stops a thread that waited on the lock
                        // from creating a second bundle after another thread has already committed
                        // one.
                        bundle = QueryOperations.getFirst(QueryOperations.query(null, "StatesBundle",
                                new PropertyEqual("name", BUNDLE_NAME)));
                        if (EntityOperations.equals(bundle, null)) {

                            bundle = StatesBundleImpl.constructor(BUNDLE_NAME);

                            // The ordinals run from 0 to 11 with no gaps. States 0 to 4 are
                            // unresolved and states 5 to 11 are resolved, so the next value added
                            // through createValue gets ordinal 12.
                            createState(bundle, 0, SUBMITTED, false);
                            createState(bundle, 1, OPEN, false);
                            createState(bundle, 2, IN_PROGRESS, false);
                            createState(bundle, 3, TO_BE_DISCUSSED, false);

                            createState(bundle, 4, REOPENED, false);

                            createState(bundle, 5, CANT_REPRODUCE, true);
                            createState(bundle, 6, DUPLICATE, true);
                            createState(bundle, 7, FIXED, true);
                            createState(bundle, 8, WONT_FIX, true);
                            createState(bundle, 9, INCOMPLETE, true);
                            createState(bundle, 10, OBSOLETE, true);
                            createState(bundle, 11, VERIFIED, true);

                        }
                    } catch (Throwable ex) {
                        // The RuntimeException below is reached only if abort returns normally.
                        TransientStoreUtil.abort(ex, transientSession);
                        throw new RuntimeException("Actual throws is inside about.");
                    } finally {
                        // The commit sits in finally, so it is attempted on every path out of the
                        // inner try.
                        TransientStoreUtil.commit(transientSession);
                    }
                } finally {
                    // The caller's session is resumed in the outer finally, so it is restored even
                    // when beginning, aborting or committing the inner session throws.
                    if (superSession != null) {
                        DnqUtils.resumeTransientSession(superSession);
                    }
                }
            }
        }
        return bundle;
    }

    /**
     * The result depends on how many state-field prototypes the issue's project has. With none,
     * the result is an empty iterable typed "State". With one, it is the issue's single value, or
     * empty if there is none. With more, it is a lazy sequence holding the first value of the
     * issue for each prototype.
     */
    public Iterable<Entity> getStates(final Entity issue) {
        final Iterable<Entity> prototypes = CustomFieldPrototypeImpl.getFieldsByTypeForProject(AssociationSemantics.getToOne(issue, "project"), ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")));
        final int prototypesCount = QueryOperations.getSize(prototypes);
        if (prototypesCount == 0) {
            return new StaticTypedIterableDecorator("State", EntityIterableBase.EMPTY);
        }
        if (prototypesCount == 1) {
            final Entity prototype = QueryOperations.getFirst(prototypes);
            final Entity state = ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).getValue(issue, prototype);
            if (EntityOperations.equals(state, null)) {
                return new StaticTypedIterableDecorator("State", EntityIterableBase.EMPTY);
            }
            // A state that has not yet been saved is returned in an in-memory list rather than as
            // a query singleton.
            if (EntityOperations.isNew(state)) {
                return ListSequence.fromListAndArray(new ArrayList<Entity>(), new Entity[]{state});
            }
            return QueryOperations.singleton(state);
        }
        return Sequence.fromIterable(prototypes).select(new ISelector<Entity, Entity>() {
            @Override
            public Entity select(final Entity it) {
                return DnqUtils.cast(Sequence.fromIterable(((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).getValues(issue, it)).first(), "State");
            }
        });
    }

    /**
     * The description is set to null explicitly, and the resolved flag comes from the caller.
     */
    protected Entity createState(final Entity bundle, final int ordinal, final String name, final boolean resolved) {
        Entity value = StateImpl.constructor(bundle, name, ordinal);
        PrimitiveAssociationSemantics.set(value, "isResolved", resolved, Boolean.class);
        PrimitiveAssociationSemantics.set(value, "description", null, String.class);
        return value;
    }

    @Override
    protected CustomFieldType getCustomFieldType() {
        return ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType"));
    }

    @Override
    protected Entity createValue(String valueName, Entity bundle) {
        // The new state goes after the bundle's highest ordinal and is always unresolved. For
        // example, with the seeded bundle (highest 11) it gets ordinal 12.
        return createState(DnqUtils.cast(bundle, "StatesBundle"), ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1, valueName, false);
    }

    @Override
    public String getDefaultValueName() {
        // Submitted is ordinal 0 in the seeded bundle.
        return SUBMITTED;
    }
}
