/*
 * Wraps a byte array; the constructor keeps the caller's array itself, not a copy.
 */
package com.tellenix.eldorado;

class SocketSendEnvelope
{

	public byte[] m_Bytes;
    
    SocketSendEnvelope(byte[] bytes)
    {
    	m_Bytes = bytes;
    }
    
}
