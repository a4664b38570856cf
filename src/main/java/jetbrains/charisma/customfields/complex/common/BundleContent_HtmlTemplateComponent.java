/*
 * Renders a panel for one bundle entity as two nested divs holding three child template components
 * in a fixed order: a breadcrumb, a usage note, and an editor template whose name comes from the
 * bundle's persistent class through getEditor. renderTemplate writes the markup and renders each
 * child into the same context. doBuildComponentTree builds the same children under the same ref
 * names without writing markup. Both look up the child kept under each ref name from an earlier
 * pass and pass it fresh parameters, or create a new one if none exists. The bundle field, set
 * through append$Bundle or set$Bundle, is passed as the "bundle" parameter to every child and is
 * also used to pick the editor.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.customfields.ui.BundleContentBreadcrumb_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.BundleContentUsageNote_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BundleContent_HtmlTemplateComponent extends TemplateComponent {
	/**
	 * Entity whose content is shown; it is read by both passes and handed to each child.
	 */
	private Entity bundle;

	public BundleContent_HtmlTemplateComponent() {
		// No action controller and no parent; the template name is fixed to "BundleContent".
		super(null, null, "BundleContent");
	}

	public BundleContent_HtmlTemplateComponent(TemplateComponent _parent,
			String _templateName) {
		super(null, _parent, _templateName);
	}

	public BundleContent_HtmlTemplateComponent(
			Map<String, Object> _templateParameters) {
		super(null, null, "BundleContent", _templateParameters);
	}

	public BundleContent_HtmlTemplateComponent(
			TemplateComponent _parent, String _templateName,
			Map<String, Object> _templateParameters) {
    	super(null, _parent, _templateName, _templateParameters);
	}

	public BundleContent_HtmlTemplateComponent(
			TemplateActionController _actionListener,
			String _templateName,
			Map<String, Object> _templateParameters) {
    	super(_actionListener, null, _templateName, _templateParameters);
	}

	public BundleContent_HtmlTemplateComponent(TemplateActionController _actionListener,
			jetbrains.mps.webr.runtime.templateComponent.TemplateComponent _parent, String _templateName,
			Map<String, Object> _templateParameters) {
		super(_actionListener, _parent, _templateName, _templateParameters);
	}


	/**
	 * Fluent setter that returns this so it can be chained after a constructor.
	 */
	public BundleContent_HtmlTemplateComponent append$Bundle(Entity value) {
		bundle = value;
		return this;
	}

	/**
	 * Null-tolerant static accessor: a null component yields null instead of throwing.
	 */
	public static Entity get$Bundle(BundleContent_HtmlTemplateComponent obj) {
		if (obj != null)
			return obj.bundle;
		return null;
	}


	/**
	 * Returns the stored value, or null without storing anything when obj is null.
	 */
	public static Entity set$Bundle(BundleContent_HtmlTemplateComponent obj, Entity value) {
		if (obj != null) {
			obj.bundle = value;
			return value;
		}
		return null;
	}

    

	@Override
	protected void renderTemplate(Map<String, Object> $root, TBuilderContext _context) {
		// The "id" parameter is read with the labeled input name of "bundle" as its default. It is
		// registered as the refresh element id before the hidden check, so it is set even when
		// rendering stops early.
		String id = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("bundle"));
		setRefreshElementId(id);
		// When tryRenderHidden returns true, no markup or children are emitted for this pass.
		if(tryRenderHidden($root, _context, id)){
			return;
		}

		_context.appendIndent();
		_context.append("<div");
		_context.append(" cn=\"");
		_context.append(_context.getCurrentTemplateComponent().getRefPath("bundle"));
		_context.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(_context);
		{
			// The id goes through checkId and is HTML-escaped before it is written into the
			// attribute.
			String text = HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("bundle")));
			_context.append(" id=\"");
			_context.append(text);
			_context.append("\"");
		}
		_context.append(" class=\"jt-panel\"");
		_context.append(">");
		_context.appendNewLine();

		_context.increaseIndent();
		_context.appendIndent();
		_context.append("<div class=\"jt-panel-content\">");
		_context.appendNewLine();

		_context.increaseIndent();
		
		
		// Breadcrumb parameters: the fixed back label "Bundles", the bundle, and
		// bundleParameterName copied from the current component's own template parameters.
		Map<String, Object> _template_params = new StringHashMap();
		_template_params.put("backLabel", "Bundles");
		
		_template_params.put("bundle", this.bundle);
		_template_params.put("bundleParameterName", (String)_context.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));

		TemplateComponent _currentTemplateComponent = _context.getCurrentTemplateComponent();
		TemplateComponent _parentRef = _currentTemplateComponent;
		TemplateComponent _child = null;
		if (_parentRef != null) {
			
			String _childRefName = "breadcrumb";
			// Reusing the child kept under "breadcrumb" keeps its state across passes; only its
			// parameters are replaced by the new map.
			_child = _context.getOldChildTemplateComponent(_childRefName);
			if (_child == null) {
				
				_child = new BundleContentBreadcrumb_HtmlTemplateComponent(_parentRef, _childRefName, _template_params);
			} else {
				_child.setTemplateParameters(_template_params);
			}
		} else {
			// Without a current component, the breadcrumb is created standalone with no parent and
			// no ref name until the next line sets one.
			_child = new BundleContentBreadcrumb_HtmlTemplateComponent();
			_child.setTemplateParameters(_template_params);
		}
		_child.setRefName("breadcrumb");
		
		TemplateComponent _parentForBreadcrumb = _context.getCurrentTemplateComponent();
		if (_parentForBreadcrumb != null) {
			// The child is registered under its template name, while lookup on the next pass uses
			// the ref name set above.
			_parentForBreadcrumb.addChildTemplateComponent(_child.getTemplateName(), _child);
		}
		// The child renders into the same context, so breadcrumb markup precedes the usage note
		// inside the inner div.
		TemplateComponent.buildTemplateComponent(_child, _context);
		
		
		// The usage note receives only the bundle.
		Map<String, Object> _template_params_1 = new StringHashMap();
		_template_params_1.put("bundle", this.bundle);

		TemplateComponent _currentTemplateComponent_1 = _context.getCurrentTemplateComponent();
		TemplateComponent _parentRef_1 = _currentTemplateComponent_1;
		TemplateComponent _child_1 = null;
		if (_parentRef_1 != null) {
			
			String _childRefName_1 = "BundleContentUsageNote";
			_child_1 = _context.getOldChildTemplateComponent(_childRefName_1);
			if (_child_1 == null) {
				
				_child_1 = new BundleContentUsageNote_HtmlTemplateComponent(_parentRef_1, _childRefName_1, _template_params_1);
			} else {
				_child_1.setTemplateParameters(_template_params_1);
			}
		} else {
			_child_1 = new BundleContentUsageNote_HtmlTemplateComponent();
			_child_1.setTemplateParameters(_template_params_1);
		}
		_child_1.setRefName("BundleContentUsageNote");
		
		TemplateComponent _parentForUsageNote = _context.getCurrentTemplateComponent();
		if (_parentForUsageNote != null) {
			_parentForUsageNote.addChildTemplateComponent(_child_1.getTemplateName(), _child_1);
		}
		TemplateComponent.buildTemplateComponent(_child_1, _context);
		// StringUtils.isNotEmpty is false for both null and "", so either result of getEditor
		// takes the placeholder branch below; otherwise the returned string is used as a template
		// name.
		if (StringUtils.isNotEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(this.bundle, "Bundle")).getEditor(this.bundle))) {
			_context.appendIndent();
			
			Map<String, Object> _template_params_2 = new StringHashMap();
			_template_params_2.put("bundle", this.bundle);
			TemplateComponent _currentTemplateComponent_2 = _context.getCurrentTemplateComponent();
			String _templateName = ((BundleImpl)DnqUtils.getPersistentClassInstance(this.bundle, "Bundle")).getEditor(this.bundle);
			TemplateComponent _parentRef_2 = _currentTemplateComponent_2;
			TemplateComponent _child_2 = null;
			if (_parentRef_2 != null) {
				
				String _childRefName_2 = "bundlePanel";
				_child_2 = _context.getOldChildTemplateComponent(_childRefName_2);
				if (_child_2 == null) {
					
					// The editor component is instantiated by name, so its concrete class is only
					// known at run time.
					_child_2 = TemplateComponent.create(_templateName, _parentRef_2, _childRefName_2, _template_params_2);
				} else {
					_child_2.setTemplateParameters(_template_params_2);
				}
			} else {
				_child_2 = TemplateComponent.create(_templateName);
				_child_2.setTemplateParameters(_template_params_2);
			}
			// Script dependencies are added by template name because the dynamically chosen editor
			// is not referenced statically.
			LinkUtil.addDynamicTemplateScriptDependencies(_context, _templateName);
			_child_2.setRefName("bundlePanel");
			
			TemplateComponent _parentForEditor = _context.getCurrentTemplateComponent();
			if (_parentForEditor != null) {
				_parentForEditor.addChildTemplateComponent(_child_2.getTemplateName(), _child_2);
			}
			TemplateComponent.buildTemplateComponent(_child_2, _context);
			_context.appendNewLine();
		} else {
			_context.appendIndent();
			_context.append("TODO: method ");
			// The entity type is HTML-escaped before it goes into the placeholder text.
			_context.append(HtmlStringUtil.html(this.bundle.getType()));
			_context.append(".getEditor(). It should return name of bundle editor template");
			_context.appendNewLine();
		}

		// Each of the two decreaseIndent calls matches one increaseIndent made after an opening
		// div, so closing tags line up with their openers.
		_context.decreaseIndent();
		_context.appendIndent();
		_context.append("</div>");
		_context.appendNewLine();

		_context.decreaseIndent();
		_context.appendIndent();
		_context.append("</div>");
		_context.appendNewLine();
	}


	@Override
	protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext _context) {
		Map<String, Object> _template_params = new StringHashMap();
		_template_params.put("backLabel", "Bundles");
		
		_template_params.put("bundle", this.bundle);
		_template_params.put("bundleParameterName", (String)_context.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));

		TemplateComponent _currentTemplateComponent = _context.getCurrentTemplateComponent();
		TemplateComponent _parentRef = _currentTemplateComponent;
		TemplateComponent _child = null;
		if (_parentRef != null) {
			
			String _childRefName = "breadcrumb";
			_child = _context.getOldChildTemplateComponent(_childRefName);
			if (_child != null) {
				_child.setTemplateParameters(_template_params);
			} else {
				_child = new BundleContentBreadcrumb_HtmlTemplateComponent(_parentRef, _childRefName, _template_params);
			}
			// The child is registered with the parent only when a current component exists; the
			// standalone branch below registers nothing.
			_currentTemplateComponent.addChildTemplateComponent(_child.getTemplateName(), _child);
		} else {
			// With no current component, the parameters go straight to the constructor instead of
			// through setTemplateParameters.
			_child = new BundleContentBreadcrumb_HtmlTemplateComponent(_template_params);
		}
		TemplateComponent.buildComponentTree(_child, _context);
		
		
		Map<String, Object> _template_params_1 = new StringHashMap();
		_template_params_1.put("bundle", this.bundle);

		TemplateComponent _currentTemplateComponent_1 = _context.getCurrentTemplateComponent();
		TemplateComponent _parentRef_1 = _currentTemplateComponent_1;
		TemplateComponent _child_1 = null;
		if (_parentRef_1 != null) {
			
			String _childRefName_1 = "BundleContentUsageNote";
			_child_1 = _context.getOldChildTemplateComponent(_childRefName_1);
			if (_child_1 != null) {
				_child_1.setTemplateParameters(_template_params_1);
			} else {
				_child_1 = new BundleContentUsageNote_HtmlTemplateComponent(_parentRef_1, _childRefName_1, _template_params_1);
			}
			_currentTemplateComponent_1.addChildTemplateComponent(_child_1.getTemplateName(), _child_1);
		} else {
			// Same standalone creation as the breadcrumb: no parent, no registration, and the
			// parameters are given to the constructor.
			_child_1 = new BundleContentUsageNote_HtmlTemplateComponent(_template_params_1);
		}
		TemplateComponent.buildComponentTree(_child_1, _context);
		// When getEditor returns null or "", no "bundlePanel" child is built; unlike
		// renderTemplate, nothing else is added in that case.
		if (StringUtils.isNotEmpty(((BundleImpl)DnqUtils.getPersistentClassInstance(this.bundle, "Bundle")).getEditor(this.bundle))) {
			
			Map<String, Object> _template_params_2 = new StringHashMap();
			_template_params_2.put("bundle", this.bundle);
			TemplateComponent _currentTemplateComponent_2 = _context.getCurrentTemplateComponent();
			String _templateName = ((BundleImpl)DnqUtils.getPersistentClassInstance(this.bundle, "Bundle")).getEditor(this.bundle);
			TemplateComponent _parentRef_2 = _currentTemplateComponent_2;
			TemplateComponent _child_2 = null;
			if (_parentRef_2 != null) {
				
				String _childRefName_2 = "bundlePanel";
				_child_2 = _context.getOldChildTemplateComponent(_childRefName_2);
				if (_child_2 == null) {
					
					_child_2 = TemplateComponent.create(_templateName, _parentRef_2, _childRefName_2, _template_params_2);
				} else {
					_child_2.setTemplateParameters(_template_params_2);
				}
			} else {
				_child_2 = TemplateComponent.create(_templateName);
				_child_2.setTemplateParameters(_template_params_2);
			}
			// Unlike renderTemplate, this pass neither registers the editor child with the parent
			// nor adds its script dependencies; it only sets the ref name and builds the subtree.
			_child_2.setRefName("bundlePanel");
			TemplateComponent.buildComponentTree(_child_2, _context);
		}
	}		

}
