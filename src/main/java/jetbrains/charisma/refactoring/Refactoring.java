package jetbrains.charisma.refactoring;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.AbstractServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.WebLocalClasspathXmlServiceLocator;

/**
 * A one-time data migration. Refactorings are the beans of this type in the Spring context and run
 * in the order they are declared there. One whose name is recorded as applied in the
 * application meta data is skipped; a refactoring records itself when it wants to run only once.
 */
public abstract class Refactoring {
  protected static Log log = LogFactory.getLog(Refactoring.class);

  public Refactoring() {
  }

  /**
   * The uid under which the refactoring is recorded as applied.
   */
  public String getName() {
    return getClass().getName();
  }

  public boolean shouldApply(Entity applicationMetaData) {
    return true;
  }

  public abstract void apply(Entity applicationMetaData);

  /**
   * Runs the unit packet by packet, see RefactoringUtil.doUnit.
   */
  protected int doUnit(String message, _FunctionTypes._return_P1_E0<Integer, Integer> unit) {
    return RefactoringUtil.doUnit(message, unit, getName());
  }

  /**
   * Applies every refactoring that was not applied yet and wants to apply, committing after each.
   * Runs inside the caller's transient session.
   */
  public static void applyAll() {
    Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
    ApplicationMetaDataImpl impl = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData");
    for (Refactoring refactoring : getRefactorings()) {
      if (impl.refactoringApplied(refactoring.getName(), metaData) || !refactoring.shouldApply(metaData)) {
        continue;
      }
      if (log.isInfoEnabled()) {
        log.info("Apply refactoring [" + refactoring.getName() + "]");
      }
      refactoring.apply(metaData);
      TransientStoreSession session = DnqUtils.getCurrentTransientSession();
      if (session != null) {
        session.intermediateCommit();
      }
    }
  }

  /**
   * The refactoring beans in declaration order.
   */
  @SuppressWarnings("unchecked")
  public static List<Refactoring> getRefactorings() {
    AbstractServiceLocator locator = ServiceLocator.getLocator();
    List<Refactoring> result = new ArrayList<Refactoring>();
    if (locator instanceof WebLocalClasspathXmlServiceLocator) {
      result.addAll(((Map<String, Refactoring>) ((WebLocalClasspathXmlServiceLocator) locator).getBeansOfType(Refactoring.class)).values());
    }
    for (Refactoring r : ((Map<String, Refactoring>) locator.getLocalBeansOfType(Refactoring.class)).values()) {
      if (!result.contains(r)) {
        result.add(r);
      }
    }
    return result;
  }
}
