package com.briroto.android.hal;

 /**
  * Delivers the result of an account import to the session's listener.
  */
 class AuthResponseTask implements Runnable
{

    final AuthSession owner;

    private String accountName;
    private String accountToken;
    private String accountHost;

    /**
     * Initialize with values for account info.
     * @param name Account name.
     * @param token Authorization token
     * @param host Account host.
     */
    public AuthResponseTask(AuthSession session, String name, String token, String host)
    {
        owner = session;
        accountName = name;
        accountToken = token;
        accountHost = host;
    }

    /**
     * If an account listener is set, it will be called if account information
     * was successfully obtained or with failure otherwise. Cancel is called
     * on the session regardless.
     */
    @Override
    public void run()
    {
        // With no listener set, nothing is reported.
        if (null != owner.accountListener)
        {
            // Name, token and host must all be non-empty. If any is empty, failure is reported
            // with false and 0.
            boolean success = !Helpers.isEmpty(accountName)
                && !Helpers.isEmpty(accountToken)
                && !Helpers.isEmpty(accountHost);

            if (success)
            {
                owner.accountListener.accountImported(accountName, accountToken, accountHost);
            }
            else
            {
                owner.accountListener.failedToImport(false, 0);
            }
            owner.cancel();
        }
    }
}
