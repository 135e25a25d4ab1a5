/*
 * The app's one screen. The address field holds this phone's own wallet address: Find nearby
 * wallets publishes it through NearbyWallets, whose events, including each address read from a
 * peer, are listed below the controls; the permission dialog's answer is handed back to it.
 * Payment alerts adds the address to the accounts that ReceivedPaymentsJob watches and schedules
 * the job, Sound picks its notification channel, and the job is told while this screen is in front.
 */
package uk.garvaro.wallet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Nearby exchange and payment alert settings. */
public final class MainActivity extends Activity {
  NearbyWallets nearby;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.main);
    EditText address = findViewById(R.id.address);
    TextView events = findViewById(R.id.events);
    nearby = new NearbyWallets(this, (type, text) ->
        events.append(("contact".equals(type) ? "Nearby wallet: " + text : text) + "\n"));
    findViewById(R.id.find).setOnClickListener(view -> nearby.start(address.getText().toString()));
    SharedPreferences prefs = ReceivedPaymentsJob.prefs(this);
    CheckBox alerts = findViewById(R.id.alerts), sound = findViewById(R.id.sound);
    alerts.setChecked(prefs.getBoolean("enabled", false));
    sound.setChecked(prefs.getBoolean("sound", true));
    alerts.setOnCheckedChangeListener((view, checked) -> {
      if (!checked) { ReceivedPaymentsJob.disable(this); return; }
      Set<String> accounts = new HashSet<>(prefs.getStringSet("accounts", Collections.emptySet()));
      accounts.add(address.getText().toString());
      prefs.edit().putStringSet("accounts", accounts).putBoolean("enabled", true).apply();
      if (Build.VERSION.SDK_INT >= 33)
        requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 175);
      ReceivedPaymentsJob.schedule(this);
    });
    sound.setOnCheckedChangeListener((view, checked) -> prefs.edit().putBoolean("sound", checked).apply());
    // Does nothing unless alerts are on; keeps the periodic job in place after an update.
    ReceivedPaymentsJob.schedule(this);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    if (request == 174) nearby.permissions(results);
  }

  @Override protected void onResume() { super.onResume(); ReceivedPaymentsJob.foreground = true; }

  /**
   * The permission dialog itself pauses this screen, so a session waiting on it is left alone;
   * stopping it would drop the parked address.
   */
  @Override protected void onPause() {
    super.onPause();
    ReceivedPaymentsJob.foreground = false;
    if (!nearby.permissionPrompt) nearby.stop();
  }
}
