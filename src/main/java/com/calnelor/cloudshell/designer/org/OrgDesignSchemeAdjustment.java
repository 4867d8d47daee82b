/*
 * Describes one requested change to an organisation design scheme: the participant it applies to
 * and the operation. The nested Builder picks one of two constructors. Given an OrgAdjustment, it
 * builds a bare probe participant from the adjustment's id. Otherwise it looks the id up in a
 * supplied target graph. operation and rootParticipant give a usable result only when the stored
 * participant is an OrgParticipant.
 */
package com.calnelor.cloudshell.designer.org;

import com.calnelor.cloudshell.designer.DesignSchemeAdjustment;
import com.calnelor.cloudshell.designer.org.graph.OrgParticipant;
import com.calnelor.cloudshell.designer.org.pojo.OrgAdjustment;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;
import com.calnelor.utils.graph.Participant;
import com.calnelor.utils.graph.level.LevelGraph;

import java.util.Optional;

public class OrgDesignSchemeAdjustment implements DesignSchemeAdjustment {
    private final Participant rootParticipant;

    private final DesignSchemeAdjustOperation operation;

    /**
     * Searches the target graph with a SOURCE-typed probe carrying the id and keeps the graph's
     * own participant. If the id is not found, construction fails with IllegalArgumentException.
     */
    private OrgDesignSchemeAdjustment(final LevelGraph target, final Long id, final DesignSchemeAdjustOperation operation) {
        Optional<Participant> participantOptional = target.find(OrgParticipant.builder().dataType(DataType.SOURCE).id(id).build());
        if (!participantOptional.isPresent()) {
            throw new IllegalArgumentException("无法在功能树结构中定位id:" + id + "的参与者");
        }
        rootParticipant = participantOptional.get();
        this.operation = operation;
    }

    /**
     * No graph is consulted here, so the stored participant carries only the id and the SOURCE
     * data type. A caller must resolve it against a graph to reach the real node.
     */
    private OrgDesignSchemeAdjustment(final OrgAdjustment adjustment) {
        rootParticipant = OrgParticipant.builder().id(adjustment.getId()).dataType(DataType.SOURCE).build();
        operation = adjustment.getOperation();
    }

    @Override
    public DesignSchemeAdjustOperation operation() {
        // A root that is not an OrgParticipant reports UNKNOWN, whatever operation was given.
        if (!(rootParticipant instanceof OrgParticipant)) {
            return DesignSchemeAdjustOperation.UNKNOWN;
        }
        return this.operation;
    }

    public Optional<OrgParticipant> rootParticipant() {
        if (rootParticipant instanceof OrgParticipant) {
            return Optional.of((OrgParticipant) rootParticipant);
        }
        return Optional.empty();
    }
    public static Builder builder(){
        return new Builder();
    }
    public static final class Builder {
        private LevelGraph target;
        private Long id;
        private OrgAdjustment adjustment;
        private DesignSchemeAdjustOperation operation;

        private Builder() {
        }

        public Builder target(LevelGraph target) {
            this.target = target;
            return this;
        }

        public Builder adjustment(OrgAdjustment adjustment) {
            this.adjustment = adjustment;
            return this;
        }

        public Builder operation(DesignSchemeAdjustOperation operation) {
            this.operation = operation;
            return this;
        }

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        /**
         * A set adjustment takes priority, and target, id and operation are then ignored. Without
         * an adjustment, target must be set, because the constructor runs the lookup immediately.
         */
        public OrgDesignSchemeAdjustment build() {
            if(adjustment == null) {
                return new OrgDesignSchemeAdjustment(target, id, operation);
            }
            return new OrgDesignSchemeAdjustment(adjustment);
        }
    }
}
