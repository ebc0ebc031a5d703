/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorverio.android.ui;

public class NonLeakingWebView {
}
