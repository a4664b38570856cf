package jetbrains.charisma.installation;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.SuitableTimeZones;
import jetbrains.charisma.notificationTemplates.TestMessage_HtmlTemplateComponent;
import jetbrains.charisma.user.profile.TestMessageMonitor;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.notifications.runtime.spring.JabberMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.JabberSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Setup page component: sends test email and Jabber messages and supplies option lists for the
 * timeZoneSelector and mailProtocol widgets.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {
  private TestMessageMonitor monitor;

  /**
   * Sends a test email to the given address and reports the outcome on the page through the send
   * callbacks.
   */
  private void sendTestEmail(final String email) {
    final ITransactionExecutor __executor__ = executor;
    final TransientStoreSession __threadSession__ = __executor__.getThreadSession();
    // Joins the caller's session only when it is the executor's own session; with no thread
    // session or a different one, this call opens, starts and later closes its own.
    final boolean __needNewSession__ = (__threadSession__ == null || __threadSession__ != __executor__.getSession());
    TransientStoreSession __session__ = __threadSession__;
    if (__needNewSession__) {
      __session__ = __executor__.prolog();
    }
    try {
      if (__needNewSession__) {
        __executor__.start();
      }

      // invoke body
      ConfigurationUtil.initConfiguration();
      monitor.setTestMail(email);
      // The in-progress flag is raised before sending, and both ok and error clear it, so a
      // finished send always clears it.
      monitor.mailTestOn();
      // Refreshes right away so the page shows the test as pending before the send result arrives.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // The send callbacks restore this request's bean container before any bean lookup or UI
      // response, since they run outside this method's body.
      final BeanContainer beanContainer = WebLocalScope.getContainer();
      final MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
        public void ok(String[] to) {
          super.ok(to);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).mailTestOff();
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(SetupContent_HtmlTemplateComponent.this, "Test email has been sent"));
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          } finally {
            // Removed in finally so the thread never keeps this request's container, even when
            // building a response throws.
            WebLocalScope.removeLocalBeanContainer();
          }

        }

        public void error(Exception exception) {
          super.error(exception);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).mailTestOff();
            // The error text carries the target address and the exception message.
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SetupContent_HtmlTemplateComponent.this, "Can't send email to " + email + ". " + exception.getMessage()));
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }

        }
      });
      builder.setService(((MailingService)ServiceLocator.getBean("mailingService")));
      builder.addTo(email, null);
      String body;
      // The body is the test template rendered for the current user; the Jabber test uses the same
      // body.
      body = new TestMessage_HtmlTemplateComponent(new HashMap()).append$User(CurrentUserResidence.getResident()).asString();
      builder.setText(body, true);
      builder.setSubject("Test message from JetBrains YouTrack");
      builder.send();

    } catch (Throwable t) {
      // When this call owns the session, the executor handles the failure and DoNothingException
      // ends the command. Otherwise the error goes to the session owner, with checked exceptions
      // wrapped as unchecked.
      if (__needNewSession__) {
        __executor__.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__needNewSession__) {
        // Only a session opened by this call is closed here; a joined session stays with its
        // owner.
        __executor__.epilog(__session__);
      }
    }
  }

  /**
   * Jabber counterpart of sendTestEmail, with the same session handling and callbacks; no subject
   * is set.
   */
  private void sendTestJabber(final String jabberAccountName) {
    final ITransactionExecutor __executor__ = executor;
    final TransientStoreSession __threadSession__ = __executor__.getThreadSession();
    final boolean __needNewSession__ = (__threadSession__ == null || __threadSession__ != __executor__.getSession());
    TransientStoreSession __session__ = __threadSession__;
    if (__needNewSession__) {
      __session__ = __executor__.prolog();
    }
    try {
      if (__needNewSession__) {
        __executor__.start();
      }

      // invoke body
      ConfigurationUtil.initConfiguration();
      monitor.setTestJabberAccount(jabberAccountName);
      monitor.jabberTestOn();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      final BeanContainer beanContainer = WebLocalScope.getContainer();
      final JabberMessageBuilder builder = new JabberMessageBuilder(new JabberSendAdapter() {
        public void ok(String[] to) {
          super.ok(to);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).jabberTestOff();
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(SetupContent_HtmlTemplateComponent.this, "Test jabber message has been sent"));
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }

        }

        public void error(Exception exception) {
          super.error(exception);
          try {
            WebLocalScope.setLocalBeanContainer(beanContainer);
            ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).jabberTestOff();
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SetupContent_HtmlTemplateComponent.this, "Can't send jabber message to " + jabberAccountName + ". " + exception.getMessage()));
            Widget.addCommandResponseSafe(SetupContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(SetupContent_HtmlTemplateComponent.this));
          } finally {
            WebLocalScope.removeLocalBeanContainer();
          }

        }
      });
      builder.setService(((JabberService)ServiceLocator.getBean("jabberService")));
      builder.addTo(jabberAccountName, null);
      String body;
      body = new TestMessage_HtmlTemplateComponent(new HashMap()).append$User(CurrentUserResidence.getResident()).asString();
      builder.setText(body, true);
      builder.send();

    } catch (Throwable t) {
      if (__needNewSession__) {
        __executor__.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__needNewSession__) {
        __executor__.epilog(__session__);
      }
    }
  }

  /**
   * Returns script that fills the timeZoneSelector widget.
   */
  public String gettimeZoneSelectorData(String __id__, Integer __index__) {
    final ITransactionExecutor __executor__ = executor;
    final TransientStoreSession __threadSession__ = __executor__.getThreadSession();
    final boolean __needNewSession__ = (__threadSession__ == null || __threadSession__ != __executor__.getSession());
    TransientStoreSession __session__ = __threadSession__;
    if (__needNewSession__) {
      __session__ = __executor__.prolog();
    }
    try {
      if (__needNewSession__) {
        __executor__.start();
      }

      // invoke body
      Iterable<String> records = SuitableTimeZones.getTimeZones();
      boolean remote = false;
      int step = 20;
      int size = Sequence.fromIterable(records).count();
      // from 0 and to size make the page span every record, so the full list is always sent.
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.appendIndent();
          _context.append("var a = [");
          boolean first = true;
          String emptyValue = SuitableTimeZones.getDefaultTimeZondeId();
          // A non-empty default zone comes first as the empty option with an empty id. Clearing
          // first gives the next item a leading comma.
          if (StringUtils.isNotEmpty(emptyValue)) {
            _context.append("{text: \"");
            _context.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            _context.append("\", id: \"");
            _context.append("\", empty: true, styleClass: \"empty\"");
            _context.append("}");
            first = false;
          }

          _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
            public String invoke(String s) {
              return SuitableTimeZones.toHumanReadableString(s);
            }
          };
          // Output shape, for a default zone D and one zone Z: var a = [{text: "D", id: "", empty:
          // true, styleClass: "empty"},{text: "<readable Z>", id: "<Z>", empty: false}]; then
          // cr.findGlobal("<widget id>", []).update(a);
          for (String item : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!(first)) {
              _context.append(",");
            } else {
              first = false;
            }
            _context.append("{text: \"");
            _context.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(item)));
            _context.append("\", id: \"");
            // The visible text is the human-readable name; the id is the converter's string form
            // of the raw zone id.
            _context.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(item)));
            _context.append("\", empty: false");
            _context.append("}");
          }
          _context.append("]");
          _context.append(";");
          _context.appendNewLine();
          _context.appendIndent();
          _context.append("cr.findGlobal(\"");
          // The widget id is looked up by name on the component currently being rendered.
          _context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "timeZoneSelector"))));
          _context.append("\", []).update(a)");
          _context.append(";");
          _context.appendNewLine();
          _context.appendNewLine();
        }
      }, false, this);

    } catch (Throwable t) {
      if (__needNewSession__) {
        __executor__.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__needNewSession__) {
        __executor__.epilog(__session__);
      }
    }

  }

  /**
   * Returns script that fills the mailProtocol widget with every MailSendProtocol entity.
   */
  public String getmailProtocolData(String __id__, Integer __index__) {
    final ITransactionExecutor __executor__ = executor;
    final TransientStoreSession __threadSession__ = __executor__.getThreadSession();
    final boolean __needNewSession__ = (__threadSession__ == null || __threadSession__ != __executor__.getSession());
    TransientStoreSession __session__ = __threadSession__;
    if (__needNewSession__) {
      __session__ = __executor__.prolog();
    }
    try {
      if (__needNewSession__) {
        __executor__.start();
      }

      // invoke body
      Iterable<Entity> records = QueryOperations.queryGetAll("MailSendProtocol");
      boolean remote = false;
      int step = 20;
      int size = QueryOperations.getSize(records);
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.appendIndent();
          _context.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity p) {
              return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, "smtp");
            }
          };
          // skip(from) then take(to - from); with 3 protocols this is skip 0, take 3, so all are
          // listed.
          for (Entity item : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), (to.value - from.value)))) {
            if (!(first)) {
              _context.append(",");
            } else {
              first = false;
            }
            _context.append("{text: \"");
            _context.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(item)));
            _context.append("\", id: \"");
            // The entity's id comes from the type converter, the visible text from its name.
            _context.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(item)));
            _context.append("\", empty: false");
            _context.append("}");
          }
          _context.append("]");
          _context.append(";");
          _context.appendNewLine();
          _context.appendIndent();
          _context.append("cr.findGlobal(\"");
          _context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "mailProtocol"))));
          _context.append("\", []).update(a)");
          _context.append(";");
          _context.appendNewLine();
          _context.appendNewLine();
        }
      }, false, this);

    } catch (Throwable t) {
      if (__needNewSession__) {
        __executor__.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__needNewSession__) {
        __executor__.epilog(__session__);
      }
    }

  }

  /**
   * Null-aware inequality: two nulls count as equal, and a null against a non-null counts as
   * unequal.
   */
  private static boolean neq_qy8bwa_a0d0e0a0g(Object a, Object b) {
    return ((a != null) ? !(a.equals(b)) : a != b);
  }
}
