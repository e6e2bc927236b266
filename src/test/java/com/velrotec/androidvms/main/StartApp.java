/*
 * Runs the app's launcher activity under Robolectric and prints its title, its options menu and
 * the rows of its server list to standard output, asserting nothing. The launcher class comes from
 * the package manager's launch intent, so the activity the manifest names is the one started.
 */
package com.velrotec.androidvms.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app in its host, as README says: Robolectric launches the manifest's launcher activity
 * and this prints what the screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the launcher activity's class, which is loaded by name because
        // its type isn't fixed here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen: " + activity.getTitle());
        Menu menu = new RoboMenu(activity);
        // onCreateOptionsMenu is called directly to fill a RoboMenu, and items the activity hides
        // are marked as such.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // getItemCount counts every row the adapter holds, while the loop below prints only the
        // rows laid out as children.
        System.out.println("Servers: " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder("  ");
            collectText(list.getChildAt(i), row);
            System.out.println(row);
        }
    }

    /**
     * Walks the view tree depth first, appending each TextView's text followed by " | "; other
     * leaf views add nothing.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
