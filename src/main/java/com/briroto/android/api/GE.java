package com.briroto.android.api;

/**
 * GE is the shorthand version of {@link BrirotoEvents}.
 */
public class GE extends BrirotoEvents {}
