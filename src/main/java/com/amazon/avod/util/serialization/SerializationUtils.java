/*
 * Converts a Serializable object to a byte array with standard Java object streams, and turns such
 * bytes back into an object. Each IOException, and a ClassNotFoundException on reading, is wrapped
 * in SerializationException, so callers handle a single checked type.
 */
package com.amazon.avod.util.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Java serialization of objects to and from byte arrays.
 */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    @Nonnull
    public static byte[] serialize(@Nonnull final Serializable object) throws SerializationException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (final IOException e) {
            throw new SerializationException("Unable to serialize " + object.getClass().getName(), e);
        }
        // This is read only after the try-with-resources has closed the object stream, which
        // flushes its buffered data into the byte array; reading earlier could miss the tail.
        return bytes.toByteArray();
    }

    public static Object deserialize(@Nonnull final byte[] data) throws SerializationException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (final IOException | ClassNotFoundException e) {
            // An empty or cut-short array fails while the stream header or object is read, and
            // ends up here with its length in the message.
            throw new SerializationException("Unable to deserialize " + data.length + " bytes", e);
        }
    }
}
