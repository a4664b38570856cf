/*
 * Renders a panel of checkboxes, one per field, that show and toggle whether each field is visible
 * for the search request passed in the "searchRequest" template parameter. The before-render
 * handler stores the current user. The private helpers read that user, so it must be set before
 * rendering asks for fields, names, disabled states or project usages. renderTemplate and
 * doBuildComponentTree walk the same field list and skip the same read-only custom fields, and
 * each kept field gets a ProjectUsages child component named after that field. Clicking an enabled
 * checkbox flips the field's visibility on the request's propertyVisibility entity. Each helper
 * joins the thread's current transaction if there is one, or else opens and closes its own through
 * the executor.
 */
package jetbrains.charisma.smartui.viewSettings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.AliasFlag;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "VisibilityPanel" template; state lives in template parameters
 * ("searchRequest", "contextProjects", "multiColumn", "id") plus the user captured before render.
 */
public class VisibilityPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Current user, null until the before-render handler runs; getFields, isDisabled,
   * getUsedInProjects and the admin-advice check in renderTemplate all read it.
   */
  private Entity user;

  private Iterable<BaseField> baseFields;

  public VisibilityPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no controller or parent fix the template name to "VisibilityPanel";
   * the others pass the caller's name through to TemplateComponent.
   */
  public VisibilityPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VisibilityPanel", templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent() {
    super(null, null, "VisibilityPanel");
  }

  /**
   * Registers two handlers: one that captures the current user before each render, and a click
   * handler for the enabled checkboxes only; the disabled "visibilityCheckbox2" inputs get no
   * handler here.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // Assigned on every render so the whole render, including the helper calls it
            // triggers, uses the same user entity.
            VisibilityPanel_HtmlTemplateComponent.this.user = CurrentUserResidence.getResident();
          }
        };

    // The clicked field comes back as call parameter 0, which each enabled checkbox carries in its
    // p0 attribute as the type convert manager's string form of the field; null means that string
    // no longer resolves to a field.
    addEventHandler(new TemplateEventHandler(getWidget("visibilityCheckbox").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class) != null) {
          // Visibility is stored on the propertyVisibility entity linked from the search request,
          // and the new value is the negation of the current one: a visible field becomes hidden,
          // and the reverse.
          Entity v = AssociationSemantics.getToOne((Entity)VisibilityPanel_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest"), "propertyVisibility");
          HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class).setVisible(v, !(HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class).isVisible(v)));
        } else {
          // When the field is gone, the user is told, intermediateAbort drops any pending changes
          // in the current transient session, and a refresh response redraws the panel from the
          // current field list.
          Widget.addCommandResponseSafe(VisibilityPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(VisibilityPanel_HtmlTemplateComponent.this, "Field was removed"));
          DnqUtils.getCurrentTransientSession().intermediateAbort();
          Widget.addCommandResponseSafe(VisibilityPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(VisibilityPanel_HtmlTemplateComponent.this));
        }
      }
    }));
  }

  protected void createExecutor() {
    // With an inherited executor, the helpers below usually find the thread's session is already
    // the executor's session and run inline inside it.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Defaults "multiColumn" to false because renderTemplate casts it to Boolean and unboxes it; a
    // missing value would throw NullPointerException there.
    if (this.getTemplateParameters().get("multiColumn") == null) {
      this.getTemplateParameters().put("multiColumn", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" parameter if given, else the labeled input name for
    // "visibilityPanel"; registering it as the refresh element lets refresh responses replace this
    // div, and tryRenderHidden may end rendering early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPanel"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
      builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityPanel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPanel"))));
      builderContext.append("\"");
      // With multiColumn false the outer class becomes "jt-panel cf-settings-list"; with true it
      // stays "jt-panel " and the inner div below gets "multicolumn" instead.
      builderContext.append(" class=\"jt-panel ");
        if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multiColumn")))) {
          builderContext.append("cf-settings-list");
        }
      builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
          builderContext.append(" class=\"");
            if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multiColumn"))) {
              builderContext.append("multicolumn");
            }
          builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          // getFields is called once here, and each call may open its own transaction when none is
          // active on the thread.
          for (final BaseField f : ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFields()) {
            // Custom fields whose prototype type is ReadOnlyFieldType get no row, no checkbox and
            // no usage child; doBuildComponentTree applies the same test so the two passes create
            // matching children.
            if (f instanceof CategorizedCustomField && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((CategorizedCustomField) f).getCustomFieldPrototype(), "CustomFieldPrototype")).getType(((CategorizedCustomField) f).getCustomFieldPrototype()) instanceof ReadOnlyFieldType) {
              continue;
            }
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
              // Fields disabled by the summary detail level render as a disabled
              // "visibilityCheckbox2" input, which still shows their current state but has no
              // click handler.
              if (((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDisabled(f)) {
                builderContext.appendIndent();
                builderContext.append("<input");
                  builderContext.append(" name=\"");
                    // Input names, p0 values and ids are all made from the field, so each row's
                    // widgets are distinct and a click can be traced back to its field.
                    builderContext.append(HtmlStringUtil.html(ParameterUtil.<BaseField>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox2"), f)));
                  builderContext.append("\"");
                  builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCheckbox2"));
                  builderContext.append("\"");
                  builderContext.append(" p0=\"");
                    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(f)));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox2"), f)));
                  builderContext.append("\"");
                  builderContext.append(" disabled=\"true\"");
                  builderContext.append(" class=\"jt-input\"");
                  builderContext.append(" type=\"checkbox\"");
                    // The checked state is the field's visibility on the request's
                    // propertyVisibility entity; it goes through registerInputValue under the
                    // field-specific posted name and then InputUtil.toBoolean.
                    if (InputUtil.toBoolean((builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(new InputValue<Boolean>((f.isVisible(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")), "propertyVisibility")))), ParameterUtil.<BaseField>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox2"), true, f), false)))) {
                      builderContext.append(" checked=\"checked\"");
                    }
                  builderContext.append("/>");
                builderContext.appendNewLine();
              } else {
                builderContext.appendIndent();
                builderContext.append("<input");
                  builderContext.append(" name=\"");
                    builderContext.append(HtmlStringUtil.html(ParameterUtil.<BaseField>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox"), f)));
                  builderContext.append("\"");
                  builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCheckbox"));
                  builderContext.append("\"");
                  builderContext.append(" p0=\"");
                    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(f)));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox"), f)));
                  builderContext.append("\"");
                  builderContext.append(" class=\"jt-input\"");
                  builderContext.append(" type=\"checkbox\"");
                    // Same checked-state logic as the disabled branch, but under the
                    // "visibilityCheckbox" name that the click handler listens on.
                    if (InputUtil.toBoolean((builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(new InputValue<Boolean>((f.isVisible(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")), "propertyVisibility")))), ParameterUtil.<BaseField>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox"), true, f), false)))) {
                      builderContext.append(" checked=\"checked\"");
                    }
                  builderContext.append("/>");
                    builderContext.appendNewLine();
              }
              builderContext.appendIndent();
              builderContext.append("");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // The label shows the capitalized visibility alias from getName both as its text and
              // as its title, and gets the "disabled" class under the same condition as the input.
              builderContext.append("<label");
                builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCheckboxLabel"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(f)));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckboxLabel"), f)));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                  builderContext.append(HtmlStringUtil.html(((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getName(f)));
                builderContext.append("\"");
                builderContext.append(" class=\"");
                  if (((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDisabled(f)) {
                    builderContext.append("disabled");
                  }
                builderContext.append("\"");
                builderContext.append(" for=\"");
                  // The for attribute is built from the "visibilityCheckbox" input name and the
                  // field, so it matches the id of the enabled input in this row.
                  builderContext.append(ParameterUtil.<BaseField>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox"), f));
                builderContext.append("\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append(HtmlStringUtil.html(((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getName(f)));
                builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</label>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<div class=\"jt-fieldset-descr\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<div");
                  builderContext.append(" class=\"");
                    // isDisabled is evaluated again here; outside an active transaction, each call
                    // opens and closes its own.
                    if (((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDisabled(f)) {
                      builderContext.append("disabled");
                    }
                  builderContext.append("\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                  builderContext.appendIndent();
                  // The "Used in" text is followed by a ProjectUsages child listing the projects
                  // returned by getUsedInProjects for this field.
                  builderContext.append("Used in ");
                    builderContext.appendNewLine();

                                          // The child receives the project list and opens on its
                                          // "Main" tab by default.
                                          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                                            childTemplateParameters.put("projects", ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsedInProjects(f));
                                          childTemplateParameters.put("defaultTab", "Main");

                                          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                                          TemplateComponent childTemplateComponent;

                                          if (currentTemplateComponent != null) {
                                            // The child name comes from "usage" plus the field, so
                                            // each field has its own child; a child kept from an
                                            // earlier build is reused and only its parameters are
                                            // replaced, otherwise a new one is made under this
                                            // component.
                                            String childTemplateName = ParameterUtil.getParameterString("usage", f);
                                            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

                                            if (childTemplateComponent == null) {
                                              childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                                            } else {
                                              childTemplateComponent.setTemplateParameters(childTemplateParameters);
                                            }
                                          } else {
                                            // Without a current component, a standalone child is
                                            // made and given the parameters directly.
                                            childTemplateComponent = new ProjectUsages_HtmlTemplateComponent();
                                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                                          }

                                          // The ref name and call parameter tie the child to this
                                          // field before it is registered under its template name
                                          // and rendered in place.
                                          childTemplateComponent.setRefName("usage");
                                          childTemplateComponent.setCallParam(f);

                                          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                                          if (currentTemplateComponent1 != null) {
                                            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                                          }

                                          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

                                      builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</div>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("");
                builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

              // The advice paragraph is rendered only for users holding the ADMIN_APP permission;
              // it links to the "Projects" template, where field order is set.
              if ((((UserImpl) DnqUtils.getPersistentClassInstance(user, "User"))).hasPermission(PermissionImpl.ADMIN_APP.get(), user)) {
                builderContext.appendIndent();
                builderContext.append("<p");
                  builderContext.append(" class=\"info-advice\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("You can change the order of project fields in UI in ");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<a");
                      builderContext.append(" href=\"");
                        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Projects", "")));
                      builderContext.append("\">Administration.</a>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("Click on a project, select &quot;Fields&quot; tab, drag rows.");
                    builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</p>");
                builderContext.appendNewLine();
              }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing output, walking getFields with the same
   * read-only skip and the same "usage" child naming as renderTemplate, so later renders find
   * these children through getOldChildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (final BaseField f : ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFields()) {
      if (f instanceof CategorizedCustomField && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((CategorizedCustomField) f).getCustomFieldPrototype(), "CustomFieldPrototype")).getType(((CategorizedCustomField) f).getCustomFieldPrototype()) instanceof ReadOnlyFieldType) {
        continue;
      }

      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("projects", ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsedInProjects(f));
      childTemplateParameters.put("defaultTab", "Main");

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("usage", f);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here the child is registered whenever a current component exists, whether it was reused
        // or newly made.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Shared transaction pattern of all four helpers: if the thread's session is the executor's
   * session, the body runs inline; otherwise prolog opens a session, start begins it, and epilog
   * restores the previous thread session in finally, even on error.
   */
  private Iterable<BaseField> getFields() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;

    if(threadSession != null && threadSession == transactionExecutor.getSession()){
      useExecutor = false;
    } else {
      useExecutor = true;
      threadSession = transactionExecutor.prolog();
    }

    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Returns the fields featured for the current user across the "contextProjects" parameter,
      // filtered by the VISIBILITY alias flag.
      return BaseField.getFeaturedFields(user, (Iterable<Entity>)getTemplateParameters().get("contextProjects"), AliasFlag.VISIBILITY);
    } catch (Throwable ex) {
      // With its own transaction, a failure goes to the executor's handleException and then
      // DoNothingException; when inline, runtime exceptions are rethrown as they are and checked
      // ones are wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * A field is disabled only when the search request's detail level is SUMMARY and the field is
   * not among the user's one-liner visible fields; at any other detail level every field is
   * enabled.
   */
  private boolean isDisabled(BaseField field) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;

    if(threadSession != null && threadSession == transactionExecutor.getSession()){
      useExecutor = false;
    } else {
      useExecutor = true;
      threadSession = transactionExecutor.prolog();
    }

    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // EntityOperations.equals compares the linked detail level entity with the SUMMARY constant;
      // for example a field missing from the one-liner list is disabled under SUMMARY, and the
      // same field is enabled under any other level.
      if (EntityOperations.equals(AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("searchRequest")), "detailLevel"), DetailLevelImpl.SUMMARY.get())) {
        Iterable<BaseField> fields = BaseField.getOneLinerVisibleFields(user);
        return !(Sequence.fromIterable(fields).contains(field));
      } else {
        return false;
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Uses the field's first alias marked for visibility and uppercases only its first character, so
   * "state" becomes "State" and "fix versions" becomes "Fix versions".
   */
  private String getName(BaseField baseField) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;

    if(threadSession != null && threadSession == transactionExecutor.getSession()){
      useExecutor = false;
    } else {
      useExecutor = true;
      threadSession = transactionExecutor.prolog();
    }

    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      String alias = (Sequence.fromIterable(baseField.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
        public boolean accept(FieldAlias it) {
          return it.isVisibility();
        }
      })).getAlias();
      // An empty alias would make charAt(0) throw StringIndexOutOfBoundsException, which then goes
      // through the same catch handling as any other failure.
      return Character.toUpperCase(alias.charAt(0)) + StringUtils.substring(alias, 1);
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Supplies the project list for the usage child: a categorized custom field lists the projects
   * its prototype can reach for the current user, with the flag passed as true; any other field
   * lists every project where the user has READ_ISSUE.
   */
  private Iterable<Entity> getUsedInProjects(BaseField baseField) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;

    if(threadSession != null && threadSession == transactionExecutor.getSession()){
      useExecutor = false;
    } else {
      useExecutor = true;
      threadSession = transactionExecutor.prolog();
    }

    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      Iterable<Entity> usedInProjects;
      if (baseField instanceof CategorizedCustomField) {
        CategorizedCustomField field = (CategorizedCustomField)baseField;
        Entity prototype = field.getCustomFieldPrototype();
        // The prototype entity is passed both to find its persistent class instance and as the
        // argument to getAccessibleProjects on that instance.
        usedInProjects = (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype"))).getAccessibleProjects(user, true, prototype);
      } else {
        // Built-in fields are not tied to a custom field prototype, so their usage is the set of
        // projects the user can read issues in.
        usedInProjects = (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User"))).getProjects(PermissionImpl.READ_ISSUE.get(), user);
      }
      return usedInProjects;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

}
