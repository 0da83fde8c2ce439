package com.pelvitia.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

/**
 * The device's managed dialogs: Robolectric prepares a managed dialog only when it creates it,
 * where Android calls onPrepareDialog each time showDialog shows it.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * The activity this shadow stands for; the prepare call is made on it.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        // A dialog not yet created goes to Robolectric, which creates it and prepares it once.
        if (dialog == null) {
            return super.showDialog(id, args);
        }
        try {
            // onPrepareDialog is protected, so reflection reaches it; invoke dispatches to the
            // activity's override, so the dialog is prepared before every show, as on a device.
            Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
            prepare.setAccessible(true);
            prepare.invoke(activity, id, dialog, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        dialog.show();
        return true;
    }
}
