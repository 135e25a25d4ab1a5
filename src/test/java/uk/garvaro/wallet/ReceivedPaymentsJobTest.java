/*
 * Checks ReceivedPaymentsJob against a WalletNode started for each test and reached through the
 * wallet.node property; the node's ledger gains blocks as payments are sent, received and
 * confirmed. Most tests run one check per pass, with the watched account written straight into the
 * job's preferences. One test goes from the screen's alerts box, through the scheduled service, to
 * the posted notification and back. Together they cover the silent first baseline, one alert per
 * confirmed payment, singular and plural text, foreground silence and the two channels.
 */
package uk.garvaro.wallet;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.widget.CheckBox;
import android.widget.EditText;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReceivedPaymentsJobTest {
  static final String MINE = "wallet_1mine", PAYER = "wallet_3payer";
  Application app = RuntimeEnvironment.getApplication();
  NotificationManager notifications = app.getSystemService(NotificationManager.class);
  WalletNode node;

  @Before public void start() throws Exception {
    node = new WalletNode();
    // Set before any check runs, since the job finds the node through this property.
    System.setProperty("wallet.node", node.url);
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
  }

  /**
   * foreground is static, so it is reset here; otherwise a screen resumed in one test would
   * silence the next.
   */
  @After public void stop() { node.close(); ReceivedPaymentsJob.foreground = false; }

  WalletNode.Block pay(String account) throws Exception { return node.add(PAYER, "send", account, "1000", true); }

  /** Runs one check as the job would and returns the notification it posted, if any. */
  Notification pass() throws Exception {
    // Clearing first means any notification returned was posted by this one check.
    notifications.cancelAll();
    ReceivedPaymentsJob.check(app, true);
    return shadowOf(notifications).size() == 0 ? null : shadowOf(notifications).getAllNotifications().get(0);
  }

  void watch(String account) {
    // commit writes synchronously, so the next check sees alerts on and this account as the only
    // one watched.
    ReceivedPaymentsJob.prefs(app).edit().putBoolean("enabled", true).putStringSet("accounts", Set.of(account)).commit();
  }

  /** Starts the service as the scheduler does and waits for it to report the job finished. */
  void runJob() throws Exception {
    ReceivedPaymentsJob job = Robolectric.buildService(ReceivedPaymentsJob.class).create().get();
    assertTrue(job.onStartJob(null));
    // onStartJob returning true means the work carries on elsewhere, so this polls for jobFinished
    // 200 times at 50 ms, ten seconds in all.
    for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
    assertTrue(shadowOf(job).getIsJobFinished());
  }

  @Test public void alertsFromTheScreenToTheNotification() throws Exception {
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = screen.get();
    ((EditText) activity.findViewById(R.id.address)).setText(MINE);
    CheckBox alerts = activity.findViewById(R.id.alerts);
    alerts.performClick();
    JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(ReceivedPaymentsJob.JOB);
    assertTrue(job.isPeriodic() && job.isPersisted());

    // Pausing clears the foreground flag, so the job's alerts are not held back.
    screen.pause().stop(); // alerts are for when the app is not in front
    pay(MINE);
    runJob(); // records the baseline
    assertEquals(0, shadowOf(notifications).size());
    // Two payments after the baseline give the plural text checked below.
    pay(MINE); pay(MINE);
    runJob();
    Notification posted = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("Payment received", posted.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(posted.extras.getString(Notification.EXTRA_TEXT).endsWith("incoming payments."));
    assertEquals("received_coins_v1", posted.getChannelId());

    screen.start().resume();
    alerts.performClick();
    assertNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(ReceivedPaymentsJob.JOB));
  }

  @Test public void countsEachConfirmedPaymentOnce() throws Exception {
    watch(MINE);
    assertNull(pass()); // baseline of an account the node doesn't know yet
    WalletNode.Block first = pay(MINE);
    assertTrue(pass().extras.getString(Notification.EXTRA_TEXT).endsWith("incoming payment."));
    // A confirmed receive linked to the first send takes it out of receivable, yet the payment is
    // not counted again.
    node.add(MINE, "receive", first.hash, "1000", true);
    assertNull(pass()); // the same payment, now received
    WalletNode.Block second = node.add(MINE, "receive", pay(MINE).hash, "1000", false);
    assertNull(pass()); // received but not yet confirmed
    // Confirming the pending receive in place lets the next pass report the second payment.
    second.confirmed = true;
    assertTrue(pass() != null);
  }

  @Test public void foregroundRecordsSilentlyAndSoundOffUsesTheSilentChannel() throws Exception {
    watch(MINE);
    pass();
    pay(MINE);
    // A payment seen while the screen is in front is recorded but not notified.
    ReceivedPaymentsJob.foreground = true;
    assertNull(pass());
    ReceivedPaymentsJob.foreground = false;
    assertNull(pass()); // already recorded
    ReceivedPaymentsJob.prefs(app).edit().putBoolean("sound", false).commit();
    pay(MINE);
    assertEquals("received_silent_v1", pass().getChannelId());
  }
}
