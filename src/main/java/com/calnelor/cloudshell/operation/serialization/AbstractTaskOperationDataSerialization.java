/*
 * Base for the per-entity serializers, turning a Serializable object into a ByteBuffer and back
 * through the shared HessianSerializeStrategy instance.
 */
package com.calnelor.cloudshell.operation.serialization;

import com.calnelor.utils.serializable.HessianSerializeStrategy;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class AbstractTaskOperationDataSerialization<T extends Serializable> implements TaskOperationDataSerialization<T> {

  @Override
  public ByteBuffer serialize(T target) {
    return ByteBuffer.wrap(HessianSerializeStrategy.getInstance().serialize(target));
  }

  @Override
  public T deserialize(ByteBuffer data) {
    // Reads from the buffer's backing array and uses the subclass's getTargetClass() as the type
    // to rebuild.
    return HessianSerializeStrategy.getInstance().unserialize(data.array(), getTargetClass());
  }

  protected abstract Class<T> getTargetClass();

}
