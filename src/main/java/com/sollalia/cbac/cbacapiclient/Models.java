/*
 * Groups the JSON bodies exchanged with the CBAC server as nested classes that Jackson maps.
 * Classes that are only read have private fields with getters; Jackson, by default, fills such
 * fields directly because their getters make them visible properties. The login classes have
 * public fields and setters, so they can be both written and read.
 */
package com.sollalia.cbac.cbacapiclient;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

/** The bodies that the CBAC server's API takes and gives. */
public final class Models {
    /**
     * The private constructor keeps Models a container for its nested classes only.
     */
    private Models() {
    }

    /**
     * Ties a claim name and a role name to one resource, named by contextType plus resourceId;
     * CbacClientTest expects a check to match only when the context type, the resource id and the
     * claim or role name all agree.
     */
    public static class ClaimContext {
        private String claimName;
        private String contextType;
        /**
         * Kept as a string; CbacClientTest expects the numbers 7 and 7L to match the id "7".
         */
        private String resourceId;
        private String roleName;

        public String getClaimName() {
            return claimName;
        }

        public String getContextType() {
            return contextType;
        }

        public String getResourceId() {
            return resourceId;
        }

        public String getRoleName() {
            return roleName;
        }
    }

    public static class ClaimContextList {
        private List<ClaimContext> list;

        public List<ClaimContext> getList() {
            return list;
        }
    }

    public static class LoginDto {
        public String identifier;
        public String password;

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    public static class LoginResultDto {
        /**
         * False both for wrong credentials and when the server can't be reached; in the second
         * case ApiLoginTest expects the message "error happened".
         */
        public boolean success;
        public String message;
        /** the signed JWT, sent back as {@code Authorization: Bearer <token>} */
        public String token;

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /** Has no member: the annotation lets Jackson write it as {}. */
    @JsonSerialize
    public static class InitDto {
    }
}
