/*
 * Builds the page for the "DatabaseExport" root template: the controller turns each request into
 * an Action, and the Action assembles a SmartAdmin layout component that wraps the DatabaseExport
 * template component, filling its parameters and checking access before returning the layout.
 */
package jetbrains.charisma.maintenance;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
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

public class DatabaseExport_RootHtmlTemplateController extends RootTemplateController {


	public DatabaseExport_RootHtmlTemplateController() {
		super("DatabaseExport"); 

	}

	@Override
	public ActionController createAction(String idParameterValue, String windowId) {	
		// The id parameter value is not read, so every action is created with a null id parameter.
		IdParameter idParameter = null;
		return new Action(windowId, this, idParameter);
	}

	private static class Action extends TemplateActionController {		
		public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
			super("DatabaseExport", windowId, actionFactory);
			setIdParameter(idParameter);
		}

		@Override
		public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
			String rootTemplateName = "DatabaseExport";
			// The name is cut to its first character and upper-cased, so "DatabaseExport" becomes
			// "D", which is then used as the current template name and as the component's ref
			// name.
			rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
			builderContext.setCurrentTemplateName(rootTemplateName);
			// One map is handed to the layout here and filled by the template component further
			// down.
			Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
			LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
			layoutComponent.setRefName(layoutComponent.getTemplateName());
			builderContext.setCurrentLayoutName("SmartAdmin");

			TemplateComponent templateComponent = new DatabaseExport_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
			layoutComponent.setNestedTemplateComponent(templateComponent);
			templateComponent.setRefName(rootTemplateName);
			// The template component is pushed as current while its parameters are filled and its
			// access is checked.
			builderContext.pushCurrentTemplateComponent(templateComponent);
			templateComponent.fillTemplateParameters(templateParameters, builderContext);
			// Without access the method returns null instead of the layout.
			if (!(templateComponent.hasAccess(builderContext))) {
				return null;
			}
			builderContext.popCurrentTemplateComponent();

			return layoutComponent;
		}
	}
}
