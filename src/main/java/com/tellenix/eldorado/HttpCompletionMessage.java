/*
 * Holds the outcome of one HTTP request (id, error code, status, length, body and header strings),
 * so it can be passed as a single object to another thread.
 */
package com.tellenix.eldorado;

class HttpCompletionMessage
{
    public int requestId;
    public int err;
    public int responseCode;
    public int responseLength;
    public String response;
    public String[] headerArray;
    
    HttpCompletionMessage(int inRequestId, int inErr,int inResponseCode,int inResponseLength, String inResponse, String[] inHeaderArray)
    {
        requestId = inRequestId;
        err = inErr;
        responseCode = inResponseCode;
        responseLength = inResponseLength;
        response = inResponse;
        headerArray=inHeaderArray;
    }
       
}
