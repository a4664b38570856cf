/*
 * Marker interface for objects that RestResourceContainer.setRestResources registers as Jersey
 * singletons.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

public interface RestResource {
}
