package com.briroto.android.api;

/**
 * GC is the shorthand version of {@link BrirotoConstants}.
 */
public class GC extends BrirotoConstants {}
