/*
 * Holds one error message string that callers can set and read; there is no other state.
 */
package com.dalretra.chhathpuja.video.models;

public class VideoError {

    String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
