package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GKeychain;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Briroto Config - contains the configuration parameter, state information and
 * other properties most of which come from the Briroto servers but may also be
 * set by the application.
 */
class ConfigStore implements GConfigPrivate
{
    /**
     * Configuration bits live here.
     */
    private GPrimitive          settings;

    /**
     * Saves and retrieves encrypted information.
     */
    private GKeychain           keychain;

    /**
     * Reference to briroto object.
     */
    private GBrirotoPrivate     _briroto;

    /**
     * The context holder.
     */
    private GContextHolder      contextHolder;

    /**
     * Persists the configuration settings.
     */
    private CacheIndexFile      fileStore               = new CacheIndexFile();

    /**
     * If the fileStore has no data then this is really probably our first launch.
     */
    private boolean             firstLaunch             = false;

    /**
     * Whether or not we have sent the initial ticket.
     */
    private boolean             ticketSent              = true;

    /**
     * Whether or not we think we have linked our Briroto account to other apps.
     */
    private boolean             accountsLinked          = true;

    /**
     * Whether or not we have created private groups on this device.
     */
    private boolean             privateGroups           = true;

    /**
     * Secure storage for device info, accounts and access tokens.
     */
    private GPrimitive          deviceInfo;
    /**
     * Both containers are keyed by prepared base URL. Accounts hold "key", "un" and "psw"; tokens
     * hold "token" and "valid".
     */
    private GPrimitive          accounts;
    private GPrimitive          accessTokens;

    /**
     * Our current base URL.
     */
    private String              baseUrl;

    /**
     * Our client key.
     */
    private String              clientKey;

    /**
     * The name of the container for our keychain data.
     */
    private String              keychainName;

    /**
     * The generated app ID hash.
     */
    private String              appIdHash;

    /**
     * Things we write to the keychain.
     */
    private String              deviceKey;
    /**
     * These are built in load() and must exist before any keychain save or remove.
     */
    private String              accountsKey;
    private String              tokensKey;

    /**
     * List of supported server URLs.
     */
    private GVector<String>     supportedServersCache;

    /**
     * Dispatches config events to listeners.
     */
    private CommonSink          eventSink               = new CommonSink(Helpers.staticString("Config"));

    /**
     * Keychain keys and sharing settings keys.
     */
    private String              deviceKeyName           = Helpers.staticString("briroto_device_v2");
    private String              KEY_ACCOUNTS            = Helpers.staticString("briroto_accounts_v2");
    private String              tokensKeyName           = Helpers.staticString("briroto_tokens_v2");
    private String              shareLocationKey        = Helpers.staticString("g.shareLoc");
    private String              shareSpeedKey           = Helpers.staticString("g.shareSp");

    /**
     * Initialize the default values.
     */
    private void initDefaults() {
        // Build our container and set up default assumptions
        if (settings == null) {
            // This runs only when the file store returned nothing.
            settings = new Primitive(2);
        }
        // make sure the basic keys are in the object
        if (!settings.hasKey(Helpers.staticString("g.label"))) {
            settings.put(Helpers.staticString("g.label"), Helpers.staticString(""));
        }
        // These three flags mirror their settings entries in fields. A missing entry gets true,
        // which is also each field's initial value.
        ticketSent = getOrPutBoolean(Helpers.staticString("g.tkSt"), true);
        accountsLinked  = getOrPutBoolean(Helpers.staticString("g.accLnkd"), true);
        privateGroups   = getOrPutBoolean(Helpers.staticString("g.prGr"), true);

        if (!settings.hasKey(shareLocationKey)) {
            settings.put(shareLocationKey, true);
        }
        if (!settings.hasKey(shareSpeedKey)) {
            settings.put(shareSpeedKey, true);
        }
        if (!settings.hasKey(Helpers.staticString("g.pGrAWa"))) {
            settings.put(Helpers.staticString("g.pGrAWa"), false);
        }
        if (!settings.hasKey(Helpers.staticString("g.tkTrmEn"))) {
            settings.put(Helpers.staticString("g.tkTrmEn"), true);
        }
        if (!settings.hasKey(Helpers.staticString("g.expOnAr"))) {
            settings.put(Helpers.staticString("g.expOnAr"), 1L);
        }
        if (!settings.hasKey(Helpers.staticString("g.expOnArRd"))) {
            settings.put(Helpers.staticString("g.expOnArRd"), 60.0);
        }
        if (!settings.hasKey(Helpers.staticString("g.expOnArRdFlt"))) {
            settings.put(Helpers.staticString("g.expOnArRdFlt"), 300.0);
        }
        if (!settings.hasKey(Helpers.staticString("g.frcGlyProx"))) {
            settings.put(Helpers.staticString("g.frcGlyProx"), false);
        }
        if (!settings.hasKey(Helpers.staticString("g.debug"))) {
            settings.put(Helpers.staticString("g.debug"), false);
        }
        if (!settings.hasKey(Helpers.staticString("g.initProf"))) {
            settings.put(Helpers.staticString("g.initProf"), true);
        }
        if (!settings.hasKey(Helpers.staticString("g.frcRfr"))) {
            settings.put(Helpers.staticString("g.frcRfr"), false);
        }

        if (!settings.hasKey(Helpers.staticString("g.dbgLog"))) {
            // 7 is also what parseLogLevel returns for any name it does not recognise.
            settings.put(Helpers.staticString("g.dbgLog"), 7L);
        }
        if (!settings.hasKey(Helpers.staticString("g.fileLog"))) {
            settings.put(Helpers.staticString("g.fileLog"), 7L);
        }
        if (!settings.hasKey(Helpers.staticString("g.logUrl"))) {
            settings.put(Helpers.staticString("g.logUrl"), StaticConfig.LOG_URL());
        }

        if (!settings.hasKey(Helpers.staticString("g.getRt"))) {
            // 5000 ms is 5 seconds, returned by getGetRate.
            settings.put(Helpers.staticString("g.getRt"), 5000L);
        }

        if (!settings.hasKey(Helpers.staticString("g.mxTktLen"))) {
            // 14400000 ms is 4 hours. It still fits in an int when getMaximumTicketDuration casts
            // it.
            settings.put(Helpers.staticString("g.mxTktLen"), 14400000L);
        }
        if (!settings.hasKey(Helpers.staticString("g.ptRtPrd"))) {
            // 120000 ms is 2 minutes.
            settings.put(Helpers.staticString("g.ptRtPrd"), 120000L);
        }
        if (!settings.hasKey(Helpers.staticString("g.mxNmLen"))) {
            settings.put(Helpers.staticString("g.mxNmLen"), 64L);
        }

        if (!settings.hasKey(Helpers.staticString("g.dirProv"))) {
            // Source 1 is the one provider that setDirectionsProvider accepts without a "data"
            // entry.
            GPrimitive defaultProvider = new Primitive(2);
            defaultProvider.put(Helpers.staticString("src"), 1L);
            settings.put(Helpers.staticString("g.dirProv"), defaultProvider);
        }

        // Make sure we have local containers
        if (accounts == null) {
            // new empty accounts list
            accounts = new Primitive(2);
        }
        if (accessTokens == null) {
            accessTokens = new Primitive(2);
        }
    }

    /**
     * We may need to inspect fields on the device info object or generate stuff
     * so just make sure we've done enough to get working. This is where we
     * communicate with the stored device info.
     */
    private void loadDeviceInfo() {
        // Load up the stored data
        if (deviceInfo == null) {
            // This older entry is keyed without the app ID hash. It is read once, removed, and
            // written back under deviceKey, so later launches find it through load().
            String fileKey = CacheIndexFile.buildKey(keychainName, null, deviceKeyName);
            String rawDeviceInfo = keychain.load(fileKey, true);
            if (Helpers.isEmpty(rawDeviceInfo)) {
                // new empty device info
                deviceInfo = new Primitive(2);
            } else {
                // convert stored data
                deviceInfo = JsonSerializer.toPrimitive(rawDeviceInfo);
                keychain.remove(fileKey, true);     // may as well clear it out
                // Re-save under the current device key.
                saveDeviceInfo();
            }
        }
        // Make sure things set up properly
        if (!deviceInfo.hasKey(Helpers.staticString("id"))) {
            // An id is generated only when missing, so the stored device id stays the same across
            // launches.
            deviceInfo.put(Helpers.staticString("id"), Platform.generateDeviceId());
        }
        if (!deviceInfo.hasKey(Helpers.staticString("push"))) {
            Primitive replacement = new Primitive(2);
            deviceInfo.put(Helpers.staticString("push"), replacement);
        }
    }

    /**
     * makes dealing with savable members easier
     */
    private boolean getOrPutBoolean(String key, boolean defaultVal) {
        // The default is written into settings so it is persisted on the next save. settings must
        // already exist when this is called.
        if (settings.hasKey(key)) {
            return settings.getBool(key);
        } else {
            settings.put(key, defaultVal);
            return defaultVal;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Briroto Public Interface
    ////////////////////////////////////////////////////////////////////////////
    /**
     * The configuration object is used to configure the behavior of Briroto.
     * Set options on the config initially and again any time you want to change
     * existing values.
     *
     */
    @Override
    public void setExpireOnArrival(int value)
    {
        int curr = (int) settings.getLong(Helpers.staticString("g.expOnAr"));
        // The event fires only when the value actually changes, and only after start() has set
        // _briroto.
        if (curr != value) {
            settings.put(Helpers.staticString("g.expOnAr"), value);
            if (null != _briroto) {
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_CONFIG, BrirotoEvents.CONFIG_XOA_CHANGED, null);
            }
        }
    }

    @Override
    public int getExpireOnArrival()
    {
        return (int) settings.getLong(Helpers.staticString("g.expOnAr"));
    }

    @Override
    public void allowLocationSharing(boolean allow) {
        // Unlike setExpireOnArrival, this fires the event even when the value is unchanged.
        settings.put(shareLocationKey, allow);
        if (null != _briroto) {
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_CONFIG, BrirotoEvents.CONFIG_LOCATION_SHARING_CHANGED, null);
        }
    }

    @Override
    public boolean isSharingLocation() {
        return settings.getBool(shareLocationKey);
    }

    @Override
    public void allowSpeedSharing(boolean allow) {
        settings.put(shareSpeedKey, allow);
    }

    @Override
    public boolean isSharingSpeed() {
        return settings.getBool(shareSpeedKey);
    }

    @Override
    public void setAutoWatchPublicGroup(boolean autoWatch)
    {
        settings.put(Helpers.staticString("g.pGrAWa"), autoWatch);
    }

    @Override
    public boolean isPublicGroupAutoWatched()
    {
        return settings.getBool(Helpers.staticString("g.pGrAWa"));
    }

    @Override
    public void setTrackTrimmingEnabled(boolean trim)
    {
        settings.put(Helpers.staticString("g.tkTrmEn"), trim);
    }

    @Override
    public boolean isTrackTrimmingEnabled()
    {
        return settings.getBool(Helpers.staticString("g.tkTrmEn"));
    }

    @Override
    public long getTrackTrimLength()
    {
        // With trimming on, 600000 ms (10 minutes) is kept. With it off, 604800000 ms (7 days) is
        // kept.
        return isTrackTrimmingEnabled() ?
            600000L :
            604800000L;
    }

    @Override
    public long getInviteLifetime()
    {
        // Invites last for 2 days
        return 172800000L;
    }

    @Override
    public int getMaximumTicketDuration()
    {
        return (int) settings.getLong(Helpers.staticString("g.mxTktLen"));
    }

    @Override
    public int getPostRatePeriod()
    {
        return (int) settings.getLong(Helpers.staticString("g.ptRtPrd"));
    }

    @Override
    public int getMaximumNicknameLength()
    {
        return (int) settings.getLong(Helpers.staticString("g.mxNmLen"));
    }

    @Override
    public long getAccountCreationTime() {
        return settings.getLong(Helpers.staticString("g.accCrtd"));
    }

    @Override
    public void setDebug(boolean debug)
    {
        settings.put(Helpers.staticString("g.debug"), debug);
    }

    @Override
    public GPrimitive getContents()
    {
        // This returns the live settings object, so changes made by callers go straight into the
        // stored configuration.
        return settings;
    }

    @Override
    public boolean isDebug()
    {
        return settings.getBool(Helpers.staticString("g.debug"));
    }

    @Override
    public String getDeviceId()
    {
        return deviceInfo.getString(Helpers.staticString("id"));
    }

    @Override
    public boolean setDirectionsProvider(GPrimitive directionsProvider) {
        if (directionsProvider != null) {
            // Source 1 needs no data. Source 3 needs "data" with both "app_id" and "app_code", and
            // source 4 needs "data" with "provider". Any other source, or missing data, returns
            // false and leaves the stored provider as it was.
            switch ((int) directionsProvider.getLong(Helpers.staticString("src"))) {
                case 3: {
                    GPrimitive heredata = directionsProvider.get(Helpers.staticString("data"));
                    if (heredata == null || !heredata.hasKey(Helpers.staticString("app_id")) || !heredata.hasKey(Helpers.staticString("app_code"))) {
                        return false;
                    }
                    break;
                }
                case 4: {
                    GPrimitive osrmdata = directionsProvider.get(Helpers.staticString("data"));
                    if (osrmdata == null || !osrmdata.hasKey(Helpers.staticString("provider"))) {
                        return false;
                    }
                    break;
                }
                case 1:
                    break;
                default:
                    return false;
            }
            // Unlike most setters here, this one persists at once instead of waiting for save().
            settings.put(Helpers.staticString("g.dirProv"), directionsProvider);
            saveSettings();
            return true;
        }
        return false;
    }

    @Override
    public GPrimitive getDirectionsProvider()
    {
        return settings.get(Helpers.staticString("g.dirProv"));
    }

    ////////////////////////////////////////////////////////////////////////////
    // GConfigPrivate implementation
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Hold on to our reference to Briroto and do whatever else is required.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        // Make sure we remember we've launched
        if (firstLaunch) {
            // Writing the config now makes fileStore.hasData() true on the next load. firstLaunch
            // itself is not reset, so isFirstLaunch() stays true for this whole session.
            save();
        }
    }

    /**
     * Stop whatever needs to be stopped once Briroto stops.
     */
    @Override
    public void stop()
    {
        if (null != _briroto) {
            // Everything is flushed before the file store is stopped. Clearing _briroto makes a
            // second stop() a no-op, and it also silences the setters that fire events.
            save();
            fileStore.stop();
            _briroto = null;
        }
    }

    /**
     * Loads the settings file and the keychain data.
     * @param contextHolder The context holder.
     * @param keychainName The name of the keychain.
     * @param baseUrl The base url prepared for token use.
     * @param clientKey The current client key.
     */
    @Override
    public void load(GContextHolder contextHolder, String keychainName, String baseUrl, String clientKey)
    {
        this.contextHolder  = contextHolder;
        this.keychainName   = keychainName;
        this.baseUrl        = UrlParser.prepareBaseUrlConfig(baseUrl);
        this.clientKey      = clientKey;

        // compute the app ID hash key
        appIdHash = hashAppId(contextHolder);

        // Set up our configuration file and prepare to load from disk
        fileStore.open(this.contextHolder, this.keychainName, null, Helpers.staticString("config_v2"));

        // We are first launch if our stored data is empty
        firstLaunch = !fileStore.hasData();

        // Connect to fileStore and start loading
        settings = fileStore.load();

        // Get ready to save/load keychain stuff
        deviceKey   = CacheIndexFile.buildKey(keychainName, appIdHash, deviceKeyName);
        // The accounts key omits appIdHash, so every app sharing this keychain name sees the same
        // accounts. The device and token keys include the hash and stay per app.
        accountsKey = CacheIndexFile.buildKey(keychainName, null, KEY_ACCOUNTS);
        tokensKey   = CacheIndexFile.buildKey(keychainName, appIdHash, tokensKeyName);
        keychain    = HalFactory.openKeychain(this.contextHolder.getContext(), keychainName);

        // A missing or empty keychain entry leaves the container null here. initDefaults then
        // replaces null accounts and tokens with empty containers, and loadDeviceInfo tries the
        // older device key before creating a fresh device record.
        if (!firstLaunch) {
            // Start restoring stuff
            String rawDeviceInfo = keychain.load(deviceKey, true);
            deviceInfo = Helpers.isEmpty(rawDeviceInfo) ? null : JsonSerializer.toPrimitive(rawDeviceInfo);
            String rawAccounts = keychain.load(accountsKey, false);
            accounts = Helpers.isEmpty(rawAccounts) ? null : JsonSerializer.toPrimitive(rawAccounts);
            String rawAccessTokens = keychain.load(tokensKey, true);
            accessTokens = Helpers.isEmpty(rawAccessTokens) ? null : JsonSerializer.toPrimitive(rawAccessTokens);
        } else {
            // On first launch, keychain entries left from an earlier install are removed and all
            // three containers start empty. deviceInfo is then non-null, so loadDeviceInfo skips
            // the older key and only adds "id" and "push".
            wipeAccounts();
        }

        // Ensure empty or missing settings get added with defaults
        initDefaults();

        // Make sure things get saved up properly
        loadDeviceInfo();
    }

    /**
     * Saves everything. This is for callers outside our component to save
     * everything. Most of the times, this should use a more fine-tuned approach.
     */
    @Override
    public void save()
    {
        saveSettings();
        saveDeviceInfo();
        saveAccounts();
        saveAccessTokens();
    }

    /**
     * Save the settings to the file store.
     */
    private void saveSettings()
    {
        fileStore.save(settings);
    }

    /**
     * Save the device info.
     */
    private void saveDeviceInfo()
    {
        keychain.save(deviceKey, JsonSerializer.toString(deviceInfo), true);
    }

    /**
     * Save the accounts.
     */
    private void saveAccounts()
    {
        keychain.save(accountsKey, JsonSerializer.toString(accounts), false);
    }

    /**
     * Save the access tokens.
     */
    private void saveAccessTokens()
    {
        keychain.save(tokensKey, JsonSerializer.toString(accessTokens), true);
    }

    /**
     * Computes the SHA-1 hash of the application ID.
     * @return A string representing the application ID, hashed
     */
    public static String hashAppId(GContextHolder contextHolder) {
        // The resulting hash is part of deviceKey and tokensKey, which makes those entries per
        // app.
        String deriver = Platform.getAppId(contextHolder.getContext());
        return Platform.sha1(deriver);
    }

    /**
     * Deletes the config file from the given directory.
     * @param directory The directory for the file.
     * @param keychainName The name of the keychain.
     */
    public static void deleteConfigFile(GDirectory directory, String keychainName)
    {
        // The file name must match the "config_v2" name that load() opens.
        directory.deleteFile(CacheIndexFile.buildFileName(keychainName, Helpers.staticString("config_v2")));
    }

    /**
     * Holds onto whether we are first launch.
     * @return true if the file store was empty when starting up, false otherwise.
     */
    @Override
    public boolean isFirstLaunch()
    {
        return firstLaunch;
    }

    /**
     * Records whether we have sent a ticket up to Briroto.
     * @param ticketSent whether we have sent this account a ticket.
     */
    @Override
    public void setTicketSent(boolean ticketSent) {
        // The flag is saved and the event fired only on a real change.
        if (ticketSent != this.ticketSent) {
            this.ticketSent = ticketSent;
            settings.put(Helpers.staticString("g.tkSt"), this.ticketSent);
            saveSettings();
            if (null != _briroto) {
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_CONFIG, BrirotoEvents.CONFIG_TICKET_SENT_CHANGED, null);
            }
        }
    }

    /**
     * If we thought we sent a ticket up properly.
     * @return true if we think we sent a ticket, false otherwise.
     */
    @Override
    public boolean hasTicketBeenSent() {
        return ticketSent;
    }

    /**
     * Whether this account is linked to others.
     * @param accountsLinked whether this account is linked to others.
     */
    @Override
    public void setAccountsLinked(boolean accountsLinked) {
        // The flag is saved and the event fired only on a real change.
        if (accountsLinked != this.accountsLinked) {
            this.accountsLinked = accountsLinked;
            settings.put(Helpers.staticString("g.accLnkd"), this.accountsLinked);
            saveSettings();
            if (null != _briroto) {
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_CONFIG, BrirotoEvents.CONFIG_ACCOUNTS_LINKED_CHANGED, null);
            }
        }
    }

    /**
     * Whether this account is linked to others.
     * @return true if we think the accounts are linked, false otherwise.
     */
    @Override
    public boolean areAccountsLinked() {
        return accountsLinked;
    }

    /**
     * Set the account creation time.
     * @param accountCreationTime The new account creation time.
     */
    @Override
    public void setAccountCreationTime(long accountCreationTime) {
        settings.put(Helpers.staticString("g.accCrtd"), accountCreationTime);
    }

    /**
     * Whether this account has private groups on this device.
     * @param privateGroups whether this account has private groups on this device.
     */
    @Override
    public void setPrivateGroups(boolean privateGroups) {
        // The flag is saved only on a real change, and no event is fired.
        if (privateGroups != this.privateGroups) {
            this.privateGroups = privateGroups;
            settings.put(Helpers.staticString("g.prGr"), this.privateGroups);
            saveSettings();
        }
    }

    /**
     * Whether there are private groups at all on this device.
     * @return true if there are private groups on this device, false otherwise.
     */
    @Override
    public boolean hasPrivateGroups() {
        return privateGroups;
    }

    /**
     * Disables the current instance for the current app version.
     */
    @Override
    public void disableInstance()
    {
        GPrimitive disabled = new Primitive(2);
        disabled.put(Helpers.staticString("ts"), _briroto.getTime());
        disabled.put(Helpers.staticString("av"), Platform.getAppVersion(_briroto.getContextHolder().getContext()));
        disabled.put(Helpers.staticString("pv"), _briroto.getApiVersion());
        settings.put(Helpers.staticString("g.instDsbld"), disabled);
        saveSettings();
    }

    /**
     * Checks if the current instance has been disabled for the current app version.
     * @return true if current instance is disabled
     */
    @Override
    public boolean isInstanceDisabled()
    {
        GPrimitive disabled = settings.get(Helpers.staticString("g.instDsbld"));
        if (disabled != null) {
            // A disabled record applies only to the app version that wrote it. After an upgrade it
            // is removed, saved, and the instance counts as enabled. Only "av" is compared, not
            // "ts" or "pv".
            if (!Helpers.safeEquals(disabled.getString(Helpers.staticString("av")), Platform.getAppVersion(_briroto.getContextHolder().getContext()))) {
                settings.remove(Helpers.staticString("g.instDsbld"));
                saveSettings();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the account details for a given base URL.
     * @param baseUrl The base URL for the account.
     * @param clientKey The client key to save.
     * @param username The account's username.
     * @param password The account's password.
     */
    @Override
    public void saveAccount(String baseUrl, String clientKey, String username, String password)
    {
        // need to cleanup the base URL before assigning it
        String cleaned = UrlParser.cleanupBaseUrl(baseUrl);
        // If cleanupBaseUrl returns null, nothing is stored. Cleaning and then preparing yields
        // the same key form that getAccount and load() use, so lookups match.
        if (cleaned != null) {
            String tokenized = UrlParser.prepareBaseUrlConfig(cleaned);
            storeAccount(tokenized, clientKey, username, password);
        }
    }

    /**
     * Returns the account details for a given base URL.
     * @param baseUrl The base URL for the account.
     * @return A Primitive with relevant client info, or null otherwise
     */
    @Override
    public GPrimitive getAccount(String baseUrl)
    {
        String cleaned = UrlParser.cleanupBaseUrl(baseUrl);
        return cleaned == null ? null : getAccountForUrl(UrlParser.prepareBaseUrlConfig(cleaned));
    }

    /**
     * Stores the account details for the current server.
     * @param username The account's username.
     * @param password The account's password.
     */
    @Override
    public void saveCurrentAccount(String username, String password)
    {
        // baseUrl was already prepared in load(), so it is used as is.
        storeAccount(baseUrl, clientKey, username, password);
    }

    /**
     * Gets the account details for the current server.
     * @return A Primitive with relevant client info, or null otherwise
     */
    @Override
    public GPrimitive getCurrentAccount()
    {
        return getAccountForUrl(baseUrl);
    }

    /**
     * Saves the current device ID.
     * @param deviceId The device ID
     */
    @Override
    public void saveCurrentDeviceId(String deviceId)
    {
        if (!Helpers.isEmpty(deviceId) || null == deviceInfo) {
            deviceInfo.put(Helpers.staticString("id"), deviceId);
            saveDeviceInfo();
        }
    }

    /**
     * Stores an account into the key store.
     * @param url The base url.
     * @param clientKey The client key.
     * @param username The account's username.
     * @param password The account's password.
     */
    private void storeAccount(String url, String clientKey, String username, String password)
    {
        GPrimitive account = new Primitive(2);
        account.put(Helpers.staticString("key"), clientKey);
        account.put(Helpers.staticString("un"), username);
        account.put(Helpers.staticString("psw"), password);
        // Any earlier account for this URL is replaced, and the change is saved at once.
        accounts.put(url, account);
        saveAccounts();
    }

    /**
     * Returns the stored account primitive for a particular base URL.
     * @param baseUrl The URL to look up.
     * @return A Primitive with relevant client info, or null otherwise
     */
    public GPrimitive getAccountForUrl(String baseUrl)
    {
        return null == accounts ? null : accounts.get(baseUrl);
    }

    /**
     * Reads the accounts straight from the given keychain and returns the one
     * for the given base URL.
     */
    @Override
    public GPrimitive getAccount(GContextHolder contextHolder, String keychainName, String baseUrl)
    {
        // This reads the accounts straight from the keychain, without needing load(). It replaces
        // contextHolder, accountsKey and the in-memory accounts, and it returns null when the
        // stored entry is empty.
        this.contextHolder = contextHolder;
        accountsKey = CacheIndexFile.buildKey(keychainName, null, KEY_ACCOUNTS);
        GKeychain keychain = HalFactory.openKeychain(this.contextHolder.getContext(), keychainName);
        String rawAccounts = keychain.load(accountsKey, false);
        if (!Helpers.isEmpty(rawAccounts)) {
            accounts = JsonSerializer.toPrimitive(rawAccounts);
            if (null != accounts) {
                return getAccount(baseUrl);
            }
        }
        return null;
    }

    /**
     * Returns all stored accounts.
     * @return All stored accounts keyed by base URL.
     */
    @Override
    public GPrimitive getAccounts()
    {
        return accounts;
    }

    /**
     * Wipes all accounts.
     */
    @Override
    public void wipeAccounts()
    {
        keychain.remove(deviceKey, true);
        keychain.remove(accountsKey, false);
        keychain.remove(tokensKey, true);

        // After a wipe, deviceInfo has no "id" or "push" entry until loadDeviceInfo runs. In
        // load() that happens straight afterwards. This method needs keychain and the three keys,
        // which load() builds first.
        deviceInfo      = new Primitive(2);
        accounts        = new Primitive(2);
        accessTokens    = new Primitive(2);
    }

    /**
     * Saves an access token keyed by the current base URL.
     * @param token The token to save.
     * @param validUntil The validity of the token in milliseconds.
     */
    @Override
    public void saveAccessToken(String token, long validUntil)
    {
        GPrimitive store = new Primitive(2);
        store.put(Helpers.staticString("token"), token);
        store.put(Helpers.staticString("valid"), validUntil);
        // Any earlier token for the same base URL is replaced, and the change is written to the
        // keychain straight away.
        accessTokens.put(baseUrl, store);
        saveAccessTokens();
    }

    /**
     * Fetches unexpired access tokens for the current base URL.
     * @return The token or null if none exists.
     */
    @Override
    public String getAccessToken()
    {
        String ret = null;
        GPrimitive store = accessTokens.get(baseUrl);
        if (store != null) {
            long validUntil = store.getLong(Helpers.staticString("valid"));
            // A token whose "valid" equals the current time is still returned. Expired tokens are
            // removed and the removal is saved, so the method returns null.
            if (validUntil < _briroto.getTime()) forgetAccessToken();   // removes the token if no longer valid
            else ret = store.getString(Helpers.staticString("token"));
        }
        return ret;
    }

    /**
     * Removes an access token.
     */
    @Override
    public void forgetAccessToken()
    {
        accessTokens.remove(baseUrl);
        saveAccessTokens();
    }

    /**
     * Saves the list of supported servers to the config.
     * @param serverList The array/map to hold on to.
     */
    @Override
    public void setSupportedServers(GPrimitive serverList) {
        // Store up a primitive containing base URL to server list
        GPrimitive iurls = settings.get(Helpers.staticString("g.iurls"));
        if (null == iurls) {
            iurls = new Primitive(2);
            settings.put(Helpers.staticString("g.iurls"), iurls);
        }
        // Lists are kept per base URL. This changes settings in memory only; they reach disk on
        // the next saveSettings or save().
        iurls.put(baseUrl, serverList);
        // Reset the cache
        supportedServersCache = null;
    }

    /**
     * Builds and returns a supported URLs array composed partially of the list
     * of supported servers and partially from our known list of URL schemes.
     * @return The cached array of supported URLs.
     */
    @Override
    public GArray<String> getSupportedServersAndSchemes() {
        // Only do this once.
        if (null == supportedServersCache) {
            GVector<String> urls = new GVector<String>();
            GPrimitive iurls = settings.get(Helpers.staticString("g.iurls"));
            GPrimitive servers = null == iurls ? null : iurls.get(baseUrl);
            if (null == servers) {
                urls.addElement(Helpers.staticString("briroto.com/"));
                urls.addElement(Helpers.staticString("briroto.me/"));
            } else {
                String slash = Helpers.staticString("/");
                Enumeration<String> keys = servers.getKeys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    // Keys are normalised to end in a slash, so "host" becomes "host/" while
                    // "host/" stays the same. The default hosts already follow that form.
                    if (!key.endsWith(slash)) {
                        key = key + slash;
                    }
                    urls.addElement(key);
                }
            }
            // Add our URL schemes.
            urls.addElement(Helpers.staticString("briroto:"));
            urls.addElement(Helpers.staticString("briroto2:"));
            urls.addElement(Helpers.staticString("briroto3:"));
            urls.addElement(Helpers.staticString("briroto4:"));
            // And save it for later
            supportedServersCache = urls;
        }
        return supportedServersCache;
    }

    /**
     * Uses the server-provided list of supported URLs in order to determine if
     * the URL encompassed by our base URL is included in that list.
     * @param url The url to look for, previously validated.
     * @return true if this URL is supported, false otherwise.
     */
    @Override
    public boolean isServerSupported(String url) {
        // Check for valid parameters.
        boolean supported = true;
        // Before load(), or with an empty URL, every server counts as supported.
        if (Helpers.isEmpty(url) || null == settings || null == baseUrl) return supported;

        // Look up the URL.. if there is no map, presume all servers are supported.
        GPrimitive iurls = settings.get(Helpers.staticString("g.iurls"));
        if (null != iurls) {
            GPrimitive nicksList = iurls.get(baseUrl);
            // A missing or empty list for baseUrl also means every server is supported. Otherwise
            // the URL must match a key exactly, with none of the slash normalisation used when
            // building the supported list.
            if (null != nicksList && nicksList.size() != 0) {
                supported = nicksList.hasKey(url);
            }
        }

        return supported;
    }

    /**
     * Saves the push/device token for the device we're on.
     * @param token The token to save for the push.
     */
    @Override
    public void saveRegistrationToken(String token) {
        GPrimitive push = deviceInfo.get(Helpers.staticString("push"));
        // The token is written only if the "push" container exists. Its timestamp comes from
        // Concurrent.getTime(), the same clock getRegistrationToken checks it against.
        if (null != push) {
            GPrimitive packet = new Primitive(2);
            packet.put(Helpers.staticString("ts"), Concurrent.getTime());
            packet.put(Helpers.staticString("id"), token);
            packet.put(Helpers.staticString("ver"), getAppVersionKey());
            push.put(baseUrl, packet);
            saveDeviceInfo();
        }
    }

    /**
     * Returns the stored registration token for this device and app if one
     * exists, matches the app version and is less than a week old. Otherwise,
     * remove what we have and return null.
     * @return The token stored, null otherwise.
     */
    @Override
    public String getRegistrationToken()
    {
        // Start at null
        String prnId = null;
        // Look up what we might have
        GPrimitive push = deviceInfo.get(Helpers.staticString("push"));
        // Tokens are stored per base URL inside deviceInfo's "push" container, which
        // loadDeviceInfo always creates.
        GPrimitive pushUrl = push.get(baseUrl);
        if (null != pushUrl) {
            // The token must belong to the app version we are running.
            if (!Helpers.safeEquals(getAppVersionKey(), pushUrl.getString(Helpers.staticString("ver")))) {
                push.remove(baseUrl);
                saveDeviceInfo();
            } else {
                long time = pushUrl.getLong(Helpers.staticString("ts"));
                // Then we check if it has been a week
                if (time + 604800000L < Concurrent.getTime()) {
                    push.remove(baseUrl);
                    saveDeviceInfo();
                } else {
                    prnId = pushUrl.getString(Helpers.staticString("id"));
                }
            }
        }
        return prnId;
    }

    /**
     * Returns the current application version, encoded for use as a file name.
     * @return The encoded application version.
     */
    private String getAppVersionKey() {
        // The encoded version is what gets stored and compared as "ver" for push tokens.
        return Helpers.filenameEncode(Platform.getAppVersion(contextHolder.getContext()));
    }

    /**
     * Sets the label for the device.
     * @param label The string label name.
     */
    @Override
    public void setLabel(String label)
    {
        // Like most setters here, this changes settings in memory only. It reaches disk on the
        // next save() or saveSettings.
        settings.put(Helpers.staticString("g.label"), label);
    }

    /**
     * Retrieves the label for the device.
     * @return The string label name.
     */
    @Override
    public String getLabel()
    {
        return settings.getString(Helpers.staticString("g.label"));
    }

    /**
     * Saves a special "viewer token" for this account.
     * @param token The token string itself.
     */
    @Override
    public void setViewerToken(String token)
    {
        settings.put(Helpers.staticString("g.viewer"), token);
    }

    /**
     * Retrieves the viewer token for this account.
     * @return The viewer token itself.
     */
    @Override
    public String getViewerToken()
    {
        return settings.getString(Helpers.staticString("g.viewer"));
    }

    /**
     * Any name not listed, including an empty string, maps to 7, the same value as the defaults
     * for "g.dbgLog" and "g.fileLog". Matching ignores case. level must not be null, or
     * equalsIgnoreCase throws.
     */
    private static long parseLogLevel(String level) {
        if (level.equalsIgnoreCase("info"))
            return Debug.INFO;
        else if (level.equalsIgnoreCase("dump"))
            return Debug.DUMP;
        else if (level.equalsIgnoreCase("notice"))
            return Debug.NOTICE;
        else if (level.equalsIgnoreCase("warning"))
            return Debug.WARNING;
        else if (level.equalsIgnoreCase("error"))
            return Debug.ERROR;
        else if (level.equalsIgnoreCase("critical"))
            return Debug.CRITICAL;
        else
            return Debug.NONE;
    }

    @Override
    public long getDebugLevel()
    {
        return settings.getLong(Helpers.staticString("g.dbgLog"));
    }

    /**
     * Sets the debug log level.
     * @param level The level name.
     */
    @Override
    public void setDebugLevel(String level)
    {
        long debugLevel = parseLogLevel(level);
        settings.put(Helpers.staticString("g.dbgLog"), debugLevel);
    }

    @Override
    public long getFileLevel()
    {
        return settings.getLong(Helpers.staticString("g.fileLog"));
    }

    /**
     * Sets the file log level.
     * @param level The level name.
     */
    @Override
    public void setFileLevel(String level)
    {
        long fileLevel = parseLogLevel(level);
        settings.put(Helpers.staticString("g.fileLog"), fileLevel);
    }

    /**
     * Saves the new URL to post upload a log file to.
     * @param url The new URL string.
     */
    @Override
    public void setLogUrl(String url)
    {
        settings.put(Helpers.staticString("g.logUrl"), url);
    }

    /**
     * Returns the URL to post upload a log file to.
     * @return The URL string itself.
     */
    @Override
    public String getLogUrl()
    {
        return settings.getString(Helpers.staticString("g.logUrl"));
    }

    /**
     * Returns the get rate in milliseconds.
     * @return The get rate.
     */
    @Override
    public long getGetRate() {
        return settings.getLong(Helpers.staticString("g.getRt"));
    }

    @Override
    public void setMaximumTicketDuration(int value)
    {
        settings.put(Helpers.staticString("g.mxTktLen"), value);
    }

    @Override
    public void setPostRatePeriod(int value)
    {
        settings.put(Helpers.staticString("g.ptRtPrd"), value);
    }

    @Override
    public void setMaximumNicknameLength(int value)
    {
        settings.put(Helpers.staticString("g.mxNmLen"), value);
    }


    @Override
    public void setForceRefresh(boolean force)
    {
        settings.put(Helpers.staticString("g.frcRfr"), force);
    }

    @Override
    public boolean shouldForceRefresh()
    {
        return settings.getBool(Helpers.staticString("g.frcRfr"));
    }

    @Override
    public boolean useBrirotoProximity() {
        // Proximity is used when forced by the setting, or whenever the platform reports its own
        // proximity as unreliable.
        return settings.getBool(Helpers.staticString("g.frcGlyProx")) || !HalFactory.isProximityReliable(contextHolder.getContext());
    }

    @Override
    public void setAdvancedXoaProfile(GPrimitive prof)
    {
        if (null == prof) {
            settings.remove(Helpers.staticString("g.advXoaPrf"));
        } else {
            settings.put(Helpers.staticString("g.advXoaPrf"), prof);
        }
        if (null != _briroto) {
            // This fires the same event value as setExpireOnArrival.
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_CONFIG, BrirotoEvents.CONFIG_XOA_CHANGED, null);
        }
    }

    @Override
    public GPrimitive getAdvancedXoaProfile()
    {
        return settings.get(Helpers.staticString("g.advXoaPrf"));
    }

    /**
     * This is most useful when working with GListening and OnEvent.
     * @param listener The new listener to add to this GEventSink implementer.
     * @return true if successfully added to the listeners, false otherwise.
     */
    @Override
    public boolean addListener(GEventListener listener)
    {
        return eventSink.addListener(listener);
    }

    /**
     *
     * @param listener The GEventListener object to remove.
     * @return false if the listener was not removed successfully, true otherwise.
     */
    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    /**
     * What to call in trying to get the listeners.
     * @return The list of GEventListener objects held by this GEventSink implementation.
     */
    @Override
    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    /**
     * Sends out an event.
     * @param target The Briroto object the event concerns.
     * @param type The eventType.
     * @param value The eventValue.
     * @param extra Extra event data.
     */
    @Override
    public void eventsOccurred(GBriroto target, int type, int value, Object extra)
    {
        eventSink.eventsOccurred(Helpers.wrapThis(this), target, type, value, extra);
    }

    /**
     * Search our map.
     * @param id The context id we want context for.
     * @return true if we hold context for this id, false otherwise.
     */
    @Override
    public boolean hasContext(long id)
    {
        return eventSink.hasContext(id);
    }

    /**
     * Assign some context to a given context id.
     * @param id The context id we want to associate.
     * @param context The object we want to hold on to.
     */
    @Override
    public void associateContext(long id, Object context)
    {
        eventSink.associateContext(id, context);
    }

    /**
     * Return the context we must hold for this id.
     * @param id The context id we want the object for.
     * @return The object, null means nothing saved for this context id.
     */
    @Override
    public Object getContext(long id)
    {
        return eventSink.getContext(id);
    }

    /**
     * Erase the context for an id if there is any.
     * @param id The context id we want to map to an object.
     */
    @Override
    public void clearContext(long id)
    {
        eventSink.clearContext(id);
    }

    /**
     * Return an Enumeration<Long> with the keys to our map.
     * @return The current set of keys for our table.
     */
    @Override
    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

    /**
     * Derives the context of the given event sink.
     * @param forWhom The event sink to derive context from.
     */
    @Override
    public void deriveContext(GEventSink forWhom)
    {
        eventSink.deriveContext(forWhom);
    }
}
