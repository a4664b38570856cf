// Stand-in for the text generation runtime: written from this project's callers.
package jetbrains.mps.gtext.runtime;

/**
 * Told when text is appended to a builder context.
 */
public interface TBaseBuilderContextListener {
}
