/*
 * Declares the callbacks for Api: one result method per Api call, each carrying a requestId and an
 * ApiError. onError and infoMsg take no requestId, so they are not tied to any one call.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.Info;

public interface ApiListener {
	public void onError(int errorNumber, String errorMsg, ApiError type);
	public void infoMsg(Info info, int infoValue);
	public void initResult(int requestId, ApiError error);
	public void showServerResult(int requestId, ApiError error);
	public void stopServerResult(int requestId, ApiError error);
	public void findServerResult(int requestId, ApiError error);
	public void showAppResult(int requestId, ApiError error);
	public void sendTextResult(int requestId, ApiError error);
	/**
	 * Unlike the other results, this one passes a text output and a separate error message string
	 * alongside the ApiError.
	 */
	public void customFunctionResult(int requestId, String textOut, String errorMsg, ApiError error);
	public void getMapVersionResult(int requestId, String mapVersion, ApiError error);
	public void getApiVersionResult(int requestId, String apiVersion, ApiError error);
	public void getMaptripVersionResult(int requestId, String maptripVersion, ApiError error);

}
