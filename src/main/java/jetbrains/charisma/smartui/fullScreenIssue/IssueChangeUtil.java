/*
 * Static helpers that turn issue history snapshots into display data. The two renderer factories
 * return closures that take a change snapshot, the next snapshot and the current issue. Each
 * closure renders an HTML template into a string through ContentBuilder; the comment variant also
 * works out which attachments were added and removed between the snapshots. The two emptiness
 * checks judge those results, treating text shorter than two characters as no change.
 * getLegacyFieldChanges pairs fixed lowercase field keys with objects that compare one field
 * across two snapshots.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueCommon.IssueHistoryItem;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class IssueChangeUtil {
    private IssueChangeUtil() {
    }

    /**
     * Each call builds a new closure that captures nothing, so the same renderer can be reused
     * across history entries. Invoking it renders the IssueChange template for one change and
     * returns the produced text.
     */
    public static _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Entity> getChangeRenderer() {
        final _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Entity> changeRenderer = new _FunctionTypes._return_P3_E0<String, Entity, Entity, Entity>() {
            public String invoke(final Entity change, final Entity next, final Entity current) {
                final String diff = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    public void invoke(TBuilderContext builderContext) {
                        // The rendered template sits between this indent and the trailing newline,
                        // so both end up in the returned string.
                        builderContext.appendIndent();
                        // These three keys are the parameter names the template receives; note
                        // that the change snapshot is passed under "previous", not "change".
                        Map<String, Object> childTemplateParameters = new StringHashMap();
                        childTemplateParameters.put("previous", change);
                        childTemplateParameters.put("next", next);
                        childTemplateParameters.put("current", current);
                        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                        TemplateComponent childTemplateComponent;
                        // With a parent template in the builder, an old child of the same name is
                        // reused and only gets fresh parameters; otherwise a new child is created
                        // attached to that parent. Without a parent, a standalone component is
                        // built and given its parameters through the setter.
                        if (currentTemplateComponent != null) {
                            String childTemplateName = "IssueChange";
                            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                            if (childTemplateComponent == null) {
                                childTemplateComponent = new IssueChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                            } else {
                                childTemplateComponent.setTemplateParameters(childTemplateParameters);
                            }
                        } else {
                            childTemplateComponent = new IssueChange_HtmlTemplateComponent();
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                        }
                        childTemplateComponent.setRefName("IssueChange");
                        // The current component is read again, and if there is one the child is
                        // registered with it under the child's template name before rendering.
                        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                        if (currentTemplateComponent1 != null) {
                            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }
                        // Output goes into the builder context, which ContentBuilder.toString
                        // collects as the returned diff.
                        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                        builderContext.appendNewLine();
                    }
                }, false);
                return diff;

            }
        };
        return changeRenderer;
    }

    /**
     * Same rendering steps as getChangeRenderer but with the CommentChange template, and the
     * result is wrapped in an IssueHistoryItem that also carries attachment differences.
     */
    public static _FunctionTypes._return_P3_E0<? extends IssueHistoryItem, ? super Entity, ? super Entity, ? super Entity> getChangeRendererForRelatedComments() {
        final _FunctionTypes._return_P3_E0<? extends IssueHistoryItem, ? super Entity, ? super Entity, ? super Entity> changeRenderer = new _FunctionTypes._return_P3_E0<IssueHistoryItem, Entity, Entity, Entity>() {
            public IssueHistoryItem invoke(final Entity change, final Entity next, final Entity current) {
                final String diff = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    public void invoke(TBuilderContext builderContext) {
                        builderContext.appendIndent();
                        Map<String, Object> childTemplateParameters = new StringHashMap();
                        childTemplateParameters.put("previous", change);
                        childTemplateParameters.put("next", next);
                        childTemplateParameters.put("current", current);
                        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                        TemplateComponent childTemplateComponent;
                        if (currentTemplateComponent != null) {
                            String childTemplateName = "CommentChange";
                            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                            if (childTemplateComponent == null) {
                                childTemplateComponent = new CommentChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                            } else {
                                childTemplateComponent.setTemplateParameters(childTemplateParameters);
                            }
                        } else {
                            childTemplateComponent = new CommentChange_HtmlTemplateComponent();
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                        }
                        childTemplateComponent.setRefName("CommentChange");
                        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                        if (currentTemplateComponent1 != null) {
                            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }
                        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                        builderContext.appendNewLine();
                    }
                }, false);

                // Both snapshots are read as Issue entities, so change and next must be issue
                // snapshots for the cast to IssueImpl to hold.
                Iterable<Entity> nextAttaches = ((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getAttachments(next);
                Iterable<Entity> prevAttaches = ((IssueImpl) DnqUtils.getPersistentClassInstance(change, "Issue")).getAttachments(change);

                // added: attached in this change and still present now; removed: gone in this change
                IssueHistoryItem res = new IssueHistoryItem(
                        diff,
                        Sequence.fromIterable(
                                (QueryOperations.intersect(
                                        QueryOperations.exclude(nextAttaches, prevAttaches),
                                        ((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getAttachments(current)
                                ))).toListSequence(),
                        Sequence.fromIterable(QueryOperations.exclude(prevAttaches, nextAttaches)).toListSequence()
                );
                // Worked example: previous attachments {a}, next {a, b}, current {b}. Added is
                // ({a, b} minus {a}) intersected with {b}, giving {b}; removed is {a} minus {a,
                // b}, giving nothing. Had b been deleted since, current would be {a} and added
                // would be empty.
                return res;
            }
        };
        return changeRenderer;
    }


    /**
     * Null or any string under two characters counts as empty: "" and "x" are empty, "ab" is not.
     */
    public static boolean changeIsEmpty(String change) {
        return change == null || change.length() < 2;
    }

    /**
     * Empty only when the diff fails the same two-character test and both attachment lists are
     * empty; a change with only an added attachment is not empty. The item itself must not be
     * null, since its fields are read directly.
     */
    public static boolean itemIsEmpty(IssueHistoryItem change) {
        return (change.diff == null || change.diff.length() < 2) && QueryOperations.isEmpty(change.addedAttachments) && QueryOperations.isEmpty(change.removedAttachments);
    }

    /**
     * Keys and values are paired by position, so the eight keys line up with the eight change
     * objects in the array; adding or reordering a field means editing both lists at the same
     * index. The keys differ from the display captions, for example "fix versions" maps to the
     * change captioned "Fixed In version". The result is a HashMap, so iterating it does not
     * follow this order.
     */
    public static Map<String, LegacyFieldChange> getLegacyFieldChanges(final Entity previous, final Entity next) {
        return MapSequence.fromMapAndKeysArray(new HashMap<String, LegacyFieldChange>(), "priority", "state", "type", "assignee", "subsystem", "affected version", "fix versions", "fixed in build").withValues(new LegacyFieldChange[]{new LegacySingleFieldChange(previous, next, "Priority", new _FunctionTypes._return_P1_E0<Entity, Entity>() {
            public Entity invoke(final Entity it) {
                // Each single-valued field takes two closures: one that follows the to-one link
                // from an issue snapshot, and one that turns the linked entity into display text.
                return AssociationSemantics.getToOne(it, "priority");
            }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(final Entity it) {
                // The fourth argument is the fallback text for the name, here "<no priority>";
                // state and type use their own fallbacks the same way.
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no priority>");
            }
        }), new LegacySingleFieldChange(previous, next, "State", new _FunctionTypes._return_P1_E0<Entity, Entity>() {
            public Entity invoke(final Entity it) {
                return AssociationSemantics.getToOne(it, "state");
            }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(final Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no state>");
            }
        }), new LegacySingleFieldChange(previous, next, "Type", new _FunctionTypes._return_P1_E0<Entity, Entity>() {
            public Entity invoke(final Entity it) {
                return AssociationSemantics.getToOne(it, "type");
            }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(final Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no type>");
            }
        }), new LegacySingleFieldChange(previous, next, "Assignee", new _FunctionTypes._return_P1_E0<Entity, Entity>() {
            public Entity invoke(final Entity it) {
                return AssociationSemantics.getToOne(it, "assignee");
            }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(final Entity it) {
                // Unlike the other fields, the assignee is formatted through the User class as a
                // visible name with login, and no fallback text is given.
                return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLogin(it);
            }
        }), new LegacySubsystemFieldChange(previous, next), new LegacyMultiFieldChange(previous, next, "Affected version", new _FunctionTypes._return_P1_E0<EntityIterable, Entity>() {
            public EntityIterable invoke(final Entity it) {
                return AssociationSemantics.getToMany(it, "affectsVersions");
            }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(final Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no name>");
            }
        }), new LegacyMultiFieldChange(previous, next, "Fixed In version", new _FunctionTypes._return_P1_E0<EntityIterable, Entity>() {
            public EntityIterable invoke(final Entity it) {
                // The "fix versions" key reads the fixVersions link; the separate "fixed in build"
                // entry below reads fixedInBuild.
                return AssociationSemantics.getToMany(it, "fixVersions");
            }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(final Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no name>");
            }
        }), new LegacyMultiFieldChange(previous, next, "Fixed In build", new _FunctionTypes._return_P1_E0<EntityIterable, Entity>() {
            public EntityIterable invoke(final Entity it) {
                return AssociationSemantics.getToMany(it, "fixedInBuild");
            }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(final Entity it) {
                // Builds fall back to "<no build>", while both version fields fall back to "<no
                // name>".
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no build>");
            }
        })});
    }
}
