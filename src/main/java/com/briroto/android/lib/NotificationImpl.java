/*
 * Mutable holder for a notification's title, body, cancel text and optional action; each field can
 * be set at construction or by a setter.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class NotificationImpl implements GNotification
{
    /**
     * Leaves every field null until the setters fill it in.
     */
    public NotificationImpl()
    {
    }

    public NotificationImpl(String title, String body, String cancelText, String actionText, String actionUrl)
    {
        _title = title;
        _body = body;
        _cancelText = cancelText;
        _actionText = actionText;
        _actionUrl = actionUrl;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public void setBody(String body)
    {
        _body = body;
    }

    public void setCancelText(String cancelText)
    {
        _cancelText = cancelText;
    }

    public void setActionText(String actionText)
    {
        _actionText = actionText;
    }

    public void setActionUrl(String actionUrl)
    {
        _actionUrl = actionUrl;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getBody()
    {
        return _body;
    }

    public String getCancelText()
    {
        return _cancelText;
    }

    public boolean hasAction()
    {
        // An action counts only when both its text and its URL are non-empty, so the text Open
        // with an empty URL yields false.
        return (!Helpers.isEmpty(_actionText) && (!Helpers.isEmpty(_actionUrl)));
    }

    public String getActionText()
    {
        return _actionText;
    }

    public String getActionUrl()
    {
        return _actionUrl;
    }

    private String _title;
    private String _body;
    private String _cancelText;
    private String _actionText;
    private String _actionUrl;
}
