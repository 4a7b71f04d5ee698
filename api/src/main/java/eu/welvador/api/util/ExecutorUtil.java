/*
 * Provides helpers for stopping an executor and for turning an ExecutionException into an
 * APIException.
 */
package eu.welvador.api.util;

import eu.welvador.api.services.APIException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorUtil {
    private final static Logger log = LoggerFactory.getLogger(ExecutorUtil.class);

    public static void shutdownGracefully(ExecutorService executor, int secondsToAwait) {
        // shutdownNow interrupts running tasks and drops queued ones before the bounded wait, and
        // the awaitTermination result is ignored.
        executor.shutdownNow();
        try {
            executor.awaitTermination(secondsToAwait, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public static void rethrowExecutionException(ExecutionException e) throws APIException {
        Throwable cause = e.getCause();
        // With a null cause a plain APIException is thrown. An APIException cause is rethrown as
        // is, and any other cause is wrapped.
        if (cause == null) {
            throw new APIException("Request execution failed");
        }
        else
        if (cause instanceof APIException) {
            throw (APIException) cause;
        }
        else {
            throw new APIException("Request execution failed", cause);
        }
    }

}
