package com.briroto.android.logflow;

import android.util.Log;

/**
 * Holds only static helpers and is never instantiated.
 */
abstract public class LogFlow
{
    /**
     * Used to find this class's frame in the stack trace, so it must match the fully qualified
     * name reported by StackTraceElement.
     */
    public static final String _className = LogFlow.class.getName();

    //! Invoked by the overridden method in question. The stack trace gives the name
    //! of the calling method, which is logged together with the parameter values.
    public static void logMethod(Class<?> cls, Object... params)
    {
        // Get the current call stack
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // The null check is defensive; when the array is null nothing is logged.
        if (stackTraceElements != null)
        {
            // Find this call
            int i, max = 0;
            // If the logMethod frame is never found, i ends at length, the increment below passes
            // it, and nothing is logged.
            for (i = 0; i < stackTraceElements.length; i++)
            {
                String className = stackTraceElements[i].getClassName();
                if (className != null && className.equals(_className))
                {
                    String methodName = stackTraceElements[i].getMethodName();
                    if (methodName != null && methodName.equals("logMethod"))
                    {
                        break;
                    }
                }
            }

            // Step to the frame of the method that called logMethod
            i++;
            if (i < stackTraceElements.length)
            {
                // Build the output string
                StringBuilder strbld = new StringBuilder();
                // Uses the runtime class passed in, so a subclass of LogFragment logs under its
                // own simple name.
                strbld.append(cls.getSimpleName());
                strbld.append('.');
                strbld.append(stackTraceElements[i].getMethodName());
                strbld.append('(');
                // A null params array counts as zero arguments; for example, null gives
                // "Name.onStart()".
                max = (params != null) ? params.length : 0;
                for (i = 0; i < max; i++)
                {
                    if (i > 0)
                    {
                        strbld.append(", ");
                    }
                    // A null element prints as "null"; for example, {5, null} gives "(5, null)".
                    strbld.append((params[i] != null) ? params[i].toString() : "null");
                }
                strbld.append(')');

                // Log the call
                Log.i("flow", strbld.toString());
            }
        }
    }
}
