/*
 * Renders the printable view of one issue as HTML: an outer div whose class can carry "fsi" and
 * "resolved" markers, followed by a properties block and a "print-details" div with the issue id,
 * title, details and attachments. The component reads two template parameters, "issue" (an Entity)
 * and "fsi" (a Boolean that onEnter defaults to false), and copies them into fresh parameter maps
 * for its five children. renderTemplate writes the markup and builds each child in a fixed order,
 * reusing an old child of the same name when the builder context returns one. doBuildComponentTree
 * walks the same five children, under the same names and in the same order, without writing
 * markup, so the two methods must be changed together.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssueContent_HtmlTemplateComponent extends TemplateComponent {
    /**
     * The constructors only forward to TemplateComponent; the variants that take no template name
     * use "PrintIssueContent", and those without a controller or parent pass null for it.
     */
    public PrintIssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public PrintIssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public PrintIssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public PrintIssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public PrintIssueContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "PrintIssueContent", templateParameters);
    }

    public PrintIssueContent_HtmlTemplateComponent() {
        super(null, null, "PrintIssueContent");
    }

    @Override
    protected void createExecutor() {
        // Whenever the framework asks this component for an executor, the executor field is set to
        // a new InheritTransactionExecutor.
        executor = new InheritTransactionExecutor();
    }

    @Override
    protected void onEnter() {
        // Puts an explicit false only when "fsi" is absent or null, so a caller's true or false is
        // kept. If renderTemplate runs with no value here, the cast-and-unbox in the class
        // condition gets null and throws a NullPointerException, and the children would receive
        // null for "fsi".
        if (getTemplateParameters().get("fsi") == null) {
            getTemplateParameters().put("fsi", false);
        }
    }

    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // The same expression is evaluated again through checkId when the id attribute is written
        // below. This value is registered as the refresh target and handed to tryRenderHidden.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssueContent"));
        setRefreshElementId(id);
        // When tryRenderHidden returns true, the method stops here, and no markup is written and
        // no child component is created or built on this pass.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        {
            // indent
            builderContext.appendIndent();

        }
        {
            {
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            // The cn attribute holds this component's ref path for the "printIssueContent" label,
            // written raw without HTML escaping.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("printIssueContent"));
            builderContext.append("\"");
            }
            // Extra template-parameter attributes are written inside the still-open div tag, after
            // cn and before id and class, so the tag must not be closed before this call.
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
            builderContext.append(" id=\"");
            // The id is passed through HtmlStringUtil.html before it goes into the double-quoted
            // attribute, so quote or angle-bracket characters in it are escaped.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssueContent"))));
            builderContext.append("\"");
            }
            {
            // The class value is two optional words joined by one fixed space. For example, fsi
            // true with a resolved issue gives class="fsi resolved", fsi false with a resolved
            // issue gives class=" resolved", and neither gives class=" ".
            builderContext.append(" class=\"");
            {
            if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
                builderContext.append("fsi");
            }
            }
            builderContext.append(" ");
            {
            // The resolved check fetches the persistent class instance registered for "Issue",
            // casts it to IssueImpl and asks it whether the "issue" entity is resolved. The entity
            // is read from the template parameters twice, once for the lookup and once as the
            // argument.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
                builderContext.append("resolved");
            }
            }
            builderContext.append("\"");
            }
            builderContext.append(">");
        }

        // new line
        builderContext.appendNewLine();

        {
            // inc
            builderContext.increaseIndent();

        }
        // Each child gets its own new StringHashMap, so changing one child's parameters never
        // touches another's or this component's map.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent nt1;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // With a current component, the child is looked up by name among the old children and
        // either reused with the new parameters or created with this component as parent. With no
        // current component, a detached child is built by the no-argument constructor and its
        // parameters are set afterwards.
        if (currentTemplateComponent != null) {
            String childTemplateName = "PrintIssueProperties";
            nt1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt1 == null) {
                nt1 = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
                nt1.setTemplateParameters(childTemplateParameters);
            }
        } else {
            nt1 = new PrintIssueProperties_HtmlTemplateComponent();
            nt1.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set on both new and reused children, every time the template renders.
        nt1.setRefName("PrintIssueProperties");
        {
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
                // The child is registered under getTemplateName(), which for a newly created child
                // is the childTemplateName passed to its constructor.
                currentTemplateComponent1.addChildTemplateComponent(nt1.getTemplateName(), nt1);
            }
        }
        // Building the child writes its markup at the current position, so the properties block
        // comes right after the outer open tag and before the "print-details" div.
        TemplateComponent.buildTemplateComponent(nt1, builderContext);
        {
            // indent
            builderContext.appendIndent();

        }
        // This div groups the id, title, details and attachments children, and the matching close
        // tag is written after the attachments child is built.
        builderContext.append("<div class=\"print-details\">");

        // new line
        builderContext.appendNewLine();

        {
            // inc
            builderContext.increaseIndent();

        }
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent nt2;
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
            // The child name for IssueId is computed from the issue entity by ParameterUtil rather
            // than being a literal, and the old-child lookup is keyed by that name. The ref name
            // set below stays the constant "IssueId" whatever name is computed here.
            String childTemplateName = ParameterUtil.getParameterString("IssueId", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            nt2 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt2 == null) {
                nt2 = new IssueId_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            } else {
                nt2.setTemplateParameters(childTemplateParameters1);
            }
        } else {
            nt2 = new IssueId_HtmlTemplateComponent();
            nt2.setTemplateParameters(childTemplateParameters1);
        }
        nt2.setRefName("IssueId");
        // Besides the "issue" entry in its parameter map, this child also gets the same entity as
        // its call parameter.
        nt2.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        {
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent2 != null) {
                currentTemplateComponent2.addChildTemplateComponent(nt2.getTemplateName(), nt2);
            }
        }
        TemplateComponent.buildTemplateComponent(nt2, builderContext);
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent nt3;
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
            // Like IssueId, the title child's name comes from ParameterUtil applied to the issue
            // entity with the "it" prefix, and the ref name is then set to the constant "it".
            String childTemplateName = ParameterUtil.getParameterString("it", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            nt3 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt3 == null) {
                nt3 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters2);
            } else {
                nt3.setTemplateParameters(childTemplateParameters2);
            }
        } else {
            nt3 = new IssueTitle_HtmlTemplateComponent();
            nt3.setTemplateParameters(childTemplateParameters2);
        }
        nt3.setRefName("it");
        nt3.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        {
            TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent4 != null) {
                currentTemplateComponent4.addChildTemplateComponent(nt3.getTemplateName(), nt3);
            }
        }
        TemplateComponent.buildTemplateComponent(nt3, builderContext);
        Map<String, Object> childTemplateParameters3 = new StringHashMap();
        childTemplateParameters3.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // Only the details and attachments children receive "fsi". The properties, id and title
        // children get only "issue".
        childTemplateParameters3.put("fsi", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")));
        TemplateComponent nt4;
        TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent5 != null) {
            String childTemplateName = "PrintIssueDetails";
            nt4 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt4 == null) {
                nt4 = new PrintIssueDetails_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters3);
            } else {
                nt4.setTemplateParameters(childTemplateParameters3);
            }
        } else {
            nt4 = new PrintIssueDetails_HtmlTemplateComponent();
            nt4.setTemplateParameters(childTemplateParameters3);
        }
        nt4.setRefName("PrintIssueDetails");
        {
            TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent6 != null) {
                currentTemplateComponent6.addChildTemplateComponent(nt4.getTemplateName(), nt4);
            }
        }
        // Details are built after the title and before the attachments, and this order sets the
        // order of the printed sections inside "print-details".
        TemplateComponent.buildTemplateComponent(nt4, builderContext);
        Map<String, Object> childTemplateParameters4 = new StringHashMap();
        childTemplateParameters4.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters4.put("fsi", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")));
        TemplateComponent nt5;
        TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent7 != null) {
            String childTemplateName = "PrintAttachments";
            nt5 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt5 == null) {
                nt5 = new PrintAttachments_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters4);
            } else {
                nt5.setTemplateParameters(childTemplateParameters4);
            }
        } else {
            nt5 = new PrintAttachments_HtmlTemplateComponent();
            nt5.setTemplateParameters(childTemplateParameters4);
        }
        nt5.setRefName("PrintAttachments");
        {
            TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent8 != null) {
                currentTemplateComponent8.addChildTemplateComponent(nt5.getTemplateName(), nt5);
            }
        }
        // The attachments child is the last one inside "print-details", and the indent decrease
        // that follows balances the increase made after that div was opened.
        TemplateComponent.buildTemplateComponent(nt5, builderContext);
        {
            // dec
            builderContext.decreaseIndent();

        }
        {
            // indent
            builderContext.appendIndent();

        }
        // Closes the "print-details" div. The decreaseIndent before it and the one after it each
        // pair with an earlier increaseIndent, so after this method the indent level is back where
        // it started.
        builderContext.append("</div>");

        // new line
        builderContext.appendNewLine();

        {
            // dec
            builderContext.decreaseIndent();

        }
        {
            // indent
            builderContext.appendIndent();

        }
        // Closes the outer div opened with the cn, id and class attributes, and the trailing
        // newline ends this component's output.
        builderContext.append("</div>");

        // new line
        builderContext.appendNewLine();

    }

    @Override
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // Builds the child tree without writing HTML, using the same five children, names and
        // parameter maps as renderTemplate. Unlike renderTemplate, this pass sets no ref names or
        // call parameters, and with no current component a child is made with its parameter-map
        // constructor instead of the no-argument one.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent nt1;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
            String childTemplateName = "PrintIssueProperties";
            nt1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt1 != null) {
                // A reused child only has its parameter map replaced; it keeps whatever else it
                // held from the earlier build.
                nt1.setTemplateParameters(childTemplateParameters);
            } else {
                nt1 = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Registration with the parent happens only in the branch where a current component
            // exists, and a detached child is not attached anywhere.
            currentTemplateComponent.addChildTemplateComponent(nt1.getTemplateName(), nt1);
        } else {
            nt1 = new PrintIssueProperties_HtmlTemplateComponent(childTemplateParameters);
        }
        {
            // component tree
            TemplateComponent.buildComponentTree(nt1, builderContext);

        }
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent nt2;
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
            // This name must be computed the same way as in renderTemplate, or the old-child
            // lookup in one pass would miss the component created by the other.
            String childTemplateName = ParameterUtil.getParameterString("IssueId", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            nt2 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt2 != null) {
                nt2.setTemplateParameters(childTemplateParameters1);
            } else {
                nt2 = new IssueId_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(nt2.getTemplateName(), nt2);
        } else {
            nt2 = new IssueId_HtmlTemplateComponent(childTemplateParameters1);
        }
        {
            // component tree
            TemplateComponent.buildComponentTree(nt2, builderContext);

        }
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent nt3;
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
            // The "it" name here matches the title child's name in renderTemplate, so both passes
            // find and reuse the same title component.
            String childTemplateName = ParameterUtil.getParameterString("it", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            nt3 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt3 != null) {
                nt3.setTemplateParameters(childTemplateParameters2);
            } else {
                nt3 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
            }
            currentTemplateComponent2.addChildTemplateComponent(nt3.getTemplateName(), nt3);
        } else {
            nt3 = new IssueTitle_HtmlTemplateComponent(childTemplateParameters2);
        }
        {
            // component tree
            TemplateComponent.buildComponentTree(nt3, builderContext);

        }
        Map<String, Object> childTemplateParameters3 = new StringHashMap();
        childTemplateParameters3.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // "fsi" is copied as the Boolean currently in this component's parameters, which is null
        // if onEnter has not run and the caller left it out.
        childTemplateParameters3.put("fsi", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")));
        TemplateComponent nt4;
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
            String childTemplateName = "PrintIssueDetails";
            nt4 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt4 != null) {
                nt4.setTemplateParameters(childTemplateParameters3);
            } else {
                nt4 = new PrintIssueDetails_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
            }
            currentTemplateComponent3.addChildTemplateComponent(nt4.getTemplateName(), nt4);
        } else {
            nt4 = new PrintIssueDetails_HtmlTemplateComponent(childTemplateParameters3);
        }
        {
            // component tree
            TemplateComponent.buildComponentTree(nt4, builderContext);

        }
        Map<String, Object> childTemplateParameters4 = new StringHashMap();
        childTemplateParameters4.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // As in renderTemplate, the attachments child is the last to have its subtree built, after
        // properties, id, title and details.
        childTemplateParameters4.put("fsi", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")));
        TemplateComponent nt5;
        TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent4 != null) {
            String childTemplateName = "PrintAttachments";
            nt5 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (nt5 != null) {
                nt5.setTemplateParameters(childTemplateParameters4);
            } else {
                nt5 = new PrintAttachments_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
            }
            currentTemplateComponent4.addChildTemplateComponent(nt5.getTemplateName(), nt5);
        } else {
            nt5 = new PrintAttachments_HtmlTemplateComponent(childTemplateParameters4);
        }
        {
            // component tree
            TemplateComponent.buildComponentTree(nt5, builderContext);

        }
    }

}
