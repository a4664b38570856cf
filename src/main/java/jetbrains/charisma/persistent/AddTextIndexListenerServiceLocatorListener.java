/*
 * After the service locator finishes initialising, prepares the text index and hooks it to the
 * entity store. The "textIndexManager" bean is initialised first. A change listener built from the
 * "textIndexMetaData" and "textIndexManager" beans is then added to the transient entity store, so
 * store changes feed the text index.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.textindex.TextIndexEntityStoreChangesListener;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;

public class AddTextIndexListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public AddTextIndexListenerServiceLocatorListener() {
  }

  public void onAfterInit() {
    TextIndexManager textIndexManager = (jetbrains.exodus.textindex.TextIndexManager) ServiceLocator.getBean("textIndexManager");
    // init runs before the listener is attached, so the manager the listener receives has already
    // been initialised.
    textIndexManager.init();
    TransientEntityStore store = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    store.addListener(new TextIndexEntityStoreChangesListener((TextIndexMetaData) ServiceLocator.getBean("textIndexMetaData"), (TextIndexManager) ServiceLocator.getBean("textIndexManager")));
  }
}
