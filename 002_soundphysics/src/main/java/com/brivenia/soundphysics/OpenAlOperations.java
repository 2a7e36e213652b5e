/*
 * Wraps one OpenAL or ALC call so that the error flag is read before and after it, any Java
 * throwable is caught rather than thrown, and the outcome is kept in an immutable Result. The al
 * and alc overloads choose the error reader (alGetError, or alcGetError for one device) and turn
 * void operations into suppliers that return null, and then every path meets in checked. checked
 * hands each Result to OpenAlDiagnostics and Loggers before returning it, so the caller holds the
 * same outcome that was recorded.
 */
package com.brivenia.soundphysics;

import java.util.Objects;
import java.util.Optional;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;

public final class OpenAlOperations {
    public static final int NO_ERROR = 0;

    private OpenAlOperations() {
    }

    public enum Domain {
        AL,
        ALC
    }

    @FunctionalInterface
    public interface CheckedSupplier<T> {
        T get() throws Throwable;
    }

    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Throwable;
    }

    /**
     * The AL overloads read the context-wide error flag through alGetError.
     */
    public static <T> Result<T> al(String boundary, CheckedSupplier<T> operation) {
        return checked(Domain.AL, boundary, AL10::alGetError, operation);
    }

    public static Result<Void> al(String boundary, CheckedRunnable operation) {
        return al(boundary, () -> {
            operation.run();
            return null;
        });
    }

    /**
     * The lambda captures the device, so both error reads in checked query the same device.
     */
    public static <T> Result<T> alc(long device, String boundary, CheckedSupplier<T> operation) {
        return checked(Domain.ALC, boundary, () -> ALC10.alcGetError(device), operation);
    }

    public static Result<Void> alc(long device, String boundary, CheckedRunnable operation) {
        return alc(device, boundary, () -> {
            operation.run();
            return null;
        });
    }

    /**
     * The order is read, call, read: in OpenAL, reading the error flag also clears it, so the
     * first read takes away a stale error and postError reflects only this operation.
     */
    public static <T> Result<T> checked(Domain domain, String boundary, IntSupplier errorReader, CheckedSupplier<T> operation) {
        Objects.requireNonNull(domain, "domain");
        Objects.requireNonNull(errorReader, "errorReader");
        Objects.requireNonNull(operation, "operation");
        // A null or blank label becomes "unspecified", so diagnostics and the requireValue message
        // always name a boundary.
        String stableBoundary = boundary == null || boundary.isBlank() ? "unspecified" : boundary;
        int preExistingError = 0;
        int postError = 0;
        Throwable javaException = null;
        T value = null;
        boolean attempted = false;
        try {
            // If this first read throws, the operation is never run and attempted stays false, but
            // a Result carrying that throwable is still built and recorded.
            preExistingError = errorReader.getAsInt();
        } catch (Throwable throwable) {
            javaException = throwable;
        }
        if (javaException == null) {
            attempted = true;
            try {
                value = operation.get();
            } catch (Throwable throwable) {
                javaException = throwable;
            }
            // The second read runs even after the operation threw, so a pending error flag is
            // still captured; if it also throws, it is added as suppressed to the first throwable
            // instead of replacing it.
            try {
                postError = errorReader.getAsInt();
            } catch (Throwable throwable) {
                if (javaException == null) {
                    javaException = throwable;
                } else {
                    javaException.addSuppressed(throwable);
                }
            }
        }
        Result<T> result = new Result<>(
            domain,
            stableBoundary,
            attempted,
            value,
            preExistingError,
            postError,
            javaException
        );
        // Failed and unattempted outcomes are recorded and logged as well, not only successes.
        OpenAlDiagnostics.recordCheckedOperation(result);
        Loggers.logObservedOpenAlResult(result);
        return result;
    }

    public static final class Result<T> {
        private final Domain domain;

        private final String boundary;

        private final boolean attempted;

        @Nullable
        private final T value;

        private final int preExistingError;

        private final int postError;

        @Nullable
        private final Throwable javaException;

        private Result(
            Domain domain,
            String boundary,
            boolean attempted,
            @Nullable T value,
            int preExistingError,
            int postError,
            @Nullable Throwable javaException
        ) {
            this.domain = domain;
            this.boundary = boundary;
            this.attempted = attempted;
            this.value = value;
            this.preExistingError = preExistingError;
            this.postError = postError;
            this.javaException = javaException;
        }

        public Domain domain() {
            return domain;
        }

        public String boundary() {
            return boundary;
        }

        public boolean attempted() {
            return attempted;
        }

        /**
         * preExistingError does not count against success; only this operation's own run,
         * exceptions and post-call error decide it.
         */
        public boolean success() {
            return attempted && javaException == null && postError == NO_ERROR;
        }

        public Optional<T> value() {
            // Every void overload stores null, so its value() is empty even on success.
            return success() ? Optional.ofNullable(value) : Optional.empty();
        }

        /**
         * Returns the stored value whether or not the call succeeded, so code in this package can
         * still act on a value produced by a failed call.
         */
        Optional<T> provisionalValueForCleanup() {
            return Optional.ofNullable(value);
        }

        /**
         * Throws for any failure and also for a successful operation whose value is null, such as
         * every void overload.
         */
        public T requireValue() {
            return value()
                .orElseThrow(() -> new IllegalStateException("OpenAL operation did not produce a successful value: " + boundary));
        }

        public int preExistingError() {
            return preExistingError;
        }

        public int postError() {
            return postError;
        }

        public Optional<Throwable> javaException() {
            return Optional.ofNullable(javaException);
        }
    }
}
