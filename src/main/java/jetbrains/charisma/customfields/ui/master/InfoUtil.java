/*
 * Static helpers shared by the project custom-field wizard pages. checkRemoved turns a failed
 * removal check into two client responses, an error message and then a redirect. The other helpers
 * derive the initial form state from the wizard info: the bundle name to show, whether an existing
 * bundle is preselected, and the field type. The constructor is private, so the class is used only
 * through its static methods.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.url.UrlUtil;

public class InfoUtil {

    private InfoUtil() {
    }

    /**
     * A removed project sends the user to the Projects page; any other MasterException sends them
     * back to that project's edit page on the Fields tab. In both cases the exception message is
     * what gets shown.
     */
    public static void checkRemoved(final ProjectCustomFieldMasterInfo info, final TemplateComponent template) {
        try {
            info.checkRemoved();
        } catch (ProjectWasRemovedException e) {
            Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, e.getMessage()));
            Widget.addCommandResponseSafe(template, BaseHtmlTemplate.redirect(template, UrlUtil.getHtmlTemplateUri("Projects", "")));
        } catch (MasterException e) {
            Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, e.getMessage()));
            // The edit-page URL carries p, shortName and isNew=false, each converted through the
            // typeConvertManager bean, and the "#project-tab=Fields" fragment is appended after
            // the query.
            Widget.addCommandResponseSafe(template, BaseHtmlTemplate.redirect(template, UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("p", info.getProject(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("shortName", (String) PrimitiveAssociationSemantics.get(info.getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("isNew", Boolean.valueOf(false), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#project-tab=Fields"));
        }
    }

    /**
     * With no bundle chosen yet, a unique name is generated from the project and the prototype's
     * name; otherwise the chosen bundle's own name is returned.
     */
    public static String getBundleName(final ProjectCustomFieldMasterInfo info) {
        final BundleInfo bundleInfo = info.getBundleInfo();
        if (bundleInfo == null) {
            return UniqueBundleNameUtil.generateUniqueBundleName(info.getProject(), info.getPrototypeInfo().getName(), null);
        }
        return bundleInfo.getName();
    }

    /**
     * True when no bundle is chosen yet or the chosen one is an existing bundle; false only when
     * the chosen bundle will be created new.
     */
    public static boolean initiallyUseExistingBundle(final ProjectCustomFieldMasterInfo info) {
        final BundleInfo bundleInfo = info.getBundleInfo();
        return bundleInfo == null ||
                !bundleInfo.willCreateNew();
    }

    /**
     * Returns null until a prototype has been selected.
     */
    public static CustomFieldType getFieldType(final ProjectCustomFieldMasterInfo info) {
        final PrototypeInfo prototypeInfo = info.getPrototypeInfo();
        return prototypeInfo == null ? null : prototypeInfo.getType();
    }

}
