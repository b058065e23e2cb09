/*
 * Drives the app-choosing screen in Robolectric against apps installed through TestApp, and checks
 * how the checkboxes, the all button and the search box change both the shown list and the enabled
 * count stored in Utils. shownApps lays the RecyclerView out by hand and reads each row as its
 * label plus " +" or " -", so one list compares names, order and checked state. The last test
 * fills Utils.allAppsNames directly to check the stored count without building the screen.
 */
package com.jalnevex.flashoncall.apps_choosing_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevex.flashoncall.R;
import com.jalnevex.flashoncall.TestApp;
import com.jalnevex.flashoncall.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsChoosingActivityTest {
    private Utils u;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance, so the Utils returned is built for this test's application
        // instead of being one kept from an earlier test.
        TestApp.reset();
        u = Utils.getInstance(TestApp.app());
    }

    private static List<String> shownApps(RecyclerView list) {
        // Lets work posted on the main looper, such as list updates after a click or a query
        // change, run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // RecyclerView only creates rows during measure and layout, so the list gets a fixed 480
        // by 800 pixel size here; only attached children are read, which is enough for the three
        // rows these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // A row reads as, for example, "Zeta +" when its box is checked and "Zeta -" when it
            // is not.
            names.add(((TextView) item.findViewById(R.id.appName)).getText()
                    + (((CheckBox) item.findViewById(R.id.isNotificationOn)).isChecked() ? " +" : " -"));
        }
        return names;
    }

    private static int icon(ImageButton button) {
        // The resource id the button's current drawable came from shows which of the all-button
        // icons is showing.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsLaunchableAppsWithChecksAllButtonAndSearch() throws Exception {
        TestApp.installApp("com.zeta", "Zeta");
        TestApp.installApp("com.alpha", "Alpha");
        // Messages opens "sms" links and Phone answers ACTION_DIAL; neither appears in the
        // expected list, while the app itself appears as "Flash on Call", sorted by label among
        // the others.
        TestApp.installApp("com.sms", "Messages", TestApp.defaultFilter(Intent.ACTION_VIEW, "sms"));
        TestApp.installApp("com.dialer", "Phone", TestApp.defaultFilter(Intent.ACTION_DIAL, null));
        AppsChoosingActivity activity = Robolectric.buildActivity(AppsChoosingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.appsRecyclerView);
        ImageButton all = activity.findViewById(R.id.check_or_clear_all);

        // Nothing stored yet: every app is checked.
        assertEquals(Arrays.asList("Alpha +", "Flash on Call +", "Zeta +"), shownApps(list));
        assertEquals(R.drawable.ic_check_box_black_24dp, icon(all));

        ((CheckBox) list.getChildAt(0).findViewById(R.id.isNotificationOn)).setChecked(false);
        // Unchecking Alpha, the first row, leaves two of three apps enabled, so the stored count
        // goes from -1, meaning all, to 2, and the all button shows the select-all icon.
        assertEquals(2, u.getInt(Utils.NOTIFICATIONS_APPS_NUMBER, -1));
        assertFalse(u.isEnabled("Alpha"));
        assertEquals(R.drawable.ic_select_all_white_24dp, icon(all));

        // The all button checks every app and stores -1 when some are off; a second press clears
        // them all and stores 0, and each state has its own icon.
        all.performClick();
        assertEquals(Arrays.asList("Alpha +", "Flash on Call +", "Zeta +"), shownApps(list));
        assertEquals(-1, u.getInt(Utils.NOTIFICATIONS_APPS_NUMBER, 0));
        assertEquals(R.drawable.ic_check_box_black_24dp, icon(all));
        all.performClick();
        assertEquals(Arrays.asList("Alpha -", "Flash on Call -", "Zeta -"), shownApps(list));
        assertEquals(0, u.getInt(Utils.NOTIFICATIONS_APPS_NUMBER, -1));
        assertEquals(R.drawable.ic_check_box_outline_blank_white_24dp, icon(all));

        SearchView search = activity.findViewById(R.id.search_apps);
        TextView label = activity.findViewById(R.id.toolbar_label);
        // Opening the search hides the toolbar label; "ZE" matches "Zeta" regardless of case, and
        // clearing and closing the search brings back the label and all three rows.
        search.findViewById(androidx.appcompat.R.id.search_button).performClick();
        assertEquals(View.INVISIBLE, label.getVisibility());
        search.setQuery("ZE", false);
        assertEquals(Arrays.asList("Zeta -"), shownApps(list));
        search.setQuery("", false);
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(3, shownApps(list).size());
    }

    @Test
    public void containsIgnoreCase() {
        // An empty or null query is expected to match any text, and a null text to match nothing;
        // "pa" fails for "Maps" because the letters must appear next to each other in that order.
        assertTrue(AppsChoosingActivity.containsIgnoreCase("Maps", "AP"));
        assertTrue(AppsChoosingActivity.containsIgnoreCase("Maps", "mAPS"));
        assertTrue(AppsChoosingActivity.containsIgnoreCase("Maps", ""));
        assertTrue(AppsChoosingActivity.containsIgnoreCase("Maps", null));
        assertFalse(AppsChoosingActivity.containsIgnoreCase(null, "a"));
        assertFalse(AppsChoosingActivity.containsIgnoreCase("Maps", "Mapss"));
        assertFalse(AppsChoosingActivity.containsIgnoreCase("Maps", "pa"));
    }

    @Test
    public void storedEnabledCountIsMinusOneWhenAllAreEnabled() {
        // Setting the list directly gives Utils three known app names without installing any apps.
        Utils.allAppsNames = Arrays.asList("A", "B", "C");
        u.enable("A");
        u.enable("A");
        // Enabling A twice still stores 1, so a repeated enable is not counted twice.
        assertEquals(1, u.getInt(Utils.NOTIFICATIONS_APPS_NUMBER, 0));
        u.enable("B");
        u.enable("C");
        // With every listed name enabled, the stored value is -1 instead of 3; disabling B then
        // stores 2, and disableAll stores 0.
        assertEquals(-1, u.getInt(Utils.NOTIFICATIONS_APPS_NUMBER, 0));
        u.disable("B");
        assertEquals(2, u.getInt(Utils.NOTIFICATIONS_APPS_NUMBER, 0));
        u.disableAll();
        assertEquals(0, u.getInt(Utils.NOTIFICATIONS_APPS_NUMBER, -1));
    }
}
