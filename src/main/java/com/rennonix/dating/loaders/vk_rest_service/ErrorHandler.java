/*
 * Base class for API responses that may carry an error object; hasError is true only once error is
 * filled in, by deserialization or by setError.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public abstract class ErrorHandler {
    Error error;

    public Error getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * error_code is kept as a string and errorCode as an int, and nothing here copies one into the
     * other. The constructors set only the int, and getErrorCodeString reads only the string.
     */
    public static class Error {
        String error_msg;
        String error_code;
        int errorCode;

        public Error(String error_msg) {
            this.error_msg = error_msg;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorCodeString() {
            return error_code;
        }

        public String getError_msg() {
            return error_msg;
        }

        public Error(String error_msg, int errorCode) {
            this.error_msg = error_msg;
            this.errorCode = errorCode;
        }
    }
}
