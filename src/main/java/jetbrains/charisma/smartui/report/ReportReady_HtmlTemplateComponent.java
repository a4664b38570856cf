/*
 * Renders one calculated report as HTML: a caption with a collapse link, the report title and its
 * last calculation time, then a table that crosses the calculator's X columns against its Y
 * columns, with a count per cell, row totals, column totals and a grand total. renderTemplate
 * writes the markup directly and builds ReportTitle and Cell child components inline as it goes.
 * doBuildComponentTree creates or reuses the same children in the same order without writing any
 * markup. Both methods read the "report" entity and the "calculator" ReportCalculator from the
 * template parameters. Row striping and the grand total live in two fields that the before-render
 * handler resets and that rendering changes as it goes, so the order in which rows and cells are
 * produced matters.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A TemplateComponent that keeps per-render state in fields. Its output depends on isOdd being
 * called once per table row and on the totals row adding every X column size before the grand
 * total is printed.
 */
public class ReportReady_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Row-striping flag. isOdd flips it before returning, so starting from true the first row gets
   * no odd class, the second gets it, and so on. The totals row takes the next value in that
   * sequence.
   */
  private boolean odd;
  /**
   * Running sum of X column sizes. It grows while the totals-row cells are created, both here and
   * in the component-tree pass. The grand-total link prints it after every X column has been
   * added.
   */
  private int totalTotal;
  /**
   * The constructors forward to TemplateComponent and pass null for an absent action controller or
   * parent. The ones that take no template name use "ReportReady".
   */
  public ReportReady_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReportReady_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReportReady_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReportReady_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The parameter map must provide "report" and "calculator" before rendering, because both render
   * paths cast and dereference them without null checks.
   */
  public ReportReady_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReportReady", templateParameters);
  }

  public ReportReady_HtmlTemplateComponent() {
    super(null, null, "ReportReady");
  }

  /**
   * Registers the before-render hook that resets the per-render state. Without it, a re-render
   * would continue the previous stripe pattern and keep adding to the previous grand total.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // Starts at true because isOdd toggles before it returns, so the first body row comes out
        // as not odd.
        ReportReady_HtmlTemplateComponent.this.odd = true;
        ReportReady_HtmlTemplateComponent.this.totalTotal = 0;
      }
    };

  }

  /**
   * isOdd consults this executor to decide whether to open its own session or run inside the
   * thread's current one.
   */
  protected void createExecutor() {
    this.executor = new jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor();
  }

  /**
   * Writes the whole report in document order. Each nested block raises the indent on entry and
   * lowers it before its closing tag, so increaseIndent and decreaseIndent must stay paired when
   * blocks are edited.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The refresh id comes from the "reportReady" key and the report entity. The same pair is
    // later passed to checkId for the table's id attribute.
    String id = ParameterUtil.getParameterString("reportReady", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written. The refresh element id is set
    // first, so it is in place even on that early return.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    {
      // Caption block: a collapse link, the report title child and the calculation time, all
      // inside a div with the classes reportCaption and open.
      builderContext.appendIndent();

      builderContext.append("<div");
      builderContext.append(" class=\"reportCaption open\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      {
        builderContext.increaseIndent();

        builderContext.appendIndent();

        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute holds the ref path of the "collapse" action, followed by whatever
        // HtmlComponentUtil adds for the template parameters. The recalculate, edit and delete
        // links repeat this pattern.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapse"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The element id is checkId applied to the fully labelled input name for "collapse",
        // passed through HtmlStringUtil.html before it is inserted.
        builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapse"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html("Collapse report"));
        builderContext.append("\"");
        builderContext.append(" class=\"node\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();

        {
          // The title child receives only the report entity. A fresh map is built on each render
          // and handed to either a reused child or a new one.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "ttl";
            // Reuses the previous render's child named "ttl" when one exists and replaces its
            // parameters. Otherwise it creates a new ReportTitle component parented to this one.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component there is no parent to attach to, so a standalone title
            // component is built and given its parameters afterwards.
            childTemplateComponent = new ReportTitle_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("ttl");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registers the child under its template name on the current component, then writes
            // the child's markup into the same builder context.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();

        builderContext.append("<span");
        builderContext.append(" class=\"light smallText\"");
        builderContext.append(">");
        builderContext.appendNewLine();

        {
          builderContext.increaseIndent();

          builderContext.appendIndent();

          builderContext.append(" calculated: ");
          // Reads the report's lastCalculated value as a Long, converts it into the time zone of
          // the current user resident, and formats it with the "humanDateTime" formatter.
          builderContext.append(webr.framework.function.HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "lastCalculated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
          builderContext.append(" ");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();

          builderContext.appendIndent();

        }
        builderContext.append("</span>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();

      }
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();

      builderContext.append("<table class=\"Report\" id=\"");
      // The table id uses the same "reportReady" key and report entity as the refresh element id
      // set at the start of rendering.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("reportReady", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"))));
      builderContext.append("\">");
      builderContext.appendNewLine();

      {
        builderContext.increaseIndent();

        builderContext.appendIndent();

        builderContext.append("<thead>");
        builderContext.appendNewLine();

        {
          builderContext.increaseIndent();

          builderContext.appendIndent();

          builderContext.append("<tr>");
          builderContext.appendNewLine();

          {
            builderContext.increaseIndent();

            builderContext.appendIndent();

            // The first header cell holds three action links, recalculate, edit and delete. Each
            // is built like the collapse link, with its own ref path, checked id and title.
            builderContext.append("<th class=\"first\">");
            builderContext.appendNewLine();

            {
              builderContext.increaseIndent();

              builderContext.appendIndent();

              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("recalculate"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("recalculate"))));
              builderContext.append("\"");
              builderContext.append(" title=\"");
              builderContext.append(webr.framework.function.HtmlStringUtil.html("Recalculate report"));
              builderContext.append("\"");
              builderContext.append(" class=\"attach-edit report-calc\"");
              builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
              builderContext.appendNewLine();

              builderContext.appendIndent();

              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"))));
              builderContext.append("\"");
              builderContext.append(" title=\"");
              builderContext.append(webr.framework.function.HtmlStringUtil.html("Edit report"));
              builderContext.append("\"");
              builderContext.append(" class=\"attach-edit\"");
              builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
              builderContext.appendNewLine();

              builderContext.appendIndent();

              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
              builderContext.append("\"");
              builderContext.append(" title=\"");
              builderContext.append(webr.framework.function.HtmlStringUtil.html("Delete report"));
              builderContext.append("\"");
              builderContext.append(" class=\"attach-delete\"");
              builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
              builderContext.appendNewLine();

              builderContext.decreaseIndent();

              builderContext.appendIndent();

            }
            builderContext.append("</th>");
            builderContext.appendNewLine();

            // When the calculator has X parameters, the header lists the X column names followed
            // by a Total heading. Otherwise a single "Nothing found" heading spans two columns.
            if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).xParamsNotEmpty()) {

              // The order of getXColumns fixes the column order. The body and totals rows iterate
              // the same list, so headings and cells line up only while that order is the same on
              // each call.
              for (ReportCalculator.Column xCol : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXColumns()) {

                builderContext.appendIndent();

                builderContext.append("<th>");
                builderContext.append(webr.framework.function.HtmlStringUtil.html(xCol.getDisplayName()));
                builderContext.append("</th>");
                builderContext.appendNewLine();

              }

              builderContext.appendIndent();

              builderContext.append("<th>");
              builderContext.appendNewLine();

              {
                builderContext.increaseIndent();

                builderContext.appendIndent();

                builderContext.append("<b>Total</b>");
                builderContext.appendNewLine();

                builderContext.decreaseIndent();

                builderContext.appendIndent();

              }
              builderContext.append("</th>");
              builderContext.appendNewLine();

            } else {

              builderContext.appendIndent();

              builderContext.append("<th colspan=\"2\">Nothing found</th>");
              builderContext.appendNewLine();

            }
            builderContext.decreaseIndent();

            builderContext.appendIndent();

          }
          builderContext.append("</tr>");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();

          builderContext.appendIndent();

        }
        builderContext.append("</thead>");
        builderContext.appendNewLine();

        // Body rows exist only when the calculator has Y parameters. Otherwise one placeholder row
        // is written, and its colspan depends on whether X parameters exist.
        if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).yParamsNotEmpty()) {

          // Each Y column yields one row: an axis cell with its display name, one Cell child per X
          // column, then a row-total Cell.
          for (ReportCalculator.Column yCol : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getYColumns()) {

            builderContext.appendIndent();

            builderContext.append("<tr class=\"");
            // isOdd toggles the stripe flag on every call, so it must be called exactly once per
            // row. With odd reset to true, the rows alternate between no class and odd, starting
            // with no class.
            if ((((ReportReady_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd())) {
              builderContext.append("odd");
            }
            builderContext.append("\">");
            builderContext.appendNewLine();

            {
              builderContext.increaseIndent();

              builderContext.appendIndent();

              builderContext.append("<td class=\"axis\">");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(yCol.getDisplayName()));
              builderContext.append("</td>");
              builderContext.appendNewLine();

              // Cells follow the same X order as the header, giving one Cell child per pair of X
              // and Y columns.
              for (ReportCalculator.Column xCol : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXColumns()) {

                builderContext.appendIndent();

                builderContext.append("<td>");

                {
                  // Each cell gets the report project's short name, the calculator's count for
                  // this X and Y pair, a title of the form "xFilter: xName | yFilter: yName", and
                  // the calculator's query for the pair.
                  Map<String, Object> childTemplateParameters = new StringHashMap();
                  // AssociationSemantics.getToOne follows the report's project link. The short
                  // name is read again for every cell rather than held in a local.
                  childTemplateParameters.put("projectName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), "shortName", String.class, null));
                  childTemplateParameters.put("count", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getCount(xCol, yCol));
                  childTemplateParameters.put("title", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXFilter() + ": " + xCol.getDisplayName() + " | " + ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getYFilter() + ": " + yCol.getDisplayName());
                  childTemplateParameters.put("query", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getQuery(xCol, yCol));
                  TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                  TemplateComponent childTemplateComponent;
                  if (currentTemplateComponent != null) {
                    String childTemplateName = "c";
                    // Every cell child in this file, including both kinds of totals, is looked up
                    // and registered under the one name "c".
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent == null) {
                      childTemplateComponent = new Cell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    } else {
                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                  } else {
                    childTemplateComponent = new Cell_HtmlTemplateComponent();
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                  childTemplateComponent.setRefName("c");
                  TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                  if (currentTemplateComponent1 != null) {
                    currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                  }
                  // The Cell component writes its own markup between the surrounding td tags.
                  TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                }
                builderContext.append("</td>");
                builderContext.appendNewLine();

              }

              builderContext.appendIndent();

              // Row-total cell. Its count is the Y column's own size, not a sum of the cells just
              // written, and its query is the Y column's query string.
              builderContext.append("<td class=\"total\">");

              {
                Map<String, Object> childTemplateParameters = new StringHashMap();
                childTemplateParameters.put("projectName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), "shortName", String.class, null));
                childTemplateParameters.put("count", yCol.getSize());
                // The row-total title names only the Y filter and this Y column's display name,
                // without any X part.
                childTemplateParameters.put("title", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getYFilter() + ": " + yCol.getDisplayName());
                childTemplateParameters.put("query", yCol.getQueryString());
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent;
                if (currentTemplateComponent != null) {
                  String childTemplateName = "c";
                  childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) {
                    childTemplateComponent = new Cell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                } else {
                  childTemplateComponent = new Cell_HtmlTemplateComponent();
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
                childTemplateComponent.setRefName("c");
                TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent1 != null) {
                  currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }
              builderContext.append("</td>");
              builderContext.appendNewLine();

              builderContext.decreaseIndent();

              builderContext.appendIndent();

            }
            builderContext.append("</tr>");
            builderContext.appendNewLine();

          }

          // Totals row. It calls isOdd once more, so it continues the stripe pattern after the
          // last Y row.
          builderContext.appendIndent();

          builderContext.append("<tr class=\"");
          if ((((ReportReady_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd())) {
            builderContext.append("odd");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();

          {
            builderContext.increaseIndent();

            // With X parameters, this row holds a Total label, one total Cell per X column and a
            // grand-total link. Without them it holds a single blank cell spanning two columns.
            if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).xParamsNotEmpty()) {

              {
                builderContext.appendIndent();

                builderContext.append("<td class=\"axis total\">");
                builderContext.appendNewLine();

                {
                  builderContext.increaseIndent();

                  builderContext.appendIndent();

                  builderContext.append("<b>Total</b>");
                  builderContext.appendNewLine();

                  builderContext.decreaseIndent();

                  builderContext.appendIndent();

                }
                builderContext.append("</td>");
                builderContext.appendNewLine();

                // totalTotal is built up in this loop, so the grand-total link below must come
                // after it or it would print a partial sum.
                for (ReportCalculator.Column xCol : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXColumns()) {

                  builderContext.appendIndent();

                  builderContext.append("<td class=\"total\">");

                  {
                    Map<String, Object> childTemplateParameters = new StringHashMap();
                    childTemplateParameters.put("projectName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), "shortName", String.class, null));
                    // passes the column size while adding it to the grand total
                    childTemplateParameters.put("count", -totalTotal + (totalTotal += xCol.getSize()));
                    // With totalTotal at 5 and a column size of 3, the count expression above
                    // evaluates to -5 + 8 = 3 and leaves totalTotal at 8. Java evaluates the left
                    // operand before the compound assignment runs.
                    childTemplateParameters.put("title", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXFilter() + ": " + xCol.getDisplayName());
                    childTemplateParameters.put("query", xCol.getQueryString());
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (currentTemplateComponent != null) {
                      String childTemplateName = "c";
                      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                      if (childTemplateComponent == null) {
                        childTemplateComponent = new Cell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                      } else {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                      }
                    } else {
                      childTemplateComponent = new Cell_HtmlTemplateComponent();
                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                    childTemplateComponent.setRefName("c");
                    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent1 != null) {
                      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    }
                    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                  }
                  builderContext.append("</td>");
                  builderContext.appendNewLine();

                }

                builderContext.appendIndent();

                // Grand-total cell. It is a plain link to the Issues template rather than a Cell
                // child, and it shows totalTotal as built up by the loop above.
                builderContext.append("<td class=\"total\">");
                builderContext.appendNewLine();

                {
                  builderContext.increaseIndent();

                  builderContext.appendIndent();

                  builderContext.append("<a");
                  builderContext.append(" title=\"");
                  builderContext.append(webr.framework.function.HtmlStringUtil.html("View issue list"));
                  builderContext.append("\"");
                  builderContext.append(" href=\"");
                  // When the report has no project, the link carries only the q parameter holding
                  // the report's query. Otherwise it also carries projectKey with the project's
                  // short name. Each parameter value goes through the typeConvertManager bean.
                  builderContext.append(webr.framework.function.HtmlStringUtil.html((EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), null) ? UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query", String.class, null), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) : UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), "shortName", String.class, null), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query", String.class, null), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
                  builderContext.append("\">");
                  builderContext.appendNewLine();

                  {
                    builderContext.increaseIndent();

                    builderContext.appendIndent();

                    // Prints the sum of the X column sizes; for example, columns of sizes 4, 0 and
                    // 7 give 11. It is built from column sizes, not from the individual cell
                    // counts.
                    builderContext.append(webr.framework.function.HtmlStringUtil.html((Integer) totalTotal));
                    builderContext.appendNewLine();

                    builderContext.decreaseIndent();

                    builderContext.appendIndent();

                  }
                  builderContext.append("</a>");
                  builderContext.appendNewLine();

                  builderContext.decreaseIndent();

                  builderContext.appendIndent();

                }
                builderContext.append("</td>");
                builderContext.appendNewLine();

              }

            } else {

              builderContext.appendIndent();

              // Keeps a totals row present when there are Y rows but no X parameters.
              builderContext.append("<td colspan=\"2\">&nbsp;</td>");
              builderContext.appendNewLine();

            }
            builderContext.decreaseIndent();

            builderContext.appendIndent();

          }
          builderContext.append("</tr>");
          builderContext.appendNewLine();

        } else {

          builderContext.appendIndent();

          // Placeholder row for when there are no Y parameters. The blank cell spans three columns
          // when X parameters exist and two otherwise.
          builderContext.append("<tr><td class=\"axis\">Nothing found</td><td colspan=\"" + (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).xParamsNotEmpty() ? "3" : "2") + "\">&nbsp;</td></tr>");
          builderContext.appendNewLine();

        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();

      }
      builderContext.append("</table>");
      builderContext.appendNewLine();

    }
  }

  /**
   * Builds the child component tree without writing markup. It creates or reuses the title, every
   * body cell, every row total and every column total in the same order and under the same
   * conditions as renderTemplate. The grand-total link has no component.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // The title child is handled as in renderTemplate, except that a child is added to the
      // current component directly. Without a current component, the child is constructed straight
      // from the parameter map.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ttl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportTitle_HtmlTemplateComponent(childTemplateParameters);
      }
      // buildComponentTree recurses into the child instead of rendering it.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Cells are created only when Y parameters exist, and column totals additionally need X
    // parameters, the same conditions renderTemplate checks.
    if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).yParamsNotEmpty()) {

      for (ReportCalculator.Column yCol : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getYColumns()) {

        // One body Cell per X column, with the same count, title and query parameters as the
        // rendered cell for this pair.
        for (ReportCalculator.Column xCol : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXColumns()) {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("projectName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), "shortName", String.class, null));
            childTemplateParameters.put("count", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getCount(xCol, yCol));
            childTemplateParameters.put("title", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXFilter() + ": " + xCol.getDisplayName() + " | " + ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getYFilter() + ": " + yCol.getDisplayName());
            childTemplateParameters.put("query", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getQuery(xCol, yCol));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "c";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new Cell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new Cell_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }

        {
          // Row total for this Y column, created after all of the row's X cells so the order
          // matches the rendered row.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("projectName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), "shortName", String.class, null));
          childTemplateParameters.put("count", yCol.getSize());
          childTemplateParameters.put("title", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getYFilter() + ": " + yCol.getDisplayName());
          childTemplateParameters.put("query", yCol.getQueryString());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "c";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Cell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Cell_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }

      // Column totals add each X size into totalTotal again. This pass and renderTemplate share
      // the field, and the before-render handler is the only place in this class that resets it.
      if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).xParamsNotEmpty()) {

        for (ReportCalculator.Column xCol : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXColumns()) {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("projectName", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "project"), "shortName", String.class, null));
            // passes the column size while adding it to the grand total
            childTemplateParameters.put("count", -totalTotal + (totalTotal += xCol.getSize()));
            childTemplateParameters.put("title", ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXFilter() + ": " + xCol.getDisplayName());
            // As in renderTemplate, the count is just this column's size. For example, size 2 with
            // totalTotal at 9 gives -9 + 11 = 2 and leaves totalTotal at 11.
            childTemplateParameters.put("query", xCol.getQueryString());
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "c";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new Cell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new Cell_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
    }
  }

  // Toggles the row parity and returns the new value.
  public boolean isOdd() {
    // Runs the toggle under the component's transaction executor. When the thread has no session,
    // or one other than the executor's, it opens a session with prolog, starts it, and closes it
    // in the finally block.
    ITransactionExecutor transactionExecutor = this.executor;

    boolean prolog = false;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    // prolog is set only in this case, so a call made inside the executor's own session does no
    // session handling of its own.
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      prolog = true;
    }
    try {
      try {
        if (prolog) {
          transactionExecutor.start();
        }

        // The flip happens before the return, so the caller sees the new value. Starting from
        // true, successive calls return false, true, false.
        this.odd = !(this.odd);
        return this.odd;

      } catch (Throwable ex) {
        // When this call opened the session, the executor handles the failure and a
        // DoNothingException is thrown in place of the original.
        if (prolog) {
          transactionExecutor.handleException(ex);
          throw new DoNothingException();
        }

        // Inside an existing session, runtime exceptions pass through unchanged and checked ones
        // are wrapped in RuntimeException.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }

    } finally {
      // epilog receives the session obtained from prolog and runs whether the toggle returned or
      // threw.
      if (prolog) {
        transactionExecutor.epilog(session);
      }
    }
  }

}
