// Stand-in for the Facebook SDK's web dialog: a plain Dialog with a confirm and a cancel button.
// Confirm answers with a new "post_id" for "feed" or "request" for "apprequests"; cancel, Back,
// another action or a session that is not open answer with an error, on the main looper.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Context context;
        private final Session session;
        private final String action;
        private OnCompleteListener listener;

        /**
         * The parameters are ignored, and a session that is not open is reported only when the
         * dialog is shown, unlike the SDK, whose builder throws FacebookException at once.
         */
        public Builder(Context context, Session session, String action, Bundle parameters) {
            this.context = context;
            this.session = session;
            this.action = action;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, action, listener);
        }
    }

    private static long lastId;

    private final Session session;
    private final String idKey;
    private final OnCompleteListener listener;

    private WebDialog(Context context, Session session, String action, OnCompleteListener listener) {
        super(context);
        this.session = session;
        this.listener = listener;
        idKey = "feed".equals(action) ? "post_id" : "apprequests".equals(action) ? "request" : null;
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button(context, android.R.id.button1, action, v -> confirm()));
        buttons.addView(button(context, android.R.id.button2, "Cancel", v -> cancel()));
        setContentView(buttons);
        // Cancelling gives a plain FacebookException, unlike the SDK, which reports it as a
        // FacebookOperationCanceledException.
        setOnCancelListener(d -> answer(null, new FacebookException("Canceled")));
    }

    private static Button button(Context context, int id, String text, View.OnClickListener click) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(click);
        return button;
    }

    @Override
    public void show() {
        if (session != null && session.isOpened()) {
            super.show();
        } else {
            answer(null, new FacebookException("Session is not open"));
        }
    }

    private void confirm() {
        dismiss();
        if (idKey == null) {
            answer(null, new FacebookException("Unknown action"));
            return;
        }
        Bundle values = new Bundle();
        values.putString(idKey, String.valueOf(++lastId));
        answer(values, null);
    }

    private void answer(final Bundle values, final FacebookException error) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(values, error));
        }
    }
}
