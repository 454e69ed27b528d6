package com.ralvanor.ralvanor;

/**
 * Class candidates match by isInstance, so subclasses count; other candidates match by equals.
 */
public abstract class ExceptionMatcher {
    // Returns the index of the first candidate (class or equal value) matching the value, -1 for null, -2 for none
    public static int indexOfMatch(Object value, int start, Object[] candidates) {
        if (value == null) {
            return -1;
        }
        // A start at or past the array length returns -2 straight away.
        while (start < candidates.length) {
            Object candidate = candidates[start];
            if (candidate instanceof Class) {
                if (((Class) candidate).isInstance(value)) {
                    return start;
                }
            } else if (value.equals(candidate)) {
                return start;
            }
            start++;
        }
        return -2;
    }
}
