/*
 * Handles the auth response broadcast: when the action matches, it parses the JSON "body" extra,
 * takes the responder key id and data, and posts an AuthResponseTask with the session token to the
 * session's handler. The work then runs on that handler instead of inside onReceive.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class AuthResponseReceiver extends BroadcastReceiver
{
	AuthResponseReceiver(AuthSession session)
	{
		// Initialize
		owner = session;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Broadcasts with any other action are ignored.
		if ("com.briroto.android.hal.auth.RESPONSE".equals(action))
		{
			GPrimitive obj = JsonSerializer.toPrimitive(intent.getStringExtra("body"));

			String keyId = obj.getString("responder_key_id");
			String data = obj.getString("data");
			owner._handler.post(new AuthResponseTask(owner, keyId, data, owner.token));
		}
	}

	final AuthSession owner;
}
