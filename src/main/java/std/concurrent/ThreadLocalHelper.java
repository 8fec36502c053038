/*
 * Deprecated package-private class with no members and no behaviour.
 */
package std.concurrent;

@Deprecated
class ThreadLocalHelper
{
}
