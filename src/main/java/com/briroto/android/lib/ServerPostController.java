/*
 * Queues API endpoints and buffered location points and sends them to the server in batches
 * through the job queue, while driving login. authenticate uses a saved token, a stored login, or
 * account creation via GAccountManager, and the listener callbacks move authState until
 * onAuthenticated makes the first post. doPost gathers ticket, group and location endpoints into
 * pendingEndpoints; startBatch wraps up to 16 of them in an ApiBatch submitted as a BatchPostJob.
 * currentJob marks a post in flight until batchSucceeded or batchFailed calls restoreBatch, which
 * puts unsent endpoints back at the front. start must run first, since most methods dereference
 * _briroto and config.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class ServerPostController implements GAccountListener, GServerPost, ServerPostBase, AccessTokenCollector
{
    private GNetworkManager            networkManager;
    private GBrirotoPrivate            _briroto;
    private GConfigPrivate            config;
    /**
     * Endpoints waiting to be sent; startBatch takes up to 16 at a time and restoreBatch puts
     * returned ones back in front.
     */
    private GVector<GApiEndpoint>    pendingEndpoints;
    /**
     * True while endpoints held back from a split or returned batch are still queued; doPost then
     * adds no new ticket, group or location work.
     */
    private boolean                    endpointBatchPending;
    /**
     * True after doPost sent only the first 610 buffered locations; the next post sends the rest
     * and skips ticket and group endpoints.
     */
    private boolean                    locationsPartiallyUploaded;
    private GTrackPrivate            locationBuffer;
    private boolean                    sslEnabled;
    /**
     * postRunnable is the reusable delayed post that cancelScheduledPost cancels; scheduledPost is
     * the one-off immediate post from schedulePost and stays non-null until doPost runs.
     */
    private Runnable                postRunnable;
    private Runnable                scheduledPost;
    private long                    lastPostTime;
    /**
     * configuredPostRate is the caller's limit in milliseconds; postRate is the interval in use,
     * set by updatePostRate.
     */
    private int                        configuredPostRate;
    private int                        postRate;
    /**
     * Bitmask of platform events collected by rememberEvents and flushed by sendEvents.
     */
    private int                        pendingEvents;
    /**
     * Set to 2 while create or login is in flight, 3 once authenticated, 4 after failure and 1
     * when authentication may start.
     */
    private int                        authState;
    /**
     * Non-null while a batch job is outstanding; isPosting reads it.
     */
    private HttpJob                    currentJob;
    private String                    authUrl;
    private String                    serverBaseUrl;
    private String                    userAgent;
    private String                    userName;
    private String                    password;
    private String                    accessToken;
    private GAccountManager            accountManager;

    public ServerPostController()
    {
        pendingEndpoints = new GVector<GApiEndpoint>(16);
        endpointBatchPending = false;
        locationsPartiallyUploaded = false;
        locationBuffer = new LocationBuffer();
        sslEnabled = true;
        postRunnable = null;
        scheduledPost = null;
        lastPostTime = 0;
        configuredPostRate = 30000;
        postRate = 30000;
        pendingEvents = 0;
        // Starts in state 1 with both rates at 30 seconds; nothing can post until start supplies
        // _briroto.
        authState = 1;
        currentJob = null;
        userName = null;
        password = null;
        accessToken = null;
        accountManager = null;
    }

    /* GModule functions */
    public void start(GBrirotoPrivate briroto, GPrimitive settings)
    {
        _briroto = briroto;
        networkManager = _briroto.getNetworkManager();
        config = (GConfigPrivate)_briroto.getConfig();
        authUrl = UrlParser.prepareAuthUrlServer(_briroto.getBaseUrl());
        serverBaseUrl = UrlParser.prepareBaseUrlServer(_briroto.getBaseUrl());
        userAgent = GlobalSettings.buildQuery(_briroto.getContextHolder());
        postRunnable = new PostRunnable(this.asServerPost());
        // Starting the clock here makes the first elapsed-time checks measure from start rather
        // than from zero.
        lastPostTime = Concurrent.getTime();

        if (null != settings)
        {
            userName = settings.getString(Helpers.staticString("un"));
            password = settings.getString(Helpers.staticString("psw"));
            // If the stored key differs from the current API key, the credentials are saved again
            // and the stored access token is dropped, forcing a fresh login. Otherwise the saved
            // token is reused.
            if (!Helpers.safeEquals(settings.getString(Helpers.staticString("key")), _briroto.getApiKey()))
            {
                config.saveCurrentAccount(userName, password);
                config.forgetAccessToken();
            }
            else
            {
                accessToken = config.getAccessToken();
            }
        }

        accountManager = new AccountManagerImpl();
        // The account manager reports results through the GAccountListener methods below.
        accountManager.setAccountListener(this.asAccountListener());
        accountManager.start(_briroto);
    }

    public void stop()
    {
        accountManager.stop();
        accountManager = null;

        // This must run before postRunnable is nulled, because cancelScheduledPost returns early
        // when postRunnable is null.
        cancelScheduledPost();
        postRunnable = null;
        clearScheduledPost();
        currentJob = null;
        _briroto = null;
        config = null;
        networkManager = null;
        accessToken = null;
    }

    public void setActive(boolean active)
    {
        // In background mode 2 the delayed-post runnable is kept whether or not the instance is
        // active.
        if (2 != Concurrent.getBackgroundMode())
        {
            if (active)
            {
                postRunnable = new PostRunnable(this.asServerPost());
            }
            else
            {
                // Cancelling first and then dropping postRunnable makes later schedulePostDelayed
                // and cancelScheduledPost calls no-ops until it is recreated.
                cancelScheduledPost();
                postRunnable = null;
            }
        }

        // On reactivation, if the configuration no longer holds a token, authentication restarts
        // from state 1.
        if (active && !isPosting() && 3 == authState)
        {
            accessToken = config.getAccessToken();
            if (null == accessToken)
            {
                authState = 1;
                authenticate();
            }
        }
    }

    public void enableSsl(boolean enableSsl)
    {
        sslEnabled = enableSsl;
    }

    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    public void setOfflineMode(boolean offlineMode)
    {
        // Only takes effect before start. Offline mode marks the session authenticated and sets an
        // empty HttpJob, so isPosting is true and doPost returns at once.
        if (null == _briroto)
        {
            if (offlineMode)
            {
                authState = 3;
                currentJob = new HttpJob();
            }
            else
            {
                authState = 1;
                currentJob = null;
            }
        }
    }

    /* GServerPost functions */
    public void addLocation(long timestamp, GLocation location)
    {
        locationBuffer.addCore(location);
        // The count is taken after adding, so lostPoints counts only the points removed by the
        // trim.
        int prevLocationsCount = locationBuffer.length();

        // The trim is measured from the incoming timestamp with a window of 172,800,000 ms.
        boolean pointsLost = locationBuffer.trim(timestamp, false, 2*24*60*60*1000); // 2 days
        if (pointsLost)
        {
            int lostPoints = prevLocationsCount - locationBuffer.length();
            Debug.log(4, Helpers.staticString("[ServerPost.addLocation] Locations were lost: ") + Helpers.toString(lostPoints));
        }

        if (!_briroto.isActive())
        {
            Debug.log(3, Helpers.staticString("[ServerPost.addLocation] last posted:") + Helpers.toString(timestamp - lastPostTime));

            // When inactive, this posts directly only in background mode 1 and only once more than
            // postRate has passed. For example, 31,000 ms elapsed against a rate of 30,000 ms
            // triggers a job retry and a post.
            if ((1 == Concurrent.getBackgroundMode()) && ( (timestamp - lastPostTime) > postRate))
            {
                _briroto.getJobQueue().retryAll(false);
                this.doPost();
            }
        }
    }

    public String getAuthUrl()
    {
        return authUrl;
    }

    public String getBaseUrl()
    {
        return serverBaseUrl;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setServerPostRate(int postRate)
    {
        configuredPostRate = postRate;
    }

    public int getPostRate()
    {
        return postRate;
    }

    public void authenticate()
    {
        // Make sure to check that we're in the right state before actually issuing auth request
        if (1 == authState)
        {
            // A saved token skips the network round trip and goes straight to the authenticated
            // steps.
            if (null != accessToken)
            {
                onAuthenticated();
            }
            else if (null != userName && null != password) // login
            {
                loginWithStoredCredentials();
            }
            else
            {
                // With no token and no credentials a new account is created, and accountCreated
                // later logs in with it.
                createAccount();
            }
        }
    }

    /**
     * Creates account
     */
    private void createAccount()
    {
        // State 2 is set before the request, so a repeated authenticate call does nothing while it
        // is pending.
        authState = 2;
        if (!accountManager.create(_briroto.getApiKey()))
        {
            // A create request that cannot be issued takes the login-failure path, which sets
            // state 4 and stops the instance.
            failedToCreate(true, 4, null);
        }
    }

    /**
     * Requests login using the stored credentials
     */
    private void loginWithStoredCredentials()
    {
        authState = 2;
        if (!accountManager.login(_briroto.getApiKey(), userName, password))
        {
            failedToLogin(32, null);
        }
    }

    private void onAuthenticated()
    {
        // State 3 must be set before doPost below, which returns early in any other state.
        authState = 3;

        GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
        GUserPrivate self = (GUserPrivate)userManager.getSelf();
        if (!self.isNicknameSynced())
        {
            userManager.modifyUser(self, null, Helpers.staticString("launch"));
        }

        GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)_briroto.getHistoryManager();
        historyManager.syncFresh();

        doPost();

        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_LOGIN_SUCCEEDED, null);
    }

    public int getAuthState()
    {
        return authState;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    /* GAccountListener functions */

    @Override
    public void accountCreated(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
        GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
        userManager.setSelfUserId(this.userName, true);

        // Save to persistent storage if empty
        GPrimitive accountInfo = config.getCurrentAccount();
        // Only the first account is persisted; a stored account is left as is.
        if (null == accountInfo)
        {
            config.saveCurrentAccount(this.userName, this.password);
        }

        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_ACCOUNT_CREATED, null);
        // Login follows at once and moves authState to 2 again.
        loginWithStoredCredentials();
    }

    @Override
    public void retryAccountCreate(GPrimitive config)
    {
        return;
    }

    @Override
    public void loggedIn(String token, long userId)
    {
        // The token is persisted before onAuthenticated so a later start can reuse it.
        config.saveAccessToken(token, userId);
        accessToken = token;

        onAuthenticated();
    }

    @Override
    public void failedToCreate(boolean firstSession, int result, GServerError error)
    {
        // Creation failures share the login-failure path; firstSession is not used here.
        failedToLogin(result, error);
    }

    @Override
    public void failedToLogin(int result, GServerError error)
    {
        // The result code goes to platform listeners as the event value, then the whole instance
        // is stopped.
        authState = 4;
        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, result, error);
        _briroto.stop();
    }

    @Override
    public void invokeEndpoint(GApiEndpoint endpoint, boolean inSerial)
    {
        // Always appends without merging; inSerial only decides whether a post is scheduled.
        invokeEndpoint(endpoint, true, inSerial);
    }

    /* Job functions */

    public void invokeEndpoint(GApiEndpoint endpoint, boolean appendOnly, boolean doPost)
    {
        if (!appendOnly)
        {
            // Ask the queued endpoints, newest first, how the new one should be merged in.
            int action = 0;
            // If no queued endpoint claims the new one, action stays 0 and index ends at -1.
            int index = pendingEndpoints.size() - 1;
            for (; index >= 0; --index)
            {
                GApiEndpoint compare = pendingEndpoints.elementAt(index);
                action = compare.shouldAdd(endpoint);
                if (action != 0)
                {
                    break;
                }
            }

            // For example, take queue [A, B, C] and new endpoint D. If C.shouldAdd(D) returns 0
            // and B returns 2, index is 1 and the queue becomes [A, D, C]. If B returns 3, the
            // queue becomes [A, C, D].
            switch (action)
            {
                case 0:
                case 1:
                {
                    this.pendingEndpoints.addElement(endpoint);
                    break;
                }

                // Replace the earlier endpoint in place.
                case 2:
                {
                    this.pendingEndpoints.setElementAt(endpoint, index);
                    break;
                }

                // Remove the earlier endpoint and put this one at the end of the queue.
                case 3:
                {
                    this.pendingEndpoints.removeElementAt(index);
                    this.pendingEndpoints.addElement(endpoint);
                    break;
                }

                // Any other action drops the new endpoint.
                default:
                {
                    break;
                }
            }
        }
        else
        {
            pendingEndpoints.addElement(endpoint);
        }

        // Only schedule a post if the caller asked for one.
        if (doPost)
        {
            schedulePost();
        }
    }

    public boolean cancelEndpoint(GApiEndpoint endpoint, int delayMs)
    {
        // Remove the endpoint after the given delay.
        GHandlerManager handler = _briroto.getHandlerManager();
        EndpointRemover remover = new EndpointRemover(this.asServerPost(), endpoint);
        handler.postDelayed(remover, delayMs);

        return true;
    }

    public boolean removeEndpoint(GApiEndpoint endpoint)
    {
        // Cancel the endpoint only if it was still queued.
        boolean removed = pendingEndpoints.removeElement(endpoint);
        // An endpoint already handed to a batch is no longer queued, so it is neither removed nor
        // cancelled here.
        if (removed)
        {
            endpoint.cancel();
        }
        return removed;
    }

    public void schedulePost()
    {
        // Post right away unless a post is already scheduled.
        if (null == scheduledPost && 3 == authState)
        {
            // scheduledPost stays set until doPost clears it, so repeated calls queue only one
            // immediate post. Outside state 3 nothing is queued.
            scheduledPost = new PostRunnable(this.asServerPost());
            _briroto.getHandler().post(scheduledPost);
        }
    }

    private void clearScheduledPost()
    {
        scheduledPost = null;
    }

    public boolean haveDataToPost()
    {
        // Locations count only once there is one per second of postRate. With postRate 30000 that
        // means 30 points; fewer wait for a later post.
        return (0 < pendingEndpoints.size() ||
                (postRate / 1000 <= locationBuffer.length()) ||
                locationsPartiallyUploaded);
    }

    public boolean haveLocationsToPost() {
        return (0 < locationBuffer.length());
    }

    public boolean areLocationsPartiallyUploaded() {
        return locationsPartiallyUploaded;
    }

    public long getLastPostTime()
    {
        return lastPostTime;
    }

    public int getPendingLocationsCount()
    {
        return locationBuffer.length();
    }

    private void schedulePostDelayed()
    {
        if (null == _briroto || null == postRunnable)
        {
            return;
        }

        // Cancelling first keeps a single delayed post pending.
        cancelScheduledPost();

        // Delayed posts are queued only while active or in background mode 2, and only if okToPost
        // allows. Network listeners are told the delay in ms.
        if (_briroto.isActive() || 2 == Concurrent.getBackgroundMode())
        {
            if (_briroto.okToPost())
            {
                _briroto.getHandler().postDelayed(postRunnable, postRate);
                networkManager.eventsOccurred(_briroto, BrirotoEvents.LISTENER_NETWORK, BrirotoEvents.NETWORK_WILL_SEND_REQUEST, (long) postRate);
            }
        }
    }

    private void cancelScheduledPost()
    {
        if (null == _briroto || null == postRunnable)
        {
            return;
        }

        // Only the delayed postRunnable is cancelled; an immediate scheduledPost still runs.
        _briroto.getHandler().cancel(postRunnable);
    }

    private int computePostRate()
    {
        GUserManager userManager = _briroto.getUserManager();
        // The configured get rate is returned as soon as a tracked non-self user's active ticket,
        // or a member ticket in a qualifying group, has a state bit in 0x12.
        int newPostRate = (int)config.getGetRate();

        // Check users' tickets first
        for (Enumeration<GUser> e = userManager.getTracking(); e.hasMoreElements(); )
        {
            GUserPrivate user = (GUserPrivate)e.nextElement();
            GTicketPrivate ticket = (GTicketPrivate)user.getActiveStandalone();
            if (user.isSelf() || null == ticket || 0 == (ticket.getState() & 0x12))
            {
                continue;
            }

            return newPostRate;
        }

        // -1 means no group was in state 4 with an id. One or more such groups give 60000; none
        // give 30000.
        int groupPostRate = -1;
        // Check groups' tickets next
        for (Enumeration<GGroup> gEnum = _briroto.getGroupManager().getTracking(); gEnum.hasMoreElements(); )
        {
            GGroup group = gEnum.nextElement();
            if (4 != group.getState() || null == group.getId())
            {
                continue;
            }

            groupPostRate = 60000;
            GArray<GGroupMember> members = group.getMembers(false);
            int membersSize = members.length();
            for (int ii = 0; ii < membersSize; ++ii)
            {
                GGroupMember member = members.at(ii);
                GTicket ticket = member.getTicket();
                if (null != ticket && (0 != (ticket.getState() & 0x12)))
                {
                    return newPostRate;
                }
            }
        }

        if (-1 == groupPostRate)
        {
            groupPostRate = 30000;
        }

        return groupPostRate;
    }

    private void updatePostRate()
    {
        int newPostRate = configuredPostRate;

        _briroto.startStopLocation();

        if (_briroto.isActive())
        {
            newPostRate = computePostRate();
            // Make sure we don't exceed user requested rate
            newPostRate = (newPostRate >= configuredPostRate) ? configuredPostRate : newPostRate;
        }

        // For example, a configured 20000 and a computed 60000 give 20000. While inactive, the
        // configured rate is used as is.
        postRate = newPostRate;
    }

    /**
     * Posts right away if enough time has passed since the last post; otherwise updates the
     * post rate and schedules the next post.
     * @param forceTime is the time since the last post after which a post is made right away.
     */
    public void doPost(int forceTime)
    {
        if ( (_briroto.getTime() - lastPostTime) >= forceTime)
        {
            // If enough time passed but okToPost refuses, nothing is posted or scheduled here.
            if (_briroto.okToPost())
            {
                doPost();
            }
        }
        else
        {
            updatePostRate();
            schedulePostDelayed();
        }
    }

    public void doPost()
    {
        // Cleared first so schedulePost can queue again, even when this call returns early.
        clearScheduledPost();

        // Can only post when we are not already posting and are logged in.
        if (null == _briroto || isPosting() || 3 != authState)
        {
            return;
        }

        try
        {
            // Any pending delayed post is dropped; schedulePostDelayed at the end queues a fresh
            // one.
            cancelScheduledPost();

            // Add nothing new while a batch is still pending.
            if (!endpointBatchPending)
            {
                // Ticket and group endpoints are added only while active and not in the middle of
                // a split location upload.
                if (_briroto.isActive() && !locationsPartiallyUploaded)
                {
                    GUserManager userManager = _briroto.getUserManager();

                    // Queue ticket updates for tracked users.
                    for (Enumeration<GUser> uEnum = _briroto.getUserManager().getTracking(); uEnum.hasMoreElements();)
                    {
                        GUserPrivate user = (GUserPrivate)uEnum.nextElement();
                        // Skip self
                        if (user.isSelf())
                        {
                            continue;
                        }

                        GTicketPrivate ticket = (GTicketPrivate)user.getActiveStandalone();
                        // In tracking mode 1 only the active standalone ticket is merged.
                        // Otherwise every uncompleted standalone ticket is merged, flagged
                        // autoposted when it is the active one.
                        if (1 == userManager.getUserTrackingMode())
                        {
                            if ((null != ticket) && !ticket.isCompleted())
                            {
                                pendingEndpoints.addElement(new TicketMergeRequest(_briroto, user, ticket, true));
                            }
                        }
                        else
                        {
                            GArray<GTicket> tickets = user.getTickets();
                            int ticketsLength = tickets.length();
                            for (int ii = 0; ii < ticketsLength; ++ii)
                            {
                                GTicketPrivate aTicket = (GTicketPrivate)tickets.at(ii);

                                if (!aTicket.isStandalone() || aTicket.isCompleted())
                                {
                                    continue;
                                }

                                boolean autoposted = (ticket == aTicket);
                                TicketMergeRequest ticketJob = new TicketMergeRequest(_briroto, user, aTicket, autoposted);
                                pendingEndpoints.addElement(ticketJob);
                            }
                        }
                    }

                    for (Enumeration<GGroup> gEnum = _briroto.getGroupManager().getTracking(); gEnum.hasMoreElements();)
                    {
                        GGroupPrivate group = (GGroupPrivate)gEnum.nextElement();
                        String groupId = group.getId();
                        if (4 != group.getState() || null == groupId)
                        {
                            continue;
                        }

                        // Each qualifying group gets one endpoint, followed by one per non-self
                        // member whose ticket state has a bit in 0x12.
                        pendingEndpoints.addElement(new GroupPostEndpoint(_briroto, group));

                        GArray<GGroupMember> members = group.getMembers(false);
                        int membersCount = members.length();
                        for (int ii = 0; ii < membersCount; ++ii)
                        {
                            GGroupMemberPrivate member = (GGroupMemberPrivate)members.at(ii);
                            GUserPrivate self = (GUserPrivate)member.getUser();
                            GTicketPrivate ticket = (GTicketPrivate)member.getTicket();
                            if (self.isSelf() || null == ticket || 0 == (ticket.getState() & 0x12))
                            {
                                continue;
                            }

                            pendingEndpoints.addElement(new GroupMemberPostEndpoint(_briroto, group, member, self, ticket));
                        }
                    }
                }

                // Looks for any new location points that should be sent to the server.
                int locationsCount = locationBuffer.length();
                if (0 != locationsCount)
                {
                    // Handle posting of the location points
                    if (locationsCount > 610)
                    {
                        // Send the first N locations; the rest stays in the buffer. Cannot use
                        // 'trim' method since it removes locations based on timestamp (and
                        // having nothing in common with number of locations)

                        Debug.log(3, "[ServerPost.doPost] First chunk of location points is prepared");
                        locationsPartiallyUploaded = true;
                        GLinkedList<GLocation> locations = locationBuffer.getLocationsRaw();

                        GLinkedList<GLocation> leftovers = new GLinkedList<GLocation>();
                        for (int i = 0; i < 610; ++i)
                        {
                            GLocation loc = locations.getFirst();
                            locations.removeFirst();
                            leftovers.addLast(loc);
                        }

                        pendingEndpoints.addElement(new AppendLocationRequest(_briroto, null, leftovers));
                    }
                    else
                    {
                        locationsPartiallyUploaded = false;
                        // The buffer's own list goes into the request and a new buffer replaces
                        // it, so later locations never join a list already queued.
                        pendingEndpoints.addElement(new AppendLocationRequest(_briroto, null, locationBuffer.getLocationsRaw()));
                        locationBuffer = new LocationBuffer();
                        ((GHistoryManagerPrivate)_briroto.getHistoryManager()).completePending();
                    }
                }
                else if (_briroto.isSharingSiblings())
                {
                    GTicketProtocol ticketProtocol = _briroto.getTicketProtocol();
                    ticketProtocol.refreshInvites();
                }
            }

            // Submit a batch if there is anything to post.
            if (haveDataToPost())
            {
                startBatch();
            }
        }
        catch (Exception e)
        {
            // A failure while building the batch is logged, and the delayed post below is still
            // scheduled.
            Debug.ex(e, true);
        }

        schedulePostDelayed();
    }

    public boolean isPosting()
    {
        return (null != currentJob);
    }

    /**
     * Packages pending endpoints into a batch and queues a job to send it to the server.
     * Nothing is sent over the network in this function itself.
     */
    private void startBatch()
    {
        networkManager.eventsOccurred(_briroto, BrirotoEvents.LISTENER_NETWORK, BrirotoEvents.NETWORK_IS_SENDING_REQUEST, null);
        // Reset before splitting; it is set again only if some endpoints are held back.
        endpointBatchPending = false;

        // Walk and package jobs into next submission vector
        int actionSize = this.pendingEndpoints.size();
        // For example, with 20 queued endpoints the first 16 go into this batch and 4 stay queued
        // with endpointBatchPending true. Exactly 16 go out whole with the flag left false.
        if (16 < actionSize)
        {
            Debug.log(3, "[ServerPost.startBatch] First chunk of api endpoints is prepared");
            endpointBatchPending = true;
            GVector<GApiEndpoint> subset = new GVector<GApiEndpoint>(16);
            // Put first N endpoints to smaller storage
            for (int ii = 0; ii < 16; ++ii)
            {
                subset.addElement(this.pendingEndpoints.elementAt(ii));
            }
            this.pendingEndpoints.removeRange(0, 16);
            ApiBatch currentBatch = new ApiBatch(_briroto, this.asServerPostHost(), subset);

            submitBatch(currentBatch);
        }
        else if (0 != actionSize)
        {
            // The whole vector goes to the batch and a fresh one replaces it, so endpoints invoked
            // during the post land in the new queue.
            GVector<GApiEndpoint> subset = this.pendingEndpoints;
            this.pendingEndpoints = new GVector<GApiEndpoint>();
            ApiBatch currentBatch = new ApiBatch(_briroto, this.asServerPostHost(), subset);

            submitBatch(currentBatch);
        }
    }

    private void submitBatch(ApiBatch batch)
    {
        // currentJob makes isPosting true until restoreBatch clears it, so only one batch is in
        // flight at a time.
        currentJob = new BatchPostJob(_briroto, batch);
        _briroto.getJobQueue().addJob(currentJob);
    }

    private void restoreBatch(ApiBatch batch)
    {
        GVector<GApiEndpoint> actionVector = null;

        // Send any remembered events
        if (null != _briroto)
        {
            // Events remembered while posting, such as a failed session, reach the application
            // here.
            sendEvents();
        }

        // The actual job is done so we are back to idle.
        currentJob = null;

        // Endpoints the batch did not get through
        if (null != batch)
        {
            actionVector = batch.getEndpoints();
        }

        // Put them back ahead of the endpoints queued in the meantime.
        if (null != actionVector && 0 < actionVector.size())
        {
            endpointBatchPending = true;

            // For example, returned endpoints [X, Y] and queue [Z] give [X, Y, Z]; the returned
            // vector itself becomes the queue.
            Enumeration<GApiEndpoint> actionEnum = pendingEndpoints.elements();
            while (actionEnum.hasMoreElements())
            {
                actionVector.addElement(actionEnum.nextElement());
            }

            pendingEndpoints = actionVector;
        }
    }

    /* BaseJob functions */

    @Override
    public void batchSucceeded(ApiBatch batch)
    {
        restoreBatch(batch);

        // restoreBatch has already cleared currentJob, so doPost below can start another batch.
        // After stop, _briroto is null and nothing more is scheduled.
        if (null != _briroto)
        {
            updatePostRate();

            if (haveDataToPost())
            {
                // More work came in while posting, so post again right away.
                doPost();
            }
            else
            {
                schedulePostDelayed();
            }

            lastPostTime = _briroto.getTime();
        }
    }

    @Override
    public void batchFailed(ApiBatch batch)
    {
        // A failure only requeues the endpoints; they wait for the next post.
        restoreBatch(batch);
    }

    /**
     * The configuration no longer holds this token (it expired), so the session is renewed as for
     * an invalidated token.
     */
    @Override
    public void collectAccessToken(String token)
    {
        tokenInvalidated(token);
    }

    @Override
    public void tokenInvalidated(String oldToken)
    {
        // Only react when logged in and the invalidated token is the current one
        if (3 != authState || (null != accessToken && !accessToken.equals(oldToken)))
        {
            return;
        }

        // The session-failed event is held until the next sendEvents call, which restoreBatch
        // makes when a batch ends.
        rememberEvents(BrirotoEvents.PLATFORM_SESSION_FAILED);
        authState = 1;
        accessToken = null;
        config.forgetAccessToken();
        // With the token cleared, authenticate logs in with stored credentials or creates a new
        // account.
        authenticate();
    }

    /* HTTP job functions */

    /**
     * Save an event (or events) to be sent to the application by a later 'sendEvents()' call.
     * @param eventMask One or more events to be saved. Is combined with any existing events using
     * logical or.
     */
    public void rememberEvents(int eventMask)
    {
        pendingEvents |= eventMask;
    }

    /**
     * Notify the application of any saved up events and clear them.
     *
     * <br>See 'rememberEvents'.
     */
    public void sendEvents()
    {
        if (0 != pendingEvents)
        {
            // All saved bits go out together as one event value, then the mask is cleared.
            _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, pendingEvents, null);
            pendingEvents = 0;
        }
    }

    /* Helpers */

    private GServerPost asServerPost()
    {
        return Helpers.wrapThis(this);
    }

    private GAccountListener asAccountListener()
    {
        return Helpers.wrapThis(this);
    }

    private ServerPostBase asServerPostHost()
    {
        return Helpers.wrapThis(this);
    }
}
