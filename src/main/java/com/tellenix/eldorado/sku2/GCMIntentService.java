/*
 * Empty subclass that puts BaseGCMIntentService's behavior under this build's package.
 */
package com.tellenix.eldorado.sku2;

import com.tellenix.eldorado.BaseGCMIntentService;

public class GCMIntentService extends BaseGCMIntentService {
}
