package com.tellenix.eldorado;

/* Messages packed into KMessages are passed to
 * whatever component has registered with the Socket manager */
class SocketStateMessage
{    
	/**
	 * Carries a socket state change together with any received bytes.
	 */
	public SocketTransport.SocketState state;
    public byte[] data;
    /**
     * The number of valid bytes in data, which may be fewer than data.length.
     */
    public int len;
    
    SocketStateMessage(SocketTransport.SocketState state,
                       byte[] data,
                       int len)
    {
    	this.state = state;
        this.data = data;
        this.len = len;
    }
};
