/*
 * A callback interface, extending GCommon, that reports account creation (success, failure with
 * error details, or when to retry) and the outcome of a login.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GAccountListener extends GCommon {
	void	accountCreated(String deviceId, String authToken);
	void	failedToCreate(boolean badNickname, int errorCode, GServerError errorDetails);
	void	retryAccountCreate(GPrimitive retryWhen);

	void	loggedIn(String deviceId, long maxAlias);
	void	failedToLogin(int errorCode, GServerError errorDetails);
}
