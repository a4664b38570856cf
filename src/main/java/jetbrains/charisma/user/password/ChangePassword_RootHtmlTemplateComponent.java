/*
 * Serves the page where a user sets a new password through a restore token, for the user and token
 * given as template parameters. onEnter holds a shared lock while it deletes expired tokens,
 * checks for a token that matches both the user and tokenId, and sets canRestore. If one matches,
 * it then deletes every token of that user. renderTemplate reads canRestore to choose between the
 * password form and an "invalid key" message. The save click handler reads it too and does nothing
 * when it is false, which is also its default until onEnter runs. A valid save stores the new
 * password hashed, commits, logs the user in and redirects to the after-login URL.
 */
package jetbrains.charisma.user.password;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ChangePassword_RootHtmlTemplateComponent extends TemplateComponent {

	/**
	 * Result of the token check in onEnter, read later by renderTemplate and by the save handler.
	 * It stays false unless a matching, unexpired token was found, so the form is hidden and the
	 * save click is ignored.
	 */
	private boolean canRestore;

	public ChangePassword_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public ChangePassword_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public ChangePassword_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public ChangePassword_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * The constructors without a controller fix the template name to "ChangePassword" and pass a
	 * null templateActionController. For them, initTemplateParameters falls through to the
	 * superclass instead of reading action parameters.
	 */
	public ChangePassword_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "ChangePassword", templateParameters);
	}

	public ChangePassword_RootHtmlTemplateComponent() {
		super(null, null, "ChangePassword");
	}

	@Override
	protected void initEventHandlers() {
		// Binds the click event of the saveChangedPassword widget, which is the submit input that
		// renderTemplate emits only in the canRestore branch.
		addEventHandler(new TemplateEventHandler(getWidget("saveChangedPassword").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				// Without a valid token the click adds no command response, so the page stays as
				// it is.
				if (canRestore) {
					String password = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class);
					// isEmpty is true for null and for "", but a whitespace-only password such as
					// "  " passes this check.
					if (StringUtils.isEmpty(password)) {
						Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("password")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), "Password is required"));
					} else if (notEqualNullSafe(password, ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), String.class))) {
						Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmPassword")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("confirmPassword")).getWidgetId(), "Confirm Password should be equal to Password"));
					} else {
						// The password is stored through setHashed on the user entity taken from
						// the template parameters, not as the plain string.
						PrimitiveAssociationSemantics.setHashed((Entity) getTemplateParameters().get("user"), "password", password);
						// Commits the new hash within the current transient session before the
						// login and redirect steps run.
						DnqUtils.getCurrentTransientSession().intermediateCommit();
						((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login((Entity) getTemplateParameters().get("user"), false);
						// Leaves the page by redirecting to the URL the security navigator gives
						// for after login, queued as a response on this component.
						Widget.addCommandResponseSafe(ChangePassword_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(ChangePassword_RootHtmlTemplateComponent.this, ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl()));
					}
				}
			}
		}));
	}

	@Override
	protected void createExecutor() {
		// Each request runs in its own transaction, and the intermediateCommit calls in onEnter
		// and the save handler work on that session.
		executor = new PerRequestTransactionExecutor();
	}

	@Override
	protected void onEnter() {
		// The check and the deletion of a user's tokens run under one shared lock. For example, if
		// two requests arrive with the same token, the first deletes it and commits, so the second
		// finds none and shows the invalid-key message.
		synchronized (ServiceLocator.getBean("passwordRestoreTokenSynchObject")) {
			// Removes every PasswordRestoreToken whose expirationTime lies in the range from 0 to
			// the current time. Such expired tokens can therefore never satisfy the match below.
			Sequence.fromIterable(QueryOperations.query(null, "PasswordRestoreToken", new PropertyRange("expirationTime", 0l, DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())))).visitAll(new IVisitor<Entity>() {
				public void visit(Entity it) {
					EntityOperations.remove(it);
				}
			});
			// Commits the removals before the lookup that decides canRestore.
			DnqUtils.getCurrentTransientSession().intermediateCommit();
			// True only when a remaining token both links to this user and has a token property
			// equal to tokenId. A token of another user, or a different token of the same user,
			// does not count.
			canRestore = !QueryOperations.isEmpty(QueryOperations.query(null, "PasswordRestoreToken", new And(new LinkEqual("user", (Entity) getTemplateParameters().get("user")), new PropertyEqual("token", (String) getTemplateParameters().get("tokenId")))));
			if (canRestore) {
				// On a match, deletes all of this user's tokens, the matched one included, so the
				// same link shows the invalid-key message on a later entry.
				Sequence.fromIterable(QueryOperations.query(null, "PasswordRestoreToken", new LinkEqual("user", (Entity) getTemplateParameters().get("user")))).visitAll(new IVisitor<Entity>() {
					public void visit(Entity it) {
						EntityOperations.remove(it);
					}
				});
				DnqUtils.getCurrentTransientSession().intermediateCommit();
			}
		}
	}

	/**
	 * Writes a header with the logo image and then a loginBlock div. Inside the div come either
	 * the two password fields with a Save button or the invalid-key message, and optionally an
	 * advice block. Every increaseIndent is paired with a decreaseIndent around nested tags.
	 */
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" class=\"header\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<a");
		builderContext.append(" class=\"logo\"");
		builderContext.append(" href=");
		builderContext.append("\"");
		builderContext.append(HtmlStringUtil.html("http://jetbrains.com/youtrack"));
		builderContext.append("\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<img");
		builderContext.append(" src=");
		builderContext.append("\"");
		// The logo source is a classpath resource turned into a URI, with a fixed 125 by 25 size
		// and the application name as alt text.
		builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("smartui/img/youTrack.gif", true)));
		builderContext.append("\"");
		builderContext.append(" width=");
		builderContext.append("\"");
		builderContext.append(HtmlStringUtil.html(125));
		builderContext.append("\"");
		builderContext.append(" height=");
		builderContext.append("\"");
		builderContext.append(HtmlStringUtil.html(25));
		builderContext.append("\"");
		builderContext.append(" alt=");
		builderContext.append("\"");
		builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
		builderContext.append("\"");
		builderContext.append("/>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</a>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<div class=\"loginBlock register\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		// canRestore was set by onEnter. When it is false, no form and no saveChangedPassword
		// widget are written.
		if (canRestore) {
			builderContext.appendIndent();
			builderContext.append("<h1>Change Password for User ");
			// Shows the user's login, HTML-escaped. If the property has no value, the fallback
			// "<no user>" is escaped and shown instead.
			builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>")));
			builderContext.append("</h1>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"loginForm\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<tr>");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<td class=\"label\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<label");
			builderContext.append(" cn=");
			builderContext.append("\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id");
			builderContext.append("=");
			builderContext.append("\"");
			// The label id is built from the full labeled-input name of passwordLabel and passed
			// through checkId.
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
			builderContext.append("\"");
			builderContext.append(" for=\"");
			// The label's for attribute is built from the full name of the password input, the
			// same name that gives the input its id below, which links the label to the field.
			builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
			builderContext.append("\"");
			builderContext.append(">Password</label>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<td>");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<div class=\"wrapInput\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<input");
			builderContext.append(" name=");
			builderContext.append("\"");
			// The input's name comes from its full labeled-input name, the same widget the save
			// handler reads as "password".
			builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
			builderContext.append("\"");
			builderContext.append(" cn=");
			builderContext.append("\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id");
			builderContext.append("=");
			builderContext.append("\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
			builderContext.append("\"");
			builderContext.append(" class=\"jt-input\"");
			builderContext.append(" type=\"password\" value=");
			builderContext.append("\"");
			// The value attribute is refilled from the posted value, after it passes through
			// registerInputValue and wrapPasswordValue, and is then escaped.
			builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
			builderContext.append("\"");
			builderContext.append("/>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</tr>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<tr>");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<td class=\"label\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<label");
			builderContext.append(" cn=");
			builderContext.append("\"");
			// The confirmation row repeats the password row with the confirmPasswordLabel and
			// confirmPassword names that the save handler compares.
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmPasswordLabel"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id");
			builderContext.append("=");
			builderContext.append("\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPasswordLabel"))));
			builderContext.append("\"");
			builderContext.append(" for=\"");
			builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword")));
			builderContext.append("\"");
			builderContext.append(">Confirm Password</label>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<td>");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<div class=\"wrapInput\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<input");
			builderContext.append(" name=");
			builderContext.append("\"");
			builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"))));
			builderContext.append("\"");
			builderContext.append(" cn=");
			builderContext.append("\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmPassword"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id");
			builderContext.append("=");
			builderContext.append("\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"))));
			builderContext.append("\"");
			builderContext.append(" class=\"jt-input\"");
			builderContext.append(" type=\"password\" value=");
			builderContext.append("\"");
			// Same value handling as the password field, applied to the confirmPassword input.
			builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmPassword"), true), false))));
			builderContext.append("\"");
			builderContext.append("/>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</tr>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<tr>");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<td class=\"label\"></td>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<td>");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<div class=\"wrapInput\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<input");
			builderContext.append(" cn=");
			builderContext.append("\"");
			// This ref path ties the button to the saveChangedPassword widget whose click handler
			// is registered in initEventHandlers.
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveChangedPassword"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id");
			builderContext.append("=");
			builderContext.append("\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveChangedPassword"))));
			builderContext.append("\"");
			builderContext.append(" value=");
			builderContext.append("\"");
			builderContext.append(HtmlStringUtil.html("Save"));
			builderContext.append("\"");
			builderContext.append(" type=\"submit\"");
			builderContext.append("/>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</tr>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</table>");
			builderContext.appendNewLine();
		} else {


			// Invalid or expired token: only a heading and an explanation are written, inside the
			// same loginBlock div.
			builderContext.appendIndent();
			builderContext.append("<h1>Password restore key is invalid</h1>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<div class=\"problem\">A password restore key associated with this page has expired. You can generate a new key on login page.</div>");
			builderContext.appendNewLine();
		}
		// The advice block is written only when the jiraIntegrationSettings bean is not null and
		// its enabled property is true.
		if (!EntityOperations.equals((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), null) && (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "enabled", Boolean.class, null)) {


			builderContext.appendIndent();
			builderContext.append("<div class=\"advice\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("Do you have a JIRA account at");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<a");
			builderContext.append(" href=");
			builderContext.append("\"");
			// The configured URL is escaped and used as the link target, and again below as the
			// visible link text.
			builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "jiraUrl", String.class, null)));
			builderContext.append("\"");
			builderContext.append(">");
			builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "jiraUrl", String.class, null)));
			builderContext.append("</a>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("? Use it to");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<a");
			builderContext.append(" href=");
			builderContext.append("\"");
			// Points to the Login template URI with an empty parameter string.
			builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Login", "")));
			builderContext.append("\"");
			builderContext.append(">log in</a>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
		}
		// Closes the loginBlock div opened before the canRestore branch, whichever branch ran.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
	}

	/**
	 * When built by an action controller, fills "user" and "tokenId" from the action parameters
	 * that the controller declares. The typeConvertManager turns the user string into an Entity
	 * and keeps tokenId as a String. Without a controller, the superclass supplies the parameters.
	 */
	protected Map<String, Object> initTemplateParameters() {
		TemplateActionController action = templateActionController;
		if (action != null) {
			Map<String, Object> rootMap = new StringHashMap();
			MapSequence.fromMap(rootMap).put("user", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("user"), Entity.class.getName()));
			MapSequence.fromMap(rootMap).put("tokenId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("tokenId"), String.class.getName()));
			return rootMap;
		} else {
			return super.initTemplateParameters();
		}
	}

	/**
	 * Equality that also handles null: (null, null) gives false, (null, "x") gives true, and ("x",
	 * "x") gives false.
	 */
	private static boolean notEqualNullSafe(Object a, Object b) {
		return (a != null ? !a.equals(b) : a != b);
	}
}
