package com.dalviro.customerportalapp.activity;

/**
 * An activity that shows a flow one numbered step at a time, starting at 1. The step fragments
 * move through it; a step outside 1 to getStepCount() leaves the flow.
 */
public interface MultistepActivity {

    int getCurrentStep();

    void goToStep(int step);

    void goToNextStep();

    void goToPreviousStep();

    int getStepCount();
}
