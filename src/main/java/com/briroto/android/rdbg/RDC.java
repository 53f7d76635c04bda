/*
 * Empty subclass of RDbgConstants, so the same constants are reachable through RDC.
 */
package com.briroto.android.rdbg;

public class RDC extends RDbgConstants
{
}
