/*
 * Empty interface with no methods; the decoder accepts it as an optional argument.
 */
package com.alrovik.karthusorianna.codec;

public interface DecodeCallback {
}
