/*
 * Installs one package into the shadow package manager, refreshes AppRepository, and opens
 * AppListFragment for the button id passed in extra_fragment_args. Picking the only grid entry
 * must store that package under the button id in the same repository and finish the picker.
 */
package com.draviria.apple1.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.GridView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.apps.AppRepository;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.FragmentScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {

    @Test
    public void pickingAnAppBindsItToTheQuickLaunchButton() {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        PackageInfo player = new PackageInfo();
        player.packageName = "org.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        shadowOf(app.getPackageManager()).installPackage(player);
        AppRepository apps = app.getAppRepository();
        // Refreshing after the install is what makes the grid list exactly this one package.
        apps.refreshInstalledApps();

        Bundle args = new Bundle();
        // The button id is spelled "quick_lauch_app_one" both here and in the lookup below, and
        // the two must match.
        args.putString("extra_button_id", "quick_lauch_app_one");
        Intent intent = new Intent(app, FragmentScreenActivity.class)
                .putExtra("extra_fragment", "AppListFragment").putExtra("extra_fragment_args", args);
        FragmentScreenActivity picker = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup().get();
        GridView grid = picker.findViewById(R.id.application_grid);
        assertEquals(1, grid.getAdapter().getCount());
        // A null view at position 0 is enough to pick the only entry.
        grid.performItemClick(null, 0, 0);

        assertEquals("org.example.player", apps.getAppInfo("quick_lauch_app_one").packageName);
        assertTrue(picker.isFinishing());
    }
}
