/*
 * Finds which reported issues changed, or were created and then left alone, between the "start"
 * and "end" times, renders them as an HTML panel, and offers buttons that queue notification jobs
 * for them. Before each render a handler filters the "issues" parameter by time and by reported
 * state. It fills the changed map from each issue's history inside the window, and fills the
 * created map from the window's new issues that are not already in changed. Rendering and tree
 * building read both maps to decide which IssueHistory children exist, and the two click handlers
 * reuse the same maps to queue one job per entry. Each data method runs inside the executor's
 * transaction, reusing the thread's session when it is the executor's own.
 */
package jetbrains.charisma.notification;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.IssueCreatedNotificationAnalyzerJob;
import jetbrains.charisma.smartui.watchFolder.IssueUpdatedOrResolvedNotificationAnalyzerJob;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.Or;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A template component whose state is the two maps computed before render. The template parameters
 * "issues", "start" and "end" are cast to Iterable and Long where they are read.
 */
public class FoundIssueChanges_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Keyed by issue, filled by selectChangedIssuesBetween with one IssueChange per issue that has
   * history inside the window. It is replaced on every beforeRender and read by rendering, tree
   * building and the "notifyChanges" click.
   */
  private Map<Entity, IssueChange> changed;
  /**
   * Keyed by issue, filled by selectCreatedIssuesBetween only with issues created inside the
   * window that are not keys of changed. It is replaced on every beforeRender and read by
   * rendering, tree building and the "notifyCreated" click.
   */
  private Map<Entity, IssueChange> created;

  public FoundIssueChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FoundIssueChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FoundIssueChanges_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FoundIssueChanges_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent and no controller, the template name falls back to "FoundIssueChanges". The
   * same holds for the no-argument form below.
   */
  public FoundIssueChanges_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FoundIssueChanges", templateParameters);
  }

  public FoundIssueChanges_HtmlTemplateComponent() {
    super(null, null, "FoundIssueChanges");
  }

  /**
   * Wires up three handlers: the before-render step that computes both maps, and the two button
   * clicks that act on those maps. The clicks therefore only see the maps built by the most recent
   * render.
   */
  @Override
  protected void initEventHandlers() {

    // Runs before each render, so changed and created always reflect the current "start" and "end"
    // parameters.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        // Keeps issues whose updated time is greater than start (with no upper bound), or whose
        // created time lies strictly between start and end. nextGreater and previousLess turn the
        // inclusive ranges into strict ones; for example, with start=1000 and end=5000,
        // created=2000 passes, while created=1000 or created=5000 does not.
        Iterable<Entity> issues = Sequence.fromIterable(QueryOperations.query((Iterable) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("issues"), "Issue", new Or(new PropertyRange("updated", PrimitiveAssociationSemantics.nextGreater((Long) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start"), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new And(new PropertyRange("created", PrimitiveAssociationSemantics.nextGreater((Long) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start"), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("created", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess((Long) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("end"), Long.class)))))).where(new IWhereFilter<Entity>() {

          // Drops issues whose IssueImpl.isReported check fails, so neither map ever holds such an
          // issue.
          public boolean accept(final Entity it) {
            return (((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue"))).isReported(it);
          }
        }).toListSequence();
        // Builds changed first, because the created selection on the next line excludes its keys.
        FoundIssueChanges_HtmlTemplateComponent.this.changed = FoundIssueChanges_HtmlTemplateComponent.this.selectChangedIssuesBetween(issues, ((Long) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start")), ((Long) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("end")));
        // Re-applies only the strict created-in-window range to the filtered issues and removes
        // any issue already in changed. An issue created at 2000 that also has a history entry at
        // 3000 therefore appears only under changed.
        FoundIssueChanges_HtmlTemplateComponent.this.created = FoundIssueChanges_HtmlTemplateComponent.this.selectCreatedIssuesBetween(QueryOperations.exclude(QueryOperations.query(issues, "Issue", new And(new PropertyRange("created", PrimitiveAssociationSemantics.nextGreater((Long) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start"), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("created", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess((Long) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("end"), Long.class)))), MapSequence.fromMap(FoundIssueChanges_HtmlTemplateComponent.this.changed).keySet()), ((Long) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("start")), ((Long) FoundIssueChanges_HtmlTemplateComponent.this.getTemplateParameters().get("end")));
      }
    };

    // Bound to the click event of the "notifyChanges" widget, which is the button rendered under
    // the changed list.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("notifyChanges").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Queues one IssueUpdatedOrResolvedNotificationAnalyzerJob per changed entry on the
        // "notificationAnalyzerJobProcessor" bean, passing the issue together with the
        // IssueChange's next and previous values. notifyWithCheck may skip all of them.
        FoundIssueChanges_HtmlTemplateComponent.this.notifyWithCheck(FoundIssueChanges_HtmlTemplateComponent.this.changed, new _FunctionTypes._void_P1_E0<IMapping<Entity, IssueChange>>() {

          public void invoke(IMapping<Entity, IssueChange> it) {
            (((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor"))).queue(new IssueUpdatedOrResolvedNotificationAnalyzerJob(it.key(), it.value().next(), it.value().previous()));
          }
        });
      }
    }));

    // Bound to the click event of the "notifyCreated" widget, which is the button rendered under
    // the created list.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("notifyCreated").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Queues one IssueCreatedNotificationAnalyzerJob per created entry. Only the issue key is
        // used, and the IssueChange value is ignored.
        FoundIssueChanges_HtmlTemplateComponent.this.notifyWithCheck(FoundIssueChanges_HtmlTemplateComponent.this.created, new _FunctionTypes._void_P1_E0<IMapping<Entity, IssueChange>>() {

          public void invoke(IMapping<Entity, IssueChange> it) {
            (((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor"))).queue(new IssueCreatedNotificationAnalyzerJob(it.key()));
          }
        });
      }
    }));
  }

  /**
   * The inherit executor is what every data method below consults through getThreadSession,
   * getSession and prolog.
   */
  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Writes a three-level div wrapper with a header line, then an optional changed section and an
   * optional created section. Each section has an IssueHistory child and a send button.
   */
  @Override
  protected void renderTemplate(Map<String, Object> _context, final TBuilderContext _builderContext) {
    // An explicit "id" parameter wins over the generated name of the "resultPanel" widget. The
    // same id is registered as the element to refresh.
    String id = ParameterUtil.getParameterString("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resultPanel"));
    this.setRefreshElementId(id);
    // When the hidden form is rendered instead, none of the panel markup below is produced.
    if (tryRenderHidden(_context, _builderContext, id)) {
      return;
    }

    _builderContext.appendIndent();
    _builderContext.append("<div");
    _builderContext.append(" cn=\"");
    _builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("resultPanel"));
    _builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_builderContext);
    _builderContext.append(" id=\"");
    _builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resultPanel"))));
    _builderContext.append("\"");
    _builderContext.append(" class=\"jt-panel\"");
    _builderContext.append(">");
    _builderContext.appendNewLine();
    _builderContext.increaseIndent();
    {
      _builderContext.appendIndent();
      _builderContext.append("<div class=\"jt-bl-wrapper\">");
      _builderContext.appendNewLine();
      _builderContext.increaseIndent();
      {
        _builderContext.appendIndent();
        _builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        _builderContext.appendNewLine();
        _builderContext.increaseIndent();
        {
          _builderContext.appendIndent();
          _builderContext.append("<div");
          _builderContext.append(">");
          _builderContext.appendNewLine();
          _builderContext.increaseIndent();
          {
            _builderContext.appendIndent();
            _builderContext.append("Issue changes for project ");
            // Takes the project name from the first issue in the "issues" parameter, falling back
            // to "<undefined>" when the name value is null.
            _builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(QueryOperations.getFirst((Iterable) _builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issues")), "project"), "name", String.class, "<undefined>")));
            _builderContext.append(" between ");
            // A start value equal to null prints "-". Otherwise start is converted to the current
            // user's time zone and printed in Joda's short date-time style.
            _builderContext.append(HtmlStringUtil.html(DateTimeOperations.compare(((Long) _builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start")), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(((Long) _builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start")), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
            _builderContext.append(" and ");
            // Same handling as start: "-" for a null end, otherwise the end time as a short
            // date-time in the user's zone.
            _builderContext.append(HtmlStringUtil.html(DateTimeOperations.compare(((Long) _builderContext.getCurrentTemplateComponent().getTemplateParameters().get("end")), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(((Long) _builderContext.getCurrentTemplateComponent().getTemplateParameters().get("end")), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
            _builderContext.append(" : ");
            _builderContext.appendNewLine();
          }
          _builderContext.decreaseIndent();
          _builderContext.appendIndent();
          _builderContext.append("</div>");
          _builderContext.appendNewLine();
          // The heading, the child list and the button are all skipped when changed is empty.
          // doBuildComponentTree applies the same test so the component tree matches what is
          // rendered.
          if (MapSequence.fromMap(changed).isNotEmpty()) {
            _builderContext.appendIndent();
            _builderContext.append("<h1>Changed issues:</h1>");
            _builderContext.appendNewLine();
            {
              Map<String, Object> _parameters = new StringHashMap();
              // The child always receives its map under the key "changed". The created section
              // reuses that key for its own map.
              _parameters.put("changed", changed);
              TemplateComponent _parentComponent = _builderContext.getCurrentTemplateComponent();
              TemplateComponent _newComponent;
              if (_parentComponent != null) {
                String _templateName = "changed";
                // A child kept from the previous render under the name "changed" is reused with
                // fresh parameters, and a new IssueHistory component is made only when none
                // exists.
                _newComponent = _builderContext.getOldChildTemplateComponent(_templateName);
                if (_newComponent == null) {
                  _newComponent = new IssueHistory_HtmlTemplateComponent(_parentComponent, _templateName, _parameters);
                } else {
                  _newComponent.setTemplateParameters(_parameters);
                }
              } else {
                _newComponent = new IssueHistory_HtmlTemplateComponent();
                _newComponent.setTemplateParameters(_parameters);
              }
              // The ref name matches the name doBuildComponentTree uses, so both paths address the
              // same child.
              _newComponent.setRefName("changed");
              TemplateComponent _parentComponent_1 = _builderContext.getCurrentTemplateComponent();
              if (_parentComponent_1 != null) {
                (_parentComponent_1).addChildTemplateComponent(_newComponent.getTemplateName(), _newComponent);
              }
              // Renders the child's HTML inline at this point, between the heading and the button.
              TemplateComponent.buildTemplateComponent(_newComponent, _builderContext);
            }
            _builderContext.appendIndent();
            _builderContext.append("<button");
            _builderContext.append(" cn=\"");
            // The cn and id come from the "notifyChanges" widget, the same widget whose click
            // event initEventHandlers binds.
            _builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("notifyChanges"));
            _builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(_builderContext);
            _builderContext.append(" id=\"");
            _builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyChanges"))));
            _builderContext.append("\"");
            _builderContext.append(" class=\"jt-button\"");
            _builderContext.append(">");
            _builderContext.appendNewLine();
            _builderContext.increaseIndent();
            {
              _builderContext.appendIndent();
              _builderContext.append("Send ");
              _builderContext.appendNewLine();
              _builderContext.appendIndent();
              // The button label shows how many jobs a click would queue, one per map entry. For
              // example, three changed issues give "Send 3 notifications".
              _builderContext.append(HtmlStringUtil.html(MapSequence.fromMap(changed).count()));
              _builderContext.appendNewLine();
              _builderContext.appendIndent();
              _builderContext.append(" notifications");
              _builderContext.appendNewLine();
            }
            _builderContext.decreaseIndent();
            _builderContext.appendIndent();
            _builderContext.append("</button>");
            _builderContext.appendNewLine();
          }
          // Mirrors the changed section for the created map, under the child name "created" and
          // the "notifyCreated" button.
          if (MapSequence.fromMap(created).isNotEmpty()) {
            _builderContext.appendIndent();
            _builderContext.append("<h1>Created issues and not changed in period:</h1>");
            _builderContext.appendNewLine();
            {
              Map<String, Object> _parameters = new StringHashMap();
              // The key is "changed" even here, because the IssueHistory child reads its list
              // under that one key.
              _parameters.put("changed", created);
              TemplateComponent _parentComponent = _builderContext.getCurrentTemplateComponent();
              TemplateComponent _newComponent;
              if (_parentComponent != null) {
                String _templateName = "created";
                _newComponent = _builderContext.getOldChildTemplateComponent(_templateName);
                if (_newComponent == null) {
                  _newComponent = new IssueHistory_HtmlTemplateComponent(_parentComponent, _templateName, _parameters);
                } else {
                  _newComponent.setTemplateParameters(_parameters);
                }
              } else {
                _newComponent = new IssueHistory_HtmlTemplateComponent();
                _newComponent.setTemplateParameters(_parameters);
              }
              _newComponent.setRefName("created");
              TemplateComponent _parentComponent_1 = _builderContext.getCurrentTemplateComponent();
              if (_parentComponent_1 != null) {
                (_parentComponent_1).addChildTemplateComponent(_newComponent.getTemplateName(), _newComponent);
              }
              TemplateComponent.buildTemplateComponent(_newComponent, _builderContext);
            }
            _builderContext.appendIndent();
            _builderContext.append("<button");
            _builderContext.append(" cn=\"");
            _builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("notifyCreated"));
            _builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(_builderContext);
            _builderContext.append(" id=\"");
            _builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyCreated"))));
            _builderContext.append("\"");
            _builderContext.append(" class=\"jt-button\"");
            _builderContext.append(">");
            _builderContext.appendNewLine();
            _builderContext.increaseIndent();
            {
              _builderContext.appendIndent();
              _builderContext.append("Send ");
              _builderContext.appendNewLine();
              _builderContext.appendIndent();
              _builderContext.append(HtmlStringUtil.html(MapSequence.fromMap(created).count()));
              _builderContext.appendNewLine();
              _builderContext.appendIndent();
              _builderContext.append(" notifications");
              _builderContext.appendNewLine();
            }
            _builderContext.decreaseIndent();
            _builderContext.appendIndent();
            _builderContext.append("</button>");
            _builderContext.appendNewLine();
          }
        }
        _builderContext.decreaseIndent();
        _builderContext.appendIndent();
        _builderContext.append("</div>");
        _builderContext.appendNewLine();
      }
      _builderContext.decreaseIndent();
      _builderContext.appendIndent();
      _builderContext.append("</div>");
      _builderContext.appendNewLine();
    }
    _builderContext.decreaseIndent();
    _builderContext.appendIndent();
    _builderContext.append("</div>");
    _builderContext.appendNewLine();
  }

  /**
   * Builds the same IssueHistory children as renderTemplate, under the same conditions and names,
   * but without producing HTML. Keeping the two in step keeps the tree consistent with the page.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> _context, TBuilderContext _builderContext) {
    // Like renderTemplate, it only adds the "changed" child when the map has entries, so an empty
    // map leaves no stale child behind.
    if (MapSequence.fromMap(changed).isNotEmpty()) {
      Map<String, Object> _parameters = new StringHashMap();
      _parameters.put("changed", changed);
      TemplateComponent _parentComponent = _builderContext.getCurrentTemplateComponent();
      TemplateComponent _newComponent;
      if (_parentComponent != null) {
        String _templateName = "changed";
        _newComponent = _builderContext.getOldChildTemplateComponent(_templateName);
        // An earlier child is reused with new parameters; otherwise a new one is made, and it is
        // registered on the parent in both cases.
        if (_newComponent != null) {
          _newComponent.setTemplateParameters(_parameters);
        } else {
          _newComponent = new IssueHistory_HtmlTemplateComponent(_parentComponent, _templateName, _parameters);
        }
        (_parentComponent).addChildTemplateComponent(_newComponent.getTemplateName(), _newComponent);
      } else {
        // Without a current parent, the child is built from the parameters alone and attached to
        // nothing.
        _newComponent = new IssueHistory_HtmlTemplateComponent(_parameters);
      }
      TemplateComponent.buildComponentTree(_newComponent, _builderContext);
    }
    // Same pattern for created, again passing the map under the "changed" key.
    if (MapSequence.fromMap(created).isNotEmpty()) {
      Map<String, Object> _parameters = new StringHashMap();
      _parameters.put("changed", created);
      TemplateComponent _parentComponent = _builderContext.getCurrentTemplateComponent();
      TemplateComponent _newComponent;
      if (_parentComponent != null) {
        String _templateName = "created";
        _newComponent = _builderContext.getOldChildTemplateComponent(_templateName);
        if (_newComponent != null) {
          _newComponent.setTemplateParameters(_parameters);
        } else {
          _newComponent = new IssueHistory_HtmlTemplateComponent(_parentComponent, _templateName, _parameters);
        }
        (_parentComponent).addChildTemplateComponent(_newComponent.getTemplateName(), _newComponent);
      } else {
        _newComponent = new IssueHistory_HtmlTemplateComponent(_parameters);
      }
      TemplateComponent.buildComponentTree(_newComponent, _builderContext);
    }
  }

  /**
   * Returns a fresh map holding one entry for each issue that has at least one history version
   * strictly between after and before. findIssueChangeBetween adds the entries, and issues without
   * such versions are left out.
   */
  public Map<Entity, IssueChange> selectChangedIssuesBetween(final Iterable<Entity> issues, final Long after, final Long before) {
    ITransactionExecutor exec_j7fwh8_a = executor;
    TransientStoreSession tran_j7fwh8_a = exec_j7fwh8_a.getThreadSession();
    boolean useExec_j7fwh8_a;
    {
      // If the thread already holds this executor's session, the work runs inside it. Otherwise
      // prolog opens one, and start and epilog bracket the work.
      if (tran_j7fwh8_a != null && tran_j7fwh8_a == exec_j7fwh8_a.getSession()) {
        useExec_j7fwh8_a = false;
      } else {
        tran_j7fwh8_a = exec_j7fwh8_a.prolog();
        useExec_j7fwh8_a = true;
      }
    }
    try {
      if (useExec_j7fwh8_a) {
        exec_j7fwh8_a.start();
      }
      // findIssueChangeBetween adds entries to this local map by side effect. It is the map
      // returned, not the field.
      Map<Entity, IssueChange> changed = MapSequence.fromMap(new HashMap<Entity, IssueChange>());
      Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {

        public void visit(Entity it) {
          FoundIssueChanges_HtmlTemplateComponent.this.findIssueChangeBetween(it, after, before, changed);
        }
      });
      return changed;
    } catch (Throwable ex_j7fwh8a) {
      // When this method opened the transaction, the executor handles the error and a
      // DoNothingException is thrown. Inside an existing session, runtime exceptions pass through
      // unchanged and checked ones are wrapped.
      if (useExec_j7fwh8_a) {
        exec_j7fwh8_a.handleException(ex_j7fwh8a);
        throw new DoNothingException();
      } else if (ex_j7fwh8a instanceof RuntimeException) {
        throw (RuntimeException) ex_j7fwh8a;
      } else {
        throw new RuntimeException(ex_j7fwh8a);
      }
    } finally {
      // Only a transaction opened here is closed here; a session inherited from the caller stays
      // open.
      if (useExec_j7fwh8_a) {
        exec_j7fwh8_a.epilog(tran_j7fwh8_a);
      }
    }
  }

  /**
   * Returns an entry for each given issue that has no history version after before. The value
   * pairs the issue's last history version, or the issue itself if it has none, with the issue.
   */
  public Map<Entity, IssueChange> selectCreatedIssuesBetween(final Iterable<Entity> issues, final Long after, final Long before) {
    ITransactionExecutor exec_j7fwh8_g = executor;
    TransientStoreSession tran_j7fwh8_g = exec_j7fwh8_g.getThreadSession();
    boolean useExec_j7fwh8_g;
    {
      if (tran_j7fwh8_g != null && tran_j7fwh8_g == exec_j7fwh8_g.getSession()) {
        useExec_j7fwh8_g = false;
      } else {
        tran_j7fwh8_g = exec_j7fwh8_g.prolog();
        useExec_j7fwh8_g = true;
      }
    }
    try {
      if (useExec_j7fwh8_g) {
        exec_j7fwh8_g.start();
      }
      final Map<Entity, IssueChange> created = MapSequence.fromMap(new HashMap<Entity, IssueChange>());
      {
        // When after equals null, as judged by DateTimeOperations.compare, no issue is visited and
        // the returned map is empty.
        boolean leftEqualsRight_j7fwh8_a0a = !(DateTimeOperations.compare(after, CompareType.NE, null, DateTimeFieldType.millisOfSecond()));
        if (!(leftEqualsRight_j7fwh8_a0a)) {
          Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {

            public void visit(final Entity it) {
              // The window end is passed as hasChangesAfter's threshold. For example, with
              // end=5000, an issue whose history has an entry at 6000 is left out, while one whose
              // only entries are at or before 5000 is kept.
              if (!(FoundIssueChanges_HtmlTemplateComponent.this.hasChangesAfter(it, before))) {
                // getLast takes the final element of the history in the order
                // EntityOperations.getHistory returns it, and yields null when there are none.
                Entity lastHistorical = QueryOperations.getLast(EntityOperations.getHistory(it));
                // With no history the issue is used for both arguments of IssueChange.
                MapSequence.fromMap(created).put(it, new IssueChange((!(EntityOperations.equals(lastHistorical, null)) ? lastHistorical : it), it));
              }
            }
          });
        }
      }
      return created;
    } catch (Throwable ex_j7fwh8g) {
      if (useExec_j7fwh8_g) {
        exec_j7fwh8_g.handleException(ex_j7fwh8g);
        throw new DoNothingException();
      } else if (ex_j7fwh8g instanceof RuntimeException) {
        throw (RuntimeException) ex_j7fwh8g;
      } else {
        throw new RuntimeException(ex_j7fwh8g);
      }
    } finally {
      if (useExec_j7fwh8_g) {
        exec_j7fwh8_g.epilog(tran_j7fwh8_g);
      }
    }
  }

  /**
   * Filters the issue's history to versions whose historyUpdated lies strictly between after and
   * before, compared to the millisecond. It adds an entry to changes only if at least one version
   * matches, and leaves changes untouched otherwise.
   */
  public void findIssueChangeBetween(final Entity issue, final Long after, final Long before, Map<Entity, IssueChange> changes) {
    ITransactionExecutor exec_j7fwh8_l = executor;
    TransientStoreSession tran_j7fwh8_l = exec_j7fwh8_l.getThreadSession();
    boolean useExec_j7fwh8_l;
    {
      if (tran_j7fwh8_l != null && tran_j7fwh8_l == exec_j7fwh8_l.getSession()) {
        useExec_j7fwh8_l = false;
      } else {
        tran_j7fwh8_l = exec_j7fwh8_l.prolog();
        useExec_j7fwh8_l = true;
      }
    }
    try {
      if (useExec_j7fwh8_l) {
        exec_j7fwh8_l.start();
      }
      // Both bounds are strict. With after=1000 and before=5000, versions updated at 1500 and 3000
      // match, while versions at 1000, 5000 or 6000 do not.
      Iterable<Entity> matched = ListSequence.fromList(EntityOperations.getHistory(issue)).where(new IWhereFilter<Entity>() {

        public boolean accept(final Entity it) {
          return DateTimeOperations.compare(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getHistoryUpdated(it), CompareType.GT, after, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getHistoryUpdated(it), CompareType.LT, before, DateTimeFieldType.millisOfSecond());
        }
      });
      {
        boolean leftEqualsRight_j7fwh8a0d = QueryOperations.isEmpty(matched);
        if (!(leftEqualsRight_j7fwh8a0d)) {
          Entity next;
          // With two or more matches, the first match is the other end of the change. With exactly
          // one, the version after that match is taken instead.
          if ((QueryOperations.getSize(matched)) > 1) {
            next = QueryOperations.getFirst(matched);
          } else {
            // getNextVersion may give null, which the put below replaces with the issue itself.
            next = EntityOperations.getNextVersion(QueryOperations.getFirst(matched));
          }
          // The last match and the chosen next version, or the issue when next is null, form the
          // IssueChange. For example, matches [v1500, v3000] give IssueChange(v3000, v1500), and a
          // single match v1500 gives IssueChange(v1500, its next version or issue).
          MapSequence.fromMap(changes).put(issue, new IssueChange(QueryOperations.getLast(matched), (!(EntityOperations.equals(next, null)) ? next : issue)));
        }
      }
    } catch (Throwable ex_j7fwh8l) {
      if (useExec_j7fwh8_l) {
        exec_j7fwh8_l.handleException(ex_j7fwh8l);
        throw new DoNothingException();
      } else if (ex_j7fwh8l instanceof RuntimeException) {
        throw (RuntimeException) ex_j7fwh8l;
      } else {
        throw new RuntimeException(ex_j7fwh8l);
      }
    } finally {
      if (useExec_j7fwh8_l) {
        exec_j7fwh8_l.epilog(tran_j7fwh8_l);
      }
    }
  }

  /**
   * True when any history version of the issue has historyUpdated strictly greater than the given
   * time, compared to the millisecond. An issue with no history gives false.
   */
  public boolean hasChangesAfter(final Entity issue, final Long after) {
    ITransactionExecutor exec_j7fwh8_m = executor;
    TransientStoreSession tran_j7fwh8_m = exec_j7fwh8_m.getThreadSession();
    boolean useExec_j7fwh8_m;
    {
      if (tran_j7fwh8_m != null && tran_j7fwh8_m == exec_j7fwh8_m.getSession()) {
        useExec_j7fwh8_m = false;
      } else {
        tran_j7fwh8_m = exec_j7fwh8_m.prolog();
        useExec_j7fwh8_m = true;
      }
    }
    try {
      if (useExec_j7fwh8_m) {
        exec_j7fwh8_m.start();
      }
      // The filter stops at nothing earlier, so a version at 6000 counts against a threshold of
      // 5000, but a version at exactly 5000 does not.
      return !(QueryOperations.isEmpty(ListSequence.fromList(EntityOperations.getHistory(issue)).where(new IWhereFilter<Entity>() {

        public boolean accept(final Entity it) {
          return DateTimeOperations.compare(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getHistoryUpdated(it), CompareType.GT, after, DateTimeFieldType.millisOfSecond());
        }
      })));
    } catch (Throwable ex_j7fwh8m) {
      if (useExec_j7fwh8_m) {
        exec_j7fwh8_m.handleException(ex_j7fwh8m);
        throw new DoNothingException();
      } else if (ex_j7fwh8m instanceof RuntimeException) {
        throw (RuntimeException) ex_j7fwh8m;
      } else {
        throw new RuntimeException(ex_j7fwh8m);
      }
    } finally {
      if (useExec_j7fwh8_m) {
        exec_j7fwh8_m.epilog(tran_j7fwh8_m);
      }
    }
  }

  /**
   * Applies how to every entry of what, but only when SMTP or Jabber is enabled in the
   * "notificationsConfig" bean and WatchRuleImpl.isNotificationEnabled() is true. Otherwise it
   * does nothing, and the empty map case also does nothing.
   */
  public void notifyWithCheck(final Map<Entity, IssueChange> what, final _FunctionTypes._void_P1_E0<? super IMapping<Entity, IssueChange>> how) {
    ITransactionExecutor exec_j7fwh8_n = executor;
    TransientStoreSession tran_j7fwh8_n = exec_j7fwh8_n.getThreadSession();
    boolean useExec_j7fwh8_n;
    {
      if (tran_j7fwh8_n != null && tran_j7fwh8_n == exec_j7fwh8_n.getSession()) {
        useExec_j7fwh8_n = false;
      } else {
        tran_j7fwh8_n = exec_j7fwh8_n.prolog();
        useExec_j7fwh8_n = true;
      }
    }
    try {
      if (useExec_j7fwh8_n) {
        exec_j7fwh8_n.start();
      }
      // Either channel flag is enough, for example enableSmtp true with enableJabber false. The
      // global watch-rule switch must hold as well.
      if (((((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null))) || (((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableJabber", Boolean.class, null)))) && (WatchRuleImpl.isNotificationEnabled())) {
        // Runs the callback once per map entry, inside the same transaction as the checks above.
        MapSequence.fromMap(what).visitAll(how);
      }
    } catch (Throwable ex_j7fwh8n) {
      if (useExec_j7fwh8_n) {
        exec_j7fwh8_n.handleException(ex_j7fwh8n);
        throw new DoNothingException();
      } else if (ex_j7fwh8n instanceof RuntimeException) {
        throw (RuntimeException) ex_j7fwh8n;
      } else {
        throw new RuntimeException(ex_j7fwh8n);
      }
    } finally {
      if (useExec_j7fwh8_n) {
        exec_j7fwh8_n.epilog(tran_j7fwh8_n);
      }
    }
  }
}
