/*
 * Provides the predefined issue Type field, which is backed by an enum bundle named "Types". When
 * first created, that bundle is seeded with seven types at ordinals 0 to 6. getFieldBundle finds
 * the bundle by name, or creates it under a lock in a separate transient session after checking
 * again. createValue appends new types after the highest ordinal, and Bug is the default value
 * name.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class IssueTypeSuppliedField extends BaseBundleSuppliedField {
    private static final String BUNDLE_NAME = "Types";

    public static final String BUG = "Bug";
    public static final String COSMETICS = "Cosmetics";
    public static final String EXCEPTION = "Exception";
    public static final String FEATURE = "Feature";
    public static final String TASK = "Task";
    public static final String USABILITY_PROBLEM = "Usability Problem";
    public static final String PERFORMANCE_PROBLEM = "Performance Problem";

    @Override
    @NotNull
    public Entity getFieldBundle() {
        // This lookup runs outside the lock in the caller's session and is enough whenever the
        // bundle already exists.
        Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle",
                new PropertyEqual("name", BUNDLE_NAME)));
        if (EntityOperations.equals(bundle, null)) {
            // re-check and create the bundle in a separate transient session
            synchronized (this) {
                // The caller's session is suspended so the bundle is created and committed on its
                // own. The outer finally resumes it even if creation fails.
                TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
                if (superSession != null) {
                    TransientStoreUtil.suspend(superSession);
                }
                try {
                    TransientStoreSession transientSession = DnqUtils.beginTransientSession("getFieldBundle_0", false);
                    try {
                        // The lookup is repeated inside the lock so a thread that waited does not
                        // create a second "Types" bundle.
                        bundle = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle",
                                new PropertyEqual("name", BUNDLE_NAME)));
                        if (EntityOperations.equals(bundle, null)) {
                            bundle = EnumFieldsBundleImpl.constructor(BUNDLE_NAME);

                            // Here the ordinal is the first argument and the bundle the last. The
                            // ordinals 0 to 6 have no gaps.
                            EnumFieldImpl.constructor(0, BUG, bundle);
                            EnumFieldImpl.constructor(1, COSMETICS, bundle);
                            EnumFieldImpl.constructor(2, EXCEPTION, bundle);
                            EnumFieldImpl.constructor(3, FEATURE, bundle);
                            EnumFieldImpl.constructor(4, TASK, bundle);
                            EnumFieldImpl.constructor(5, USABILITY_PROBLEM, bundle);
                            EnumFieldImpl.constructor(6, PERFORMANCE_PROBLEM, bundle);
                        }
                    } catch (Throwable ex) {
                        // The RuntimeException is reached only if abort returns normally.
                        TransientStoreUtil.abort(ex, transientSession);
                        throw new RuntimeException("Actual throws is inside about.");
                    } finally {
                        // The commit is attempted in finally on every path out of the inner try.
                        TransientStoreUtil.commit(transientSession);
                    }
                } finally {
                    if (superSession != null) {
                        DnqUtils.resumeTransientSession(superSession);
                    }
                }
            }
        }
        return bundle;
    }


    @Override
    public String getDefaultValueName() {
        // Bug is ordinal 0 in the seeded bundle.
        return BUG;
    }

    @Override
    protected CustomFieldType getCustomFieldType() {
        return ((SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType"));
    }

    @Override
    protected Entity createValue(String valueName, Entity bundle) {
        // The new type gets the highest ordinal plus one. With the seeded bundle (highest 6), a
        // new type gets ordinal 7.
        return EnumFieldImpl.constructor(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1, valueName, DnqUtils.cast(bundle, "EnumFieldsBundle"));
    }
}
