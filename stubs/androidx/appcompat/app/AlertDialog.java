// Stand-in for appcompat's AlertDialog (served only as an AAR whose resources need the Android
// build tools): its Builder hands on to the framework's android.app.AlertDialog.Builder.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {
    /**
     * Here create() returns android.app.AlertDialog, whereas appcompat's Builder returns its own
     * AlertDialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
