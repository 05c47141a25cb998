/*
 * Holds one error message string, read and written through its accessors.
 */
package com.dalretra.chhathpuja.music.models;

public class MusicError {

    String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
