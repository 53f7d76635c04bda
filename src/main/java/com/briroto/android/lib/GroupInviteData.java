/*
 * Parses one group invite from a JSON stream as a handler on a shared handler stack. startPair
 * records each key, and primitive stores the value according to nesting level: the group name at
 * level 2, and the user id, nickname and avatar URL at level 3. When the object at endDepth
 * closes, the handler pops itself so the stack returns to the handler beneath.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class GroupInviteData extends JsonHandlerBasic
{
    public GUserPrivate user;
    public String group;

    public GroupInviteData(GJsonHandlerStack stack, int endDepth)
    {
        super();
        m_stack = stack;
        m_depth = endDepth;
        // Created up front so level-3 values have a user to write into before any of them arrive.
        user = new UserImpl();
    }

    @Override
    public boolean startPair(int objectLevel, String keyField)
    {
        m_key = keyField;
        return true;
    }

    @Override
    public boolean endPair(int objectLevel)
    {
        return true;
    }

    @Override
    public boolean primitive(int objectLevel, GJsonPrimitive value)
    {
        switch(objectLevel)
        {
            case 2: // 2-depth group key-value pairs
            {
                if(m_key.equals("group"))
                {
                    group = value.ownString(true);
                }
                break;
            }

            case 3: // 3-depth user key-value pairs
            {
                if(m_key.equals("id"))
                {
                    user.setId(value.ownString(true));
                }
                else if(m_key.equals("name"))
                {
                    user.setNicknameCore(value.ownString(false));
                }
                else if(m_key.equals("avatar"))
                {
                    // Relies on the avatar of a UserImpl being a GImagePrivate; the URL is set on
                    // that existing image object rather than on a new one.
                    GImagePrivate image = (GImagePrivate)user.getAvatar();
                    image.setUrl(value.ownString(false));
                }
                break;
            }
        }

        return true;
    }

    @Override
    public boolean endObject(int objectLevel)
    {
        if(objectLevel == m_depth)
        {
            // Pop back to previous level.
            m_stack.popHandler();
        }

        return true;
    }

    private GJsonHandlerStack m_stack;
    private String m_key;
    private int m_depth;
}
