/*
 * Groups permission name strings as constants in a nested class, so code can refer to each
 * permission without repeating its literal text.
 */
package com.welnetra.axcesspoint;

/** Wrapper for the manifest permissions. */
public final class Manifest {
    public static final class permission {
        public static final String DELETE_MESSAGES="com.fsck.k9.permission.DELETE_MESSAGES";
        public static final String READ_ATTACHMENT="com.fsck.k9.permission.READ_ATTACHMENT";
        public static final String READ_MESSAGES="com.fsck.k9.permission.READ_MESSAGES";
        public static final String REMOTE_CONTROL="com.fsck.k9.permission.REMOTE_CONTROL";
    }
}
