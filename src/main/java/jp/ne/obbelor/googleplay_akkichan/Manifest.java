/*
 * Holds the C2D_MESSAGE permission name as a constant for code that refers to it.
 */
package jp.ne.obbelor.googleplay_akkichan;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE =
                "jp.ne.obbelor.googleplay_akkichan.permission.C2D_MESSAGE"; 
    } 
}
