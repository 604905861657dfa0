package com.tellenix.eldorado;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Hands logged errors to the engine's Splunk log. AppenderBase's guard stops the recursion when
 * that hand-off logs an error itself.
 */
public class SplunkAppender extends AppenderBase<ILoggingEvent>
{
	private PatternLayoutEncoder m_Encoder = null;

	public void setEncoder(PatternLayoutEncoder encoder)
	{
		m_Encoder = encoder;
	}

	@Override
	protected void append(ILoggingEvent event)
	{
		// The root logger takes every level, so only errors are passed on.
		if (m_Encoder == null || !event.getLevel().isGreaterOrEqual( Level.ERROR ))
			return;
		JNIUtils.logSplunk( "log", "android_error", m_Encoder.getLayout().doLayout( event ) );
	}
}
