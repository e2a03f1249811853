package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the app-compat activity, which no registry serves under this shortened name: a
 * plain Activity whose g() hands out its own action bar.
 */
public class c extends Activity {

	public a g() {
		return new a(getActionBar());
	}
}
