/*
 * Stand-in for ExoPlayer r1's ParserException (ExoPlayer r1 is not served): an IOException that
 * a parser throws for data it can't parse.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }
}
