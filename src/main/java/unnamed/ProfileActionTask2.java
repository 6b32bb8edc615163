/*
 * Runnable that starts an Ethernet apply on a GatewayScreen for one profile, passing its iccid,
 * nickname and provider name with an empty last argument. The kind code picks the operation: 0
 * disables, 1 deletes.
 */
package unnamed;

public final class ProfileActionTask2 implements Runnable
{
    public final String iccid;
    public final String nickname;
    public final String providerName;
    public final int kind;
    public final GatewayScreen service;

    public ProfileActionTask2(GatewayScreen service, String iccid, String nickname, String providerName, int kind)
    {
        this.kind = kind;
        this.service = service;
        this.iccid = iccid;
        this.nickname = nickname;
        this.providerName = providerName;
    }

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
                service.startEthernetApply("disable", iccid, nickname, providerName, "");
                return;
            case 1:
                service.startEthernetApply("delete", iccid, nickname, providerName, "");
                return;
            // Any other kind, negatives included, switches to the profile.
            default:
                service.startEthernetApply("switch", iccid, nickname, providerName, "");
        }
    }
}
