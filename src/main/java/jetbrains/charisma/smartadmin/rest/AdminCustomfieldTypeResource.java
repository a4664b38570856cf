/*
 * Serves read-only REST endpoints under /admin/customfield/type over the custom field types
 * registered with the customTypesManager bean, not over stored entities. The listing returns only
 * non-hidden types as references, while the single lookup returns a full bean for any type matched
 * by exact name. Both handlers require a logged-in user, join or open a transient session, abort
 * only a session they opened, and commit it in finally.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/customfield/type")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminCustomfieldTypeResource implements RestResource {
    // Hidden types are filtered out before mapping, so the list holds only types whose isHidden is
    // false.
    @GET
    @Path("")
    public List<CustomFieldTypeRef> get() {
        // Only a session started here is aborted or committed below; a session already bound to
        // the thread belongs to its caller.
        boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
        try {
            IsLoggedInSecurityConstraint.check();
            return ListSequence.fromListWithValues(new ArrayList<CustomFieldTypeRef>(), ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
                public boolean accept(CustomFieldType it) {
                    return !(it.isHidden());
                }
            }).select(new ISelector<CustomFieldType, CustomFieldTypeRef>() {
                public CustomFieldTypeRef select(CustomFieldType it) {
                    return new CustomFieldTypeRef(it);
                }
            }));
        } catch (Throwable t) {
            // Checked throwables are wrapped in RuntimeException after the abort; runtime ones
            // pass through unchanged.
            if (ownSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
        } finally {
            if (ownSession) {
                TransientStoreUtil.commit(session);
            }
        }
    }


    // This lookup does not check isHidden, so a hidden type is still returned when asked for by
    // its exact, case-sensitive name.
    @GET
    @Path("/{typeName}")
    public CustomFieldTypeBean get_TypeName(@PathParam(value = "typeName") final String typeName) {
        boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_TypeName_0");
        try {
            IsLoggedInSecurityConstraint.check();
            // The where filter keeps types whose name equals typeName; first takes the earliest in
            // the manager's order if several share that name.
            CustomFieldType type = ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
                public boolean accept(CustomFieldType it) {
                    return isEqual(it.getName(), typeName);
                }
            }).first();
            // With shouldExist true, assertExist handles the case where no registered type
            // matched.
            ResponseUtil.assertExist("Custom field type", type, typeName, true);
            return new CustomFieldTypeBean(type);
        } catch (Throwable t) {
            if (ownSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
        } finally {
            if (ownSession) {
                TransientStoreUtil.commit(session);
            }
        }
    }


    // Null-safe equality: a null typeName matches only a type whose name is also null.
    private static boolean isEqual(Object first, Object second) {
        return (first != null ? first.equals(second) : first == second);
    }
}
