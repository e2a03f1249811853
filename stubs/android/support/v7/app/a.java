package android.support.v7.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the app-compat action bar, which no registry serves under this shortened name: it
 * passes each call to the activity's own action bar.
 */
public class a {
	private final ActionBar actionBar;

	a(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** The title. */
	public void a(CharSequence title) {
		actionBar.setTitle(title);
	}

	/** Home as up. */
	public void a(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** Show the home icon. */
	public void b(boolean showHome) {
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	/** The icon. */
	public void a(Drawable icon) {
		actionBar.setIcon(icon);
	}

	/** The icon, as a resource id. */
	public void a(int resId) {
		actionBar.setIcon(resId);
	}
}
