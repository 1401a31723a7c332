/*
 * Holds one permission name string for cloud-to-device messages as a constant.
 */
package ar.com.obvavia.aplicacion;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.gcm.permission.C2D_MESSAGE";
    }
}
