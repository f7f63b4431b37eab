package com.valdelix.app;

/* RESOURCE MANIFEST */
public final class Manifest {
    public static final class permission {
        /**
         * Custom permission name in the com.valdelix.sdk namespace, exposed as a constant.
         */
        public static final String permissions="com.valdelix.sdk.permissions";
    }
}
