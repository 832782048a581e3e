/*
 * The dialog registers itself as the PlayHavenView's listener and as its own cancel listener, and
 * forwards both view callbacks to an optional outer listener after closing itself. The
 * three-argument constructor sets that listener and a placement built from the tag.
 */
package racoon.extensions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.view.PlayHavenListener;
import com.playhaven.android.view.PlayHavenView;

/**
 * PlayHaven content in a window: a Dialog holding a PlayHavenView. A dismissal of the view, or
 * Back, closes the window and reaches the listener.
 */
public class RWindowed extends Dialog implements PlayHavenListener, DialogInterface.OnCancelListener {

	private final PlayHavenView view;
	private PlayHavenListener listener;

	public RWindowed(Context context) {
		super(context);
		view = new PlayHavenView(context);
		view.setPlayHavenListener(this);
		setContentView(view);
		setOnCancelListener(this);
	}

	public RWindowed(Context context, String tag, PlayHavenListener listener) {
		this(context);
		this.listener = listener;
		setPlacement(new Placement(tag));
	}

	public void setPlayHavenListener(PlayHavenListener listener) {
		this.listener = listener;
	}

	public void setPlacement(Placement placement) {
		view.setPlacement(placement);
	}

	@Override
	public void viewFailed(PlayHavenView view, PlayHavenException exception) {
		// The window closes before the outer listener hears of the failure, so the listener sees
		// it already dismissed.
		dismiss();
		if (listener != null) {
			listener.viewFailed(view, exception);
		}
	}

	@Override
	public void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data) {
		dismiss();
		if (listener != null) {
			listener.viewDismissed(view, dismissType, data);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back cancels the dialog; this turns the cancel into a dismissal of the view with type
		// BackButton and an empty data bundle.
		view.dismiss(PlayHavenView.DismissType.BackButton, new Bundle());
	}
}
