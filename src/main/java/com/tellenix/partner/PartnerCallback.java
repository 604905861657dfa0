/*
 * Base for the result handlers of one partner phase, holding the agent, manager and type it
 * reports for. Its constructor is package-private, so only subclasses in this package can be
 * created.
 */
package com.tellenix.partner;

public abstract class PartnerCallback
{
    protected final AbstractPartnerAgent _agent;
    protected final PartnerManager _manager;
    final String _type;
    PartnerCallback(AbstractPartnerAgent agent, PartnerManager manager, String type)
    {
        _agent = agent;
        _manager = manager;
        _type = type;
    }

    public String getType()
    {
        return _type;
    }

    public abstract void failureCallback(String message);
    public abstract void successCallback(int completedAds, int totalAds);
}
