/*
 * Base preference screen that puts a Toolbar from its own layout in place of the action bar,
 * styles the toolbar title, and animates every exit with a slide. onCreate must run first: it
 * applies a fixed locale from ResourceManager, inflates the layout, registers with the MySpin
 * server SDK when that feature is enabled, and wires the toolbar's navigation icon and click
 * handling. The title and logo setters rely on the toolbar that onCreate finds. While a MySpin
 * connection is up, the navigation button just finishes the screen. Otherwise it returns to the
 * map activity with FLAG_ACTIVITY_CLEAR_TOP, which the overridden startActivity turns into
 * finishing this screen with a slide-out.
 */
package de.velravik.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.KeyHandling;
import de.velravik.util.Log;

import java.util.Locale;

/**
 * PreferenceActivity that uses a Toolbar as its action bar.<br/>
 * This behavior is also reflected for MySpin displays.
 */

public abstract class ActionBarPreferenceActivity extends PreferenceActivity
{
    /**
     * Set once in onCreate from the MYSPIN feature flag; it decides whether the application is
     * registered with the MySpin server SDK.
     */
    private boolean useMySpin;

    /**
     * Assigned in onCreate and null before that, which is why setLogo and setFontTitle check it
     * before use.
     */
    private Toolbar _toolbar;
    /**
     * Looked up lazily on the first setEnabledActionBarShadow call and cached afterwards.
     */
    private View _shadowView;

    public Toolbar getToolbar()
    {
        return _toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // apply the fixed locale if one is configured
        if (ResourceManager.Instance() != null && ResourceManager.Instance().getFixedLocale() != null)
        {
            Locale loc = ResourceManager.Instance().getFixedLocale();
            // Both the JVM default locale and the resources' configuration are set, so strings
            // loaded after this point, including those in the layout inflated below, use the fixed
            // locale.
            Locale.setDefault(loc);
            {
                // A copy of the running configuration is changed and pushed back, so only the
                // locale differs from what the resources already had.
                Configuration config = new Configuration(getResources().getConfiguration());
                config.locale = loc;
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            }
        }

        // Must come before the findViewById calls, because the toolbar and the shadow view both
        // live in this layout.
        setContentView(R.layout.abp__activity_preference);

        useMySpin = FeatureManager.Instance().hasFeature(Feature.MYSPIN);
        if (useMySpin)
        {
            try
            {
                // A failed registration is only logged, and the screen still opens.
                MySpinServerSDK.sharedInstance().registerApplication(this.getApplication());
            }
            catch (MySpinException e)
            {
                Log.e("AppActivity", "Error while registering the app to MySpinServerSDK");
            }
        }

        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        // use the theme's up indicator as navigation icon
        _toolbar.setNavigationIcon(getResIdFromAttribute(this, R.attr.homeAsUpIndicator));
        // When connected, the theme's up indicator is replaced by the app's own drawable, and
        // setLogo later leaves that icon alone.
        if (MySpinHelper.Instance().isConnected())
        {
            _toolbar.setNavigationIcon(R.drawable.ic_actionbar);
        }

        // With key-event navigation on, the toolbar is made non-clickable and gets no navigation
        // listener at all.
        if (!AppSettingsManager.Instance().useKeyEvents())
        {
            _toolbar.setClickable(true);

            _toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (MySpinHelper.Instance().isConnected())
                    {
                        // In the connected case the screen closes with the same slide-out as the
                        // back key, instead of jumping to the map.
                        finish();
                        overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
                    }
                    else
                    {
                        // navigate to the main screen
                        final Intent intent = new Intent(ActionBarPreferenceActivity.this, MaptripApplication.getMapActivity());
                        // CLEAR_TOP makes the overridden startActivity finish this screen and play
                        // the slide-out animation.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    }
                }
            });
        }
        else
        {
            _toolbar.setClickable(false);
        }
    }

    /**
     * Ignored while MySpin is connected, so the fixed icon set in onCreate stays; it is also a
     * no-op before onCreate has found the toolbar.
     */
    public void setLogo(int resId)
    {
        if (!MySpinHelper.Instance().isConnected())
        {
            if (_toolbar != null)
            {
                _toolbar.setNavigationIcon(resId);
            }
        }
    }

    /**
     * Both setTitle overloads route through setFontTitle, so the text goes to the toolbar with its
     * spans rather than through the default title handling.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        setFontTitle(title);
    }

    @Override
    public void setTitle(int title)
    {
        setFontTitle(getString(title));
    }

    /**
     * Wraps the title in spans over its whole length. A TypefaceSpan is added when ResourceManager
     * names an action bar font, and an absolute pixel size when the actionbar_text_size dimension
     * resolves to a positive value. If the dimension lookup throws, textSize stays -1 and no size
     * span is added. Example: a dimension resolving to 20.7 px is truncated to 20.
     */
    public void setFontTitle(CharSequence title)
    {
        String font = ResourceManager.Instance().getActionBarFont();
        SpannableString spannableTitle = new SpannableString(title);
        int textSize = -1;
        try
        {
            textSize = (int) getResources().getDimension(R.dimen.actionbar_text_size);
        }
        catch(Exception e)
        {
            // ignore. no size specified
        }

        if (font != null)
        {
            spannableTitle.setSpan(new TypefaceSpan(this, font), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (textSize > 0)
        {
            spannableTitle.setSpan(new AbsoluteSizeSpan(textSize), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (_toolbar != null)
        {
            _toolbar.setTitle(spannableTitle);
        }
    }

    /**
     * Resolves a theme attribute to the resource id it points to, following references; an attr of
     * 0 returns 0 without touching the theme.
     */
    private static int getResIdFromAttribute(final Activity activity, final int attr)
    {
        if (attr == 0)
        {
            return 0;
        }
        final TypedValue typedvalueattr = new TypedValue();
        activity.getTheme().resolveAttribute(attr, typedvalueattr, true);
        return typedvalueattr.resourceId;
    }

    /**
     * Enabling shows the shadow view, and disabling uses GONE so it also takes no layout space.
     */
    protected void setEnabledActionBarShadow(boolean enable)
    {
        if (_shadowView == null)
        {
            _shadowView = findViewById(R.id.shadowView);
        }
        _shadowView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Left/right key navigation through the list is tried first and consumes the event when it
     * succeeds. Otherwise, an ACTION_UP of the minimize key sends the whole task to the back and
     * counts as handled. Every other event goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean handled = true; // event was handled
        // support left-right navigation through list elements
        if (!KeyHandling.handleLeftRightListNavigation(event, getListView(), true))
        {
            if (event.getKeyCode() == KeyHandling.keycode_minimize && event.getAction() == KeyEvent.ACTION_UP)
            {
                moveTaskToBack(true);
            }
            else
            {
                handled = super.dispatchKeyEvent(event);
            }
        }
        return handled;
    }

    @Override
    public void startActivity(final Intent intent)
    {
        // Only the CLEAR_TOP bit is kept, so flags is either 0 or that single positive bit value.
        final int flags = intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP; 
        if (flags > 0)
        {
            // With CLEAR_TOP, this screen is finished before the new activity starts.
            finish();
        }
        super.startActivity(intent);
        if (flags == 0)
        {
            // Forward navigation slides the new screen in from the left while this one holds; a
            // CLEAR_TOP return holds and slides this screen out instead.
            overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
        }
        else
        {
            overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back always finishes with the slide-out, bypassing the default back handling.
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
    }
}
