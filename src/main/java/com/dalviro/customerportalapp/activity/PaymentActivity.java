/*
 * Hosts a three-step payment flow in one fragment container and shows the current step in a strip
 * of three coloured views. goToStep is the one place that changes the step: it records the step,
 * recolours the strip, swaps in that step's fragment, scrolls to the top and fades the container
 * in. goToNextStep and goToPreviousStep only offset the step by one. The step survives recreation
 * through saved instance state, and any step outside 1 to 3 leaves the flow for MainActivity.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.anim.ViewAnimator;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep1Fragment;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep2Fragment;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep3Fragment;

public class PaymentActivity extends AppCompatActivity implements MultistepActivity {

    private static final String TAG = "PaymentActivity";

    private LinearLayout steps;
    /**
     * 1-based step number. Values outside 1 to 3 are handled by the default branch of goToStep.
     */
    private int currentStep;

    private static final int STEP_COUNT = 3;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        steps = findViewById(R.id.steps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        // A fresh start begins at step 1. After recreation the saved step is replayed, which
        // replaces the container with a new fragment for that step.
        if (savedInstanceState == null) {
            goToStep(1);
        } else {
            goToStep(savedInstanceState.getInt("currentStep"));
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentStep", currentStep);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final int getCurrentStep() {
        return currentStep;
    }

    @Override
    public final void goToStep(int step) {
        currentStep = step;

        // All three steps are reset to inactive first, so only the chosen step ends up
        // highlighted.
        @ColorInt int inactiveColor = getResources().getColor(R.color.colorSecondary);
        @ColorInt int activeColor = getResources().getColor(R.color.colorAccent);

        steps.findViewById(R.id.step1).setBackgroundColor(inactiveColor);
        steps.findViewById(R.id.step2).setBackgroundColor(inactiveColor);
        steps.findViewById(R.id.step3).setBackgroundColor(inactiveColor);

        View container = findViewById(R.id.fragment_container);
        ViewAnimator fadeInAnimation = new ShowAnimator(this, R.anim.view_fade_in);

        switch (step) {
            case 1:
                steps.findViewById(R.id.step1).setBackgroundColor(activeColor);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PaymentStep1Fragment()).commit();

                findViewById(R.id.scrollview).scrollTo(0, 0);

                fadeInAnimation.animateView(container);
                break;
            case 2:
                steps.findViewById(R.id.step2).setBackgroundColor(activeColor);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PaymentStep2Fragment()).commit();

                findViewById(R.id.scrollview).scrollTo(0, 0);

                fadeInAnimation.animateView(container);
                break;
            // Step 3 removes the Up arrow, and onBackPressed ignores back there, so the user
            // cannot go back from the last step.
            case 3:
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }

                steps.findViewById(R.id.step3).setBackgroundColor(activeColor);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PaymentStep3Fragment()).commit();

                findViewById(R.id.scrollview).scrollTo(0, 0);

                fadeInAnimation.animateView(container);
                break;
            // Leaving the range, for example back from step 1 giving 0 or next from step 3 giving
            // 4, starts MainActivity and finishes this activity together with those below it that
            // share its affinity.
            default:
                startActivity(new Intent(this, MainActivity.class));
                finishAffinity();
                break;
        }
    }

    @Override
    public final void goToPreviousStep() {
        goToStep(currentStep - 1);
    }

    @Override
    public final void goToNextStep() {
        goToStep(currentStep + 1);
    }

    @Override
    public final void onBackPressed() {
        // Back is ignored on step 3 and moves one step back on steps 2 and 1. From step 1 it
        // reaches 0 and so exits to MainActivity. Only other values fall to the default behaviour.
        switch (currentStep) {
            case 3:
                break;
            case 2:
            case 1:
                goToPreviousStep();
                break;
            default:
                super.onBackPressed();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves exactly like back, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @Override
    public final int getStepCount() {
        return STEP_COUNT;
    }

}
