package com.huawei.hms.networkkit.embedded;

/**
 * Defines the resource ID class for constants in code.
 *
 */
public final class R {
    private R() {
    }

    /**
     * Defines the static id for an array.
     */
    public static final class array {
        public static final int huawei_module_network_services = 0x7f030001;

        private array() {
        }
    }

    /**
     * Defines the static id for a string.
     */
    public static final class string {
        public static final int networkkit_httpdns_domain = 0x7f11063e;

        public static final int spec_ip_0 = 0x7f110857;

        public static final int spec_ip_1 = 0x7f110858;

        public static final int spec_ip_2 = 0x7f110859;

        private string() {
        }
    }
}
