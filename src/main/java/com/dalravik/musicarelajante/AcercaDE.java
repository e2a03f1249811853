package com.dalravik.musicarelajante;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from the action_settings menu item.
 */
public class AcercaDE extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acerca_de);
	}
}
