/*
 * Holds one node of the organization tree shown on the front end, and builds the whole tree from a
 * LevelGraph. render scans the graph and turns each OrgParticipant into a Node with
 * OrgParticipantToNodeMapper. It links each node under its parents through a map keyed by
 * participant identifier. The node seen with no parents is returned as the root.
 */
package com.calnelor.cloudshell.designer.org.pojo;

import com.calnelor.cloudshell.designer.org.graph.OrgParameter;
import com.calnelor.cloudshell.designer.org.graph.OrgParticipant;
import com.calnelor.cloudshell.designer.org.mapstruct.OrgParticipantToNodeMapper;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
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

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * 适于前端显示的组织树实体
 *
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Node {
    private Long id;
    private OrgParameter source;
    private OrgParameter target;
    private OrgParameter merged;
    private CloudShellMergeState mergeState;

    /**
     * The list is created only on the first add, so a leaf keeps children null; a null child is
     * ignored.
     */
    public void addChild(Node child) {
        if (child == null) {
            return;
        }
        if (this.children == null) {
            children = Stream.of(child).collect(Collectors.toList());
        } else {
            this.children.add(child);
        }
    }

    private List<Node> children;

    /**
     * If several parentless participants are visited, the last one wins as root; if none is
     * visited, the result is null.
     */
    public static Node render(LevelGraph orgGraph) {
        MutableObject<Node> rootMutable = new MutableObject<>();
        Map<Long, Node> nodeMap = new HashMap<>();

        orgGraph.scan((parents, participant, inner) -> {
            // Anything that is not an OrgParticipant ends this visit with OVER rather than
            // CONTINUE.
            if (!(participant instanceof OrgParticipant)) {
                return LevelGraphScanConsumer.Action.OVER;
            }
            OrgParticipant thisParticipant = (OrgParticipant) participant;
            Node thisNode = OrgParticipantToNodeMapper.INSTANCE.fromParticipant(thisParticipant);

            if (parents == null || parents.isEmpty()) {
                rootMutable.setValue(thisNode);
            } else {
                // 父节点
                parents.forEach(parent -> {
                    if (parent instanceof OrgParticipant) {
                        OrgParticipant parentParticipant = (OrgParticipant) parent;

                        // Looks up the parent's Node by identifier, so a node with several parents
                        // is added as the same instance to each parent's children.
                        Node parentNode = nodeMap.computeIfAbsent(parentParticipant.getIdentifier(),
                                id -> OrgParticipantToNodeMapper.INSTANCE.fromParticipant(parentParticipant));
                        parentNode.addChild(thisNode);
                        nodeMap.put(parentNode.getId(), parentNode);
                    }
                });
            }

            // Registers this node so that later children find it by identifier; this replaces any
            // node that computeIfAbsent made earlier for the same identifier.
            nodeMap.put(thisParticipant.getIdentifier(), thisNode);
            return LevelGraphScanConsumer.Action.CONTINUE;
        });

        return rootMutable.getValue();
    }

    /**
     * Property names as string constants, each equal to its field name, for code that refers to
     * Node properties by name.
     */
    public final static class Fields {
        private Fields() {
        }

        public static final String id = "id";
        public static final String source = "source";
        public static final String target = "target";
        public static final String merged = "merged";
        public static final String mergeState = "mergeState";
        public static final String children = "children";
    }
}
