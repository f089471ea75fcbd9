package com.raltatia.datacollection;

/**
 * Takes the uncaught exceptions of the process, hands each to the {@link CrashReporter} and then
 * to the handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static CrashHandler instance;

    private final CrashReporter reporter;
    private final Thread.UncaughtExceptionHandler previous;

    /**
     * Installs the new handler as the default one.
     */
    public CrashHandler(CrashReporter reporter) {
        this.reporter = reporter;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            reporter.report(thread, throwable);
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
