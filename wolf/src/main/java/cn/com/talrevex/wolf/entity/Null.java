/*
 * Serializable singleton marker whose readResolve maps every deserialized copy back to NULL, so
 * identity comparison works across serialization.
 */
package cn.com.talrevex.wolf.entity;

import java.io.Serializable;

public class Null implements Serializable {

    private static final long serialVersionUID = 9321121266518943L;

    private Null() {
    }

    public static final Null NULL = new Null();

    private Object readResolve(){
        return NULL;
    }

}
