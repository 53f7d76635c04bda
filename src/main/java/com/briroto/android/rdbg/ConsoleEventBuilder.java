/*
 * Wraps an already built console message in a Chrome DevTools Protocol Console.messageAdded event.
 * The event holds a method entry naming the event and a params entry that carries the message
 * under "message".
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ConsoleEventBuilder
{
    public static GPrimitive buildMessageAddedEvent(GPrimitive message)
    {
        GPrimitive result = CoreFactory.createPrimitive(2);
        result.put(Helpers.staticString("method"), Helpers.staticString("Console.messageAdded"));

        GPrimitive params = CoreFactory.createPrimitive(2);
        params.put(Helpers.staticString("message"), message);

        result.put(Helpers.staticString("params"), params);
        return result;
    }
}
