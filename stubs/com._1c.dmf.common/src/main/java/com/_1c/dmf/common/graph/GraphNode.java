/*
 * Stand-in for the data migration framework's graph types: a node of a dependency graph and a
 * builder for graphs given as vertices and relations.
 */
package com._1c.dmf.common.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

/**
 * A value together with the nodes it depends on. Nodes with equal values stand for the same
 * vertex. The dependency stream is read once, on the first {@link #getDependencies()} call, so
 * graphs may be described recursively without building every node up front.
 *
 * @param <T> type of the values
 */
public final class GraphNode<T> {
    private final T value;
    private Stream<GraphNode<T>> pendingDependencies;
    private List<GraphNode<T>> dependencies;

    private GraphNode(T value, Stream<GraphNode<T>> dependencies) {
        this.value = Objects.requireNonNull(value, "value must not be null");
        this.pendingDependencies = Objects.requireNonNull(dependencies, "dependencies must not be null");
    }

    /**
     * @param value the value of the node, not null
     * @param dependencies the nodes this one depends on (read lazily, once)
     * @return the node
     */
    public static <T> GraphNode<T> graphNode(T value, Stream<GraphNode<T>> dependencies) {
        return new GraphNode<>(value, dependencies);
    }

    /**
     * @return a builder for a graph given as vertices and relations
     */
    public static <T> GraphBuilder<T> builder() {
        return new GraphBuilder<>();
    }

    /** @return the value of the node, never null */
    public T getValue() {
        return value;
    }

    /** @return the nodes this one depends on, unmodifiable */
    public synchronized List<GraphNode<T>> getDependencies() {
        if (dependencies == null) {
            dependencies = Collections.unmodifiableList(
                new ArrayList<>(pendingDependencies.collect(Collectors.toList())));
            pendingDependencies = null;
        }
        return dependencies;
    }

    /**
     * Collects vertices and "dependent depends on dependency" relations; repeated vertices and
     * relations are kept once.
     *
     * @param <T> type of the values
     */
    public static final class GraphBuilder<T> {
        private final Map<T, Set<T>> relations = new LinkedHashMap<>();

        private GraphBuilder() {
        }

        /**
         * Adds a vertex (once, however often it is added).
         *
         * @param vertex the value, not null
         * @return this builder
         */
        public GraphBuilder<T> addVertex(T vertex) {
            relations.computeIfAbsent(Objects.requireNonNull(vertex, "vertex must not be null"),
                key -> new LinkedHashSet<>());
            return this;
        }

        /**
         * Records that {@code dependent} depends on {@code dependency}; both become vertices. A
         * {@code null} dependent is ignored.
         *
         * @param dependent the value that must come later, may be null
         * @param dependency the value that must come first, not null
         * @return this builder
         */
        public GraphBuilder<T> addRelation(T dependent, T dependency) {
            if (dependent == null) {
                return this;
            }
            addVertex(dependency);
            addVertex(dependent);
            relations.get(dependent).add(dependency);
            return this;
        }

        /**
         * @return one node per vertex, in the order the vertices were first added
         * @throws IllegalStateException if the relations form a cycle
         */
        public List<GraphNode<T>> build() {
            Map<T, GraphNode<T>> nodes = new LinkedHashMap<>();
            for (Map.Entry<T, Set<T>> entry : relations.entrySet()) {
                List<T> dependencyValues = List.copyOf(entry.getValue());
                nodes.put(entry.getKey(), graphNode(entry.getKey(),
                    StreamSupport.stream(dependencyValues).map(nodes::get)));
            }
            List<GraphNode<T>> result = List.copyOf(nodes.values());
            Algorithms.topologicalSort(result);
            return result;
        }
    }
}
