/* Stand-in for the data migration framework's graph types: graph algorithms. */
package com._1c.dmf.common.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Algorithms over graphs of {@link GraphNode}s.
 */
public final class Algorithms {
    private Algorithms() {
    }

    /**
     * Orders the values of the given nodes and of every node they depend on so that each value
     * comes after all of its dependencies. Equal values are one vertex and appear once (the
     * dependencies of the first node met with that value are followed). Otherwise the order of
     * the input, and of each node's dependencies, is kept: a depth-first walk that emits a value
     * right after its dependencies.
     *
     * @param nodes the starting nodes, not null
     * @return the ordered values
     * @throws IllegalStateException if the dependencies form a cycle
     */
    public static <T> List<T> topologicalSort(Collection<GraphNode<T>> nodes) {
        Objects.requireNonNull(nodes, "nodes must not be null");
        List<T> result = new ArrayList<>();
        Set<T> done = new HashSet<>();
        Set<T> onPath = new HashSet<>();
        Deque<Step<T>> path = new ArrayDeque<>();
        for (GraphNode<T> start : nodes) {
            if (done.contains(start.getValue())) {
                continue;
            }
            onPath.add(start.getValue());
            path.push(new Step<>(start));
            while (!path.isEmpty()) {
                Step<T> current = path.peek();
                if (current.dependencies.hasNext()) {
                    GraphNode<T> dependency = current.dependencies.next();
                    T value = dependency.getValue();
                    if (done.contains(value)) {
                        continue;
                    }
                    if (!onPath.add(value)) {
                        throw new IllegalStateException("Dependency cycle through " + value);
                    }
                    path.push(new Step<>(dependency));
                } else {
                    path.pop();
                    onPath.remove(current.value);
                    done.add(current.value);
                    result.add(current.value);
                }
            }
        }
        return result;
    }

    /** A node on the current depth-first path and its dependencies not yet walked. */
    private static final class Step<T> {
        private final T value;
        private final Iterator<GraphNode<T>> dependencies;

        private Step(GraphNode<T> node) {
            this.value = node.getValue();
            this.dependencies = node.getDependencies().iterator();
        }
    }
}
