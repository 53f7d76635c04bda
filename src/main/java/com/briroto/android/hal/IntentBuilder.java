/*
 * Collects intent parts through the GIntent setters and turns them into a fresh Android Intent on
 * each build call, so one builder can be built more than once. Flags and extras go straight into a
 * hidden Intent. Action, package, class, type and data are kept as strings and are applied only
 * when non-empty.
 */
package com.briroto.android.hal;

import android.content.Intent;
import android.net.Uri;

/**
 * GIntent that collects its parts and builds an Android Intent from them; empty parts are left
 * out.
 */
class IntentBuilder implements GIntent
{
    @Override
    public void setAction(String action)
    {
        _action = action;
    }

    @Override
    public void setPackage(String packageName)
    {
        _package = packageName;
    }

    @Override
    public void setClassName(String className)
    {
        _className = className;
    }

    @Override
    public void setType(String type)
    {
        _type = type;
    }

    @Override
    public void setData(String data)
    {
        _data = data;
    }

    @Override
    public void setFlags(int flags)
    {
        // Each call replaces the flags set before rather than adding to them.
        _extras.setFlags(flags);
    }

    @Override
    public void putExtra(String name, String value)
    {
        _extras.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, int value)
    {
        _extras.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, long value)
    {
        _extras.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, float value)
    {
        _extras.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, double value)
    {
        _extras.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, boolean value)
    {
        _extras.putExtra(name, value);
    }

    /**
     * Package and data are exposed to InvocationAgent, which checks them without building the
     * intent.
     */
    String getPackage()
    {
        return _package;
    }

    String getData()
    {
        return _data;
    }

    /**
     * A new Android Intent with every part that was set.
     */
    Intent build()
    {
        // The copy constructor carries over the flags and extras and leaves _extras unchanged for
        // later builds.
        Intent intent = new Intent(_extras);
        if (!Helpers.isEmpty(_action))
        {
            intent.setAction(_action);
        }
        if (!Helpers.isEmpty(_package))
        {
            intent.setPackage(_package);
            // The class name is used only together with a package, since setClassName needs both;
            // a class set without a package is dropped.
            if (!Helpers.isEmpty(_className))
            {
                intent.setClassName(_package, _className);
            }
        }
        // setData and setType each clear the other, so both go through setDataAndType.
        Uri data = Helpers.isEmpty(_data) ? null : Uri.parse(_data);
        String type = Helpers.isEmpty(_type) ? null : _type;
        if ((data != null) || (type != null))
        {
            intent.setDataAndType(data, type);
        }
        return intent;
    }

    /**
     * Null or empty means unset; build checks each of these with Helpers.isEmpty.
     */
    private String _action;
    private String _package;
    private String _className;
    private String _type;
    private String _data;
    // Holds the flags and extras until build().
    private final Intent _extras = new Intent();
}
