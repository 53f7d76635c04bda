/*
 * Keeps one ongoing countdown notification for the active tickets in the briroto history and ties
 * the service's foreground state to it. update() recomputes totals from the tickets. When any
 * ticket has time left, it posts the notification, enters foreground once, and starts a per-second
 * countdown to the longest remaining time. It may then replace the details with a battery or
 * network warning. Otherwise it stops the timer, removes the notification and leaves foreground.
 * showTicker and foregroundStarted persist between calls, so each active period shows the ticker
 * once.
 */
package com.briroto.android.ui;

import android.os.CountDownTimer;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.R;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Reflection$_Service;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GHistoryManagerPrivate;

@SuppressWarnings("deprecation")
class RemainingTimeNotification extends BaseNotification
{
    public RemainingTimeNotification(final NotificationProvider host)
    {
        super(host);

        hostProvider = host;

        try {

            // Basic setup
            builder.setTicker(null)
                    .setSmallIcon(host.m_resourceGateway.getDrawable(0))  // Use resource on key 0 as base icon
                    .setWhen(0)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(NotificationProvider.createPendingServiceIntent(host.m_service, BrirotoService.getServiceNotificationIntent(host.m_service), 0));
        }
        catch (Exception ex) {
            Debug.ex(ex, false);
        }
    }

    final void update()
    {
        // Update notification
        builder.setWhen(0);
        // The ticker appears only on the first update after creation or after all tickets ended,
        // since takeTicker clears the flag. It returns remainingText from the previous
        // computation, which is null on the very first call.
        builder.setTicker(showTicker ? takeTicker() : null);
        if (updateFromTickets())
        {
            try
            {
                // Update notification view
                hostProvider.getNotificationManager().notify(notificationId, builder.build());

                // Foreground is entered once per active period; the else branch resets the flag,
                // so the next active period enters it again.
                if (!foregroundStarted)
                {
                    foregroundStarted = true;
                    Reflection$_Service.startForeground(hostProvider.m_service, notificationId, builder.build());
                }

                // Check acceptable conditions and extend notification
                if (!isBatteryOk())
                {
                    showBatteryWarning();
                }
                else if (!isNetworkOk())
                {
                    showNetworkWarning();
                }
            }
            catch (Exception ex)
            {
                Debug.ex(ex, false);
            }
        }
        else
        {
            // The countdown is stopped before cancelling, so a pending onTick cannot repost the
            // notification after it is removed.
            cancelTimer();

            hostProvider.getNotificationManager().cancel(notificationId);
            foregroundStarted = false;
            Reflection$_Service.stopForeground(hostProvider.m_service, true);

            // Re-arm the ticker so the next active period announces itself again.
            showTicker = true;
            builder.setTicker(null);
        }
    }

    /**
     * Returns true only if at least one ticket has time left. All totals stay zero when briroto is
     * null, or when it is active and ongoing notifications in foreground are disabled.
     */
    private boolean updateFromTickets() 
    {
        long targetTime = 0;
        long duration = 0;
        int maxLevel = 0;
        int totalViewers = 0;
        int totalViewing = 0;
        // Tickets are read only when briroto exists and is either inactive or allows ongoing
        // notifications while in foreground.
        if ((hostProvider.m_briroto != null) && (!hostProvider.m_briroto.isActive() || BrirotoService.areOngoingNotificationsEnabledInForeground()))
        {
            long currentTime = hostProvider.m_briroto.getTime();
            GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate) hostProvider.m_briroto.getHistoryManager();
            if (historyManager != null)
            {
                for (GTicket ticket : Helpers.emptyIfNull(hostProvider.m_briroto.getHistoryManager().getTickets()))
                {
                    // Get ticket remaining time
                    if (!ticket.isSibling() && (historyManager.isActive(ticket, currentTime)))
                    {
                        // Time left is clamped at zero; expire 10000 at current 12000 gives 0, so
                        // that ticket is neither counted nor chosen as the target.
                        long ticketTimeLeft = (ticket.getExpireTime() > currentTime) ? ticket.getExpireTime() - currentTime : 0;
                        int viewers = 0;
                        int viewing = 0;
                        if (ticketTimeLeft > 0)
                        {
                            // This ticket is active
                            maxLevel++;

                            for (GInvite invite : Helpers.emptyIfNull(ticket.getInvites()))
                            {
                                viewing += invite.getViewing();
                                viewers += invite.getViewers();
                            }

                            totalViewers += viewers;
                            totalViewing += viewing;
                        }

                        // targetTime keeps the longest time left, and duration comes from that
                        // same ticket. Tickets with 60000 and 90000 ms left give a targetTime of
                        // 90000 and the second ticket's duration.
                        if (ticketTimeLeft > targetTime)
                        {
                            targetTime = ticketTimeLeft;
                            duration = ticket.getDuration();
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        boolean atLeastOneFound = false;
        if (maxLevel >= 1)
        {
            // At least one ticket is active
            builder.setSmallIcon(hostProvider.getIconForLevel(totalViewing));
            // remainingText is only stored here; it becomes the ticker on the next update call.
            remainingText = String.format(hostProvider.m_service.getString(R.string.remaining_title), Helpers.formatDuration(hostProvider.m_service, targetTime, true));

            atLeastOneFound = true;
            // The timer restarts on every update. Each later tick sets the title to the remaining
            // time and clears the details text that showDetails posts next.
            startTimer(targetTime, duration);
            showDetails(totalViewing, totalViewers);
        }
        return atLeastOneFound;
    }

    private String takeTicker()
    {
        showTicker = false;
        return remainingText;
    }

    private void startTimer(long time, long duration)
    {
        // Cancelling first keeps a single countdown running; the new one ticks every 1000 ms until
        // time ms have passed.
        cancelTimer();
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished)
            {
                String text = String.format(hostProvider.m_service.getString(R.string.remaining_title),
                        Helpers.formatDuration(hostProvider.m_service, millisUntilFinished, true));

                // Each tick rebuilds and reposts the whole notification, so the title tracks the
                // countdown to the second.
                updateText(text, null);
                hostProvider.getNotificationManager().notify(notificationId, builder.build());
            }

            @Override
            public void onFinish() 
            {
                // When the countdown ends, the refresh goes through m_sharing if it is
                // set.
                if (hostProvider.m_sharing != null)
                {
                    hostProvider.m_sharing.update();
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Does nothing before the first startTimer; the field keeps the cancelled timer afterwards.
     */
    final void cancelTimer()
    {
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
    }

    private void showDetails(int viewing, int viewers)
    {
        // The format receives viewing first and viewers second; passing null as the title clears
        // it before reposting.
        String details = String.format(hostProvider.m_service.getString(R.string.remaining_details), viewing, viewers);
        updateText(null, details);
        hostProvider.getNotificationManager().notify(notificationId, builder.build());
    }

    private boolean isBatteryOk()
    {
        // A missing battery manager counts as OK.
        boolean batteryOk = true;
        GBatteryManager batteryManager = hostProvider.m_briroto.getBatteryManager();
        if (batteryManager != null)
        {
            batteryOk = batteryManager.isBatteryOk();
        }
        return batteryOk;
    }

    public void showBatteryWarning()
    {
        // If the battery has recovered or foreground has not started, this falls back to a full
        // update. Otherwise the icon under key 13 and the low-battery text replace the details.
        if (isBatteryOk() || !foregroundStarted)
        {
            update();
        }
        else
        {
            builder.setSmallIcon(hostProvider.m_resourceGateway.getDrawable(13));
            updateText(null, hostProvider.m_service.getString(R.string.low_battey_warning));
            hostProvider.getNotificationManager().notify(notificationId, builder.build());
        }
    }

    private boolean isNetworkOk()
    {
        // Defaults to false, so without a network manager the network warning is chosen whenever
        // the battery is fine.
        boolean networkOk = false;
        GNetworkManager networkManager = hostProvider.m_briroto.getNetworkManager();
        if (networkManager != null)
        {
            networkOk = !networkManager.isNetworkError();
        }
        return networkOk;
    }

    public void showNetworkWarning()
    {
        // Same fallback as the battery warning: a full update when the network is fine or
        // foreground has not started, else the key 13 icon with the no-network text.
        if (isNetworkOk() || !foregroundStarted)
        {
            update();
        }
        else
        {
            builder.setSmallIcon(hostProvider.m_resourceGateway.getDrawable(13));
            updateText(null, hostProvider.m_service.getString(R.string.no_network_connection));
            hostProvider.getNotificationManager().notify(notificationId, builder.build());
        }
    }

    /**
     * Starts true so the first active update carries a ticker.
     */
    private boolean showTicker = true;
    private boolean foregroundStarted = false;

    private CountDownTimer countDownTimer;
    private String remainingText;

    final NotificationProvider hostProvider;
}
