// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures;

/**
 * Job priorities, most urgent first: a job processor runs a job of a lower ordinal before any job
 * of a higher one.
 */
public enum Priority {
    highest, above_normal, normal, below_normal, lowest
}
