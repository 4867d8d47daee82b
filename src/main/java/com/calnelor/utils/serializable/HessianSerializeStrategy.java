/*
 * Turns any object into Hessian 2 bytes and back through one shared instance. Each call builds its
 * own in-memory stream, so calls share no stream state, and an IOException in either direction is
 * rethrown as UncheckedIOException.
 */
package com.calnelor.utils.serializable;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Hessian 2 serialization of objects to and from bytes.
 */
public final class HessianSerializeStrategy {

    private static final HessianSerializeStrategy INSTANCE = new HessianSerializeStrategy();

    private HessianSerializeStrategy() {
    }

    public static HessianSerializeStrategy getInstance() {
        return INSTANCE;
    }

    public byte[] serialize(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output output = new Hessian2Output(bytes);
        try {
            output.writeObject(obj);
            // close flushes Hessian's buffered output into the byte stream, so the bytes are read
            // only after it.
            output.close();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    public <T> T unserialize(byte[] data, Class<T> clazz) {
        Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(data));
        try {
            // readObject gets the expected class as a hint, and cast then throws
            // ClassCastException if the decoded object has another type.
            return clazz.cast(input.readObject(clazz));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
