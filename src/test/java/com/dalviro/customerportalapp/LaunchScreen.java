/*
 * Starts the app the way the home launcher does and dumps its first screen as text. start()
 * resolves the launch intent from the package manager, builds that activity through Robolectric's
 * full setup and calls Host.settle before walking the decor view tree with print. print writes one
 * line per visible field, checkable button, button or non-empty text, and descends only into view
 * groups.
 */
package com.dalviro.customerportalapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start run (build/start.sh): opens the launcher activity that the manifest names, as the
 * launcher does, and prints what the screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {

    @Test
    public void start() throws Exception {
        Host.install();
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent's component names the manifest's launcher activity; loading it by name
        // keeps the run following whatever the manifest declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the window's views exist before they are printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Host.settle();
        System.out.println("== " + launcher.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is dropped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton extends Button, and both extend TextView, as EditText does, so the checks
        // run from the most specific class down; reordering them would print fields or checkboxes
        // as plain buttons or text.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[field] " + (field.getHint() == null ? "" : field.getHint()) + ": " + field.getText());
        } else if (view instanceof CompoundButton) {
            System.out.println("[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((CompoundButton) view).getText());
        } else if (view instanceof Button) {
            System.out.println("[button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Only groups are descended into; a visible leaf of any other type, such as an image,
            // prints nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
