/*
 * Hosts the signed-in screens: a navigation drawer whose items swap fragments in one container,
 * plus a drawer header with the user's name, account and service address. Picking a drawer item
 * pushes its menu id onto fragmentHistory and sets swapFragmentOnDrawerClose. Once the drawer has
 * closed, swapFragment either logs out, goes to LocationActivity, or replaces the fragment and
 * adds a back stack entry. Back fades the container, then pops the fragment back stack and the
 * history together. With no back stack entries left, the first back press shows a warning and the
 * second one closes the screen. The activity needs the User singleton and finishes at once if it
 * is null.
 */
package com.dalviro.customerportalapp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.fragment.AboutFragment;
import com.dalviro.customerportalapp.fragment.DashboardFragment;
import com.dalviro.customerportalapp.fragment.PaymentHistoryFragment;
import com.dalviro.customerportalapp.fragment.PaymentMethodsFragment;
import com.dalviro.customerportalapp.fragment.ProfileFragment;
import com.dalviro.customerportalapp.fragment.RequestServiceFragment;
import com.dalviro.customerportalapp.fragment.SharedDocumentsFragment;
import com.dalviro.customerportalapp.fragment.StatementHistoryFragment;
import com.dalviro.customerportalapp.fragment.UsageFragment;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.format.CapitalizeWordsFormatter;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Stack;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private View navHeader;
    /**
     * Menu item ids, with the screen currently shown on top. The dashboard id pushed in onCreate
     * stays at the bottom. Ids are pushed on drawer selection and popped on back, and kept in the
     * saved instance state along with the fragment back stack.
     */
    private Stack<Integer> fragmentHistory;
    /**
     * Merged into the saved instance state in onSaveInstanceState; in this class only the fragment
     * history is put into it.
     */
    private Bundle state;
    private View fragmentContainer;

    /**
     * Set by a drawer selection and consumed in onDrawerClosed, so the fragment swap waits until
     * the drawer has finished closing.
     */
    private boolean swapFragmentOnDrawerClose;
    /**
     * Drives the two-press exit. It is cleared again only when a new drawer item is picked.
     */
    private boolean backPressClosesApp;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        // Returns before any code below reads the singleton, which every later step relies on.
        if(User.getInstance() == null) {
            Log.e(TAG, "User was null");
            this.finishAffinity();
            return;
        }

        // Assign useful variables
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = drawerLayout.findViewById(R.id.nav_view);
        fragmentHistory = new Stack<>();
        // Must run before the header fields below are filled, because it inflates navHeader.
        this.setupNavigationDrawer();

        /*
         * This is where we'll store all our saved data
         */
        this.state = new Bundle();
        this.swapFragmentOnDrawerClose = false;
        this.backPressClosesApp = false;
        this.fragmentContainer = findViewById(R.id.fragment_container);

        // Setup the title bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setup title bar, if available.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The home button opens the drawer, as handled in onOptionsItemSelected.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        // Populate the Account number
        TextView tvAccount = navHeader.findViewById(R.id.tv_account_number);
        tvAccount.setText(
                getString(
                        R.string.title_account_number,
                        User.getInstance().getAccountName()
                )
        );

        // Populate the Service Address
        TextView tvAddress = navHeader.findViewById(R.id.tv_navbar_address);
        AccountDetail account = User.getInstance().getCurrentAccount();
        tvAddress.setText(
                new CapitalizeWordsFormatter().format(String.format(
                        "%s %s",
                        account.getAddress1(),
                        account.getAddress2()
                ))
        );

        /*
         * If no saved instance state, load the first screen. Otherwise the fragments come back by
         * themselves, and the drawer history from the state.
         */
        if(savedInstanceState == null) {

            // Load up the first screen
            DashboardFragment homeFragment = new DashboardFragment();
            // The dashboard is added without addToBackStack, so back cannot pop it. At this point
            // the back stack count is 0, which leads to the close warning.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, homeFragment)
                    .commit();
            // The dashboard's id seeds the history, so the first peek in the drawer listener has
            // an entry to compare against.
            fragmentHistory.push(R.id.nav_current_statement);
            navigationView.getMenu().findItem(R.id.nav_current_statement).setChecked(true);
        } else {
            // Read under the same key that onSaveInstanceState writes, in the same bottom-to-top
            // order.
            fragmentHistory.addAll(savedInstanceState.getIntegerArrayList("fragmentHistory"));
        }
        // Feature flags: service requests and shared documents stay hidden unless enabled.
        // Payment methods stay shown unless disabled. The menu does not keep them when the screen
        // is recreated, so they are applied each time.
        SharedPreferences config = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        navigationView.getMenu().findItem(R.id.nav_request_service)
                .setVisible(config.getBoolean("serviceRequestsEnabled", false));
        navigationView.getMenu().findItem(R.id.nav_docs)
                .setVisible(config.getBoolean("documentSharingEnabled", false));
        navigationView.getMenu().findItem(R.id.nav_payment_methods)
                .setVisible(config.getBoolean("sitePaymentsEnabled", true));
    }

    @Override
    protected final void onSaveInstanceState(Bundle savedInstanceState) {
        // The Stack is copied into an ArrayList in bottom-to-top order, so addAll in onCreate
        // rebuilds it with the top entry last again.
        state.putIntegerArrayList("fragmentHistory", new ArrayList<>(fragmentHistory));
        savedInstanceState.putAll(state);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onBackPressed() {
        // Fades the container out over 300 ms, pops in onAnimationEnd, then fades it back in. The
        // listener is set to null for the fade-in, because the view's animator keeps its listener,
        // and the fade-in's end would otherwise pop again.
        if(this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            this.fragmentContainer
                    .animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if(fragmentHistory.size() > 0) {
                                getSupportFragmentManager().popBackStack();
                                fragmentHistory.pop();
                                // Keeps the drawer's highlighted item in step with the screen now
                                // on top.
                                navigationView.setCheckedItem(fragmentHistory.peek());
                                fragmentContainer
                                        .animate()
                                        .setListener(null)
                                        .setDuration(300)
                                        .alpha(1f);
                            }
                        }
                    });
        } else if(!this.backPressClosesApp) {
            // First press with no back stack: warn and arm the flag. The next press reaches super
            // and closes the activity.
            Toast.makeText(this, R.string.toast_close_warning, Toast.LENGTH_SHORT).show();
            this.backPressClosesApp = true;
        } else {
            super.onBackPressed();
        }
    }

    private void setupNavigationDrawer() {

        // Display the user's name in the drawer header
        this.navHeader = navigationView.inflateHeaderView(R.layout.nav_header);
        TextView tvUserName = navHeader.findViewById(R.id.tv_nav_username);
        String formattedName = new CapitalizeWordsFormatter().format(User.getInstance().getName());
        if(tvUserName != null) {
            tvUserName.setText(formattedName);
        }

        // Hide the "Change Accounts" item if the user is single account
        if(!User.getInstance().isMultiLocation()) {
            // The account switch item only makes sense for users with several locations.
            navigationView.getMenu().findItem(R.id.nav_locations).setVisible(false);
        }

        // Add listener for when the drawer closes. This makes the animation cleaner.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if(swapFragmentOnDrawerClose) {
                    // The flag is cleared before swapping, so closing the drawer later without a
                    // new pick does not swap again.
                    swapFragmentOnDrawerClose = false;
                    swapFragment();
                }
            }
        });

        // Navigation drawer item click listener
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            menuItem.setChecked(true);
            // Reselecting the screen already on top only closes the drawer. It pushes no history
            // entry and does not swap the fragment.
            if(menuItem.getItemId() != fragmentHistory.peek()) {
                fragmentHistory.push(menuItem.getItemId());
                findViewById(R.id.nav_loading).setVisibility(View.VISIBLE);
                swapFragmentOnDrawerClose = true;
                backPressClosesApp = false;
            }
            drawerLayout.closeDrawers();
            return true;
        });

    }

    private void swapFragment() {
        Integer id = fragmentHistory.peek();
        // The logout and locations ids are pushed like other items but have no fragment; both of
        // them leave this activity.
        if(id == R.id.nav_logout) {
            this.logout();
        } else if(id == R.id.nav_locations) {
            Intent intent = new Intent(this, LocationActivity.class);
            this.startActivity(intent);
            this.finishAffinity();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.fragment_container, this.getFragmentFromId(id))
                    .commit();
        }
    }

    /**
     * Maps a drawer menu id to a new fragment instance; an id with no screen throws.
     */
    private Fragment getFragmentFromId(int id) {
        if(id == R.id.nav_current_statement) {
            return new DashboardFragment();
        } else if (id == R.id.nav_usage) {
            return new UsageFragment();
        } else if (id == R.id.nav_statement_history) {
            return new StatementHistoryFragment();
        } else if (id == R.id.nav_payments) {
            return new PaymentHistoryFragment();
        } else if (id == R.id.nav_payment_methods) {
            return new PaymentMethodsFragment();
        } else if (id == R.id.nav_profile) {
            return new ProfileFragment();
        } else if (id == R.id.nav_request_service) {
            return new RequestServiceFragment();
        } else if (id == R.id.nav_about) {
            return new AboutFragment();
        } else if (id == R.id.nav_docs) {
            return new SharedDocumentsFragment();
        } else {
            throw new NullPointerException("No fragment associated with id " + id);
        }
    }

    private void logout() {
        // The logout request is sent without a listener, and the local session is cleared right
        // away without waiting for its result.
        new HttpTask(
                HttpRequestMethod.GET,
                this.getString(R.string.route_logout)
        ).execute();
        User.clear();

        SharedPreferences session = this
                .getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = session.edit();
        // Removes everything stored in the "session" preferences.
        editor.clear();
        editor.apply();

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the login screen as the root of a fresh task
        // and removes every existing activity in it. NO_ANIMATION skips the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);
        this.finishAffinity();
    }
}
