/*
 * Renders the HTML preview shown for an issue link: an outer div whose computed id doubles as the
 * refresh element id, holding either a no-permission message or a heading with two links to the
 * issue page followed by up to four custom field values. The before-render handler picks those
 * fields from the issue's accessible custom fields, drops read-only ones and those hidden by the
 * current user's search request visibility, and stores them in shared state. renderTemplate then
 * walks that list, as stacked divs or, when isIe7 is true, as cells of one table row. Each field's
 * extra CSS class comes from getCssClass, which runs its lookup through the executor set up in
 * createExecutor.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class LinkPreview_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler and read by both render loops; it holds at most four custom
   * field entities, in the order the issue's accessible custom fields were returned.
   */
  private Iterable<Entity> fields;
  /**
   * Marks the first field in the div layout so only that one gets the "noborder" class; the
   * handler sets it true and the div loop clears it after the first field.
   */
  private boolean first;

  public LinkPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LinkPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LinkPreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LinkPreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without an explicit template name use "LinkPreview"; the others pass their
   * controller, parent, name and parameters unchanged to TemplateComponent.
   */
  public LinkPreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LinkPreview", templateParameters);
  }

  public LinkPreview_HtmlTemplateComponent() {
    super(null, null, "LinkPreview");
  }

  /**
   * Installs the before-render handler, which sets first and fields from the "issue" template
   * parameter before renderTemplate uses them.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Reset on every handler run, so a repeated render gives the first field the "noborder"
        // class again instead of keeping false from the last loop.
        first = true;
        // Visibility settings of the current resident's search request; it is final so the
        // anonymous filter below can capture it.
        final Entity propertyVisibility = AssociationSemantics.getToOne(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), "propertyVisibility");

        // Filters the issue's accessible custom fields and keeps at most four; with six fields
        // passing the filter, only the first four in their original order reach the preview, and
        // with none the loops below emit no field markup.
        fields = QueryOperations.take(Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields(((Entity) getTemplateParameters().get("issue")))).where(new IWhereFilter<Entity>() {

          public boolean accept(Entity it) {
            Entity prototype = AssociationSemantics.getToOne(it, "prototype");
            // A field passes only if its prototype's type is not a ReadOnlyFieldType and the
            // search request's property visibility reports that prototype as visible.
            return !(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype) instanceof ReadOnlyFieldType) &&
              ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).isVisible(prototype, propertyVisibility);
          }
        }), 4);
      }
    };
  }

  /**
   * The executor installed here is the one getCssClass reads, checks against the thread session
   * and, when needed, uses to open and close its own transaction.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Puts false in place of a missing hasAccess or isIe7 parameter, because renderTemplate casts
   * both to Boolean and unboxes them, which would throw on null.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("hasAccess") == null) {
      getTemplateParameters().put("hasAccess", false);
    }
    if (this.getTemplateParameters().get("isIe7") == null) {
      getTemplateParameters().put("isIe7", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the "id" parameter, the full labeled input name for
    // "linkPreview" and the "key" parameter, and is registered as the refresh element id before
    // any output.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linkPreview"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("key"));
    setRefreshElementId(id);

    // When tryRenderHidden reports that it handled this component, nothing below is written, not
    // even the outer div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's reference path and p0 the "key" parameter converted
    // to a string and HTML-escaped.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("linkPreview"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("key")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same three arguments used for the refresh id above, so the written id
    // and the refresh element id come from one set of inputs.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linkPreview"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("key"))));
    builderContext.append("\"");
    builderContext.append(" class=\"dtbl\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Without access the preview holds only the permission message; the issue's id, summary and
      // field values are never read in that branch.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasAccess"))) {
        {
          builderContext.appendIndent();
          builderContext.append("<h2>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // Both anchors in the heading point to the same Issue page URI, with issueId set to
            // the issue's id; the first anchor shows the id, the second the summary.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
            builderContext.append("</a>&nbsp;&nbsp;<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null))));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</h2>");
          builderContext.appendNewLine();
          // isIe7 chooses the layout: false gives one div per field inside a properties div, true
          // gives a properties table with one row and a cell per field.
          if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isIe7"))) {
            {
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" class=\"properties\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                for (final Entity customField : fields) {
                  {
                    {
                      builderContext.appendIndent();
                      builderContext.append("<div");
                      builderContext.append(" class=\"attributes disabled ");
                      // The extra class comes from getCssClass, called through the current
                      // template component cast to this class; it is empty for fields that are not
                      // bundle fields or have no value.
                      builderContext.append(((LinkPreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCssClass(customField));
                      builderContext.append(" ");
                      // Only the first field in this loop gets "noborder"; for three fields the
                      // classes end in "noborder", then nothing, then nothing.
                      if (first) {
                        builderContext.append("noborder");
                      }
                      builderContext.append("\"");
                      builderContext.append(">");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        // The field's value presentation for the issue is HTML-escaped before
                        // being written as the div's text.
                        builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValuePresentation(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), customField)));
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</div>");
                      builderContext.appendNewLine();

                      // Cleared after the first div, so every later field in this loop renders
                      // without "noborder".
                      first = false;

                    }
                  }
                }
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          } else {
            {
              builderContext.appendIndent();
              // All fields share one table row; each cell wraps an attribute div in an
              // attr-wrapper div, and this layout never reads first, so no cell gets "noborder".
              builderContext.append("<table class=\"properties\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  for (final Entity customField : fields) {
                    {
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td class=\"attributes\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                          {
                            builderContext.appendIndent();
                            builderContext.append("<div");
                            builderContext.append(" class=\"attr-wrapper\"");
                            builderContext.append(">");
                            builderContext.appendNewLine();
                            builderContext.increaseIndent();
                            {
                              builderContext.appendIndent();
                              builderContext.append("<div");
                              builderContext.append(" class=\"attribute disabled ");
                              builderContext.append(((LinkPreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCssClass(customField));
                              builderContext.append("\"");
                              builderContext.append(">");
                              builderContext.appendNewLine();
                              builderContext.increaseIndent();
                              {
                                builderContext.appendIndent();
                                builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValuePresentation(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), customField)));
                                builderContext.appendNewLine();
                              }
                              builderContext.decreaseIndent();
                              builderContext.appendIndent();
                              builderContext.append("</div>");
                              builderContext.appendNewLine();
                            }
                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("</div>");
                            builderContext.appendNewLine();
                          }
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                    }
                  }
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</table>");
              builderContext.appendNewLine();
            }
          }

        }
      } else {
          {
            builderContext.appendIndent();
            // Written as plain text directly inside the outer div.
            builderContext.append("You have no permissions to view this issue.");
            builderContext.appendNewLine();
          }
        }

    }
    // Both the access and no-access branches fall through to here, so the outer div is always
    // closed with matching indentation.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Returns the colour class for a field's first value when the field is a
   * BundleProjectCustomField and an empty string in every other case, running inside a transaction
   * of the component's executor.
   */
  private String getCssClass(final Entity cf) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // reuse the thread's session if it is the executor's own, otherwise open a new one
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      // prolog opens a session only in this branch; the finally block gives that same session to
      // epilog, so every session opened here is closed even after a failure.
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        // The transaction is started only when this method opened its own session; when the
        // thread's session already belongs to the executor the work joins that one.
        transactionExecutor.start();
      }
      // Only bundle fields carry a colour; other field kinds skip the value lookup and get an
      // empty class.
      if (DnqUtils._instanceOf(cf, "BundleProjectCustomField")) {
        Entity bpcf = DnqUtils.cast(cf, "BundleProjectCustomField");
        // Takes the first of the prototype's values for the "issue" template parameter; any
        // further values of a multi-value field do not affect the class.
        Object value = Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(bpcf, "prototype"), "CustomFieldPrototype")).getValues(((Entity) getTemplateParameters().get("issue")), AssociationSemantics.getToOne(bpcf, "prototype"))).first();
        // A null first value yields an empty class; otherwise the value is cast to Field and its
        // colour from getMyColor is returned.
        return (value == null ? "" : ((FieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(value, "Field"), "Field")).getMyColor(DnqUtils.cast(value, "Field")));
      }
      return "";
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        // Runs on success and on failure, but only when this call opened the session in prolog.
        transactionExecutor.epilog(session);
      }
    }
  }
}
