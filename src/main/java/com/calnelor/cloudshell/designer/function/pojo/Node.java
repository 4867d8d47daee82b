/*
 * Frontend form of a function participant, carrying its source, target and merged parameters, a
 * label and a merge state.
 */
package com.calnelor.cloudshell.designer.function.pojo;

import com.calnelor.cloudshell.designer.function.graph.FunctionParameter;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.FunctionParticipantType;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class Node<T> {

    private String id;
    private String label;
    private FunctionParticipantType participantType;
    private FunctionParameter<T> source;
    private FunctionParameter<T> target;
    private FunctionParameter<T> merged;
    private CloudShellMergeState mergeState;

    /**
     * Equality uses only id and participant type, so nodes that differ in label, parameters or
     * merge state are equal. parse relies on this when it uses nodes as HashMap keys, and
     * setMergeState leaves a node's key unchanged.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Node<?> that = (Node<?>) o;
        return Objects.equals(id, that.id) &&
                participantType == that.participantType;
    }

    /**
     * Hashes the same two fields equals compares, keeping the equals-hashCode contract.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, participantType);
    }

    /**
     * String constants naming each field, for code that refers to fields by name.
     */
    public static final class Fields {
        public static final String id = "id";
        public static final String label = "label";
        public static final String participantType = "participantType";
        public static final String source = "source";
        public static final String target = "target";
        public static final String merged = "merged";
        public static final String mergeState = "mergeState";

        private Fields() {
        }
    }
}
