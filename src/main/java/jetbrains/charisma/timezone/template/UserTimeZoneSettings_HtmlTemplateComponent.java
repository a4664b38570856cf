/*
 * Renders and handles a user's time-zone setting: a labeled combobox of zones plus a "guess" link,
 * tied to the timezoneId field of the "user" parameter's profile. onEnter copies the stored id
 * into userTZ, and renderTemplate uses that field as the combobox's initial value. The handlers
 * registered in initEventHandlers send a combobox change to setTimeZoneId, a list load to
 * gettimezonesData, and an offset call to setTimeZone. The four data methods run their work
 * through the component's transaction executor. They join the executor's session when the current
 * thread already holds it, and otherwise open and close a session themselves.
 */
package jetbrains.charisma.timezone.template;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;
import java.util.TimeZone;

import jetbrains.charisma.main.SuitableTimeZones;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * CG class for user template "UserTimeZoneSettings"
 */
public class UserTimeZoneSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Selected time-zone id, set by onEnter and setTimeZoneId and read while rendering; it is null
   * when the profile holds no zone.
   */
  private String userTZ;

  public UserTimeZoneSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, id, templateParameters);
  }

  public UserTimeZoneSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id) {
    super(null, parentTemplateComponent, id);
  }

  public UserTimeZoneSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String id, Map<String, Object> templateParameters) {
    super(templateActionController, null, id, templateParameters);
  }

  public UserTimeZoneSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, id, templateParameters);
  }

  /**
   * With neither a controller nor a parent, the component id is the template name
   * "UserTimeZoneSettings".
   */
  public UserTimeZoneSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserTimeZoneSettings", templateParameters);
  }

  public UserTimeZoneSettings_HtmlTemplateComponent() {
    super(null, null, "UserTimeZoneSettings");
  }

  @Override
  protected void initEventHandlers() {
    // A change on the combobox reads the widget's labeled input value as a String and passes it to
    // setTimeZoneId, which stores it and refreshes the panel.
    addEventHandler(new TemplateEventHandler(this.getWidget("timezones").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        setTimeZoneId(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("timezones")).getWidgetId(), String.class));
      }
    }));
    // The combobox's Load event asks for its option list; the script built by gettimezonesData is
    // returned as an eval response for the client to run.
    addEventHandler(new TemplateEventHandler(this.getWidget("timezones").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = gettimezonesData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // The offset in minutes arrives as the event parameter "__param__offsetMinutes" and goes to
    // setTimeZone, which maps it to a zone id.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_setTimeZone")) {
      public void handle() {
        setTimeZone(ControllerOperations.<Integer>getEventParameter("__param__offsetMinutes", Integer.class));
      }
    });
  }

  protected void createExecutor() {
    // The executor used by every transactional method below to decide whether to join or open a
    // session.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Re-reads the stored zone on every entry, so userTZ reflects what setTimeZoneId saved before
    // the refresh.
    userTZ = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("user"), "profile"), "timezoneId", String.class, null);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an explicit "id" parameter or, failing that, the full labeled name
    // of "userTimeZone". It is also registered as the refresh target, so a refresh replaces this
    // outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.<TemplateComponent>getCurrentTemplateComponent().getFullLabeledInputName("userTimeZone"));
    setRefreshElementId(id);

    // When the component is rendered hidden, none of the markup below is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userTimeZone"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.<TemplateComponent>getCurrentTemplateComponent().getFullLabeledInputName("userTimeZone"))));

    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel user-timezone\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timezonesLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.<TemplateComponent>getCurrentTemplateComponent().getFullLabeledInputName("timezonesLabel"))));

    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Resolves the id the same way as the combobox div below, so the label's for attribute points
    // at that element.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.<TemplateComponent>getCurrentTemplateComponent().getFullLabeledInputName("timezones")));
    builderContext.append("\">Select timezone:");
    builderContext.append("</label>");
    builderContext.appendNewLine();

    // Registers the timezones input starting from userTZ and uses the value it returns for the
    // rest of the markup; that value can be null when no zone is set.
    String value = builderContext.<TemplateComponent>getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((UserTimeZoneSettings_HtmlTemplateComponent) builderContext.<TemplateComponent>getCurrentTemplateComponent()).userTZ), ParameterUtil.getParameterStringWithPost(builderContext.<TemplateComponent>getCurrentTemplateComponent().getFullLabeledInputName("timezones"), true), false);

    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timezones"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.<TemplateComponent>getCurrentTemplateComponent().getFullLabeledInputName("timezones"))));

    builderContext.append("\"");
    // _valueId carries the raw zone id, while the visible input text below is the human-readable
    // form.
    builderContext.append(" class=\"combobox user-timezone-combo\" customClass=\"user-timezone-combo\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));

    builderContext.append("\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.<TemplateComponent>getCurrentTemplateComponent().getFullLabeledInputName("timezones"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");

    // The "empty" class marks the input when no zone is chosen; in that case the text shown is the
    // application default.
    if (value == null) {
      builderContext.append("empty");
    }

    builderContext.append("\" value=\"");
    // A null value shows the default zone from getDefaultTimeZone; otherwise the id is turned into
    // readable text by SuitableTimeZones.toHumanReadableString.
    builderContext.append(HtmlStringUtil.html(value == null ? ((UserTimeZoneSettings_HtmlTemplateComponent) builderContext.<TemplateComponent>getCurrentTemplateComponent()).getDefaultTimeZone() : new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String value) {
        return SuitableTimeZones.toHumanReadableString(value);
      }
    }.invoke(value)));

    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));

    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"arrow\"");
    builderContext.append(">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("Changes timezone in time presentation. You can try <a");

    builderContext.append(" cn=\"");
    // The guess link gets a cn path and an id like the other named elements, so it can be located
    // by its reference name.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("guessZone"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.<TemplateComponent>getCurrentTemplateComponent().getFullLabeledInputName("guessZone"))));

    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("guess");
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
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

  /**
   * Returns the application-wide default zone id, read from the "applicationMetaData" bean through
   * its persistent class. If the thread already holds the executor's session the read runs inside
   * it. Otherwise prolog opens a session, start begins the work, and epilog closes it in the
   * finally block.
   */
  public String getDefaultTimeZone() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    // Joining is allowed only when the thread's session is the executor's own session. A different
    // or missing session makes this method manage its own.
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      useTxExecutor = true;
      txSession = txExecutor.prolog();
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      return ((ApplicationMetaDataImpl) DnqUtils.<ApplicationMetaDataImpl>getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getDefaultTimeZoneId((Entity) ServiceLocator.getBean("applicationMetaData"));
    } catch (Throwable ex) {
      if (useTxExecutor) {
        // In a session this method opened, the executor handles the error and DoNothingException
        // is thrown in its place.
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        // In a joined session, errors go to the caller unchanged, and checked exceptions are
        // wrapped in RuntimeException.
        throw (ex instanceof RuntimeException) ? ((RuntimeException) ex) : new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        // Only a session opened by prolog is closed here; a joined session is left to its owner.
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Finds a zone whose offset, at the current moment, equals offsetMinutes, then applies it
   * through setTimeZoneId. For example, a zone at +5:30 has an offset of 19,800,000 ms, and
   * 19,800,000 / 60000 = 330, so it matches offsetMinutes 330. Because the current time is used,
   * daylight-saving shifts change which zones match.
   */
  public void setTimeZone(final int offsetMinutes) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      useTxExecutor = true;
      txSession = txExecutor.prolog();
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // When several zones share the same offset, the first one in the order of
      // SuitableTimeZones.getTimeZones() is chosen.
      this.setTimeZoneId(Sequence.fromIterable(SuitableTimeZones.getTimeZones()).where(new IWhereFilter<String>() {
        public boolean accept(String it) {
          return TimeZone.getTimeZone(it).getOffset(System.currentTimeMillis()) / 60000 == offsetMinutes;
        }
      }).first());
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException) ? ((RuntimeException) ex) : new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Stores a zone id both in userTZ and in the user's profile, then queues a refresh of this
   * component. It uses the same join-or-open session handling as getDefaultTimeZone.
   */
  private void setTimeZoneId(String timeZoneId) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      useTxExecutor = true;
      txSession = txExecutor.prolog();
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // Updating the field together with the profile makes the re-rendered combobox show the new
      // zone.
      userTZ = timeZoneId;
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("user"), "profile"), "timezoneId", timeZoneId, String.class);
      // The refresh goes out as a command response, so the panel markup is rebuilt after the
      // change.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException) ? ((RuntimeException) ex) : new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds a JavaScript snippet that declares an array a of {text, id, empty} entries and hands it
   * to the client widget's update method. The widget is found by the timezones widget id.
   */
  public String gettimezonesData(final String prefix, final Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      useTxExecutor = true;
      txSession = txExecutor.prolog();
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      final Iterable<String> records = SuitableTimeZones.getTimeZones();
      final boolean remote = false;
      final int step = 20;
      // "to" is the full count of zones, and "from" starts at 0, so the page below spans the whole
      // list.
      final Wrappers._int to = new Wrappers._int(Sequence.fromIterable(records).count());
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();

          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;

          // The default zone runs through getDefaultTimeZone, which joins this method's session
          // when the thread session matches the executor's.
          String emptyValue = getDefaultTimeZone();
          // The placeholder entry is written only when a default zone text exists. An empty or
          // null default leaves the list with zone entries only.
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            // The placeholder's id is left blank and the entry is flagged empty, which separates
            // it from the real zones.
            builderContext.append("\", id: \"");

            builderContext.append("\", empty: true");

            builderContext.append(", styleClass: \"empty\"");

            builderContext.append("}");
            // Marks that an entry has been written, so the first zone below is preceded by a
            // comma.
            first = false;
          }

          _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
            public String invoke(String it) {
              return SuitableTimeZones.toHumanReadableString(it);
            }
          };

          // For example, with 3 zones, page(0, 3) yields all three. After a placeholder the output
          // reads [{…empty: true…},{…},{…},{…}].
          for (String r : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }

            builderContext.append("{text: \"");
            // Text and id are escaped as string literals because they are placed inside
            // double-quoted JavaScript strings.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The id sent to the client is the zone string converted by the "typeConvertManager"
            // bean, while the text comes from the readable renderer.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }

          builderContext.append("];");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // Addresses the same timezones widget whose Load event requested this data, so the
          // update reaches the matching combobox.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.<TemplateComponent>getCurrentTemplateComponent(), "timezones"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();

          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException) ? ((RuntimeException) ex) : new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

}
