/*
 * Models one node of a comparison graph. It pairs a source-side and a target-side
 * FunctionParameter of one participant type and tracks the merged parameter and its
 * CloudShellMergeState. Builder creates a node from one side only: a SOURCE node starts with
 * merged set to its source, and a TARGET node starts with merged set to its target and state
 * NO_CHANGE. merge then takes another node's validity, state or source into this node.
 * DecodeBuilder restores a node with every field given directly. equals matches nodes across sides
 * by id or by type-aware parameter equality, and hashCode uses only the type.
 */
package com.calnelor.cloudshell.designer.function.graph;

import com.calnelor.cloudshell.designer.function.mapstruct.FunctionParameterMapper;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.enums.cloudshell.FunctionParticipantType;
import com.calnelor.utils.graph.Participant;

import java.util.Objects;
import java.util.Optional;

import lombok.experimental.FieldNameConstants;

import org.springframework.util.Assert;

@FieldNameConstants
public class FunctionParticipant<T> implements Participant {
	
	/**
	 * When no id is supplied, it is generated from the type, data type and identifier; it stays
	 * null if identifier is also null.
	 */
	private String id;

	/**
	 * Builder also uses this value as the id field of the parameter it generates.
	 */
	private Long identifier;
	
	private final FunctionParticipantType participantType;
	
	private FunctionParameter<T> source;
	private final FunctionParameter<T> target;
	private FunctionParameter<T> merged;
	
	/**
	 * A SOURCE node from Builder starts with this null. When the other node's state is null, merge
	 * compares the parameters instead of copying the state.
	 */
	private CloudShellMergeState mergeState;
	/**
	 * Null means unknown; only an explicit false makes merge set EXCLUDE.
	 */
	private Boolean valid;

	private FunctionParticipant(DataType dataType, FunctionParticipantType participantType, Long identifier,
			String id, FunctionParameter<T> source, FunctionParameter<T> target) {
		
		// Checked first because generateId below is called on the type.
		Assert.notNull(participantType, "participantType must not be null");
		
		this.participantType = participantType;
		
		this.identifier = identifier;
		
		// A supplied id wins. Otherwise an id is generated only when an identifier exists:
		// identifier 42 on a TARGET node gives participantType.generateId(TARGET, 42).
		if (id == null) {
			if (this.identifier != null) {
				this.id = this.participantType.generateId(dataType, this.identifier);
			}
		} else {
			this.id = id;
		}
		
		this.source = source;
		this.target = target;
		
		// The data type picks the initial merged parameter. Only the target side starts with a
		// state.
		if (dataType == DataType.SOURCE) {
			merged = source;
		} else if (dataType == DataType.TARGET) {
			merged = target;
			mergeState = CloudShellMergeState.NO_CHANGE;
		} else {
			throw new IllegalArgumentException("dataType must be SOURCE or TARGET");
		}
	}
	
	/**
	 * Used by DecodeBuilder: there is no null check and no id generation, and identifier and valid
	 * stay null.
	 */
	private FunctionParticipant(FunctionParticipantType participantType, String id, FunctionParameter<T> source,
			FunctionParameter<T> target, FunctionParameter<T> merged, CloudShellMergeState mergeState) {
		
		this.participantType = participantType;
		this.id = id;
		this.source = source;
		this.target = target;
		this.merged = merged;
		this.mergeState = mergeState;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public String descr() {
		return id;
	}
	
	public Long identifier() {
		return identifier;
	}
	
	public void setMergeState(CloudShellMergeState mergeState) {
		this.mergeState = mergeState;
	}

	public void setValid(Boolean valid) {
		this.valid = valid;
	}

	public Optional<Object> getAttachment() {
		return Optional.empty();
	}
	
	/**
	 * Returns false only for a null argument. Checks run in order: an invalid other node sets
	 * EXCLUDE, a state already set on the other node is copied, and otherwise the other node's
	 * source is taken and compared with this target. For example, source A/X against target A/X
	 * gives NO_CHANGE, against A/Y gives CHANGED, and with no target the result is CREATED.
	 */
	public boolean merge(FunctionParticipant<T> anotherParticipant) {
		if (anotherParticipant == null) {
			return false;
		}
		
		if (anotherParticipant.valid != null && (! anotherParticipant.valid)) {
			mergeState = CloudShellMergeState.EXCLUDE;
			return true;
		}
		
		if (anotherParticipant.mergeState == null) {
			FunctionParameter<T> sourceParameter = anotherParticipant.source;
			
			// The other node has no source to bring in, so source and merged keep their current
			// values.
			if (sourceParameter == null) {
				mergeState = CloudShellMergeState.NO_CHANGE;
				return true;
			}
			
			source = sourceParameter;
			
			if (target == null) {
				// With no target to merge with, merged becomes a mapper-made copy of the source.
				merged = FunctionParameterMapper.INSTANCE.cloneFromSource(source);
				mergeState = CloudShellMergeState.CREATED;
				return true;
			}
			
			merged = FunctionParameterMapper.INSTANCE.cloneAndMerge(source, target, participantType);
			
			// Uses equals(Object), so name and code both count here, even where node matching
			// looks at only one of them.
			if (Objects.equals(source, target)) {
				mergeState = CloudShellMergeState.NO_CHANGE;
			} else {
				mergeState = CloudShellMergeState.CHANGED;
			}
		} else {
			// Copies a state that is already decided, without touching source or merged.
			mergeState = anotherParticipant.mergeState;
		}

		return true;
	}
	
	/**
	 * id or participantType + target/source parameter
	 */
	@Override
	public boolean equals(Object another) {
		if (this == another) return true;
		
		if (! (another instanceof FunctionParticipant<?>)) return false;
		
		@SuppressWarnings("unchecked")
		FunctionParticipant<T> that = (FunctionParticipant<T>) another;
		// Equal non-null ids of the same type decide first. Otherwise the types must match. This
		// node's target, or its source when it has none, is compared with the other's target,
		// falling back to its source, using the type-aware equality. No parameters means not equal.
		if (id != null && id.equals(that.id) && participantType == that.participantType) return true;
		
		if (participantType != that.participantType) return false;
		
		if (target != null) {
			if (that.target != null) {
				return target.equals(participantType, that.target);
			} else if (that.source != null) {
				return target.equals(participantType, that.source);
			} else {
				return false;
			}
		} else if (source != null) {
			if (that.source != null) {
				return source.equals(participantType, that.source);
			} else if (that.target != null) {
				return source.equals(participantType, that.target);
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
		return Objects.hash(participantType);
	}

	@Override
	public String toString() {
		return "FunctionParticipant{" +
				"id=" + id +
				", type=" + participantType +
				'}';
	}
	
	public static <T> Builder<T> builder() {
		return new Builder<>();
	}
	
	public static <T> DecodeBuilder<T> decodeBuilder() {
		return new DecodeBuilder<>();
	}
	
	public Long getIdentifier() {
		return identifier;
	}
	
	public FunctionParticipantType getParticipantType() {
		return participantType;
	}
	
	public FunctionParameter<T> getSource() {
		return source;
	}
	
	public FunctionParameter<T> getTarget() {
		return target;
	}
	
	public FunctionParameter<T> getMerged() {
		return merged;
	}
	
	public CloudShellMergeState getMergeState() {
		return mergeState;
	}
	
	public Boolean getValid() {
		return valid;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setIdentifier(Long identifier) {
		this.identifier = identifier;
	}

	public void setSource(FunctionParameter<T> source) {
		this.source = source;
	}

	public void setMerged(FunctionParameter<T> merged) {
		this.merged = merged;
	}
	
	/**
	 * Restores a node from stored fields; nothing is validated or derived.
	 */
	public static final class DecodeBuilder<T> {
		private String id;
		private FunctionParticipantType participantType;
		private FunctionParameter<T> source;
		private FunctionParameter<T> target;
		private FunctionParameter<T> merged;
		private CloudShellMergeState mergeState;

		private DecodeBuilder() {}

		public DecodeBuilder<T> participantType(FunctionParticipantType participantType) {
			this.participantType = participantType;
			return this;
		}
		
		public DecodeBuilder<T> id(String id) {
			this.id = id;
			return this;
		}
		
		public DecodeBuilder<T> source(FunctionParameter<T> source) {
			this.source = source;
			return this;
		}
		
		public DecodeBuilder<T> target(FunctionParameter<T> target) {
			this.target = target;
			return this;
		}

		public DecodeBuilder<T> merged(FunctionParameter<T> merged) {
			this.merged = merged;
			return this;
		}

		public DecodeBuilder<T> mergeState(CloudShellMergeState mergeState) {
			this.mergeState = mergeState;
			return this;
		}
		
		public FunctionParticipant<T> build() {
			return new FunctionParticipant<>(participantType, id, source, target, merged, mergeState);
		}
	}
	
	public static final class Builder<T> {
		private DataType dataType;
		private FunctionParticipantType participantType;
		private String id;
		private Long identifier;
		private String code;
		private String name;
		private Long appId;
		private T entity;

		private Builder() {}

		public Builder<T> dataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}
		
		public Builder<T> participantType(FunctionParticipantType participantType) {
			this.participantType = participantType;
			return this;
		}

		public Builder<T> identifier(Long identifier) {
			this.identifier = identifier;
			return this;
		}

		public Builder<T> id(String id) {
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
		 * The identifier becomes the parameter's id, and the parameter goes on the side named by
		 * dataType.
		 */
		private FunctionParameter<T> generateParameter() {
			return FunctionParameter.<T>builder()
					.id(identifier)
					.code(code)
					.name(name)
					.appId(appId)
					.entity(entity)
					.build();
		}

		/**
		 * A null or unknown dataType throws IllegalArgumentException here before the constructor
		 * is reached.
		 */
		public FunctionParticipant<T> build() {
			if (dataType == DataType.SOURCE) {
				return new FunctionParticipant<>(dataType, participantType, identifier, id, generateParameter(), null);
			} else if (dataType == DataType.TARGET) {
				return new FunctionParticipant<>(dataType, participantType, identifier, id, null, generateParameter());
			}
			
			throw new IllegalArgumentException("type must be SOURCE or TARGET");
		}
	}
}
