/*
 * Represents one role-graph node that carries a source parameter, a target parameter, the merged
 * result and a merge state. The public Builder creates a node from one side only. With SOURCE,
 * merged is the source and the state is left null. With TARGET, merged is the target and the state
 * starts as NO_CHANGE. merge() then folds another node's source into this one, choosing merged and
 * the state, while DecodeBuilder restores every field directly. equals matches nodes by id or by
 * the type-aware parameter key across sides, so hash-based lookups pair a source node with its
 * target counterpart.
 */
package com.calnelor.cloudshell.designer.role.graph;

import com.calnelor.cloudshell.designer.role.mapstruct.RoleParameterMapper;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.RoleParticipantType;
import com.calnelor.utils.graph.Participant;

import java.util.Objects;
import java.util.Optional;

import org.springframework.util.Assert;

/**
 * 角色图参与者对象
 */
public class RoleParticipant<T> implements Participant {

    /**
     * 节点ID <br/>
     * - 未指定时，由参与者类型根据数据类型和identifier生成<br/>
     * - 一般不需要设置该属性值，由构造函数动态生成<br/>
     */
    private String id;

    /**
     * 数字标识 <br/>
     * - 可以是roleId\resourceInstanceId\ResourceSetId<br/>
     * - 参与标识生成使用<br/>
     */
    private Long identifier;

    /**
     * 节点类型，如ROLE,RESOURCE,RESOURCE_SET<br/>
     */
    private final RoleParticipantType participantType;
    /**
     * 数据源参数
     */
    private RoleParameter<T> source;

    /**
     * 目标参数
     */
    private final RoleParameter<T> target;

    /**
     * 合并后的参数
     */
    private RoleParameter<T> merged;

    /**
     * 合并状态(新增、删除、修改、未改变、排除)
     */
    private CloudShellMergeState mergeState;

    /**
     * 是否有效
     */
    private Boolean valid;


    /**
     * 标识构造函数，应用场景在于decode解码时调用
     */
    private RoleParticipant(RoleParticipantType participantType,
                           String id,
                           RoleParameter<T> source,
                           RoleParameter<T> target,
                           RoleParameter<T> merged,
                           CloudShellMergeState mergeState){
        // Copies the stored values as given: no null check on participantType, no id generation,
        // and identifier and valid stay null.
        this.participantType = participantType;
        this.id = id;
        this.source = source;
        this.target = target;
        this.merged = merged;
        this.mergeState = mergeState;
    }

    private RoleParticipant(DataType dataType,
                           RoleParticipantType participantType,
                           Long identifier,
                           String id,
                           RoleParameter<T> source,
                           RoleParameter<T> target
                           ){
        // Spring's Assert throws IllegalArgumentException here, before any field is set.
        Assert.notNull(participantType,"participantType must not be null");
        this.participantType = participantType;
        this.identifier = identifier;
        // An explicit id wins. Otherwise the participant type derives one from dataType and
        // identifier. When both are null the id stays null and equals falls back to comparing
        // parameters.
        if (id == null) {
            if (!Objects.isNull(this.identifier)) {
                this.id = participantType.generateId(dataType, this.identifier);
            }
        } else {
            this.id = id;
        }
        this.source = source;
        this.target = target;
        // The constructor only checks dataType after the other fields are assigned. Builder.build
        // has already rejected any other value, so this branch is reached only through direct
        // calls.
        if (dataType == DataType.SOURCE) {
            this.merged = source;
        } else if (dataType == DataType.TARGET){
            this.merged = target;
            // Only TARGET nodes get an initial state. A SOURCE node keeps a null mergeState, which
            // is what merge() reads as "still a fresh source".
            this.mergeState = CloudShellMergeState.NO_CHANGE;
        } else {
            throw new IllegalArgumentException("dataType must be SOURCE or TARGET");
        }
    }

    @Override
    public String getId() {
        return this.id;
    }

    public String descr() {
        return id;
    }

    public Long identifier() {
        return this.identifier;
    }

    public void setMergeState(CloudShellMergeState mergeState){
        this.mergeState = mergeState;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    /**
     * This participant never carries an attachment, so callers always receive an empty Optional.
     */
    public Optional<Object> getAttachment() {
        return Optional.empty();
    }

    /**
     * 合并参与者
     */
    public boolean merge(RoleParticipant<T> anotherParticipant) {
        // 传入为空则不合并
        if (anotherParticipant == null){
            // false is returned only for a null argument; every other path reports that a merge
            // happened.
            return false;
        }
        // source 无效
        if (anotherParticipant.valid != null && !anotherParticipant.valid) {
            this.mergeState = CloudShellMergeState.EXCLUDE;
            return true;
        }
        // A null state means the other node has not been merged yet, so its source is taken over.
        // Otherwise only its state is copied, at the else branch below.
        if (anotherParticipant.mergeState == null) {
            RoleParameter<T> sourceParameter = anotherParticipant.source;
            // Nothing to take over, so this node is treated as unchanged and its merged value is
            // kept.
            if (sourceParameter == null){
                this.mergeState = CloudShellMergeState.NO_CHANGE;
                return true;
            }
            this.source = sourceParameter;
            // With no target the source is new. merged becomes a clone of it so that later edits
            // to merged do not reach source.
            if (target == null){
                this.merged = RoleParameterMapper.INSTANCE.cloneFromSource(this.source);
                this.mergeState = CloudShellMergeState.CREATED;
                return true;
            }
            // The mapper combines source into a copy of target according to the participant type.
            this.merged = RoleParameterMapper.INSTANCE.cloneAndMerge(source, target, participantType);

            // The comparison uses RoleParameter.equals(Object), meaning name and code only. For
            // example, source {name "A", code "x"} against target {name "B", code "x"} gives
            // CHANGED, while a difference only in id, appId or entity gives NO_CHANGE.
            if (!Objects.equals(this.source,this.target)) {
                this.mergeState = CloudShellMergeState.CHANGED;
            } else {
                this.mergeState = CloudShellMergeState.NO_CHANGE;
            }
        } else {
            this.mergeState = anotherParticipant.mergeState;
        }
        return true;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        // The raw instanceof check followed by the cast below accepts a participant of any generic
        // type argument.
        if (!(another instanceof RoleParticipant)) {
            return false;
        }
        RoleParticipant<T> that = (RoleParticipant<T>) another;
        // Equal non-null ids of the same participant type decide at once.
        if (id != null && id.equals(that.id) && this.participantType == that.participantType) {
            return true;
        }
        // This also covers ids that are null or differ: nodes of different types are never equal.
        if (this.participantType != that.participantType) {
            return false;
        }

        // This node's target is preferred as the key, with its source as fallback. It is compared
        // against the other's target, else its source, using this node's participant type. For
        // example, a TARGET ROLE with code "admin" equals a SOURCE ROLE with code "admin" even
        // when their ids differ.
        if (this.target != null) {
            if (that.target != null) {
                // case 1: id 不相同，但参数按节点类型判断相同，认为是相等的
                return this.target.equals(this.participantType, that.target);
            } else if (that.source != null) {
                // case 2: that为source,this 为target
                return this.target.equals(this.participantType, that.source);
            } else {
                // 找不到相同的
                return false;
            }
        } else if (this.source != null) {
            if (that.source != null){
                return this.source.equals(this.participantType,that.source);
            } else if (that.target != null){
                return this.source.equals(this.participantType,that.target);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Equal participants may differ in id, but never in type, so only the type is hashed.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.participantType);
    }

    @Override
    public String toString() {
        return "RoleParticipant{" +
                "id=" + id +
                ", participantType=" + participantType +
                '}';
    }

    /**
     * Builds a node from one side's raw fields; see Builder.
     */
    public static <T> Builder<T> builder(){
        return new Builder<>();
    }

    /**
     * Builds a node from already-stored state, as used when decoding.
     */
    public static <T> DecodeBuilder<T> decodeBuilder(){
        return new DecodeBuilder<>();
    }
    
    public Long getIdentifier() {
        return identifier;
    }

    public RoleParticipantType getParticipantType() {
        return participantType;
    }

    public RoleParameter<T> getSource() {
        return source;
    }

    public RoleParameter<T> getTarget() {
        return target;
    }

    public RoleParameter<T> getMerged() {
        return merged;
    }

    public CloudShellMergeState getMergeState() {
        return mergeState;
    }

    public Boolean getValid() {
        return valid;
    }

    /**
     * Changing the id after the node is placed in a hash set alters equals results but not the
     * hash, because only the type is hashed.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setIdentifier(Long identifier) {
        this.identifier = identifier;
    }

    public void setSource(RoleParameter<T> source) {
        this.source = source;
    }

    public void setMerged(RoleParameter<T> merged) {
        this.merged = merged;
    }

    /**
     * Collects one side's fields. build wraps them in a single RoleParameter and places it as
     * source or target according to dataType.
     */
    public static final class Builder<T> {
        private DataType dataType;
        private RoleParticipantType participantType;
        private String id;
        private Long identifier;
        private String code;
        private String name;
        private Long appId;
        private T entity;

        private Builder() {
        }

        public Builder<T> dataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder<T> participantType(RoleParticipantType participantType) {
            this.participantType = participantType;
            return this;
        }

        public Builder<T> identifier(Long identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder<T> id(String id){
            this.id = id;
            return this;
        }

        public Builder<T> code(String code) {
            this.code = code;
            return this;
        }

        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> appId(Long appId) {
            this.appId = appId;
            return this;
        }

        public Builder<T> entity(T entity) {
            this.entity = entity;
            return this;
        }

        /**
         * Each call creates a fresh parameter whose id is the participant's numeric identifier,
         * not the string node id.
         */
        private RoleParameter<T> generateParameter(){
            return RoleParameter.<T>builder()
                    .id(identifier)
                    .code(code)
                    .name(name)
                    .appId(appId)
                    .entity(entity)
                    .build();
        }

        /**
         * A null or unknown dataType is rejected here, before the constructor runs. A null
         * participantType fails in the constructor's assertion.
         */
        public RoleParticipant<T> build() {
            if (dataType == DataType.SOURCE){
                return new RoleParticipant<>(dataType,participantType,identifier,id,generateParameter(),null);
            } else if (dataType == DataType.TARGET){
                return new RoleParticipant<>(dataType,participantType,identifier,id,null,generateParameter());
            } else {
                throw new IllegalArgumentException("dataType must be SOURCE or TARGET");
            }
        }
    }

    /**
     * 解码用构建器
     */
    public static final class DecodeBuilder<T> {
        private String id;
        private RoleParticipantType participantType;
        private RoleParameter<T> source;
        private RoleParameter<T> target;
        private RoleParameter<T> merged;
        private CloudShellMergeState mergeState;

        private DecodeBuilder() {
        }

        public DecodeBuilder<T> participantType(RoleParticipantType participantType) {
            this.participantType = participantType;
            return this;
        }

        public DecodeBuilder<T> id(String id) {
            this.id = id;
            return this;
        }

        public DecodeBuilder<T> source(RoleParameter<T> source) {
            this.source = source;
            return this;
        }

        public DecodeBuilder<T> target(RoleParameter<T> target) {
            this.target = target;
            return this;
        }

        public DecodeBuilder<T> merged(RoleParameter<T> merged) {
            this.merged = merged;
            return this;
        }

        public DecodeBuilder<T> mergeState(CloudShellMergeState mergeState) {
            this.mergeState = mergeState;
            return this;
        }

        public RoleParticipant<T> build() {
            return new RoleParticipant<>(participantType,id,source,target,merged,mergeState);
        }
    }


    /**
     * The string constants must match the field names above; renaming a field requires updating
     * its constant.
     */
    public static final class Fields{

        public static final String id = "id";
        public static final String identifier = "identifier";
        public static final String participantType = "participantType";
        public static final String source = "source";
        public static final String target = "target";
        public static final String merged = "merged";
        public static final String mergeState = "mergeState";
        public static final String valid = "valid";

        private Fields(){}
    }
}
