/*
 * Holds three event observers behind getters. Each field starts as a LoggingEventObserver with an
 * empty message, so its onEvent does nothing until a members injector overwrites the fields with
 * injected implementations.
 */
package com.amazon.avod.util;

import com.google.common.base.Strings;

import javax.inject.Inject;

public class QaEventObservers 
{
	
	public QaEventObservers()
	{
	
	}
	
	/**
	 * The field initializer runs before any injection, so this default survives only if injection
	 * is never performed on the instance.
	 */
	@Inject
	PageLoadEventObserver mPageLoadEventObserver = new LoggingEventObserver("");
	
	@Inject  
	ScreenChangeEventObserver mScreenChangeEventObserver = new LoggingEventObserver("");
	
	@Inject
	PlaybackUserInputReadyEventSignaler mPlaybackUserInputReadyEventSignaler = new LoggingEventObserver("");
	
	public PageLoadEventObserver getPageLoadEventObserver() {
		return mPageLoadEventObserver;
	}

	public ScreenChangeEventObserver getScreenChangeEventObserver() {
		return mScreenChangeEventObserver;
	}

	public PlaybackUserInputReadyEventSignaler getPlaybackUserInputReadyEventSignaler() {
		return mPlaybackUserInputReadyEventSignaler;
	}
	
	public interface ScreenChangeEventObserver extends Event.EventObserver {
	}
	
	public interface PageLoadEventObserver extends Event.EventObserver {
    }
	
	public interface PlaybackUserInputReadyEventSignaler extends Event.EventObserver {
	}
	
	/**
	 * One class fills all three observer roles. onEvent logs its message only when that message is
	 * neither null nor empty, so the "" defaults above stay silent.
	 */
	public static class LoggingEventObserver implements PageLoadEventObserver, ScreenChangeEventObserver, PlaybackUserInputReadyEventSignaler {
		
		final String mMessage;
		
		public LoggingEventObserver(final String message) {
			this.mMessage = message;
		}

		@Override
		public void onEvent() {
			if (!Strings.isNullOrEmpty(mMessage)) {
				DLog.logf(mMessage);
			}
		}
	}
	
}
