/*
 * Checks DefaultPromise. It completes at most once, by success, failure or cancellation, and get
 * reports that outcome, blocking until completion or until a given timeout.
 */
package eu.welvador.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class DefaultPromiseTest {

    @Test
    public void completesOnlyOnce() throws Exception {
        DefaultPromise<String> promise = new DefaultPromise<String>();
        // The first setSuccess returns true. Every later attempt to complete, cancel included,
        // returns false and leaves "first" as the value.
        assertTrue(promise.setSuccess("first"));
        assertFalse(promise.setSuccess("second"));
        assertFalse(promise.setFailure(new Exception("late")));
        assertFalse(promise.cancel(false));
        assertEquals("first", promise.get());
    }

    @Test
    public void failureIsRethrownAsExecutionException() throws Exception {
        DefaultPromise<String> promise = new DefaultPromise<String>();
        Exception cause = new Exception("failed");
        // DefaultPromiseCallback passes onFailure into the promise, and get then wraps that same
        // cause object in an ExecutionException.
        new DefaultPromiseCallback<String>(promise).onFailure(cause);
        assertFalse(promise.isSuccess());
        try {
            promise.get();
            fail("ExecutionException expected");
        } catch (ExecutionException e) {
            assertSame(cause, e.getCause());
        }
    }

    @Test
    public void getWithTimeout() throws Exception {
        final DefaultPromise<Void> promise = new DefaultPromise<Void>();
        try {
            // Nothing has completed the promise yet, so the timed get throws
            // java.util.concurrent.TimeoutException after 50 ms; this is the standard library
            // class, not the API's own TimeoutException.
            promise.get(50, TimeUnit.MILLISECONDS);
            fail("TimeoutException expected");
        } catch (TimeoutException e) {
            // expected
        }
        // Completing from another thread checks that a blocked get wakes up, and a null success
        // value comes back as null.
        new Thread(new Runnable() {
            public void run() {
                promise.setSuccess(null);
            }
        }).start();
        assertEquals(null, promise.get(5, TimeUnit.SECONDS));
        assertTrue(promise.isSuccess());
    }
}
