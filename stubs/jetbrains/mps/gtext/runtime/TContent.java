// Stand-in for the text generation runtime: written from this project's callers.
package jetbrains.mps.gtext.runtime;

/**
 * A named content block of a builder context.
 */
public interface TContent {
}
