/*
 * Identifies one node of the function graph and the adjustment to apply to it, in one of two ways
 * chosen by the builder. Given a target graph, a participant type and an id, it looks up the
 * matching SOURCE participant in that graph and fails if none exists. Given a FunctionAdjustment,
 * it only builds an unattached probe participant from the request's id and type, with no lookup.
 * Callers read the chosen participant and operation back through rootParticipant() and
 * operation().
 */
package com.calnelor.cloudshell.designer.function;

import com.calnelor.cloudshell.designer.DesignSchemeAdjustment;
import com.calnelor.cloudshell.designer.function.graph.FunctionParticipant;
import com.calnelor.cloudshell.designer.function.pojo.FunctionAdjustment;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation;
import com.calnelor.enums.cloudshell.FunctionParticipantType;
import com.calnelor.utils.graph.Participant;
import com.calnelor.utils.graph.level.LevelGraph;

import java.util.Optional;

import lombok.val;
import org.springframework.util.Assert;

/**
 * 功能树调整，
 * 有两种方式：
 * 1.构造函数设置
 * 通过节点类型（FunctionParticipantType:菜单、功能点、按钮）和 业务id定位到一个参与者，
 * 根据参数{@link com.calnelor.enums.cloudshell.DesignSchemeAdjustOperation}进行相关调整
 * 2.通过自定义请求参数进行调整，目前设置为{@link FunctionAdjustment}
 */
public class FunctionDesignSchemeAdjustment implements DesignSchemeAdjustment {
    /**
     * 左子结构中，进行调整操作的根参与者，同时也是右子结构中调整操作的父参与者
     */
    private final Participant rootParticipant;
    /**
     * 调整操作
     */
    private final DesignSchemeAdjustOperation operation;

    /**
     * All four arguments are required; Spring's Assert throws IllegalArgumentException on null.
     */
    private FunctionDesignSchemeAdjustment(LevelGraph target, FunctionParticipantType participantType, Long id, DesignSchemeAdjustOperation operation) {
        Assert.notNull(target, "target can not be null");
        Assert.notNull(id, "id can not be null");
        Assert.notNull(participantType, "type can not be null");
        Assert.notNull(operation, "operation can not be null");

        // A probe participant with SOURCE data type and the given type and id is passed to find;
        // an empty result becomes an IllegalArgumentException naming both values.
        val participantOptional = target.find(FunctionParticipant.builder().dataType(DataType.SOURCE).participantType(participantType).identifier(id).build());

        if (!participantOptional.isPresent()) {
            throw new IllegalArgumentException("无法在功能树结构中定位type:" + participantType + ",id:" + id + "的参与者");
        }
        this.rootParticipant = participantOptional.get();
        this.operation = operation;
    }

    /**
     * Only the adjustment itself is null-checked; its id, type and operation are copied as given,
     * so a null operation is stored as is.
     */
    private FunctionDesignSchemeAdjustment(FunctionAdjustment adjustment) {
        Assert.notNull(adjustment, "adjustment can not be null");
        this.rootParticipant = FunctionParticipant.builder()
            .identifier(adjustment.getId())
            .participantType(adjustment.getParticipantType())
            .dataType(DataType.SOURCE)
            .build();
        this.operation = adjustment.getOperation();
    }

    @Override
    public DesignSchemeAdjustOperation operation() {
        // UNKNOWN is reported whenever the stored participant is not a FunctionParticipant, so
        // callers never act on a node of another type.
        if (!(rootParticipant instanceof FunctionParticipant)) {
            return DesignSchemeAdjustOperation.UNKNOWN;
        }
        return operation;
    }

    /**
     * Same type check as operation(), giving an empty Optional instead of a failing cast.
     */
    public Optional<FunctionParticipant<?>> rootParticipant() {
        if (rootParticipant instanceof FunctionParticipant) {
            return Optional.of((FunctionParticipant<?>)rootParticipant);
        }
        return Optional.empty();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the inputs of both construction paths; build() picks the constructor.
     */
    public final static class Builder {
        private LevelGraph target;
        private FunctionParticipantType participantType;
        private Long id;
        private FunctionAdjustment adjustment;
        private DesignSchemeAdjustOperation operation;

        private Builder() {
        }

        public Builder target(LevelGraph target) {
            this.target = target;
            return this;
        }

        public Builder participantType(FunctionParticipantType participantType) {
            this.participantType = participantType;
            return this;
        }

        public Builder adjustment(FunctionAdjustment adjustment) {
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

        public FunctionDesignSchemeAdjustment build() {
            // A non-null adjustment wins, and target, participantType, id and operation set on the
            // builder are then ignored. Without one, all four must be set or the graph constructor
            // throws.
            if (adjustment == null) {
                return new FunctionDesignSchemeAdjustment(target, participantType, id, operation);
            }
            return new FunctionDesignSchemeAdjustment(adjustment);
        }
    }
}
