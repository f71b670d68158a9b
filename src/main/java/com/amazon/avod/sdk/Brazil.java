/*
 * Package-private class holding one public version string constant.
 */
package com.amazon.avod.sdk;

class Brazil {
    public static final String VERSION = "###";
}
