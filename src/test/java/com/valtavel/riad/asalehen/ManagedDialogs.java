/*
 * Routes Activity's showDialog and removeDialog back to the framework's own code by shadowing them
 * and calling through a @Direct reflector on the real activity.
 */
package com.valtavel.riad.asalehen;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Android's own managed dialogs (prepared on every show, saved with the activity), not Robolectric's. */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity real;

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    protected void showDialog(int id) {
        // The one-argument form passes null args through the two-argument one.
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, real).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, real).removeDialog(id);
    }
}
