package com.calnelor.utils.graph.level;

import com.calnelor.utils.graph.Participant;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A directed acyclic graph of participants with a designated root. A node may have several
 * parents; scans visit parents before children.
 * <p>
 * Nodes are identified by instance, then by non-null id. {@code equals} of participants is loose
 * (not transitive), so it is only used in linear searches ({@link #find}, {@link #merge}).
 */
@JsonSerialize(using = LevelGraphJson.Serializer.class)
@JsonDeserialize(using = LevelGraphJson.Deserializer.class)
public class LevelGraph {
    private final List<Participant> nodes = new ArrayList<>();
    private final Map<Participant, List<Participant>> parents = new IdentityHashMap<>();
    private final Map<Participant, List<Participant>> children = new IdentityHashMap<>();
    private final Map<String, Participant> ids = new HashMap<>();
    private final List<Scan> scans = new ArrayList<>();
    private Participant root;

    private LevelGraph(Participant root) {
        this.root = root;
        if (root != null) {
            insert(root);
        }
    }

    /**
     * Adds the edge parent → child. A parent that is not in the graph is added detached, a child
     * that is not in the graph is added as given; existing nodes are found by instance or id, so
     * a shared child keeps one node and gets one more parent. Self-loops and cycles are refused.
     *
     * @return true if a node or an edge was added
     */
    public boolean add(Participant parent, Participant child) {
        if (parent == null || child == null) {
            return false;
        }
        boolean changed = false;
        Participant from = resolve(parent);
        if (from == null) {
            from = parent;
            insert(from);
            changed = true;
        }
        Participant to = resolve(child);
        if (to == null) {
            to = child;
            insert(to);
            changed = true;
        }
        return link(from, to) || changed;
    }

    /**
     * Visits every node once, parents before children: the root, then the other parentless
     * nodes, including nodes and edges the consumer adds meanwhile. OVER ends the scan.
     */
    public void scan(LevelGraphScanConsumer consumer) {
        Scan scan = new Scan(null);
        if (root != null) {
            scan.offer(root);
        }
        for (Participant node : nodes) {
            if (parents.get(node).isEmpty()) {
                scan.offer(node);
            }
        }
        run(scan, consumer);
    }

    /**
     * Like {@link #scan(LevelGraphScanConsumer)} over {@code start} (found like {@link #find})
     * and its descendants. Nothing is visited if start is not found.
     */
    public void scan(Participant start, LevelGraphScanConsumer consumer) {
        Participant first = find(start).orElse(null);
        if (first == null) {
            return;
        }
        Scan scan = new Scan(Collections.newSetFromMap(new IdentityHashMap<>()));
        scan.enter(first);
        scan.offer(first);
        run(scan, consumer);
    }

    /**
     * The node that is the probe itself, else has its id, else is equal to it (the probe's
     * equals first), searched in level order.
     */
    public Optional<Participant> find(Participant probe) {
        if (probe == null) {
            return Optional.empty();
        }
        Participant found = resolve(probe);
        if (found != null) {
            return Optional.of(found);
        }
        List<Participant> order = levelOrder();
        for (Participant node : order) {
            if (probe.equals(node)) {
                return Optional.of(node);
            }
        }
        for (Participant node : order) {
            if (node.equals(probe)) {
                return Optional.of(node);
            }
        }
        return Optional.empty();
    }

    /**
     * Merges {@code source} into this graph, which is changed in place. Source nodes are visited
     * parents first. An invalid node goes to the invalid consumer, and so does a source node none
     * of whose source parents is valid; one with a valid source parent is validated itself. A node
     * is matched by instance or id, else by equality among the children of its parents' matches,
     * else by equality anywhere in this graph; an unmatched source root is matched with this root.
     * A matched node goes to the merger; an unmatched one is inserted (and, if valid, given to the
     * add-success consumer). Every source edge is then ensured between the matches.
     */
    public void merge(LevelGraph source, MergeOperator operator) {
        List<Participant> candidates = levelOrder();
        Set<Participant> added = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Participant> invalid = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Participant, Participant> mapped = new IdentityHashMap<>();
        for (Participant sourceNode : source.levelOrder()) {
            List<Participant> sourceParents = source.parents.get(sourceNode);
            boolean valid = (sourceParents.isEmpty() || !invalid.containsAll(sourceParents))
                    && (operator.getValidator() == null || operator.getValidator().validate(sourceNode));
            if (!valid && invalid.add(sourceNode) && operator.getInvalidConsumer() != null) {
                operator.getInvalidConsumer().accept(sourceNode);
            }
            Participant match = match(sourceNode, sourceParents, mapped, candidates, added);
            if (match == null && sourceNode == source.root) {
                match = root;
            }
            if (match != null) {
                if (operator.getMerger() != null) {
                    operator.getMerger().merge(match, sourceNode, this);
                }
            } else {
                match = sourceNode;
                insert(match);
                added.add(match);
                if (root == null && sourceNode == source.root) {
                    root = match;
                }
                if (valid && operator.getAddSuccessConsumer() != null) {
                    operator.getAddSuccessConsumer().accept(match);
                }
            }
            mapped.put(sourceNode, match);
            for (Participant sourceParent : sourceParents) {
                Participant parent = mapped.get(sourceParent);
                if (parent != null) {
                    link(parent, match);
                }
            }
        }
    }

    private Participant match(Participant sourceNode, List<Participant> sourceParents,
                              Map<Participant, Participant> mapped, List<Participant> candidates,
                              Set<Participant> added) {
        Participant found = resolve(sourceNode);
        if (found != null) {
            return found;
        }
        for (Participant sourceParent : sourceParents) {
            Participant parent = mapped.get(sourceParent);
            if (parent == null) {
                continue;
            }
            for (Participant child : children.get(parent)) {
                if (!added.contains(child) && looseEquals(sourceNode, child)) {
                    return child;
                }
            }
        }
        for (Participant candidate : candidates) {
            if (looseEquals(sourceNode, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean looseEquals(Participant one, Participant other) {
        return one.equals(other) || other.equals(one);
    }

    /**
     * The graph's own node for the participant: the same instance, else the first node with its
     * (non-null) id; null if none.
     */
    private Participant resolve(Participant participant) {
        if (children.containsKey(participant)) {
            return participant;
        }
        if (participant.getId() != null) {
            return ids.get(participant.getId());
        }
        return null;
    }

    Participant getRoot() {
        return root;
    }

    List<Participant> childrenOf(Participant node) {
        return children.get(node);
    }

    /**
     * Every node, parents before children.
     */
    List<Participant> levelOrder() {
        List<Participant> order = new ArrayList<>(nodes.size());
        scan((parentNodes, participant, inner) -> {
            order.add(participant);
            return LevelGraphScanConsumer.Action.CONTINUE;
        });
        return order;
    }

    /**
     * Adds a node without edges; the caller makes sure it is not in the graph yet.
     */
    void insert(Participant node) {
        nodes.add(node);
        parents.put(node, new ArrayList<>());
        children.put(node, new ArrayList<>());
        if (node.getId() != null) {
            ids.putIfAbsent(node.getId(), node);
        }
    }

    /**
     * Adds the edge between two nodes of the graph unless it exists or would close a cycle.
     */
    boolean link(Participant parent, Participant child) {
        if (parent == child || containsSame(children.get(parent), child) || reaches(child, parent)) {
            return false;
        }
        children.get(parent).add(child);
        parents.get(child).add(parent);
        for (Scan scan : new ArrayList<>(scans)) {
            scan.linked(parent, child);
        }
        return true;
    }

    private boolean reaches(Participant from, Participant to) {
        if (children.get(from).isEmpty()) {
            return false;
        }
        return descendants(from).contains(to);
    }

    /**
     * The node and everything below it.
     */
    private Set<Participant> descendants(Participant node) {
        Set<Participant> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Participant> stack = new ArrayDeque<>();
        stack.push(node);
        while (!stack.isEmpty()) {
            Participant current = stack.pop();
            if (seen.add(current)) {
                children.get(current).forEach(stack::push);
            }
        }
        return seen;
    }

    private static boolean containsSame(List<Participant> list, Participant node) {
        for (Participant element : list) {
            if (element == node) {
                return true;
            }
        }
        return false;
    }

    private void run(Scan scan, LevelGraphScanConsumer consumer) {
        scans.add(scan);
        try {
            while (true) {
                Participant node;
                while ((node = scan.pending.poll()) != null) {
                    scan.queued.remove(node);
                    if (scan.visited.contains(node) || !scan.ready(node)) {
                        // a blocked node is offered again when its last parent is visited
                        continue;
                    }
                    scan.visited.add(node);
                    LevelGraphScanConsumer.Action action = consumer.accept(new ArrayList<>(parents.get(node)), node, this);
                    if (action == LevelGraphScanConsumer.Action.OVER) {
                        return;
                    }
                    // read after the callback, so children it added are visited too
                    new ArrayList<>(children.get(node)).forEach(scan::offer);
                }
                // nodes the consumer added without a visited parent (detached parents)
                boolean more = false;
                for (Participant other : new ArrayList<>(nodes)) {
                    if (scan.inScope(other) && !scan.visited.contains(other) && scan.ready(other)) {
                        scan.offer(other);
                        more = true;
                    }
                }
                if (!more) {
                    return;
                }
            }
        } finally {
            scans.remove(scan);
        }
    }

    /**
     * The state of one running scan. {@code scope} holds the nodes the scan covers, null for all.
     */
    private final class Scan {
        private final Set<Participant> scope;
        private final Set<Participant> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<Participant> queued = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Deque<Participant> pending = new ArrayDeque<>();

        private Scan(Set<Participant> scope) {
            this.scope = scope;
        }

        private boolean inScope(Participant node) {
            return scope == null || scope.contains(node);
        }

        private void enter(Participant node) {
            scope.addAll(descendants(node));
        }

        private void offer(Participant node) {
            if (!visited.contains(node) && queued.add(node)) {
                pending.add(node);
            }
        }

        private boolean ready(Participant node) {
            for (Participant parent : parents.get(node)) {
                if (inScope(parent) && !visited.contains(parent)) {
                    return false;
                }
            }
            return true;
        }

        private void linked(Participant parent, Participant child) {
            if (!inScope(parent)) {
                return;
            }
            if (scope != null) {
                enter(child);
            }
            if (visited.contains(parent)) {
                offer(child);
            }
        }
    }

    public static final class Builder {
        private Builder() {
        }

        public static Builder anLevelGraph() {
            return new Builder();
        }

        /**
         * A graph holding only the given root.
         */
        public LevelGraph build(Participant root) {
            return new LevelGraph(root);
        }
    }
}
