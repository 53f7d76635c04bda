/*
 * Runs account setup one operation at a time: create() picks a provider (stored profile, account
 * importer or none) and falls back to a server create request, while login() sends a login
 * request. Every server call goes through runEndpoints, which wraps the endpoints in an ApiBatch
 * inside an AuthRetryRequest and queues it. accountProvider and loginJob together mark an
 * operation in flight, and create() and login() refuse to start while either is set. Results come
 * back through the GAccountListener and GAccountImportListener methods, which clear that state and
 * forward to the registered listener. start() must run before create() or login(), and stop()
 * nulls _briroto so later callbacks are dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

class AccountManagerImpl implements GAccountManager, GAccountImportListener, GAccountListener, ServerPostBase
{
    /**
     * Set by start() and cleared by stop(); every callback tests it so results arriving after
     * stop() are ignored.
     */
    private GBrirotoPrivate _briroto;
    /**
     * Non-null only while a provider chosen by create() is working; failedToCreate uses this to
     * tell a provider failure from a server create failure.
     */
    private GAccountProvider accountProvider;
    /**
     * The job queued by runEndpoints; while non-null it blocks create() and login() until a
     * callback or cancel() clears it.
     */
    private HttpJob          loginJob;
    private GAccountListener accountListener;

    /*package*/ AccountManagerImpl() {
    }

    ////////////////////////////////////  GAccountManager   /////////////////////////////////////////

    @Override
    public void setAccountListener(GAccountListener listener) {
        accountListener = listener;
    }

    /**
     * Returns false and does nothing when an operation is pending; otherwise returns true, even
     * when the provider declines and the call falls back to a plain create request.
     */
    @Override
    public boolean create(String deviceId) {
        // must be no pending account calls
        boolean posted = false;
        if ((accountProvider == null) && (loginJob == null)) {
            GPrimitive account = _briroto.getAccountProfile();
            if (account != null) {
                accountProvider = new AccountProviderImpl(_briroto.getHandler(), account);

            } else if (_briroto.isAccountSharingEnabled()) {
                accountProvider = HalFactory.createAccountImporter(_briroto.getContextHolder().getContext(), _briroto.getHandler(), _briroto.getBaseUrl());

            } else {
                accountProvider = new NullAccountProvider();
            }
            accountProvider.setAccountListener(asImportListener());

            // if we don't have an account, start new account create pass
            if (!accountProvider.create(deviceId)) {
                // Clearing the provider before the fallback means a failure of this create request
                // goes straight to the listener instead of starting another create.
                accountProvider = null;
                startAccountCreate();
            }
            posted = true;
        }
        return posted;
    }

    @Override
    public boolean login(String currentDeviceId, String currentId, String currentPassword) {
        boolean posted = false;
        if ((accountProvider == null) && (loginJob == null)) {
            startLogin(currentId, currentPassword);
            posted = true;
        }
        return posted;
    }

    @Override
    public void cancel() {
        if (accountProvider != null) {
            accountProvider.cancel();
            accountProvider = null;
        }
        loginJob = null;
    }

    ////////////////////////////////////  GAccountListener  /////////////////////////////////////////

    @Override
    public void accountCreated(String accountId, String password) {
        // Callbacks arriving after stop() cleared _briroto are ignored.
        if (_briroto != null) {
            accountProvider = null;
            loginJob = null;
            if (accountListener != null) {
                accountListener.accountCreated(accountId, password);
            }
        }
    }

    @Override
    public void retryAccountCreate(GPrimitive retryAccount) {
        if (_briroto != null) {
            handleAccountPrimitive(retryAccount);
        }
    }

    @Override
    public void failedToCreate(boolean fatal, int increment, GServerError error) {
        if (_briroto != null) {
            // Read before the fields are cleared: a non-fatal failure while a provider was active
            // falls back to a fresh server create, while a fatal failure, or any failure with no
            // provider active, goes to the listener.
            boolean doingImport = (accountProvider != null);
            accountProvider = null;
            loginJob = null;
            if (doingImport && !fatal) {
                startAccountCreate();

            } else if (accountListener != null) {
                accountListener.failedToCreate(fatal, increment, error);
            }
        }
    }

    @Override
    public void loggedIn(String userId, long eventNext) {
        if (_briroto != null) {
            loginJob = null;
            if (accountListener != null) {
                accountListener.loggedIn(userId, eventNext);
            }
        }
    }

    @Override
    public void failedToLogin(int increment, GServerError error) {
        if (_briroto != null) {
            loginJob = null;
            if (accountListener != null) {
                accountListener.failedToLogin(increment, error);
            }
        }
    }

    ////////////////////////////////////  GAccountImportListener  /////////////////////////////////////////

    @Override
    public void batchSucceeded(ApiBatch apiBatch) {
    }

    @Override
    public void batchFailed(ApiBatch apiBatch) {
    }

    @Override
    public void tokenInvalidated(String token) {
    }

    @Override
    public void accountImported(String accountId, String password) {
        accountCreated(accountId, password);
    }

    @Override
    public void accountImported(GPrimitive account) {
        if (_briroto != null) {
            // Clearing the provider first means a failure from the follow-up requests reaches the
            // listener rather than restarting a create.
            accountProvider = null;
            loginJob = null;
            handleAccountPrimitive(account);
        }
    }

    @Override
    public void accountImported(String emailMdn, String displayName, String deviceId) {
        if (_briroto != null) {
            accountProvider = null;
            loginJob = null;
            importAccount(emailMdn, displayName, deviceId);
        }
    }

    @Override
    public void failedToImport(boolean retry, int errors) {
        // The retry flag is passed on as failedToCreate's fatal argument and the error count as
        // its increment.
        failedToCreate(retry, errors, null);
    }

    ////////////////////////////////////  Lifecycle   /////////////////////////////////////////

    @Override
    public void start(GBrirotoPrivate briroto) {
        _briroto = briroto;
    }

    @Override
    public void stop() {
        // cancel() runs while _briroto is still set; the listener is dropped afterwards so nothing
        // more is forwarded.
        cancel();

        accountListener = null;
        _briroto  = null;
    }

    /////////////////////////////  Wrappers around API calls ////////////////////////

    private void startAccountCreate() {
        CreateAccountRequest createAccountRequest = new CreateAccountRequest(_briroto, asAccountListener());
        runEndpoint(createAccountRequest);
    }

    /**
     * Dispatches on the primitive's type string: an empty type fails fatally with increment 4,
     * "account" saves the credentials and logs in, and any other type is sent to the server as a
     * create request.
     */
    private void handleAccountPrimitive(GPrimitive account) {
        String accountType = account.getString(Helpers.staticString("type"));
        if (Helpers.isEmpty(accountType)) {
            failedToCreate(true, 4, null);

        } else if (accountType.equals("account")) {
            // existing account: save it and log in
            String userId          = account.getString(Helpers.staticString("id"));
            String userPassword    = account.getString(Helpers.staticString("password"));
            String userDeviceId    = account.getString(Helpers.staticString("device_id"));
            // Both id and password are required; the device id may be empty and is saved as given.
            if (Helpers.isEmpty(userId) || Helpers.isEmpty(userPassword)) {
                failedToCreate(true, 4, null);

            } else {
                GConfigPrivate configPrivate = _briroto.getConfigPrivate();
                configPrivate.saveCurrentAccount(userId, userPassword);
                configPrivate.saveCurrentDeviceId(userDeviceId);
                startLogin(userId, userPassword);
            }
        } else {
            GVector<GApiEndpoint> endpoints = new GVector<GApiEndpoint>();
            // A pairing account without a code gets a PairingCodeRequest placed ahead of the
            // create request in the same batch; when a code is present only the create request is
            // sent.
            if ((GC.LINKED_ACCOUNT_TYPE_PAIRING().equals(accountType)) && (!account.hasKey(Helpers.staticString("code")))) {
                PairingCodeRequest pairingRequest = new PairingCodeRequest(_briroto, asAccountListener(), account);
                endpoints.addElement(pairingRequest);
            }

            CreateAccountRequest createAccountRequest = new CreateAccountRequest(_briroto, asAccountListener(), account);
            endpoints.addElement(createAccountRequest);
            runEndpoints(endpoints);
        }
    }

    private void importAccount(String userId, String userPassword, String userDeviceId) {
        CreateAccountRequest createAccountRequest = new CreateAccountRequest(_briroto, asAccountListener(), userId, userPassword, userDeviceId);
        runEndpoint(createAccountRequest);
    }

    private void startLogin(String userId, String userPassword) {
        LoginRequest loginRequest = new LoginRequest(_briroto, userId, userPassword, asAccountListener());
        runEndpoint(loginRequest);
    }

    private void runEndpoint(GApiEndpoint endpoint) {
        GVector<GApiEndpoint> endpoints = new GVector<GApiEndpoint>();
        endpoints.addElement(endpoint);
        runEndpoints(endpoints);
    }

    /**
     * Every server call ends here; storing the job in loginJob is what marks the manager busy
     * until a callback or cancel() clears it.
     */
    private void runEndpoints(GVector<GApiEndpoint> endpoints) {
        ApiBatch batch = new ApiBatch(_briroto, asJobCallback(), endpoints);
        loginJob = new AuthRetryRequest(_briroto, batch);
        _briroto.getJobQueue().addJob(loginJob);
    }

    private GAccountImportListener asImportListener() {
        return Helpers.wrapThis(this);
    }

    private GAccountListener asAccountListener() {
        return Helpers.wrapThis(this);
    }

    private ServerPostBase asJobCallback() {
        return Helpers.wrapThis(this);
    }
}
