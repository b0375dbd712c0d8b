/*
 * Stand-in for an obfuscated name of the support library: an AlertDialog and its builder.
 * Not the library's own code; only the members the screens call.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** No effect: kept for the callers' chains. */
        public a a() {
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            this.positive = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            this.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            if (view != null) dialog.setView(view);
            if (message != null) dialog.setMessage(message);
            if (positive != null) dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
            if (negative != null) dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
            if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
