package com.tellenix.eldorado;

/**
 * Message ids the engine's Lua side receives, and placeholder partner ids.
 */
public class CONST
{
	public static final String kLBMessage_pnReceived = "pn_received";
	public static final String kLBMessage_pnDeviceIdReady = "pn_device_id_ready";
	public static final String kLBMessage_ngage_claim = "ngage_claim";
	public static final String kLBMessage_backPressed = "back_pressed";

	public static final String kTapJoy_videoCurrencyId_Amazon_DEBUG = "YOUR_AMAZON_DEBUG_VIDEO_CURRENCY_ID";
}
