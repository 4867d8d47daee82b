/*
 * Converts between a LevelGraph of role participants and the flat node and edge lists sent to the
 * frontend. render walks the graph through its scan callback, mapping each participant to a Node
 * with RoleGraphMapper and adding one Edge per parent. parse goes the other way: it indexes nodes
 * by id, groups edges into parent and child lists, takes the first node without parents as root,
 * and adds every parent-child pair to a new LevelGraph. Both lists stay null until the first add.
 */
package com.calnelor.cloudshell.designer.role.pojo;

import com.calnelor.cloudshell.designer.role.graph.RoleParticipant;
import com.calnelor.cloudshell.designer.role.mapstruct.RoleGraphMapper;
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

/**
 * 前端角色关系传递的模型
 *
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FrontendRoleGraph {

    private List<Node<?>> nodes;
    private List<Edge>    edges;

    /**
     * The list is created on the first add, since the builder and the no-arg constructor leave it
     * null; later calls append to it.
     */
    public <T> void addNode(Node<T> node) {
        if (nodes == null) {
            nodes = Stream.of(node).collect(Collectors.toList());
        } else {
            nodes.add(node);
        }
    }

    /**
     * Edges use the same lazy creation as nodes.
     */
    public void addEdge(Edge edge) {
        if (edges == null) {
            edges = Stream.of(edge).collect(Collectors.toList());
        } else {
            edges.add(edge);
        }
    }

    /**
     * 角色关系图渲染
     *
     * @param roleGraph 角色关系图
     * @return 角色关系图前端传递模型
     */
    public static FrontendRoleGraph render(LevelGraph roleGraph) {
        FrontendRoleGraph frontendGraph = builder().build();

        roleGraph.scan((parents, participant, inner) -> {
            // A participant that is not a RoleParticipant returns OVER and adds no node or edge.
            if (!(participant instanceof RoleParticipant)) {
                return LevelGraphScanConsumer.Action.OVER;
            }
            RoleParticipant<?> childParticipant = (RoleParticipant<?>) participant;

            Node<?> node = RoleGraphMapper.INSTANCE.fromParticipant(childParticipant);
            frontendGraph.addNode(node);

            // A root has null or empty parents, so it gets a node but no edge; a child with two
            // parents gets two edges, both carrying the child's merge state.
            if (parents != null && !parents.isEmpty()) {
                parents.forEach(parent -> frontendGraph.addEdge(Edge.builder()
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
     * 角色关系图解析
     *
     * @param roleGraph 前端角色关系图
     */
    public static LevelGraph parse(FrontendRoleGraph roleGraph) {
        List<Node<?>> nodes = roleGraph.getNodes();
        List<Edge> edges = roleGraph.getEdges();

        // Both lists must be non-empty, so a graph with a single node and no edges is rejected.
        if (nodes == null || nodes.isEmpty()) {
            throw new IllegalArgumentException("节点数据为空");
        }
        if (edges == null || edges.isEmpty()) {
            throw new IllegalArgumentException("边数据为空");
        }

        // Duplicate node ids make toMap throw IllegalStateException, so ids must be unique.
        Map<String, Node<?>> nodeMap = nodes.stream().collect(Collectors.toMap(Node::getId, n -> n));
        Map<Node<?>, List<Node<?>>> childrenMap = new HashMap<>();
        Map<Node<?>, List<Node<?>>> parentsMap = new HashMap<>();
        edges.forEach(edge -> {
            Node<?> source = nodeMap.get(edge.getSource());
            Node<?> target = nodeMap.get(edge.getTarget());

            // Edges naming an unknown id are skipped, which can leave a node with no parents so
            // that it competes for root.
            if (source == null || target == null) {
                return;
            }
            // The edge's merge state is copied onto its target; when a node has several incoming
            // edges, the last edge in the list wins.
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

        // The root is the first node in list order with no incoming edge. If every node has a
        // parent, for example in the cycle A->B->A, parsing fails.
        Node<?> root = nodes.stream()
                .filter(node -> CollectionUtils.isEmpty(parentsMap.get(node)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("没有找到根节点"));
        RoleParticipant<?> rootParticipant = RoleGraphMapper.INSTANCE.toParticipant(root);
        LevelGraph levelGraph = LevelGraph.Builder.anLevelGraph()
                .build(rootParticipant);

        // The HashMap gives no fixed order, so parents are not added to the LevelGraph in edge
        // order.
        childrenMap.forEach((parent, children) -> {
            RoleParticipant<?> parentParticipant = RoleGraphMapper.INSTANCE.toParticipant(parent);
            List<RoleParticipant<?>> childParticipants = children.stream()
                    .map(RoleGraphMapper.INSTANCE::toParticipant)
                    .collect(Collectors.toList());
            childParticipants.forEach(childParticipant -> levelGraph.add(parentParticipant, childParticipant));
        });

        return levelGraph;
    }
}
