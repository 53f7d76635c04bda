/*
 * Adapts a GoogleApiClient.OnStatusCallbackListener to the library's ResultCallback interface as a
 * dynamic proxy, using the class and methods that GoogleApiClient.init resolves. onResult is
 * reduced to the result's integer status code, and hashCode and equals are answered from the
 * wrapped listener, so two proxies around equal listeners compare equal.
 */
package com.briroto.android.hal.gms.gms7.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class StatusCallbackProxy implements InvocationHandler {

    public static Object create(GoogleApiClient.OnStatusCallbackListener listener){
        Class<?>[] classes = new Class<?>[]{ GoogleApiClient.resultCallbackClass };

        ClassLoader loader  = GoogleApiClient.resultCallbackClass.getClassLoader();

        InvocationHandler handler = new StatusCallbackProxy(listener);

        return Proxy.newProxyInstance(loader, classes, handler);
    }

    private StatusCallbackProxy(GoogleApiClient.OnStatusCallbackListener listener) {
        _listener = listener;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            if (method.equals(GoogleApiClient.onResultMethod)) {
                // The result argument is a status object; its status code is read reflectively.
                Object status = args[0];
                // If getStatusCode is missing or returns null, the lookup or unboxing throws and
                // the listener is not called.
                _listener.onResult((Integer) status.getClass().getMethod("getStatusCode").invoke(status));
            } else if (method.equals(GoogleApiClient.hashCodeMethod)) {
                return _listener.hashCode();
            } else if (method.equals(GoogleApiClient.equalsMethod)) {
                try {
                    // True only when the argument is also a proxy whose handler is a
                    // StatusCallbackProxy with an equal listener; a non-proxy, null or other
                    // handler throws here and yields false.
                    StatusCallbackProxy other = (StatusCallbackProxy) Proxy.getInvocationHandler(args[0]);
                    return _listener.equals(other._listener);
                } catch (Exception ignore) {
                }
                return false;
            } else {
                return method.invoke(GoogleApiClient.resultCallbackClass, args);
            }
        } catch (Throwable ignore) {
        }
        // Null answers onResult's void return and any call whose handling threw.
        return null;
    }

    private GoogleApiClient.OnStatusCallbackListener _listener;
}
