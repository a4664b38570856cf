/*
 * Registers the ChangePassword page as a root template and creates its actions. Each action
 * declares user and tokenId as its parameters and allows anonymous access. It builds a LoggedOut
 * layout that wraps ChangePassword_RootHtmlTemplateComponent, fills the component's parameters,
 * and returns the layout as the root to render.
 */
package jetbrains.charisma.user.password;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.LoggedOut_LayoutComponent;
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

public class ChangePassword_RootHtmlTemplateController extends RootTemplateController {

	public ChangePassword_RootHtmlTemplateController() {
		super("ChangePassword");
	}

	/**
	 * idParameterValue is not used, and each action is created with a null id parameter.
	 */
	public ActionController createAction(String idParameterValue, String windowId) {
		IdParameter idParameter = null;
		return new Action(windowId, ChangePassword_RootHtmlTemplateController.this, idParameter);
	}

	private static class Action extends TemplateActionController {

		public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
			super("ChangePassword", windowId, actionFactory);
			setIdParameter(idParameter);
		}

		protected String[] getActionParameterNames() {
			// These names are the keys that
			// ChangePassword_RootHtmlTemplateComponent.initTemplateParameters reads from
			// getActionParameters.
			return new String[]{"user", "tokenId"};
		}

		public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
			String rootTemplateName = "ChangePassword";
			rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
			builderContext.setCurrentTemplateName(rootTemplateName);
			Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
			// The layout gets the templateParameters map, and the page component is passed this
			// action, so its initTemplateParameters takes the action branch.
			LayoutComponent layoutComponent = new LoggedOut_LayoutComponent(this, templateParameters);
			layoutComponent.setRefName(layoutComponent.getTemplateName());
			builderContext.setCurrentLayoutName("LoggedOut");
			TemplateComponent templateComponent = new ChangePassword_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
			layoutComponent.setNestedTemplateComponent(templateComponent);
			templateComponent.setRefName(rootTemplateName);
			// The component is pushed as current while fillTemplateParameters runs and popped
			// afterwards, so the builder's current component is restored.
			builderContext.pushCurrentTemplateComponent(templateComponent);
			templateComponent.fillTemplateParameters(templateParameters, builderContext);
			builderContext.popCurrentTemplateComponent();
			// The layout, not the page component, is returned, and the page is reached through
			// setNestedTemplateComponent.
			return layoutComponent;
		}

		/**
		 * Anonymous access is allowed, and the component logs the user in only after a successful
		 * save.
		 */
		public boolean allowAnonymous() {
			return true;
		}
	}
}
