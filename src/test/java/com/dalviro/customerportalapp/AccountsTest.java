/*
 * Robolectric tests that drive the account screens through the Screens and Host helpers against
 * seeded portal users: picking and refreshing the location list, adding an account, changing the
 * default and detaching one, and deactivating a profile. Each test signs in, moves from screen to
 * screen with Screens.next, acts on views and asserts what the screens and User show afterwards.
 * Host.settle is called after actions whose result is checked only once it has run. The private
 * helpers find RecyclerView rows by adapter position and fail at once when that row is not bound.
 */
package com.dalviro.customerportalapp;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.activity.AddAccountActivity;
import com.dalviro.customerportalapp.activity.DeactivateProfileActivity;
import com.dalviro.customerportalapp.activity.LocationActivity;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.ManageAccountsActivity;
import com.dalviro.customerportalapp.activity.SyncActivity;
import com.dalviro.customerportalapp.model.User;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** Seed users that only this class signs in with (stubs/portal-server/seed.json). */
    private static final String ACCOUNTS = "kim.accounts@example.com";
    /**
     * Only deactivateTheProfile signs in as this user, and that test ends with the profile
     * deactivated.
     */
    private static final String LEAVING = "riley.leave@example.com";

    @Before
    public void setUp() {
        Host.install();
    }

    /** A multi-location user picks an account from the list, which the refresh button reloads. */
    @Test
    public void pickAnAccountAndRefreshTheList() {
        Screens.signInWith(Screens.MULTI, Screens.PASSWORD);
        LocationActivity locations = Screens.next(LocationActivity.class);
        RecyclerView list = locations.findViewById(R.id.rv_locations);
        // Three rows are expected for Screens.MULTI, and the same count is checked again after the
        // reload.
        assertEquals(3, list.getAdapter().getItemCount());

        List<?> before = User.getInstance().getAuthorizedUserAccountList();
        // Clicking android.R.id.home in this activity is the refresh button that reloads the list.
        shadowOf(locations).clickMenuItem(android.R.id.home);
        Host.settle();
        // A different list object in User shows the refresh replaced the data; the unchanged count
        // shows the same accounts came back.
        assertNotSame(before, User.getInstance().getAuthorizedUserAccountList());
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 1 is used rather than row 0, so the final check cannot pass just because the first
        // account was picked by default.
        View second = row(locations, R.id.rv_locations, 1);
        String shown = ((TextView) second.findViewById(R.id.tv_account_number)).getText().toString();
        second.performClick();
        Screens.next(SyncActivity.class);
        Screens.next(MainActivity.class);
        User user = User.getInstance();
        // The row's text must equal format_account_short filled with the location and customer
        // User holds after sync, so the clicked row is the account selected.
        assertEquals(shown, locations.getString(R.string.format_account_short, user.getCurrentLocation(), user.getCurrentCustomer()));
    }

    /** Add an account from Profile; a wrong SSN is refused on its field, the right one adds it. */
    @Test
    public void addAnAccountFromProfile() {
        MainActivity main = signInAtFirstAccount(ACCOUNTS);
        Screens.openFromDrawer(main, R.id.nav_profile);
        Screens.click(main, R.id.btn_add_account);
        AddAccountActivity add = Screens.next(AddAccountActivity.class);
        Screens.type(add, R.id.et_location_number, "201");
        Screens.type(add, R.id.et_customer_number, "3002");
        Screens.type(add, R.id.et_ssn, "0000");
        Screens.click(add, R.id.btn_add_account);
        assertNotNull(Screens.error(add, R.id.et_ssn));
        // The wrong SSN leaves the error on its field and keeps the screen open for another try.
        assertFalse(add.isFinishing());

        // Only the SSN is typed again; the location and customer numbers keep their first values.
        Screens.type(add, R.id.et_ssn, "8765");
        Screens.click(add, R.id.btn_add_account);
        assertEquals(add.getString(R.string.toast_account_added), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        Screens.click(main, R.id.btn_view_accounts);
        ManageAccountsActivity manage = Screens.next(ManageAccountsActivity.class);
        boolean shown = false;
        for (int i = 0; i < ((RecyclerView) manage.findViewById(R.id.rv_accounts)).getAdapter().getItemCount(); i++) {
            // Each account name is expected to start with its customer number and a space, so
            // "3002 " finds the new one.
            shown |= name(manage, i).startsWith("3002 ");
        }
        assertTrue(shown);
    }

    /** From Profile, make the second account the default, then detach the former default. */
    @Test
    public void makeDefaultAndDetach() {
        MainActivity main = signInAtFirstAccount(ACCOUNTS);
        Screens.openFromDrawer(main, R.id.nav_profile);
        Screens.click(main, R.id.btn_view_accounts);
        ManageAccountsActivity manage = Screens.next(ManageAccountsActivity.class);
        RecyclerView list = manage.findViewById(R.id.rv_accounts);
        int count = list.getAdapter().getItemCount();
        // Kept so the reloaded list can be checked for this account at the top.
        String second = name(manage, 1);

        // Opens row 1's overflow menu; performIdentifierAction runs the item as if it were tapped.
        popup(manage, 1).getMenu().performIdentifierAction(R.id.make_default, 0);
        Host.settle();
        // Rows bound again, as after scrolling away and back, still show the new default.
        list.getAdapter().notifyDataSetChanged();
        Host.settle();
        assertEquals(View.VISIBLE, row(manage, R.id.rv_accounts, 1).findViewById(R.id.tv_default_account).getVisibility());
        // Only the new default row shows the tag; the former default at row 0 hides it.
        assertEquals(View.GONE, row(manage, R.id.rv_accounts, 0).findViewById(R.id.tv_default_account).getVisibility());

        // Row 0 is still the former default, which is now detached.
        popup(manage, 0).getMenu().performIdentifierAction(R.id.detach_account, 0);
        Host.settle();
        assertEquals(manage.getString(R.string.toast_account_detached), ShadowToast.getTextOfLatestToast());
        // The open list loses the row in place, before any reload.
        assertEquals(count - 1, list.getAdapter().getItemCount());

        // Reloaded from the portal: one account fewer, the new default listed first.
        ManageAccountsActivity again = Screens.open(ManageAccountsActivity.class);
        assertEquals(count - 1, ((RecyclerView) again.findViewById(R.id.rv_accounts)).getAdapter().getItemCount());
        assertEquals(second, name(again, 0));
    }

    /** Blank and wrong passwords are refused on their fields; the right one deactivates and signs out. */
    @Test
    public void deactivateTheProfile() {
        MainActivity main = Screens.signIn(LEAVING);
        Screens.openFromDrawer(main, R.id.nav_profile);
        Screens.click(main, R.id.btn_deactivate_profile);
        DeactivateProfileActivity deactivate = Screens.next(DeactivateProfileActivity.class);

        // Clicked with both password fields blank.
        Screens.click(deactivate, R.id.btn_deactivate_profile);
        assertNotNull(Screens.error(deactivate, R.id.et_current_password));

        Screens.type(deactivate, R.id.et_current_password, "Wrong2024!");
        Screens.type(deactivate, R.id.et_confirm_password, "Wrong2024!");
        View button = deactivate.findViewById(R.id.btn_deactivate_profile);
        button.performClick();
        // The button is disabled while the request runs and enabled again after it is refused.
        assertFalse("a second tap would send again", button.isEnabled());
        Host.settle();
        assertTrue(button.isEnabled());
        assertNotNull(Screens.error(deactivate, R.id.et_current_password));
        assertTrue(User.exists());
        // No activity was started, so a wrong password leaves the user on this screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Screens.type(deactivate, R.id.et_current_password, Screens.PASSWORD);
        Screens.type(deactivate, R.id.et_confirm_password, Screens.PASSWORD);
        Screens.click(deactivate, R.id.btn_deactivate_profile);
        // Checked straight after the click: User is cleared before the login screen is reached.
        assertFalse(User.exists());
        Screens.next(LoginActivity.class);
        assertEquals(deactivate.getString(R.string.toast_profile_deactivated), ShadowToast.getTextOfLatestToast());
    }

    /** Signs in a multi-location user and picks the first account on the list. */
    private static MainActivity signInAtFirstAccount(String email) {
        Screens.signInWith(email, Screens.PASSWORD);
        // Row 0 is the first account on the list.
        row(Screens.next(LocationActivity.class), R.id.rv_locations, 0).performClick();
        Screens.next(SyncActivity.class);
        return Screens.next(MainActivity.class);
    }

    private static View row(Activity activity, int list, int position) {
        // This returns null for a position that is not laid out, and the assertion names that
        // position.
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static String name(Activity activity, int position) {
        return ((TextView) row(activity, R.id.rv_accounts, position).findViewById(R.id.tv_account_name)).getText().toString();
    }

    private static PopupMenu popup(Activity activity, int position) {
        // getLatestPopupMenu returns the menu last shown, so btn_more must be clicked first.
        row(activity, R.id.rv_accounts, position).findViewById(R.id.btn_more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }
}
