/*
 * Wraps a ready-made node lookup result as a Callable whose call prints the node's name to
 * standard output and returns that stored result unchanged.
 */
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.Node;

import std.Callable;
import std.Result;

class ParentIdCallable implements Callable<Result<Node, ACDErr>> {

    final Object nodeListIterator;
    final Result<Node, ACDErr> node;

    ParentIdCallable(Object nodeListIterator,  Result<Node, ACDErr> node) {
        this.nodeListIterator = nodeListIterator;
        this.node = node;
    }

    @Override
    public Result<Node, ACDErr> call() {
        System.out.println(node.get().getName() + " parentid ok! 6");
        return node;
    }
}
