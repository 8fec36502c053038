package de.brilaro.android.core.app2;

/**
 * The base activity of the apps: an activity with services (see {@link WDYAppCompatActivity}) that hosts
 * the user interface states.
 */
public class WDYActivity extends WDYAppCompatActivity {
}
