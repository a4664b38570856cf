/*
 * Renders one watch folder as an HTML fragment: an outer div holding a one-row table whose first
 * cell is a menu-toggle link styled by the folder's kind and ownership, and whose second cell
 * links to the folder's URL and shows its name and an issue count. All data come from the template
 * parameters "watchFolder", "project" and "counts". Folder-specific values such as CSS class,
 * title, URL and ownership are read from the WatchFolderImpl instance that DnqUtils returns for
 * the "WatchFolder" type. renderTemplate first records the refresh element id and then checks
 * whether the component renders hidden. Only if it does not, it writes the markup through the
 * TBuilderContext, pairing every increaseIndent with a decreaseIndent so nested tags stay aligned.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors only forward to TemplateComponent, passing null for whichever of the action
 * controller or the parent component the caller does not supply.
 */
public class WatchFolder_HtmlTemplateComponent extends TemplateComponent {

  public WatchFolder_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refPath, Map<String, Object> externalParameters) {
    super(null, parentTemplateComponent, refPath, externalParameters);
  }

  public WatchFolder_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refPath) {
    super(null, parentTemplateComponent, refPath);
  }

  public WatchFolder_HtmlTemplateComponent(TemplateActionController templateActionController, String refPath, Map<String, Object> externalParameters) {
    super(templateActionController, null, refPath, externalParameters);
  }

  public WatchFolder_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refPath, Map<String, Object> externalParameters) {
    super(templateActionController, parentTemplateComponent, refPath, externalParameters);
  }

  /**
   * The two constructors without a ref path use "WatchFolder" as the ref path and have neither a
   * controller nor a parent.
   */
  public WatchFolder_HtmlTemplateComponent(Map<String, Object> externalParameters) {
    super(null, null, "WatchFolder", externalParameters);
  }

  public WatchFolder_HtmlTemplateComponent() {
    super(null, null, "WatchFolder");
  }


  @Override
  protected void renderTemplate(Map<String, Object> _params, TBuilderContext _context) {
    String refreshElementId = null;
    // The refresh id is derived from "id", the labeled input name of watchFolderSettings and the
    // watchFolder entity, the same three inputs the outer div's id attribute is built from below.
    refreshElementId = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSettings"), (Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"));
    setRefreshElementId(refreshElementId);
    {
      boolean hideFlag = false;
      // tryRenderHidden receives the same id; when it returns true the method returns before
      // writing any markup, but the refresh id has already been set.
      hideFlag = tryRenderHidden(_params, _context, refreshElementId);
      if (hideFlag) {
        return;
      }
    }
    _context.appendIndent();
    _context.append("<div");
    {
      // cn carries the ref path of the named sub-element and p0 the watchFolder entity converted
      // to a string by the typeConvertManager bean and HTML-escaped. The toggleMenuLink and
      // watchFolderLink anchors below repeat this pattern with their own names.
      _context.append(" cn=\"");
      _context.append(_context.getCurrentTemplateComponent().getRefPath("watchFolderSettings"));
      _context.append("\"");
      _context.append(" p0=\"");
      TypeConvertManager typeConvertManager = (TypeConvertManager)ServiceLocator.getBean("typeConvertManager");
      _context.append(HtmlStringUtil.html(typeConvertManager.toString((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
      _context.append("\"");
    }
    // After the template parameter attributes comes the id from checkId, so each element's id
    // depends on its labeled input name plus the watchFolder entity.
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSettings"), (Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
    _context.append("\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    {
      _context.appendIndent();
      _context.append("<table class=\"watchFolder\">");
      _context.appendNewLine();
      _context.increaseIndent();
      {
        _context.appendIndent();
        _context.append("<tr>");
        _context.appendNewLine();
        _context.increaseIndent();
        {
          _context.appendIndent();
          _context.append("<td class=\"watchType\">");
          _context.appendNewLine();
          _context.increaseIndent();
          {
            _context.appendIndent();
            _context.append("<a");
            {
              _context.append(" cn=\"");
              _context.append(_context.getCurrentTemplateComponent().getRefPath("toggleMenuLink"));
              _context.append("\"");
              _context.append(" p0=\"");
              TypeConvertManager typeConvertManager = (TypeConvertManager)ServiceLocator.getBean("typeConvertManager");
              _context.append(HtmlStringUtil.html(typeConvertManager.toString((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
              _context.append("\"");
            }
            HtmlComponentUtil.addTemplateParamAttributes(_context);
            _context.append(" id=\"");
            _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("toggleMenuLink"), (Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
            _context.append("\"");
            // The class list is "ico", the folder's CSS class, then three optional markers each
            // preceded by a space. An empty marker still leaves its separator, so an owned folder
            // named "Star" without a share group yields "ico", the CSS class, "star" and two
            // trailing spaces.
            _context.append(" class=\"ico ");
            _context.append(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "WatchFolder")).getCssClass(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
            _context.append(" ");
            // isEqual is null-safe, so a folder whose name is null simply gets no "star" marker
            // instead of failing on equals.
            _context.append(isEqual((String)PrimitiveAssociationSemantics.get(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "name", String.class, null), "Star") ? "star" : "");
            _context.append(" ");
            // "share" is added exactly when isOwner returns false for this folder.
            _context.append(!((WatchFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "WatchFolder")).isOwner(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))) ? "share" : "");
            _context.append(" ");
            // "mine" needs isOwner to be true and a share group that EntityOperations does not
            // treat as equal to null. An owned folder without a share group therefore gets neither
            // "share" nor "mine".
            _context.append(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "WatchFolder")).isOwner(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))) && !EntityOperations.equals(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "WatchFolder")).getShareGroup(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))), null) ? "mine" : "");
            _context.append("\"");
            _context.append(" href=\"javascript:void(0)\">");
            _context.append("");
            _context.appendNewLine();
            _context.increaseIndent();
            {
              _context.appendIndent();
              _context.append("<span");
              {
                // The arrow span repeats the folder's CSS class so it can be styled together with
                // the link.
                _context.append(" class=\"more-arrow ");
                _context.append(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "WatchFolder")).getCssClass(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
                _context.append("\"");
              }
              _context.append(">");
              _context.append("&#9660;");
              _context.append("</span>");
              _context.appendNewLine();
            }
            _context.decreaseIndent();
            _context.appendIndent();
            _context.append("</a>");
            _context.appendNewLine();
          }
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("</td>");
          _context.appendNewLine();
          _context.appendIndent();
          // Second cell: the folder link with its name, followed by the issue count span.
          _context.append("<td>");
          _context.appendNewLine();
          _context.increaseIndent();
          {
            _context.appendIndent();
            _context.append("<a");
            {
              _context.append(" cn=\"");
              _context.append(_context.getCurrentTemplateComponent().getRefPath("watchFolderLink"));
              _context.append("\"");
              _context.append(" p0=\"");
              TypeConvertManager typeConvertManager = (TypeConvertManager)ServiceLocator.getBean("typeConvertManager");
              _context.append(HtmlStringUtil.html(typeConvertManager.toString((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
              _context.append("\"");
            }
            HtmlComponentUtil.addTemplateParamAttributes(_context);
            _context.append(" id=\"");
            _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderLink"), (Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
            _context.append("\"");
            // Title and href both go through HtmlStringUtil.html; the URL is computed from both
            // the "project" and the "watchFolder" parameters.
            _context.append(" title=\"");
            _context.append(HtmlStringUtil.html(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "WatchFolder")).getTitle(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
            _context.append("\"");
            _context.append(" class=\"closure-wrapper\"");
            _context.append(" href=\"");
            _context.append(HtmlStringUtil.html(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "WatchFolder")).getUrl(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("project")), ((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
            _context.append("\"");
            _context.append(">");
            _context.appendNewLine();
            _context.increaseIndent();
            {
              _context.appendIndent();
              _context.append("<span class=\"closure-target\">");
              // The link text is the folder's "name" property, HTML-escaped and wrapped in the
              // closure-target span inside the closure-wrapper anchor.
              _context.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "name", String.class, null)));
              _context.append("</span>");
              _context.appendNewLine();
            }
            _context.decreaseIndent();
            _context.appendIndent();
            _context.append("</a>");
            _context.appendNewLine();
            _context.appendIndent();
            _context.append("<span");
            {
              _context.append(" id=\"");
              // The count span's id comes from checkId with the prefix "ic" and the entity only,
              // without a labeled input name, unlike the other ids here.
              _context.append(HtmlStringUtil.html(_context.checkId("ic", (Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
              _context.append("\"");
              _context.append(" title=\"Number of issues\"");
              _context.append(" class=\"light\"");
            }
            _context.append(">");
            _context.appendNewLine();
            _context.increaseIndent();
            {
              _context.appendIndent();
              // The count is taken from the WatchFolderCounts object passed as the "counts"
              // parameter, looked up by the watch folder entity, and escaped before output.
              _context.append(HtmlStringUtil.html(((WatchFolderCounts)_context.getCurrentTemplateComponent().getTemplateParameters().get("counts")).count(((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
              _context.append("");
              _context.appendNewLine();
            }
            _context.decreaseIndent();
            _context.appendIndent();
            _context.append("</span>");
            _context.appendNewLine();
          }
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("</td>");
          _context.appendNewLine();
        }
        _context.decreaseIndent();
        _context.appendIndent();
        _context.append("</tr>");
        _context.appendNewLine();
        _context.appendIndent();
        _context.append("");
        _context.appendNewLine();
      }
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</table>");
      _context.appendNewLine();
    }
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
  }

  /**
   * Null-safe equality: when first is null the result is true only if second is also null;
   * otherwise first.equals(second) decides. For example, isEqual(null, "Star") is false and
   * isEqual(null, null) is true.
   */
  private static boolean isEqual(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
