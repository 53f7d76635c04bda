/*
 * Builds and unpacks RPC messages. createMessage starts a dictionary holding the method name,
 * packParameters puts one to four values into a vector in argument order, and the unpack helpers
 * read typed values back at fixed indices. Provider lists carry the Briroto instance at index 0
 * and the sink at index 1, while consumer lists carry the sink at index 0, so packing order must
 * match the unpacker used.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

public class RpcMessages {
    /**
     * Consumer indices start at 0, and with the four-argument pack, indices 0 to 3 are all a
     * packed list can hold.
     */
    public static final int CONSUMER_PARAM_0 = 0;
    public static final int CONSUMER_PARAM_1 = 1;
    public static final int CONSUMER_PARAM_2 = 2;
    public static final int CONSUMER_PARAM_3 = 3;

    /**
     * Provider parameters start at index 1 because index 0 holds the GBrirotoPrivate read by
     * providerUnpackBriroto. Consumer parameters start at 0.
     */
    public static final int PROVIDER_PARAM_0 = 1;
    public static final int PROVIDER_PARAM_1 = 2;
    public static final int PROVIDER_PARAM_2 = 3;

    /**
     * Only the "method" entry is set here; any other entries are left for the caller to add.
     */
    public static GPrimitive createMessage(final String method) {
        // Dictionary primitive
        GPrimitive message = CoreFactory.createPrimitive(2);
        message.put(Helpers.staticString("method"), method);
        return message;
    }

    public static GArray<Object> packParameters(final Object param0) {
        final GVector<Object> ret = new GVector<Object>(1);
        ret.addElement(param0);
        return ret;
    }

    public static GArray<Object> packParameters(final Object param0, final Object param1) {
        final GVector<Object> ret = new GVector<Object>(1);
        ret.addElement(param0);
        ret.addElement(param1);
        return ret;
    }

    public static GArray<Object> packParameters(final Object param0, final Object param1, final Object param2) {
        final GVector<Object> ret = new GVector<Object>(1);
        ret.addElement(param0);
        ret.addElement(param1);
        ret.addElement(param2);
        return ret;
    }

    /**
     * Four values is the largest pack, so a provider list filled this way has room for
     * PROVIDER_PARAM_0 to PROVIDER_PARAM_2 after the Briroto instance.
     */
    public static GArray<Object> packParameters(final Object param0, final Object param1, final Object param2, final Object param3) {
        final GVector<Object> ret = new GVector<Object>(1);
        ret.addElement(param0);
        ret.addElement(param1);
        ret.addElement(param2);
        ret.addElement(param3);
        return ret;
    }

    public static GBrirotoPrivate providerUnpackBriroto(final GArray<Object> inParams) {
        // Index 0 must hold a GBrirotoPrivate. Any other type throws ClassCastException here.
        return (GBrirotoPrivate) inParams.at(0);
    }

    /**
     * Reads PROVIDER_PARAM_0, index 1, so the sink must follow the Briroto instance in the packed
     * parameters.
     */
    public static GEventSink providerUnpackSink(final GArray<Object> inParams) {
        return (GEventSink) inParams.at(PROVIDER_PARAM_0);
    }

    /**
     * In consumer lists the sink comes first, so packParameters(sink, value) puts value at
     * CONSUMER_PARAM_1.
     */
    public static GEventSink consumerUnpackSink(final GArray<Object> inParams) {
        return (GEventSink) inParams.at(CONSUMER_PARAM_0);
    }
}
