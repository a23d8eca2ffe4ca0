/*
 * Uses a recording lambda to check two things: the function given to ll is not applied when the
 * callable is built, and call() applies it to the value set on result.d and returns what the
 * function returned.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class llTest {

    @Test
    public void callAppliesTheFunctionToTheValueWhenCalled() throws Exception {
        zzmm result = new zzmm();
        List<Object> applied = new ArrayList<>();
        ll callable = new ll(result, value -> {
            applied.add(value);
            return "applied " + value;
        });
        // Set after ll is built, so call() is expected to see a value that arrives later.
        result.d = "value";

        assertEquals(0, applied.size());
        assertEquals("applied value", callable.call());
        assertEquals(1, applied.size());
    }
}
