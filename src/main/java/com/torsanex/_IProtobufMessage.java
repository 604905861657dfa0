/*
 * Lets a message read itself from a reader, write itself to a writer and report its encoded size.
 */
package com.torsanex;

import java.io.IOException;

interface _IProtobufMessage
{
	public void deserialize(_ProtobufReader reader) throws IOException;
	public void serialize(_ProtobufWriter writer, Object output) throws IOException;
	public int calculateSize(Object output);
}
