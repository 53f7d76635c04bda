/*
 * An HTTP job that downloads an image and drives its state: 1 while downloading, 2 once a drawable
 * is set and 3 on failure, firing IMAGE_CHANGED on each final state. onPreProcess configures the
 * request from the URL, path and token. onProcessResponse parses the body into a drawable unless
 * it is rejected as JSON. onComplete and onAbort publish a result only while the briroto runtime
 * is still started.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

/* package */ class ImageDownloadJob extends HttpJob
{
    protected GBrirotoPrivate _briroto;
    /**
     * Never assigned in this class, so it stays null unless a subclass or another caller sets it
     * before processing.
     */
    protected String requestToken;
    protected String imageUrl;
    protected String imagePath;
    protected GImagePrivate image;
    protected GDrawablePrivate drawable;

    /**
     * Protected and true by default. When false, a JSON content type is parsed like any other
     * body.
     */
    protected boolean rejectJsonResponse = true;


    public ImageDownloadJob()
    {
    }

    public ImageDownloadJob(GBrirotoPrivate briroto, GImagePrivate image, String imageUrl, String imagePath)
    {
        _briroto = briroto;
        this.image = image;
        this.imageUrl = imageUrl;
        this.imagePath = imagePath;

        // Track that we're downloading
        this.image.setState(1);
    }

    @Override
    public void onPreProcess()
    {
        HttpResourceLoader.configureRequest(_httpConnection, imageUrl, imagePath, requestToken);
    }

    @Override
    public void onProcessResponse()
    {
        if (isSucceeded()) {
            // A JSON response is treated as a failed download
            if (rejectJsonResponse) {
                String headerKey = Helpers.staticString("Content-Type");
                String contentType = _httpConnection.getResponseHeader(headerKey);
                // The match is exact, so a header such as application/json; charset=utf-8 is not
                // treated as JSON here.
                if (!Helpers.isEmpty(contentType) && contentType.equals("application/json")) {
                    // Invalid
                    String responseStr = _httpConnection.getResponseDataString();
                    Debug.dumpPackets(responseStr);
                    // Terminate to prevent duplicate callback
                    abort();
                    return;
                }
            }
            drawable = HttpResourceLoader.parseResponse(_httpConnection);
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // Ensure we have not been shutdown
        if (_briroto.isStarted()) {
            // With a null drawable and _failures of 5 or fewer nothing happens and the image stays
            // in state 1. At 6 or more failures it moves to state 3 and the job aborts.
            if (null == drawable) {
                // Give up after repeated failures
                if (_failures > 5) {
                    // Track we failed
                    image.setState(3);
                    image.eventsOccurred(_briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, image);
                    // Terminate
                    abort();
                }
            } else {
                // Set drawable
                image.setDrawable(drawable);
                // Track we finished
                image.setState(2);
                // Fire event
                image.eventsOccurred(_briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, image);
            }
        }
    }

    @Override
    public void onAbort()
    {
        // As in onComplete, no state change or event happens once the runtime has stopped, so the
        // image keeps its last state.
        super.onAbort();

        // Ensure we've not been shutdown
        if (_briroto.isStarted()) {
            // Track we failed to download
            image.setState(3);
            // Fire event
            image.eventsOccurred(_briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, image);
        }
    }

    @Override
    public boolean checkResponse(int statusCode, int size)
    {
        // A 200 status with an empty body is rejected.
        return 200 == statusCode && 0 != size;
    }
}
