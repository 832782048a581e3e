// Stand-in for PlayHaven's full-screen activity: shows a placement in a PlayHavenView and
// returns the dismissal ("dismissType", "data") as its result.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHavenException;

/**
 * Shows the intent's placement in a PlayHavenView; a dismissal returns RESULT_OK with dismissType
 * and data, while a failure finishes with no result set.
 */
public class FullScreen extends Activity implements PlayHavenListener {

    public static final String PLACEMENT = "placement";

    public static Intent createIntent(Context context, String placementTag) {
        return new Intent(context, FullScreen.class).putExtra(PLACEMENT, placementTag);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        PlayHavenView view = new PlayHavenView(this);
        view.setPlayHavenListener(this);
        view.setPlacement(new Placement(getIntent().getStringExtra(PLACEMENT)));
        setContentView(view);
    }

    public void viewFailed(PlayHavenView view, PlayHavenException exception) {
        finish();
    }

    public void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data) {
        setResult(RESULT_OK, new Intent().putExtra("dismissType", dismissType).putExtra("data", data));
        finish();
    }
}
