/*
 * Helpers that merge a caller's selection and its arguments with extra ones, so a query can carry
 * an added filter.
 */
package dbutil;

import android.text.TextUtils;

/**
 * Joins SQL selections and their arguments for content providers.
 */
public abstract class SelectionUtils {
    /**
     * Both clauses must hold; an empty clause is left out.
     */
    public static String concatenateWhere(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        // Each side is parenthesised so an OR stays inside its own clause: "x=? OR y=?" and "z=?"
        // give "(x=? OR y=?) AND (z=?)".
        return "(" + a + ") AND (" + b + ")";
    }

    /**
     * The new arguments follow the original ones, in the order of their placeholders.
     */
    public static String[] appendSelectionArgs(String[] originalValues, String[] newValues) {
        if (originalValues == null || originalValues.length == 0) {
            // A null or empty original gives back the new array itself, which may be null, not a
            // copy.
            return newValues;
        }
        if (newValues == null) {
            return originalValues;
        }
        // For example, {"a"} and {"b","c"} give {"a","b","c"}, matching the placeholders of
        // concatenateWhere's left clause and then its right.
        String[] result = new String[originalValues.length + newValues.length];
        System.arraycopy(originalValues, 0, result, 0, originalValues.length);
        System.arraycopy(newValues, 0, result, originalValues.length, newValues.length);
        return result;
    }
}
