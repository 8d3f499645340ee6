/*
 * Checked exception for conversion failures, with an optional message.
 */
package com.alrovik.karthusorianna.audio.pcm.exception;

public class ConversionException extends Exception {
    public ConversionException() {
    }

    public ConversionException(String message) {
        super(message);
    }
}
