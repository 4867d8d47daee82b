/*
 * Holds the node and edge lists the frontend shows and converts them to and from a LevelGraph.
 * render walks the graph, turning each FunctionParticipant into a Node with one Edge from every
 * parent. parse rebuilds parent and child maps from the edges, picks a root and adds each
 * parent-child pair to a new LevelGraph. Edges find nodes by id, while the maps key nodes by id
 * plus participant type.
 */
package com.calnelor.cloudshell.designer.function.pojo;

import com.calnelor.cloudshell.designer.function.graph.FunctionParticipant;
import com.calnelor.cloudshell.designer.function.mapstruct.FrontendFunctionGraphMapper;
import com.calnelor.utils.graph.level.LevelGraph;
import com.calnelor.utils.graph.level.LevelGraphScanConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class FrontendFunctionGraph {

    private List<Node<?>> nodes;
    private List<Edge> edges;

    /**
     * Both adders create their list on the first call, since the builder leaves the fields null.
     */
    public <T> void addNode(final Node<T> node) {
        if (nodes == null) {
            nodes = Stream.of(node).collect(Collectors.toList());
            return;
        }

        nodes.add(node);
    }

    public void addEdge(final Edge edge) {
        if (edges == null) {
            edges = Stream.of(edge).collect(Collectors.toList());
            return;
        }

        edges.add(edge);
    }

    /**
     * 将框架封装的树型结构渲染为前端展示的节点和边
     *
     * @param functionGraph 框架封装的树型数据
     */
    public static FrontendFunctionGraph render(LevelGraph functionGraph) {
        FrontendFunctionGraph frontendGraph = FrontendFunctionGraph.builder().build();

        // If scan never calls back, nodes and edges stay null.
        functionGraph.scan((parents, participant, inner) -> {
            // A participant of another type is not converted, and the callback answers OVER
            // instead of CONTINUE.
            if (!(participant instanceof FunctionParticipant)) {
                return LevelGraphScanConsumer.Action.OVER;
            }

            final FunctionParticipant<?> childParticipant = (FunctionParticipant<?>) participant;
            final Node<?> node = FrontendFunctionGraphMapper.INSTANCE.fromParticipant(childParticipant);
            frontendGraph.addNode(node);

            // A participant without parents, such as the root, gets no incoming edge; one with two
            // parents yields two edges with the same target.
            if (parents != null && !parents.isEmpty()) {
                parents.forEach(parent -> frontendGraph
                        .addEdge(Edge.builder()
                                .source(parent.getId())
                                .target(childParticipant.getId())
                                .mergeState(childParticipant.getMergeState())
                                .build()));
            }

            return LevelGraphScanConsumer.Action.CONTINUE;
        });

        return frontendGraph;
    }

    /**
     * 解析前端展示的树型结构为框架封装的树型结构
     *
     * @param functionGraph 前端展示的树型数据
     */
    public static LevelGraph parse(FrontendFunctionGraph functionGraph) {
        final List<Node<?>> nodes = functionGraph.getNodes();
        final List<Edge> edges = functionGraph.getEdges();

        // Both lists must be non-empty, so a single node with no edges is rejected.
        if (nodes == null || nodes.isEmpty()) {
            throw new IllegalArgumentException("节点数据为空");
        }
        if (edges == null || edges.isEmpty()) {
            throw new IllegalArgumentException("边数据为空");
        }

        // Collectors.toMap throws IllegalStateException when two nodes share an id.
        final Map<String, Node<?>> nodeMap = nodes.stream()
                .collect(Collectors.toMap(Node::getId, node -> node));
        final Map<Node<?>, List<Node<?>>> childrenMap = new HashMap<>();
        final Map<Node<?>, List<Node<?>>> parentsMap = new HashMap<>();

        edges.forEach(edge -> {
            Node<?> source = nodeMap.get(edge.getSource());
            Node<?> target = nodeMap.get(edge.getTarget());
            // An edge naming an unknown id is dropped without error.
            if (source == null || target == null) {
                return;
            }

            // The edge's merge state overwrites the target node's; when several edges point at one
            // node, the last edge processed decides it.
            target.setMergeState(edge.getMergeState());

            List<Node<?>> children = childrenMap.get(source);
            if (children == null) {
                children = Stream.of(target).collect(Collectors.toList());
                childrenMap.put(source, children);
            } else {
                children.add(target);
            }

            List<Node<?>> parents = parentsMap.get(target);
            if (parents == null) {
                parents = Stream.of(source).collect(Collectors.toList());
                parentsMap.put(target, parents);
            } else {
                parents.add(source);
            }
        });

        // The root is the first node in list order that has no parents, and a node with no edges
        // also qualifies. For nodes A, B, C with edges A→B and A→C, only B and C have parents, so
        // A is chosen; if every node has a parent, the exception is thrown.
        Node<?> root = nodes.stream()
                .filter(node -> CollectionUtils.isEmpty(parentsMap.get(node)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("没有找到根节点"));

        FunctionParticipant<?> rootParticipant = FrontendFunctionGraphMapper.INSTANCE.toParticipant(root);
        LevelGraph levelGraph = LevelGraph.Builder.anLevelGraph().build(rootParticipant);

        // childrenMap is a HashMap, so parents are visited in no fixed order; with A→B and A→C
        // this adds A→B and A→C.
        childrenMap.forEach((parent, children) -> {
            FunctionParticipant<?> parentParticipant = FrontendFunctionGraphMapper.INSTANCE.toParticipant(parent);
            List<FunctionParticipant<?>> childParticipants = children.stream()
                    .map(FrontendFunctionGraphMapper.INSTANCE::toParticipant)
                    .collect(Collectors.toList());

            childParticipants.forEach(childParticipant -> levelGraph.add(parentParticipant, childParticipant));
        });

        return levelGraph;
    }
}
