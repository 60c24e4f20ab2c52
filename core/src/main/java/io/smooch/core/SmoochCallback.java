/*
 * Single-method callback for SDK calls. Response pairs the HTTP status with call-specific data,
 * which SmoochInternal fills with an InitializationStatus, LoginResult, LogoutResult, the uploaded
 * Message, or null.
 */
package io.smooch.core;

public interface SmoochCallback {
    void run(Response response);

    class Response {
        private final int status;
        private final Object data;

        public Response(int status, Object data) {
            this.status = status;
            this.data = data;
        }

        public int getStatus() {
            return status;
        }

        public Object getData() {
            return data;
        }
    }
}
