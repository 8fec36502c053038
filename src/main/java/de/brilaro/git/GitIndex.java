/*
 * Declares an empty public class in the git package with no members.
 */
package de.brilaro.git;

public class GitIndex {
}
