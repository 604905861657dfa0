/*
 * Concrete service class that inherits all its behaviour from BaseGCMIntentService unchanged.
 */
package com.tellenix.eldorado;

public class GCMIntentService extends BaseGCMIntentService {

}
