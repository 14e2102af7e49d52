/*
 * Hosts a three-step registration flow in one fragment container and highlights the current step
 * in a strip of three views. goToStep sets the step, recolours the strip and swaps in that step's
 * fragment, while goToNextStep and goToPreviousStep move by one. Any step outside 1 to 3 finishes
 * the activity. The current step is saved in instance state and replayed on recreation.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.fragment.register.RegisterStep1Fragment;
import com.dalviro.customerportalapp.fragment.register.RegisterStep2Fragment;
import com.dalviro.customerportalapp.fragment.register.RegisterStep3Fragment;

public class RegisterActivity extends AppCompatActivity implements MultistepActivity {

    private static final String TAG = "RegisterActivity";

    private static final int STEP_COUNT = 3;
    private int currentStep;
    private LinearLayout stepsUi;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        stepsUi = findViewById(R.id.steps);

        Toolbar appBar = findViewById(R.id.toolbar);
        setSupportActionBar(appBar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        // A fresh start begins at step 1. After recreation the saved step is replayed, which
        // re-adds that step's fragment.
        if (savedInstanceState == null) {
            goToStep(1);
        } else {
            goToStep(savedInstanceState.getInt("currentStep"));
        }
    }

    /**
     * Up finishes the whole activity from any step instead of stepping back, and other items get
     * the default handling. System back has no override here.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem selectedItem) {
        if (selectedItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(selectedItem);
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

        @ColorInt int inactiveColor = getResources().getColor(R.color.colorSecondary);
        @ColorInt int activeColor = getResources().getColor(R.color.colorAccent);

        // All three steps are reset to inactive first, so only the chosen step ends up
        // highlighted.
        stepsUi.findViewById(R.id.step1).setBackgroundColor(inactiveColor);
        stepsUi.findViewById(R.id.step2).setBackgroundColor(inactiveColor);
        stepsUi.findViewById(R.id.step3).setBackgroundColor(inactiveColor);

        switch (step) {
            case 1:
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new RegisterStep1Fragment()).commit();
                stepsUi.findViewById(R.id.step1).setBackgroundColor(activeColor);
                break;
            case 2:
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new RegisterStep2Fragment()).commit();
                stepsUi.findViewById(R.id.step2).setBackgroundColor(activeColor);
                break;
            case 3:
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new RegisterStep3Fragment()).commit();
                stepsUi.findViewById(R.id.step3).setBackgroundColor(activeColor);
                break;
            // Moving past step 3 or before step 1, for example 3 + 1 = 4 or 1 - 1 = 0, finishes
            // the activity without setting a result.
            default:
                finish();
                break;
        }
    }

    @Override
    public final void goToNextStep() {
        goToStep(currentStep + 1);
    }

    @Override
    public final void goToPreviousStep() {
        goToStep(currentStep - 1);
    }

    @Override
    public final int getStepCount() {
        return STEP_COUNT;
    }

}
