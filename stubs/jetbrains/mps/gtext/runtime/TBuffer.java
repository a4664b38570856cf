// Stand-in for the text generation runtime: written from this project's callers.
package jetbrains.mps.gtext.runtime;

/**
 * A buffer that a builder context can be given to write into.
 */
public interface TBuffer {
}
