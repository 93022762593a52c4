/*
 * Writes Null.NULL through Java serialization and reads it back, expecting the very same instance
 * rather than an equal copy, so identity checks against Null.NULL still hold after a round trip.
 */
package cn.com.talrevex.wolf.entity;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class NullTest {

    @Test
    public void deserializesToTheOneInstance() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(Null.NULL);
        out.close();

        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertThat(read).isSameAs(Null.NULL);
    }
}
