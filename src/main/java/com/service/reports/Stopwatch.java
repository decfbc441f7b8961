package com.service.reports;

import com.service.common.DateUtils;

/**
 * Stopwatch that can be paused and resumed. The elapsed time is measured from
 * startTime, up to now while running or up to pausedTime while paused.
 */
public class Stopwatch {
	/**
	 * @param millis elapsed time in milliseconds
	 * @return division into hours, minutes, seconds and tenths of a second
	 */
	public static DateUtils.TimeOfDay breakDown(long millis) {
		// Splits a millisecond count into whole units, truncating at each step, e.g. 3723456 ms
		// gives 1 h, 2 min, 3 s and 4 tenths.
		long hours = 0;
		long mins = 0;
		long sec = 0;
		long msec = 0;
		
		if (millis < 1000L) { // tenths only
			hours = 0;
			mins = 0;
			sec = 0;
			msec = millis / 100L;
		} else if (millis < 60000L) { // seconds and tenths only
			hours = 0;
			mins = 0;
			sec = millis / 1000L;
			msec = (millis - sec * 1000L) / 100L;
		} else {
			hours = millis / 3600000L;
			millis -= hours * 3600000L;
			mins = millis / 60000L;
			millis -= mins * 60000L;
			sec = millis / 1000L;
			millis -= sec * 1000L;
			msec = millis / 100L;
		}

		return new DateUtils.TimeOfDay((int) hours, (int) mins, (int) sec, (int) msec);
	}

	public enum State {
		PAUSED, RUNNING
	}

	private State state;
	private long startTime;
	private long pausedTime;
	
	public Stopwatch() {
		state = State.PAUSED;
		reset();	
	}

	private long elapsedMillis() {
		if (state == State.PAUSED)
			return pausedTime - startTime;
		else
			return now() - startTime;
	}

	private long now() {
		return System.currentTimeMillis();
	}

	public void start() {
		if (state != State.RUNNING) {
			// Moves startTime forward by the paused interval, so the elapsed time carries on from
			// where it stopped.
			startTime = now() - elapsedMillis();
			state = State.RUNNING;
		}
	}
	
	public void setElapsedPartial(int hours, int minutes) {
		// Keeps the current seconds field and passes it as the third argument of setElapsed.
		setElapsed(hours, minutes, getElapsedParts().seconds);
	}
	
	public void setElapsed(int hours, int minutes, int seconds) {
		DateUtils.TimeOfDay time = new DateUtils.TimeOfDay(hours, minutes, seconds);
		
		startTime = now() - time.toMillis();
		// Overwrites the value from the line above: the elapsed time is set relative to the pause
		// moment while paused, or to now while running.
		startTime = (state == State.PAUSED) ? pausedTime : now();
		startTime -= time.toMillis();
	}

	public void pause() { 
		if (state != State.PAUSED) {
			pausedTime = now();
			state = State.PAUSED;
		}
	}

	/**
	 * Sets the state to paused and the elapsed time to zero.
	 */
	public void reset() {
		state = State.PAUSED;
		startTime = now();
		pausedTime = startTime;
	}

	public boolean isRunning() {
		if (state == State.RUNNING) { 
			return true;
		} else {
			return false;
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public DateUtils.TimeOfDay getElapsedParts() {
		return breakDown(elapsedMillis());
	}
}
