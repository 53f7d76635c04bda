package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Job object used to upload an avatar update.
 */
class AvatarUploadJob extends HttpJob
{
    /**
     * Default constructor
     *
     * @param   briroto     Parent API object.
     * @param   avatar      Avatar image object to be updated.
     * @param   drawable    New avatar image to be uploaded.
     * @param   hash        Hash code of the drawable.
     */
    public AvatarUploadJob(GBrirotoPrivate briroto, GImagePrivate avatar, GDrawablePrivate drawable, String hash)
    {
        // Failed calls still carry a JSON body with meta.error, which onComplete needs in order to
        // spot an expired oauth_token.
        _readResponseForFailedCall = true;   // read the response even for failed calls
        _briroto = briroto;
        cache = (GImageCachePrivate)_briroto.getImageCache();
        avatarImage = avatar;
        avatarDrawable = drawable;
        hashCode = hash;

        // Server settings are copied at construction so the request uses the values from when the
        // upload was queued.
        GServerPost serverPost = _briroto.getServerPost();
        sslEnabled = serverPost.isSslEnabled();
        baseUrl = serverPost.getBaseUrl();
        accessToken = serverPost.getAccessToken();

        // Flags the avatar image as in progress until the upload completes or fails.
        avatarImage.setState(1);
    }

    /**
     * Builds the upload URL and attaches the image bytes. If there is no buffer, it tries compress
     * once and then reads the buffer again.
     */
    @Override
    public void onPreProcess()
    {
        StringBuilder urlBuf = new StringBuilder(256);
        urlBuf.append(sslEnabled ? StaticConfig.HTTPS() : StaticConfig.HTTP())
            .append(baseUrl)
            .append("users/self/upload_avatar");

        // Encode and send the image along with the request.
        if (avatarDrawable.getBuffer() != null ||
            (avatarDrawable.compress() && avatarDrawable.getBuffer() != null))
        {
            _httpConnection.setUrl(urlBuf.toString());
            _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("image/jpeg"));
            _httpConnection.setRequestMethod(2);
            setAuthorization(accessToken);
            _httpConnection.setRequestData(avatarDrawable.getBuffer(), avatarDrawable.getLength());
        }
        // There was an issue encoding the image for upload.
        else
        {
            // Skips the HTTP call. parseResult(null) sets result and error to "failure" so later
            // checks never see null.
            _abortHttp = true;
            parseResult(null);
        }
    }

    @Override
    public void onProcessResponse()
    {
        // Make sure the call was received properly and didn't time-out, etc.
        if (isSucceeded())
        {
            // Parse the response.
            GPrimitive root = JsonSerializer.toPrimitive(_httpConnection.getResponseDataString());
            // parseResult always sets result, so the equals call below never hits null.
            parseResult(root);
            if (result.equals("ok"))
            {
                GPrimitive response = root.get(Helpers.staticString("response"));
                if (response == null)
                {
                    result = Helpers.staticString("failure");
                }
                else
                {
                    // Retrieve the avatar URL based on certain response types. Then cache the new image for future usage.
                    String type = response.getString(Helpers.staticString("type"));
                    // An empty or unknown response type is treated as failure and nothing is
                    // cached.
                    if (Helpers.isEmpty(type))
                    {
                        result = Helpers.staticString("failure");
                        return;
                    }
                    else if (type.equals("user"))
                    {
                        avatarUrl = response.getString(Helpers.staticString("avatar"));
                    }
                    else if (type.equals("avatar"))
                    {
                        avatarUrl = response.getString(Helpers.staticString("url"));
                    }
                    else
                    {
                        result = Helpers.staticString("failure");
                        return;
                    }

                    // The image is cached under its new URL before the buffer is freed, so it can
                    // be found without downloading it again.
                    cache.saveToCache(avatarUrl, avatarDrawable);
                    avatarDrawable.clearBuffer();
                }
            }
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // Make sure we're still running and did not encounter a critical issue.
        if (!_briroto.isStarted())
        {
            return;
        }
        else if (_abortHttp)
        {
            _briroto.getAvatarUploader().uploadingComplete(false, true);
            return;
        }

        // Make sure we were able to communicate with the server.
        if (!isSucceeded())
        {
            // Give up after too many failed attempts.
            if (_failures > 12)
            {
                _briroto.getAvatarUploader().uploadingComplete(false, false);
                abort();
            }

            return;
        }

        // result can be non-null here only because onProcessResponse ran parseResult after a
        // successful call.
        boolean ok = result.equals("ok");
        if (ok)
        {
            avatarImage.setUrl(avatarUrl);
            avatarImage.setDrawable(avatarDrawable);
            avatarImage.setHashCode(hashCode);
        }
        else if (error.equals("oauth_token"))
        {
            _briroto.getAvatarUploader().sessionFailed(accessToken, avatarDrawable, hashCode);
            return;
        }
        // The second flag is the same as the first, so only a success is reported as complete.
        _briroto.getAvatarUploader().uploadingComplete(ok, ok);
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        if (_briroto.isStarted())
        {
            _briroto.getAvatarUploader().uploadingComplete(false, false);
        }
    }

    /**
     * Resets result and error to "failure" first, so a missing root, an empty result or a missing
     * meta.error leaves both non-null.
     */
    private void parseResult(GPrimitive root)
    {
        this.result = Helpers.staticString("failure");
        this.error = Helpers.staticString("failure");
        if (root == null) {
            return;
        }

        String result = root.getString(Helpers.staticString("result"));
        if (Helpers.isEmpty(result)) {
            return;
        }

        this.result = result;
        if (!this.result.equals("ok")) {
            GPrimitive meta = root.get(Helpers.staticString("meta"));
            if (meta != null)
            {
                String error = meta.getString(Helpers.staticString("error"));
                if (!Helpers.isEmpty(error)) {
                    this.error = error;
                }
            }
        }
    }

    private GBrirotoPrivate _briroto;
    private GImageCachePrivate cache;
    private GImagePrivate avatarImage;
    private GDrawablePrivate avatarDrawable;
    private String hashCode;
    private String avatarUrl;

    private String result;
    private String error;

    private boolean sslEnabled;
    private String baseUrl;
    private String accessToken;
}
