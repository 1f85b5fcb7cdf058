/*
 * Converts objects to and from Java serialization bytes entirely in memory. Neither method throws:
 * absent, unreadable or unserializable input gives null instead, so callers must null-check every
 * result.
 */
package tv.privotia.android.util.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializeHelper {

    /**
     * Returns the deserialized object, or null when data is null or reading fails for any reason,
     * such as a truncated stream or a class that cannot be resolved; the caller casts the result.
     */
    public static Object readObjectFromByteArray(byte[] data) {
        Object tmpObj = null;
        if (data != null) {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            ObjectInputStream oin = null;
            try {
                oin = new ObjectInputStream(bin);
                tmpObj = oin.readObject();
            } catch (Exception e) {
                // unreadable data yields null
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                try {
                    bin.close();
                } catch (IOException x) {
                }
                if (oin != null) {
                    try {
                        oin.close();
                    } catch (IOException x) {
                    }
                }
            }
        }
        return tmpObj;
    }

    /**
     * Returns the serialized bytes, or null when obj is null or not Serializable. A nested field
     * that cannot be serialized raises an IOException, which is printed and also gives null.
     */
    public static byte[] writeObjectToByteArray(Object obj) {
        byte[] tmpData = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        if (obj instanceof Serializable) {
            try {
                out = new ObjectOutputStream(bos);
                out.writeObject(obj);
                tmpData = bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                    }
                }
                try {
                    bos.close();
                } catch (IOException ex) {
                }
            }
        }
        return tmpData;
    }
}
