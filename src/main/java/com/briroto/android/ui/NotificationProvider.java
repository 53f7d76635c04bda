/*
 * Keeps Android service notifications in step with Briroto events. serviceStarted must run first:
 * it stores the service, the Briroto instance and the resource gateway, and registers this object
 * as a listener on the Briroto instance, on every current ticket and on the network and battery
 * managers. serviceStopped undoes those registrations and removes the active notifications.
 * eventsOccurred routes each event to helpers that create, refresh or remove the sharing, invite,
 * group and request notification objects held in fields, each of which is given this provider.
 */
package com.briroto.android.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.hal.GResourceGateway;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Keeps service notifications in step with Briroto events. It holds one sharing notification and
 * at most one invite, group and request notification each.
 */
public class NotificationProvider implements GEventListener, GNotificationProvider
{
  /**
   * Looks up the system NotificationManager once and caches it. If nothing is cached yet, it reads
   * m_service, so a first call before serviceStarted throws NullPointerException.
   */
  public NotificationManager getNotificationManager()
  {
    if (null == m_notificationManager)
    {
      m_notificationManager = (NotificationManager)m_service.getSystemService(Service.NOTIFICATION_SERVICE);
    }
    return m_notificationManager;
  }

  @Override
  public void serviceStarted(Service service, GBriroto briroto)
  {
    m_service = service;
    m_briroto = briroto;
    // The cast requires the given Briroto instance to implement GBrirotoPrivate.
    m_resourceGateway = ((GBrirotoPrivate)m_briroto).getContextHolder().getResourceGateway();

    m_briroto.addListener(this);
    GHistoryManager historyManager = m_briroto.getHistoryManager();
    if (null != historyManager)
    {
      // Tickets send their own LISTENER_TICKET events, so each existing ticket is subscribed here;
      // tickets added later are subscribed in eventsOccurred on PLATFORM_TICKET_ADDED.
      for (GTicket ticket : historyManager.getTickets())
      {
        ticket.addListener(this);
      }
    }
    // Each manager is optional: a null manager is skipped here and again in serviceStopped.
    GNetworkManager networkManager = m_briroto.getNetworkManager();
    if (null != networkManager)
    {
      networkManager.addListener(this);
    }
    GBatteryManager batteryManager = m_briroto.getBatteryManager();
    if (null != batteryManager)
    {
      batteryManager.addListener(this);
    }
  }

  @Override
  public void serviceStopped()
  {
    //  Remove XOA elements.
    if (null != m_sharing)
    {
      // The timer is cancelled first, but m_sharing stays set until its notification is removed
      // further down.
      m_sharing.cancelTimer();
    }

    // Mirrors the registrations from serviceStarted; tickets added since start were subscribed on
    // PLATFORM_TICKET_ADDED and are unsubscribed here as long as the history manager still lists
    // them.
    if (null != m_briroto)
    {
      //  Remove as listener for Briroto notifications.
      GHistoryManager historyManager = m_briroto.getHistoryManager();
      if (null != historyManager)
      {
        for (GTicket ticket : historyManager.getTickets())
        {
          ticket.removeListener(this);
        }
      }
      GNetworkManager networkManager = m_briroto.getNetworkManager();
      if (null != networkManager)
      {
        networkManager.removeListener(this);
      }
      GBatteryManager batteryManager = m_briroto.getBatteryManager();
      if (null != batteryManager)
      {
        batteryManager.removeListener(this);
      }
      m_briroto.removeListener(this);
      m_briroto = null;
    }

    //  Remove active notifications.
    updateInvitesList(0);
    // A count of zero makes each list update remove its notification, so these calls clear the
    // invite, group and request notifications.
    updateGroupsList(0);
    updateRequestsList(0);
    if (null != m_sharing)
    {
      // removeNotification checks the sharing id first, so this removes the sharing notification
      // and clears m_sharing.
      removeNotification(m_sharing.notificationId);
    }

    m_service = null;
  }

  @Override
  public void eventsOccurred(GBriroto briroto, int type, int flags, Object obj)
  {
    // The else-if chain acts only on the first matching bit in the order shown; an event with both
    // PLATFORM_TICKET_ARRIVED and PLATFORM_TICKET_ADDED set only posts the arrival notification
    // and does not subscribe the ticket.
    if (BrirotoEvents.LISTENER_PLATFORM == type)
    {
      if (0 != (flags & BrirotoEvents.PLATFORM_TICKET_ARRIVED))
      {
        //  Ticket has arrived.
        addTicketArrivedEvent((GTicket)obj);
      }
      else if (0 != (flags & BrirotoEvents.PLATFORM_TICKET_ADDED))
      {
        GTicket ticket = (GTicket)obj;
        ticket.addListener(this);
        GHistoryManager manager = briroto.getHistoryManager();
        // The ticket is subscribed either way, but the sharing notification is refreshed only once
        // history has synced and the ticket is active.
        if (manager.isSynced() && ticket.isActive())
        {
          updateNotification();
        }
      }
      else if (0 != (flags & BrirotoEvents.PLATFORM_TICKET_REMOVED))
      {
        GTicket ticket = (GTicket)obj;
        ticket.removeListener(this);
        updateNotification();
      }
      else if (0 != (flags & BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER))
      {
        updateNotification();
      }
      else if (0 != (flags & BrirotoEvents.PLATFORM_STATE_CHANGED))
      {
        updateNotification();
      }
    }
    else if (BrirotoEvents.LISTENER_TICKET == type)
    {
      // Each handled ticket flag leads to the same refresh of the sharing notification; other
      // ticket flags are ignored.
      if (0 != (flags & BrirotoEvents.TICKET_CREATED))
      {
        updateNotification();
      }
      else if (0 != (flags & BrirotoEvents.TICKET_DURATION_CHANGED))
      {
        updateNotification();
      }
      else if (0 != (flags & BrirotoEvents.TICKET_EXPIRED))
      {
        updateNotification();
      }
      else if (0 != (flags & BrirotoEvents.TICKET_INVITE_UPDATED))
      {
        updateNotification();
      }
    }
    else if (BrirotoEvents.LISTENER_NETWORK == type)
    {
      // Only events with either of the two lowest flag bits set trigger the network check.
      if (0 != (flags & 3))
      {
        //  Check network to see if warning should be shown.
        onNetworkChanged();
      }
    }
    else if (BrirotoEvents.LISTENER_BATTERY == type)
    {
      //  Check battery to see if warning should be shown.
      onBatteryChanged();
    }
    else if (GESP.LISTENER_PLATFORM == type)
    {
      // This block runs two separate chains, so one event may take a branch in each: flags 0x0041
      // match PLATFORM_INVITE_REQUEST_PRIVATE in the first chain and PLATFORM_INVITES_LIST_CHANGED
      // in the second.
      if (0 != (flags & GESP.PLATFORM_INVITE_REQUEST_PRIVATE))
      {
        showRequestNotification((GUserTicket)obj);
      }
      else if (0 != (flags & GESP.PLATFORM_INVITE_TICKET_PRIVATE))
      {
        showInviteNotification((GUserTicket)obj);
      }
      if (0 != (flags & GESP.PLATFORM_INVITES_LIST_CHANGED))
      {
        // For the list and remove flags, obj carries a Long that is narrowed to int and used as a
        // count or as a notification id.
        updateInvitesList((int)(((Long)obj).longValue()));
      }
      else if (0 != (flags & GESP.PLATFORM_GROUPS_LIST_CHANGED))
      {
        updateGroupsList((int)(((Long)obj).longValue()));
      }
      else if (0 != (flags & GESP.PLATFORM_REQUESTS_LIST_CHANGED))
      {
        updateRequestsList((int)(((Long)obj).longValue()));
      }
      else if (0 != (flags & GESP.PLATFORM_REMOVE_NOTIFICATION))
      {
        removeNotification((int)(((Long)obj).longValue()));
      }
    }
  }

  private void onBatteryChanged()
  {
    // Both warnings go through the sharing notification, so they are dropped while no sharing
    // notification exists.
    if (null != m_sharing)
    {
      m_sharing.showBatteryWarning();
    }
  }

  private void onNetworkChanged()
  {
    if (null != m_sharing)
    {
      m_sharing.showNetworkWarning();
    }
  }

  /**
   * Creates the sharing notification on first need, then refreshes it; after removeNotification
   * clears m_sharing, the next refresh builds a new one.
   */
  private void updateNotification()
  {
    if (null == m_sharing)
    {
      m_sharing = new RemainingTimeNotification(this);
    }
    m_sharing.update();
  }

  public void addTicketArrivedEvent(GTicket ticket)
  {
    // An arrival notification is posted only while started, with a config present, XOA
    // notifications enabled and expire-on-arrival equal to 1; the object is not kept in a field.
    if (null != m_briroto)
    {
      GConfig config = m_briroto.getConfig();
      if ((null != config) &&
          BrirotoService.areXoaNotificationsEnabled() &&
          (1 == config.getExpireOnArrival()))
      {
        final long when = System.currentTimeMillis();
        new ArrivalNotification(this,
                                ticket,
                                when);
      }
    }
  }

  private void showInviteNotification(GUserTicket userTicket)
  {
    // Only one invite notification is kept: a newer invite removes the older notification before
    // replacing it.
    if (null != m_inviteNotification)
    {
      m_inviteNotification.remove();
    }
    m_inviteNotification = new ReceivedNotification(this,
                                                           userTicket);
  }

  private void showRequestNotification(GUserTicket userTicket)
  {
    // Same single-slot rule as for invites: a newer request notification replaces the older one.
    if (null != m_requestNotification)
    {
      m_requestNotification.remove();
    }
    m_requestNotification = new RequestReceivedNotification(this,
                                                            userTicket);
  }

  private void updateInvitesList(int count)
  {
    final boolean showIt = count > 0;
    // A positive count changes nothing; invite notifications are created only by
    // showInviteNotification, never here.
    if (!showIt && (null != m_inviteNotification))
    {
      m_inviteNotification.remove();
      m_inviteNotification = null;
    }
  }

  private void updateGroupsList(int count)
  {
    boolean showIt = count > 0;
    // Group notifications follow the count alone: going from 0 to 3 creates one, going from 3 to 5
    // keeps it, and 0 removes it.
    if (showIt && (null == m_groupsNotification))
    {
      m_groupsNotification = new GroupInvitationNotification(this);
    }
    else if (!showIt && (null != m_groupsNotification))
    {
      m_groupsNotification.remove();
      m_groupsNotification = null;
    }
  }

  private void updateRequestsList(int count)
  {
    final boolean showIt = count > 0;
    if (!showIt && (null != m_requestNotification))
    {
      m_requestNotification.remove();
      m_requestNotification = null;
    }
  }

  private void removeNotification(int id)
  {
    Debug.log(1, "Removing Notification");

    // The id is compared with each held notification in this order, and only the first match is
    // removed and cleared; an unknown id changes nothing.
    if (null != m_sharing && id == m_sharing.notificationId)
    {
      m_sharing.remove();
      m_sharing = null;
    }
    else if (null != m_groupsNotification && id == m_groupsNotification.notificationId)
    {
      m_groupsNotification.remove();
      m_groupsNotification = null;
    }
    else if (null != m_inviteNotification && id == m_inviteNotification.notificationId)
    {
      m_inviteNotification.remove();
      m_inviteNotification = null;
    }
    else if (null != m_requestNotification && id == m_requestNotification.notificationId)
    {
      m_requestNotification.remove();
      m_requestNotification = null;
    }
  }

  /**
   * Clamps the level to one of ten drawables: 9 or more gives drawable 9, levels 1 to 8 each get
   * their own, and 0 or less gives drawable 0. For example, level 12 returns getDrawable(9) and
   * level -3 returns getDrawable(0). It needs serviceStarted to have set m_resourceGateway.
   */
  protected int getIconForLevel(int level)
  {
    // choose the correct icon for the given battery level
    return (level >= 9) ?
             m_resourceGateway.getDrawable(9) :
             ((level >= 8) ?
               m_resourceGateway.getDrawable(8) :
               ((level >= 7) ?
                 m_resourceGateway.getDrawable(7) :
                 ((level >= 6) ?
                   m_resourceGateway.getDrawable(6) :
                   ((level >= 5) ?
                     m_resourceGateway.getDrawable(5) :
                     ((level >= 4) ?
                       m_resourceGateway.getDrawable(4) :
                       ((level >= 3) ?
                         m_resourceGateway.getDrawable(3) :
                         ((level >= 2) ?
                           m_resourceGateway.getDrawable(2) :
                           ((level >= 1) ?
                             m_resourceGateway.getDrawable(1) :
                             m_resourceGateway.getDrawable(0)))))))));
  }

  /**
   * Builds a PendingIntent that starts the service, with FLAG_CANCEL_CURRENT replacing any
   * matching PendingIntent for the same id.
   */
  public static PendingIntent createPendingServiceIntent(Context context,
                                                         Intent intent,
                                                         int id)
  {
    PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    // On SDK versions above 18 the result is cancelled and fetched again, so the caller gets a
    // newly created PendingIntent.
    if (18 < Build.VERSION.SDK_INT)
    {
      //  Cancel the pending intent and create it again.
      pendingIntent.cancel();
      pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    return pendingIntent;
  }

  /**
   * Null until the first updateNotification, and null again after removeNotification matches its
   * id.
   */
  RemainingTimeNotification m_sharing = null;
  private ReceivedNotification m_inviteNotification;
  private GroupInvitationNotification m_groupsNotification;
  private RequestReceivedNotification m_requestNotification;

  private NotificationManager m_notificationManager = null;

  /**
   * Set by serviceStarted; serviceStopped clears m_briroto and m_service but leaves
   * m_resourceGateway.
   */
  GBriroto m_briroto;
  Service m_service;
  GResourceGateway m_resourceGateway;

  /**
   * Seconds since the epoch at construction, masked to the low 30 bits so the value is never
   * negative; for example, 1700000000 & 0x3fffffff gives 626258176.
   */
  int notificationId = (int)(System.currentTimeMillis() / 1000) & 0x3fffffff;


  /**
   * Numbers the notification kinds from 0 to 4, with TYPE_NONE as 0.
   */
  static final int TYPE_NONE = 0;
  static final int TYPE_INVITES = 1;
  static final int TYPE_GROUPS = 2;
  static final int TYPE_REQUESTS = 3;
  static final int TYPE_SHARING = 4;
}
