// Stand-in for PlayHaven's content view: shows a placement's page with a close button and, when
// the placement hands out rewards or goods, a button that takes them. A placement that failed to
// load fails the view; one with no content closes itself.
package com.playhaven.android.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Reward;

import java.util.ArrayList;

public class PlayHavenView extends LinearLayout {

    public enum DismissType { Purchase, Reward, SelfClose, BackButton }

    private PlayHavenListener listener;

    public PlayHavenView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setPlayHavenListener(PlayHavenListener listener) {
        this.listener = listener;
    }

    public void setPlacement(final Placement placement) {
        if (!placement.isLoaded()) {
            placement.preload(getContext());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                show(placement);
            }
        });
    }

    /** Ends the view as the user or the content chose; the listener hears it. */
    public void dismiss(DismissType type, Bundle data) {
        if (listener != null) {
            listener.viewDismissed(this, type, data);
        }
    }

    private void show(Placement placement) {
        removeAllViews();
        if (!placement.isLoaded()) {
            if (listener != null) {
                listener.viewFailed(this, new PlayHavenException("Placement " + placement.getTag() + " did not load"));
            }
            return;
        }
        PlayHaven.Content content = placement.getContent();
        if (content == null) {
            dismiss(DismissType.SelfClose, new Bundle());
            return;
        }
        WebView page = new WebView(getContext());
        page.loadData(content.html, "text/html", "utf-8");
        addView(page);
        ArrayList<Parcelable> items = content.items;
        if (!items.isEmpty()) {
            boolean reward = items.get(0) instanceof Reward;
            Bundle data = new Bundle();
            data.putParcelableArrayList(reward ? "data.reward" : "data.purchase", items);
            addButton(reward ? "Collect" : "Buy", reward ? DismissType.Reward : DismissType.Purchase, data);
        }
        addButton("Close", DismissType.BackButton, new Bundle());
    }

    private void addButton(String label, final DismissType type, final Bundle data) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismiss(type, data);
            }
        });
        addView(button);
    }
}
