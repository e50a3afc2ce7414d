// Stand-in for the snitch.utils library: only the members that snitch.compiler calls.
package snitch.utils;

/**
 * Two values, equal by value so pairs can be kept in sets.
 */
public record Pair<L, R>(L left, R right) {
}
