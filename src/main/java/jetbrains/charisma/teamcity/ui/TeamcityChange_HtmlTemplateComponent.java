/*
 * Renders one HTML table row for the TeamCity change entity passed in the "change" template
 * parameter. The row has five cells: the version linked to the change page, the committer, the
 * comment with issue references turned into links, the date in the current user's time zone, and
 * the file count with the same link. onEnter defaults "odd" so renderTemplate can read it as a
 * boolean for row striping. When the change's userNotFoundReason is -1, both renderTemplate and
 * doBuildComponentTree attach a UserInfo child component, so their conditions must stay in step.
 * Each nested element is wrapped in paired increaseIndent/decreaseIndent calls to keep the output
 * indented.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.charisma.wiki.IssueLinkProcessor;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWiki;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityChange_HtmlTemplateComponent extends TemplateComponent {

	// c'tors
	public TeamcityChange_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final java.util.Map<String, Object> params) {
		// Child constructors pass a null action handler, so actions are handled by whatever the
		// parent component supplies.
		super(null, parentTemplateComponent, templateName, params);
	}

	public TeamcityChange_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public TeamcityChange_HtmlTemplateComponent(final TemplateActionController actionHandler, final String templateName, final java.util.Map<String, Object> params) {
		super(actionHandler, null, templateName, params);
	}

	public TeamcityChange_HtmlTemplateComponent(final TemplateActionController actionHandler, final TemplateComponent parentTemplateComponent, final String templateName, final java.util.Map<String, Object> params) {
		super(actionHandler, parentTemplateComponent, templateName, params);
	}

	// root c'tor
	public TeamcityChange_HtmlTemplateComponent(final java.util.Map<String, Object> params) {
		// Root constructors have no parent and fix the template name to "TeamcityChange".
		super(null, null, "TeamcityChange", params);
	}
	public TeamcityChange_HtmlTemplateComponent() {
		super(null, null, "TeamcityChange");
	}

	protected void onEnter() {

		// Without this default, the cast and unboxing of "odd" in renderTemplate would throw a
		// NullPointerException whenever the caller leaves the parameter out.
		if (getTemplateParameters().get("odd") == null) {
			getTemplateParameters().put("odd", false);
		}

	}

	protected void renderTemplate(final java.util.Map<String, Object> context, final TBuilderContext textBuilder) {

		{
			textBuilder.appendIndent();
			textBuilder.append("<tr");
			textBuilder.append(" class");
			textBuilder.append("=\"");
			// True writes class="odd" and false writes class="", so callers alternating the flag
			// get striped rows.
			if ((Boolean) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("odd")) {

				textBuilder.append("odd");

			}
			textBuilder.append("\"");
			textBuilder.append(">");
			textBuilder.appendNewLine();
			textBuilder.increaseIndent();
			{
				textBuilder.appendIndent();
				textBuilder.append("<td style=\"word-wrap: break-word\">");
				textBuilder.appendNewLine();
				textBuilder.increaseIndent();
				{
					textBuilder.appendIndent();
					textBuilder.append("<a");
					textBuilder.append(" href");
					textBuilder.append("=\"");
					// The href comes from the change's "server" entity, viewed as
					// TeamcityServerImpl, with the change id and that same server. The id is read
					// with a null default, so longValue() fails if the id is absent. The URL is
					// HTML-escaped because it sits inside a quoted attribute.
					textBuilder.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "server"), "TeamcityServer")).getChangeHref(((Long) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "id", Long.class, null)).longValue(), AssociationSemantics.<Entity>getToOne((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "server"))));
					textBuilder.append("\"");
					textBuilder.append(">");
					// The version string is the link text and is HTML-escaped.
					textBuilder.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "version", String.class, null)));
					textBuilder.append("</a>");
					textBuilder.appendNewLine();
				}
				textBuilder.decreaseIndent();
				textBuilder.appendIndent();
				textBuilder.append("</td>");
				textBuilder.appendNewLine();
				textBuilder.appendIndent();
				textBuilder.append("<td style=\"word-wrap: break-word\">");
				textBuilder.appendNewLine();
				textBuilder.increaseIndent();
				{
					// userNotFoundReason defaults to 0 when unset. Only -1 selects the UserInfo
					// component path; every other value, including 0, takes the hint branch below.
					if (((Byte) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "userNotFoundReason", Byte.class, (byte) 0)).byteValue() == -1) {
						{
							// parameters of the UserInfo child component
							java.util.Map<String, Object> tempComponentParams = new StringHashMap();

							// The issue is reached in two to-one steps: the change's "issue" link,
							// then that entity's "issue" link.
							tempComponentParams.put("issue", AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "issue"), "issue"));
							tempComponentParams.put("user", AssociationSemantics.<Entity>getToOne((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "user"));

							TemplateComponent currentTemplateComponent = textBuilder.getCurrentTemplateComponent();
							TemplateComponent tempComponent;

							// create
							if (currentTemplateComponent != null) {
								String templateName = "UserInfo";
								// Reusing the child left from the previous build keeps the same
								// component object, and only its parameters are replaced.
								tempComponent = textBuilder.getOldChildTemplateComponent(templateName);
								if (tempComponent == null) {
									tempComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, templateName, tempComponentParams);
								} else {
									tempComponent.setTemplateParameters(tempComponentParams);
								}
							} else {
								//create root tempComponent
								tempComponent = new UserInfo_HtmlTemplateComponent();
								tempComponent.setTemplateParameters(tempComponentParams);
							}

							// The ref name lets the parent look this child up as "UserInfo".
							tempComponent.setRefName("UserInfo");

							TemplateComponent parentComponent = textBuilder.getCurrentTemplateComponent();
							if (parentComponent != null) {
								// The child is registered under its template name so the next
								// build can find it through getOldChildTemplateComponent.
								parentComponent.addChildTemplateComponent(tempComponent.getTemplateName(), tempComponent);
							}

							// The child writes its markup into the same builder, inside the
							// current cell.
							TemplateComponent.buildTemplateComponent(tempComponent, textBuilder);
						}

						textBuilder.appendIndent();
						textBuilder.append("<span");
						textBuilder.append(" class=\"light\"");
						textBuilder.append(">");
						textBuilder.appendNewLine();
						textBuilder.increaseIndent();
						{
							textBuilder.appendIndent();
							textBuilder.append("(");
							// The TeamCity user name follows the user info in parentheses and is
							// HTML-escaped.
							textBuilder.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "teamcityUserName", String.class, null)));
							textBuilder.append(")");
							textBuilder.appendNewLine();
						}
						textBuilder.decreaseIndent();
						textBuilder.appendIndent();
						textBuilder.append("</span>");
						textBuilder.appendNewLine();
					} else {
						{
							textBuilder.appendIndent();
							textBuilder.append("<span");
							textBuilder.append(">");
							textBuilder.appendNewLine();
							textBuilder.increaseIndent();
							{
								textBuilder.appendIndent();
								// The name and hint go through ChangeFormater.addHint and then the
								// wiki processor, not through HtmlStringUtil.html. The reason
								// prefix is added only for a nonzero reason. For example, reason 0
								// gives a hint of just getNoUserReasonDescription(0). A reason of
								// 2 gives "YouTrack user could not be found. Reason: " followed by
								// getNoUserReasonDescription(2).
								textBuilder.append(WebrWiki.getInstance().createProcessor(ChangeFormater.addHint(true, (String) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "teamcityUserName", String.class, null), (((Byte) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "userNotFoundReason", Byte.class, (byte) 0)).byteValue() != 0 ? "YouTrack user could not be found. Reason: " : "") + ChangeFormater.getNoUserReasonDescription(((Byte) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "userNotFoundReason", Byte.class, (byte) 0)).byteValue()))).processSafe(textBuilder));
								textBuilder.appendNewLine();
							}
							textBuilder.decreaseIndent();
							textBuilder.appendIndent();
							textBuilder.append("</span>");
							textBuilder.appendNewLine();
						}
					}
				}
				textBuilder.decreaseIndent();
				textBuilder.appendIndent();
				textBuilder.append("</td>");
				textBuilder.appendNewLine();
				textBuilder.appendIndent();
				textBuilder.append("<td style=\"word-wrap: break-word\">");
				// ChangeFormater.formatCommentFor builds the comment text from the change, and
				// IssueLinkProcessor turns issue references in it into links. No separate HTML
				// escaping is applied here.
				textBuilder.append(IssueLinkProcessor.getInstance().createProcessor(ChangeFormater.formatCommentFor((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"))).processSafe(textBuilder));
				textBuilder.append("</td>");
				textBuilder.appendNewLine();
				textBuilder.appendIndent();
				textBuilder.append("<td style=\"word-wrap: break-word\">");
				// The stored date is a Long. It is converted to the time zone of the current
				// resident user, viewed as UserImpl, printed with the "optimalPrecise" formatter,
				// and then escaped.
				textBuilder.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "date", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), null)));
				textBuilder.append("</td>");
				textBuilder.appendNewLine();
				textBuilder.appendIndent();
				textBuilder.append("<td style=\"word-wrap: break-word\">");
				textBuilder.appendNewLine();
				textBuilder.increaseIndent();
				{
					textBuilder.appendIndent();
					textBuilder.append("<a");
					textBuilder.append(" href");
					textBuilder.append("=\"");
					// This is the same href as the first cell, so the version and the file count
					// both point to the change page.
					textBuilder.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "server"), "TeamcityServer")).getChangeHref(((Long) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "id", Long.class, null)).longValue(), AssociationSemantics.<Entity>getToOne((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "server"))));
					textBuilder.append("\"");
					textBuilder.append(">");
					// The file count is read as an Integer and escaped into the link text.
					textBuilder.append(HtmlStringUtil.html((Integer) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "files", Integer.class, null)));
					textBuilder.append("</a>");
					textBuilder.appendNewLine();
				}
				textBuilder.decreaseIndent();
				textBuilder.appendIndent();
				textBuilder.append("</td>");
				textBuilder.appendNewLine();
			}
			textBuilder.decreaseIndent();
			textBuilder.appendIndent();
			textBuilder.append("</tr>");
			textBuilder.appendNewLine();
		}

	}

	/**
	 * Builds the component tree without emitting text. It must use the same userNotFoundReason
	 * test as renderTemplate so the UserInfo child exists exactly when rendering expects it.
	 */
	protected void doBuildComponentTree(final java.util.Map<String, Object> context, final TBuilderContext textBuilder) {

		{
			if (((Byte) PrimitiveAssociationSemantics.get((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "userNotFoundReason", Byte.class, (byte) 0)).byteValue() == -1) {
				// parameters of the UserInfo child component
				java.util.Map<String, Object> tempComponentParams = new StringHashMap();

				tempComponentParams.put("issue", AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "issue"), "issue"));
				tempComponentParams.put("user", AssociationSemantics.<Entity>getToOne((Entity) textBuilder.getCurrentTemplateComponent().getTemplateParameters().get("change"), "user"));

				TemplateComponent currentTemplateComponent = textBuilder.getCurrentTemplateComponent();
				TemplateComponent tempComponent;

				// create
				if (currentTemplateComponent != null) {
					String templateName = "UserInfo";
					tempComponent = textBuilder.getOldChildTemplateComponent(templateName);

					// An old child named "UserInfo" is reused with fresh parameters, and a new one
					// is created only when none exists.
					if (tempComponent != null)
						tempComponent.setTemplateParameters(tempComponentParams);
					else
						tempComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, templateName, tempComponentParams);
					// The child is registered with the current component whether it was reused or
					// newly created.
					currentTemplateComponent.addChildTemplateComponent(tempComponent.getTemplateName(), tempComponent);
				} else {
					// With no current component, the child is built through the root-style
					// constructor that takes the parameter map directly.
					tempComponent = new UserInfo_HtmlTemplateComponent(tempComponentParams);
				}

				// The build recurses into the UserInfo child so its own subtree is built too.
				TemplateComponent.buildComponentTree(tempComponent, textBuilder);
			}
		}

	}
}
