package com.briroto.android.lib;

class AuthRetryRequest extends ApiBatchJob
{
    /**
     * Each retry delay is 2.5 times the previous one.
     */
    public static double getBackoffMultiplier()
    {
        return 2.5;
    }

    public AuthRetryRequest(GBrirotoPrivate briroto, ApiBatch bundle)
    {
        // Initialize base class
        super(briroto, bundle);

        // Set the appropriate server
        baseUrl = briroto.getServerPost().getAuthUrl();

        // And apply exponential backoff
        _backOffPolicy.setMultiplier(getBackoffMultiplier());
    }
}
