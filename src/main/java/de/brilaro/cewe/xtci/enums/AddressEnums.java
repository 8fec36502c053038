/*
 * Groups three enums that map the address type, status and action to the lower-case ids used in
 * messages; the holder class itself has no instances.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * The type, status and action values of an address in the order server's messages.
 */
public final class AddressEnums {
    private AddressEnums() {
    }

    public enum Type {
        Billing("billing"),
        Shipping("shipping");

        private final String id;

        Type(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Matches exactly and is case-sensitive; an unknown id or null returns null, because
         * equals on null is false.
         */
        public static Type getById(String id) {
            for (Type t : values()) {
                if (t.id.equals(id)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum Status {
        New("new"),
        Trusted("trusted"),
        Verified("verified");

        private final String id;

        Status(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * @return the status of the id (case-insensitive; the constant name is accepted too)
         * @throws IllegalArgumentException for an unknown id
         */
        public static Status fromId(String id) {
            // Example: both "verified" and "VERIFIED" give Verified. Null matches nothing and ends
            // in the exception, unlike Type.getById, which returns null.
            for (Status s : values()) {
                if (s.id.equalsIgnoreCase(id) || s.name().equalsIgnoreCase(id)) {
                    return s;
                }
            }
            throw new IllegalArgumentException("unknown address status: " + id);
        }
    }

    /**
     * The constant names equal their ids; unlike Type and Status, this enum has no lookup from id.
     */
    public enum Action {
        insert("insert"),
        update("update"),
        delete("delete");

        private final String id;

        Action(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
