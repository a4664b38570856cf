/*
 * Serves the Unauthorized page as a root template. Each createAction call yields an Action with no
 * id parameter, and that Action builds the page on request. It wraps an Unauthorized template
 * component inside the Error layout, fills the template's parameters while the template is the
 * builder's current component, and returns the layout as the component to render. Anonymous users
 * are allowed, so the page is reachable without logging in.
 */
package jetbrains.charisma.errors;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Unauthorized_RootHtmlTemplateController extends RootTemplateController {
    @SuppressWarnings("deprecation")
    public Unauthorized_RootHtmlTemplateController() {
        super("Unauthorized");
    }

    @Override
    public ActionController createAction(String actionId, String windowId) {
        // actionId is ignored, and the id parameter is always null.
        final IdParameter idParameter = null;
        return new Action(windowId, this, idParameter);
    }

    private static class Action extends TemplateActionController {
        @SuppressWarnings("deprecation")
        public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
            super("Unauthorized", windowId, actionFactory);
            setIdParameter(idParameter);
        }

        @Override
        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
            String componentName = "Unauthorized";
            // Trace: substring(0, 1) of "Unauthorized" is "U", and uppercasing leaves "U". That
            // value becomes the current template name, the component's ref name and its refName
            // below.
            componentName = StringUtils.substring(componentName, 0, 1).toUpperCase();
            builderContext.setCurrentTemplateName(componentName);
            final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

            // The layout and the template share the same parameter map, so values the template
            // fills become visible to the layout.
            LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
            layoutComponent.setRefName(layoutComponent.getTemplateName());
            builderContext.setCurrentLayoutName("Error");
            TemplateComponent template = new Unauthorized_RootHtmlTemplateComponent(this, layoutComponent, componentName, null);
            layoutComponent.setNestedTemplateComponent(template);
            template.setRefName(componentName);
            // The template must be current while it fills its parameters, and popping afterwards
            // restores the builder's previous component.
            builderContext.pushCurrentTemplateComponent(template);
            template.fillTemplateParameters(templateParameters, builderContext);
            builderContext.popCurrentTemplateComponent();
            return layoutComponent;
        }

        @Override
        public boolean allowAnonymous() {
            // Lets requests without a logged-in user reach this action.
            return true;
        }
    }
}
