/*
 * Holds an application profile made of an id, a name and an icon image, and stores it in a
 * key-value map under the keys id, name and icon. Equality compares all three, with the icon
 * compared by URL.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class Owner implements GAppProfile {

    public Owner()
    {
        icon = new CachedImage();
    }

    public Owner(String id, String name, String iconUrl)
    {
        this.id = id;
        this._name = name;
        this.icon = new CachedImage(iconUrl, null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return _name;
    }

    public GImage getIcon() {
        return icon;
    }

    /**
     * obj must be an Owner or null, since it is cast without a check. Icons count as equal when
     * both are null or both have equal URLs.
     */
    public boolean isEqual(GCommon obj) {
        boolean result = false;
        Owner profile = (Owner)obj;
        if (profile != null)
        {
            // Use safe compare that handles null Strings.
            if (Helpers.safeEquals(id, profile.id) &&
                Helpers.safeEquals(_name, profile._name))
            {
                if (icon == null)
                {
                    result = (profile.icon == null);
                }
                else if (profile.icon != null)
                {
                    result = Helpers.safeEquals(icon.getUrl(), profile.icon.getUrl());
                }
            }
        }
        return result;
    }

    /**
     * Empty or null fields are left out of the map. The icon itself must be non-null, which both
     * constructors ensure.
     */
    public void encode(GPrimitive map, int depth) {
        if (!Helpers.isEmpty(id))
        {
            map.put(Helpers.staticString("id"), id);
        }
        if (!Helpers.isEmpty(_name))
        {
            map.put(Helpers.staticString("name"), _name);
        }
        String iconUrl = icon.getUrl();
        if (!Helpers.isEmpty(iconUrl))
        {
            map.put(Helpers.staticString("icon"), iconUrl);
        }
    }

    public void decode(GPrimitive map) {
        // Every field is overwritten, including with whatever the map returns for absent keys. The
        // icon object is kept and only its URL changes.
        id = map.getString(Helpers.staticString("id"));
        _name = map.getString(Helpers.staticString("name"));
        icon.setUrl(map.getString(Helpers.staticString("icon")));
    }

    private String          id;
    private String          _name;
    private GImagePrivate   icon;
}
