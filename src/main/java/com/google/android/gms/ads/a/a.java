/*
 * Declares seven int constants, one apart in value, inside a nested static class for other code to
 * reference.
 */
package com.google.android.gms.ads.a;

public final class a
{
    public static final class a_2
    {
        /**
         * Static final ints are inlined into the code that uses them, so changing a value means
         * recompiling those callers.
         */
        public static final int s1 = 2131558821;
        public static final int s2 = 2131558822;
        public static final int s3 = 2131558823;
        public static final int s4 = 2131558824;
        public static final int s5 = 2131558825;
        public static final int s6 = 2131558826;
        public static final int s7 = 2131558827;
    }


}
