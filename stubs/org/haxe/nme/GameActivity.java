// Stand-in for the game engine's GameActivity: holds the running instance and the game's
// GLSurfaceView, which has the focus. With no renderer, queued events run at once.
package org.haxe.nme;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class GameActivity extends Activity {

    private static GameActivity activity;
    public GLSurfaceView mView;

    public static GameActivity getInstance() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        activity = this;
        mView = new GLSurfaceView(this) {
            @Override
            public void queueEvent(Runnable r) {
                r.run();
            }
        };
        mView.setFocusable(true);
        mView.setFocusableInTouchMode(true);
        setContentView(mView);
        mView.requestFocus();
    }

    public void doPause() {
    }
}
