/*
 * A one-shot completable future where the first call among cancel, setSuccess and setFailure to
 * fill the empty result slot wins, and later calls return false. A latch with a count of one
 * releases every waiting get once the slot is filled. Marker objects stand in for a null success
 * value, a null failure cause and cancellation, so a null slot always means the promise is still
 * pending.
 */
package eu.welvador.api.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class DefaultPromise<T> implements Promise<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private final AtomicReference<Object> result = new AtomicReference<Object>();

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The compare-and-set from null lets cancel succeed only while the promise is pending, and
        // mayInterruptIfRunning is ignored.
        if (result.compareAndSet(null, CANCELLED)) {
            latch.countDown();
            return true;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return result.get() == CANCELLED;
    }

    @Override
    public boolean isDone() {
        return result.get() != null;
    }

    @Override
    public boolean isSuccess() {
        Object r = result.get();
        return r != null && r != CANCELLED && !(r instanceof Throwable);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        T r = getResultOrRethrow();

        // A null here means either pending or a completed null success. Awaiting a latch that was
        // already counted down returns at once, so the second read settles which case it is.
        if (r == null) {
            latch.await();
            r = getResultOrRethrow();
        }

        return r;
    }

    @Override
    public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        T r = getResultOrRethrow();

        if (r == null) {
            // The timed await returns false if the time runs out before any completion counts the
            // latch down.
            if (!latch.await(timeout, unit)) {
                throw new TimeoutException();
            }

            r = getResultOrRethrow();
        }

        return r;
    }

    @SuppressWarnings("unchecked")
    private T getResultOrRethrow() throws ExecutionException {
        final Object value = result.get();
        if (value == null) {
            return null;
        }
        // SUCCESS stands for a completed promise whose result was null
        if (value == SUCCESS) {
            return null;
        }
        if (value == CANCELLED) {
            throw new CancellationException();
        }
        // A failure set with a null cause is stored as FAILURE, so it also surfaces here as an
        // ExecutionException wrapping that marker.
        if (value instanceof Throwable) {
            throw new ExecutionException((Throwable) value);
        }
        return (T) value;
    }


    @Override
    public boolean setSuccess(T result) {
        final Object value = result != null? result : SUCCESS;
        if (this.result.compareAndSet(null, value)) {
            latch.countDown();
            return true;
        }
        return false;
    }

    @Override
    public boolean setFailure(Throwable cause) {
        final Object value = cause != null? cause : FAILURE;
        if (result.compareAndSet(null, value)) {
            latch.countDown();
            return true;
        }
        return false;
    }

    private static final Object SUCCESS = new Object();
    private static final Exception FAILURE = new Exception("Operation failed");
    private static final Object CANCELLED = new Object();
}
