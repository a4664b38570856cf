/*
 * Renders an HTML table of OpenID providers with one checkbox per provider, and updates the global
 * OpenID settings when a checkbox is clicked. Rows come from two provider lists on the
 * "openIdProvidersContainer" bean: the get_v2 providers first, wired to the "provider2" widget,
 * then the get_v1 providers, wired to "provider1". A click handler adds the clicked provider's
 * descriptor to the global "enabledDescriptors" association or removes it, then calls checkEmpty,
 * commits, shows a message and asks the container to refresh the matching enabled list. The odd
 * field is reset before each render and flipped by isOdd once per row, which stripes rows across
 * both lists.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.openid.persistence.OpenIdProvider;
import jetbrains.charisma.openid.persistence.OpenIdProviderDescriptorImpl;
import jetbrains.charisma.openid.persistence.OpenIdProvidersContainer;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "Providers" template; a render writes the table markup into the
 * TBuilderContext, and click events come back through the handlers registered in
 * initEventHandlers.
 */
public class Providers_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Row-striping flag shared by both provider loops. It is reset to false before each render, and
   * each isOdd call returns it and then flips it.
   */
  private boolean odd;

  /**
   * Constructors that take a parent component pass a null action controller to the superclass, and
   * those that take a controller pass a null parent.
   */
  public Providers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Providers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Providers_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Providers_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use the fixed name "Providers".
   */
  public Providers_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Providers", templateParameters);
  }

  public Providers_HtmlTemplateComponent() {
    super(null, null, "Providers");
  }

  /**
   * Registers one click handler per checkbox widget, plus the before-render hook that resets the
   * striping flag.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("provider1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the provider id that the checkbox carries in its p0 attribute, read as an
        // int and used to fetch or create the matching descriptor entity.
        Entity descriptor = OpenIdProviderDescriptorImpl.getOrCreate(HtmlComponentUtil.<Integer>getParameter(0, int.class));
        // The posted checkbox value is read from the widget whose name is "provider1" combined
        // with the same id, so each row's checkbox is looked up on its own.
        if (ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("provider1", HtmlComponentUtil.<Integer>getParameter(0, int.class))).getWidgetId(), Boolean.class)) {
          // Checked adds the descriptor to the global settings' enabledDescriptors, and unchecked
          // removes it.
          DirectedAssociationSemantics.createToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        } else {
          DirectedAssociationSemantics.removeToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        }
        // Runs before the intermediate commit, so any change checkEmpty makes to the "enabled"
        // flag is committed together with the association change.
        checkEmpty();
        // Commits the changes made so far in the current session before the response message is
        // queued and the container is updated.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(Providers_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Providers_HtmlTemplateComponent.this, "OpenID settings updated."));
        ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).updateEnabled_v1();
      }
    }));
    // Same flow as the provider1 handler, but for the get_v2 rows: it reads the "provider2" widget
    // and finishes with updateEnabled_v2 instead of updateEnabled_v1.
    addEventHandler(new TemplateEventHandler(getWidget("provider2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity descriptor = OpenIdProviderDescriptorImpl.getOrCreate(HtmlComponentUtil.<Integer>getParameter(0, int.class));
        if (ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("provider2", HtmlComponentUtil.<Integer>getParameter(0, int.class))).getWidgetId(), Boolean.class)) {
          DirectedAssociationSemantics.createToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        } else {
          DirectedAssociationSemantics.removeToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        }
        checkEmpty();
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(Providers_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Providers_HtmlTemplateComponent.this, "OpenID settings updated."));
        ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).updateEnabled_v2();
      }
    }));
    // Resetting odd here makes every render start with a non-odd row, whatever state the last
    // render left behind.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = false;
      }
    };
  }

  /**
   * Sets the executor that checkEmpty and isOdd use to decide whether they must open their own
   * transaction.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the table, then one row per get_v2 provider, then one row per get_v1 provider. Each row
   * holds a 22x22 icon, the provider URI and a centred checkbox.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"table users-table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Rows for get_v2 providers are bound to the "provider2" widget, so clicks on them reach the
    // second handler.
    for (OpenIdProvider provider : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()) {
      builderContext.appendIndent();
      builderContext.append("<tr class=\"");
      {
        // isOdd flips the flag on every call, so rows alternate. For example, with two v2
        // providers and one v1 provider, the rows get "", "odd", "", because the flag carries over
        // from the first loop to the second.
        if (((Providers_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd())
          builderContext.append("odd");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" src=\"");
      // The icon is looked up as a classpath resource URI from the provider's icon path and passed
      // through HtmlStringUtil.html before it goes into the src attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(provider.getIconClassPathUri(), true)));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(22));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(22));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(provider.getProviderUri()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" align=\"center\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name combines the full labeled input name of "provider2" with the provider id,
      // giving each row a distinct posted field.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider2"), new Object[]{provider.getId()})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("provider2"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 holds the provider id converted to text by the typeConvertManager bean. The click
      // handler reads it back as parameter 0.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Integer>toString(provider.getId())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // checkId builds the element id from the same labeled name and provider id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider2"), provider.getId())));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The initial value is whether this provider is in the container's enabled v2 list. It is
      // registered under the posted field name with false as the fallback, and the returned value
      // decides whether "checked" is written.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Sequence.fromIterable(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v2()).contains(provider)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider2"), true, new Object[]{provider.getId()}), false)))
        builderContext.append(" checked=\"checked\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Same row markup as the v2 loop, but bound to the "provider1" widget and checked against
    // getEnabled_v1.
    for (OpenIdProvider provider : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v1()) {
      builderContext.appendIndent();
      builderContext.append("<tr class=\"");
      {
        if (((Providers_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd())
          builderContext.append("odd");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(provider.getIconClassPathUri(), true)));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(22));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(22));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(provider.getProviderUri()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" align=\"center\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider1"), new Object[]{provider.getId()})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("provider1"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Integer>toString(provider.getId())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider1"), provider.getId())));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Sequence.fromIterable(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v1()).contains(provider)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider1"), true, new Object[]{provider.getId()}), false)))
        builderContext.append(" checked=\"checked\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Closes the table. An indent level is opened before the loops and one is closed here; each
    // row's increases and decreases also balance.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Turns OpenID off when no provider descriptor is enabled. It sets the global "enabled" flag to
   * false and queues a refresh of the parent template, so the parent is rendered again with the
   * new state. It never sets the flag back to true.
   */
  public void checkEmpty() {
    ITransactionExecutor txExecutor = executor;
    boolean useExecutor;
    TransientStoreSession session = txExecutor.getThreadSession();
    // It opens its own transaction through the executor only when the thread has no session or a
    // session other than the executor's; otherwise it runs inside the caller's session.
    if (session == null || session != txExecutor.getSession()) {
      session = txExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }

    try {
      if (useExecutor) {
        txExecutor.start();
      }

      Entity g = OpenIdSettingsImpl.getGlobal();
      // The enabledDescriptors association is wrapped as a sequence of "OpenIdProviderDescriptor"
      // entities and tested for emptiness.
      if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("OpenIdProviderDescriptor", AssociationSemantics.<Entity>getToMany(g, "enabledDescriptors")))) {
        PrimitiveAssociationSemantics.set(g, "enabled", false, Boolean.class);
        // The refresh is queued as a command response on the parent component, not on this one.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    } catch (Throwable ex) {
      // In its own transaction, the executor handles the failure and a DoNothingException is
      // thrown. Inside the caller's session, a RuntimeException is rethrown unchanged and a
      // checked exception is wrapped in a RuntimeException.
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a transaction opened here, so a caller's session is never closed.
      if (useExecutor) {
        txExecutor.epilog(session);
      }
    }
  }

  /**
   * Returns the current striping flag and flips it, so successive calls give false, true, false,
   * and so on after each reset. It is wrapped in the same executor handling as checkEmpty.
   */
  public boolean isOdd() {
    ITransactionExecutor txExecutor = executor;
    boolean useExecutor;
    TransientStoreSession session = txExecutor.getThreadSession();
    if (session == null || session != txExecutor.getSession()) {
      session = txExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }

    try {
      if (useExecutor) {
        txExecutor.start();
      }

      // The old value is read before the flip, so the first row after a reset gets no "odd" class.
      boolean result = odd;
      odd = !result;
      return result;
    } catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(session);
      }
    }
  }
}
