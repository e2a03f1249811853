package com.dalravik.musicarelajante.player;

public class TimeHelper {
	/**
	 * Function to change progress to timer
	 * @param progress      -
	 * @param duration
	 * returns current duration in milliseconds
	 * */
	public int percentToPosition(int progress, int duration) {

		int currentDuration = 0;
		int totalDuration = duration / 1000;
		// The duration is cut to whole seconds first. For example, progress 50 with 185500 ms
		// gives 185 s, then 92.5, then 92, then 92000 ms.
		currentDuration = (int) ((progress/100.0) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 */
	public int positionToPercent(long currentDuration, long totalDuration) {
		int trackPosition = 0;

		Double percentage = (double) 0;

		// Both values are cut to whole seconds. For example, 61900 of 185500 gives 61/185, about
		// 32.97, which returns 32. A total under 1000 ms makes the divisor 0.
		trackPosition = (int)(currentDuration/1000);
		totalDuration = (int)(totalDuration / 1000);

		// calculating percentage
		percentage =(((double)trackPosition)/totalDuration)*100;

		return percentage.intValue();

	}

	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	public String formatTime(long milliseconds) {
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		// For example, 3725000 ms gives "1:2:05". Minutes are not zero-padded and hours appear
		// only when above zero.
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}


}
