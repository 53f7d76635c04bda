/*
 * Implements GResourceGateway for notifications: drawable indices map to resource ids through a
 * fixed table, and no string resources are mapped.
 */
package com.briroto.android.hal;

import com.briroto.android.api.R;

class NotificationResources implements GResourceGateway
{
    @Override
    public int getDrawable(int index)
    {
        // Valid indices run from 0 to 13. Any other index throws ArrayIndexOutOfBoundsException.
        return DRAWABLE_IDS[index];
    }

    @Override
    public int getString(int index)
    {
        // no mapped strings for Notifications
        return -1;
    }

    /**
     * Order defines the index: 0 to 9 are the numbered images, 10 is arrived, 11 low_battery, 12
     * received and 13 warning. Inserting an entry shifts every index after it.
     */
    private static final int[] DRAWABLE_IDS =
    {
        R.drawable.notification_00,
        R.drawable.notification_01,
        R.drawable.notification_02,
        R.drawable.notification_03,
        R.drawable.notification_04,
        R.drawable.notification_05,
        R.drawable.notification_06,
        R.drawable.notification_07,
        R.drawable.notification_08,
        R.drawable.notification_09,
        R.drawable.notification_arrived,
        R.drawable.notification_low_battery,
        R.drawable.notification_received,
        R.drawable.notification_warning
    };
}
