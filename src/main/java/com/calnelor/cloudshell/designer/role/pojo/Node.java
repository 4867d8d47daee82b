/*
 * Carries one role node for the frontend: id, label, participant type, source, target and merged
 * parameters, and a merge state. Equality and hash rest only on id and participant type. This lets
 * nodes serve as HashMap keys during graph parsing even while their merge state is being set.
 */
package com.calnelor.cloudshell.designer.role.pojo;

import com.calnelor.cloudshell.designer.role.graph.RoleParameter;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.RoleParticipantType;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 前端角色关系节点模型
 *
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Node<T> {

    private String                 id;
    private String                 label;
    private RoleParticipantType    participantType;
    private RoleParameter<T>       source;
    private RoleParameter<T>       target;
    private RoleParameter<T>       merged;
    private CloudShellMergeState   mergeState;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Node<?> that = (Node<?>) o;
        // Two nodes with the same id but different participant types are unequal; label,
        // parameters and merge state are ignored.
        return Objects.equals(id, that.id) && participantType == that.participantType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, participantType);
    }

    /**
     * Each field's name as a string constant, for code that refers to node properties by name; the
     * private constructor prevents instances.
     */
    public static final class Fields {
        public static final String id              = "id";
        public static final String label           = "label";
        public static final String participantType = "participantType";
        public static final String source          = "source";
        public static final String target          = "target";
        public static final String merged          = "merged";
        public static final String mergeState      = "mergeState";

        private Fields() {
            // for constant
        }
    }

}
