/*
 * Builds a POST of invites/<code>/update with a status parameter for one invite. Code and state
 * are read from the invite once, at construction, so later changes to the invite do not alter the
 * request. State 4 yields status=sent and every other state yields status=failed. process succeeds
 * only when the echoed result is ok, and cancel swaps in a fresh response.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;

/*
 * Request used to report whether an invite was sent or failed.
 */
class InviteStatusRequest extends BaseJob
{
    private GInvite invite;
    private String code;
    private int state;
    private EchoResponse response;

    public InviteStatusRequest(GBrirotoPrivate briroto, GInvite invite)
    {
        this.invite = invite;
        code = this.invite.getCode();
        state = this.invite.getState();
        response = new EchoResponse();
        result = response;
    }

    @Override
    public int methodType() { return TYPE_POST; }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("invites/");
        url.append(code);
        url.append("/update?status=");
        if (4 == state)
        {
            url.append("sent");
        }
        else
        {
            url.append("failed");
        }
        return true;
    }

    @Override
    public boolean process()
    {
        return response.result.equals("ok");
    }

    @Override
    public void cancel()
    {
        response = new EchoResponse();
        result = response;
    }
}
