/*
 * Describes one adjustment to a role design scheme: the root participant it applies to and the
 * operation. It can be built from a target graph plus type and id. In that case the constructor
 * finds the SOURCE participant in the graph and fails if it is absent. It can also be built from a
 * RoleAdjustment, which builds a RoleParticipant key without looking at any graph. The Builder
 * chooses between the two by whether an adjustment was set.
 */
package com.calnelor.cloudshell.designer.role;

import com.calnelor.cloudshell.designer.DesignSchemeAdjustment;
import com.calnelor.cloudshell.designer.role.graph.RoleParticipant;
import com.calnelor.cloudshell.designer.role.pojo.RoleAdjustment;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;
import com.calnelor.enums.cloudshell.RoleParticipantType;
import com.calnelor.utils.graph.Participant;
import com.calnelor.utils.graph.level.LevelGraph;

import java.util.Optional;

import org.springframework.util.Assert;

/**
 * 角色调整
 */
public class RoleDesignSchemeAdjustment implements DesignSchemeAdjustment {


    /**
     * Holds either the participant found in the target graph or a newly built key; it is typed as
     * Participant, so operation and rootParticipant check its type.
     */
    private final Participant rootParticipant;
    private final DesignSchemeAdjustOperation operation;

    /**
     * All four arguments must be non-null, or Assert.notNull throws IllegalArgumentException. The
     * lookup probe sets only the data type, participant type and identifier.
     */
    private RoleDesignSchemeAdjustment(LevelGraph target, RoleParticipantType type, Long id, DesignSchemeAdjustOperation operation) {
        Assert.notNull(target, "target can not be null");
        Assert.notNull(id, "id can not be null");
        Assert.notNull(type, "type can not be null");
        Assert.notNull(operation, "operation can not be null");
        Optional<Participant> participantOptional = target.find(RoleParticipant.builder()
                .dataType(DataType.SOURCE).participantType(type).identifier(id)
                .build());
        if (!participantOptional.isPresent()) {
            throw new IllegalArgumentException("无法在功能树结构中定位type:" + type + ",id:" + id + "的参与者");
        }
        // The stored root is the graph's own instance, not the probe.
        rootParticipant = participantOptional.get();
        this.operation = operation;
    }

    /**
     * No graph lookup happens here, so an id missing from any graph goes unnoticed, and the
     * operation is kept as it is, even null.
     */
    private RoleDesignSchemeAdjustment(RoleAdjustment adjustment) {
        Assert.notNull(adjustment, "adjustment can not be null");
        this.rootParticipant = RoleParticipant.builder()
                .identifier(adjustment.getId())
                .participantType(adjustment.getParticipantType())
                .dataType(DataType.SOURCE)
                .build();
        this.operation = adjustment.getOperation();
    }

    @Override
    public DesignSchemeAdjustOperation operation() {
        // A root that is not a RoleParticipant reports UNKNOWN whatever operation was stored.
        if (!(rootParticipant instanceof RoleParticipant)) {
            return DesignSchemeAdjustOperation.UNKNOWN;
        }
        return this.operation;
    }

    /**
     * Empty when the root is not a RoleParticipant.
     */
    public Optional<RoleParticipant<?>> rootParticipant() {
        if (rootParticipant instanceof RoleParticipant) {
            return Optional.of((RoleParticipant<?>) rootParticipant);
        }
        return Optional.empty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private LevelGraph target;
        private RoleParticipantType participantType;
        private Long id;
        private RoleAdjustment adjustment;
        private DesignSchemeAdjustOperation operation;

        private Builder() {

        }

        public Builder target(LevelGraph target) {
            this.target = target;
            return this;
        }

        public Builder participantType(RoleParticipantType participantType) {
            this.participantType = participantType;
            return this;
        }

        public Builder adjustment(RoleAdjustment adjustment) {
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
         * A set adjustment takes priority, and target, participantType, id and operation are then
         * ignored; otherwise the lookup constructor runs and its null checks apply.
         */
        public RoleDesignSchemeAdjustment build() {
            if (this.adjustment == null) {
                return new RoleDesignSchemeAdjustment(this.target, this.participantType, this.id, this.operation);
            } else {
                return new RoleDesignSchemeAdjustment(this.adjustment);
            }
        }
    }
}
