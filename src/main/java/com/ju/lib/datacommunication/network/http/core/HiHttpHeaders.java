/*
 * Holds HTTP headers as one flat list of alternating names and values, looked up
 * case-insensitively. The Builder checks every name and value, trims values, and supports add
 * (keeps older values), set (replaces them) and removeAll. build copies the list into an
 * unmodifiable HiHttpHeaders, so changes made to the builder afterwards do not reach headers that
 * were already built.
 */
package com.ju.lib.datacommunication.network.http.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Http头，名字不区分大小写，同名可有多个值
 */
public final class HiHttpHeaders {
    /**
     * Even indexes hold names and the following odd index holds that name's value, so header i
     * sits at positions 2i and 2i + 1.
     */
    private final List<String> mNamesAndValues;

    private HiHttpHeaders(Builder builder) {
        // Copying before wrapping detaches this instance from the builder's list, which can keep
        // changing.
        mNamesAndValues = Collections.unmodifiableList(new ArrayList<>(builder.mNamesAndValues));
    }

    /**
     * @return the last value of name, or null
     */
    public String get(String name) {
        // Scanning backwards from the last name makes the most recently added value win. For
        // example, with Accept added as "a" and then "b", get("accept") returns "b".
        for (int i = mNamesAndValues.size() - 2; i >= 0; i -= 2) {
            if (mNamesAndValues.get(i).equalsIgnoreCase(name)) {
                return mNamesAndValues.get(i + 1);
            }
        }
        return null;
    }

    public int size() {
        return mNamesAndValues.size() / 2;
    }

    public String name(int index) {
        return mNamesAndValues.get(index * 2);
    }

    public String value(int index) {
        return mNamesAndValues.get(index * 2 + 1);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            sb.append(name(i)).append(": ").append(value(i)).append("\n");
        }
        return sb.toString();
    }

    public static final class Builder {
        private final List<String> mNamesAndValues = new ArrayList<>();

        /**
         * Adds a value, keeping those already under name.
         */
        public Builder add(String name, String value) {
            checkNameAndValue(name, value);
            mNamesAndValues.add(name);
            // Only the value is trimmed, so " x " is stored as "x", while the name is kept exactly
            // as given.
            mNamesAndValues.add(value.trim());
            return this;
        }

        /**
         * Replaces every value under name with value.
         */
        public Builder set(String name, String value) {
            checkNameAndValue(name, value);
            // Removing first and then adding moves the header to the end of the list, so get finds
            // this value as the last one.
            removeAll(name);
            return add(name, value);
        }

        public Builder removeAll(String name) {
            for (int i = 0; i < mNamesAndValues.size(); i += 2) {
                if (name.equalsIgnoreCase(mNamesAndValues.get(i))) {
                    mNamesAndValues.remove(i);
                    mNamesAndValues.remove(i);
                    // Both removals shift later entries down into position i. Stepping back 2
                    // here, followed by the loop's += 2, checks that same i again, so two
                    // same-name pairs in a row are both removed.
                    i -= 2;
                }
            }
            return this;
        }

        public String get(String name) {
            for (int i = mNamesAndValues.size() - 2; i >= 0; i -= 2) {
                if (name.equalsIgnoreCase(mNamesAndValues.get(i))) {
                    return mNamesAndValues.get(i + 1);
                }
            }
            return null;
        }

        public HiHttpHeaders build() {
            return new HiHttpHeaders(this);
        }

        private static void checkNameAndValue(String name, String value) {
            if (name == null) {
                throw new NullPointerException("name == null");
            }
            if (name.isEmpty()) {
                throw new IllegalArgumentException("name is empty");
            }
            if (value == null) {
                throw new NullPointerException("value == null");
            }
            // Line breaks would split the header on the wire.
            if (name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0 || name.indexOf(':') >= 0
                    || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                throw new IllegalArgumentException("Unexpected char in header " + name);
            }
        }
    }
}
