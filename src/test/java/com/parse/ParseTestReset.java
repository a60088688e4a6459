package com.parse;

/** Clears the Parse SDK's static state between tests (Parse.destroy is package-private). */
public final class ParseTestReset {
    private ParseTestReset() {
    }

    /**
     * Call between tests so one test's static Parse setup does not leak into the next.
     */
    public static void destroy() {
        Parse.destroy();
    }
}
