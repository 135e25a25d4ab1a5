/*
 * Polls a wallet node in the background for incoming payments on saved accounts and posts a
 * notification when new ones appear. schedule registers a persisted 15-minute periodic job while
 * alerts are enabled; onStartJob runs check on a worker thread, which for each account gathers
 * receivable block hashes plus links from recent confirmed receive blocks and counts those not yet
 * recorded. All state lives in the received-alerts preferences: the enabled flag, the account set,
 * the sound choice and one seen-hash set per account. The first pass for an account only records a
 * baseline; later passes notify while the foreground flag is false.
 */
package uk.garvaro.wallet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Periodically checks node history for confirmed receive blocks. */
public final class ReceivedPaymentsJob extends JobService {
  static final int JOB = 17577;
  /**
   * Never set in this class; while true, background checks still record new hashes but post
   * nothing.
   */
  static volatile boolean foreground = false;
  /**
   * Set by onStopJob; check tests it between accounts and between history items to abandon the
   * run.
   */
  private volatile boolean stopped = false;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("received-alerts", MODE_PRIVATE);
  }

  /**
   * Does nothing unless alerts are enabled. Scheduling with the same JOB id replaces any existing
   * job, so repeated calls keep a single periodic job.
   */
  static void schedule(Context context) {
    if (!prefs(context).getBoolean("enabled", false)) return;
    JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
    JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, ReceivedPaymentsJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000)
        .setPersisted(true).build();
    scheduler.schedule(job);
  }

  /**
   * Clears the flag before cancelling, so a check already running stops at its next enabled test
   * instead of saving or notifying.
   */
  static void disable(Context context) {
    prefs(context).edit().putBoolean("enabled", false).apply();
    ((JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE)).cancel(JOB);
  }

  /**
   * Posts one JSON request and returns the parsed reply; the wallet.node system property, when set,
   * names the node instead of the built-in one. Redirects are not followed, so a 3xx
   * status fails like any other non-200. The body is read in 8 KB chunks and rejected once it
   * passes 1 MB. A reply with an error field becomes an IOException carrying that text, which
   * check uses to recognise an unknown account.
   */
  static JSONObject rpc(JSONObject request) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("wallet.node", "https://node.example/wallet-node/rpc")).openConnection();
    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(7000);
    connection.setReadTimeout(10000); connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true);
    try {
      try (OutputStream out = connection.getOutputStream()) { out.write(request.toString().getBytes("UTF-8")); }
      if (connection.getResponseCode() != 200) throw new IOException("Node unavailable");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] chunk = new byte[8192]; int read;
        while ((read = in.read(chunk)) != -1) { bytes.write(chunk, 0, read);
          if (bytes.size() > 1024 * 1024) throw new IOException("Response too large"); }
      }
      JSONObject response = new JSONObject(bytes.toString("UTF-8"));
      if (response.has("error")) throw new IOException(response.optString("error"));
      return response;
    } finally { connection.disconnect(); }
  }

  static JSONObject request(String action, String account) throws Exception {
    return new JSONObject().put("action", action).put("account", account);
  }

  /**
   * Static and synchronized, so only one pass runs at a time. It iterates a copy of the account
   * set and gives up after 45 seconds or when the job is stopped, leaving later accounts for the
   * next run. The enabled flag and account membership are rechecked before network work and again
   * before saving, so a disabled or removed account gets no write.
   */
  static synchronized void check(Context context, boolean notifyBackground) throws Exception {
    SharedPreferences store = prefs(context); if (!store.getBoolean("enabled", false)) return;
    long deadline = System.currentTimeMillis() + 45_000;
    for (String account : new HashSet<>(store.getStringSet("accounts", Collections.emptySet()))) {
      if (System.currentTimeMillis() > deadline || (context instanceof ReceivedPaymentsJob
          && ((ReceivedPaymentsJob) context).stopped)) return;
      if (!store.getBoolean("enabled", false) || !store.getStringSet("accounts",
          Collections.emptySet()).contains(account)) return;
      String key = "seen-" + account; Set<String> seen =
          new HashSet<>(store.getStringSet(key, Collections.emptySet()));
      // False on the first pass for an account, whose hashes are then stored silently as the
      // baseline.
      boolean baseline = store.contains(key);
      Set<String> hashes = new LinkedHashSet<>();
      JSONObject pending = rpc(request("receivable", account)).optJSONObject("blocks");
      if (pending != null) { Iterator<String> keys = pending.keys();
        while (keys.hasNext()) hashes.add(keys.next()); }
      JSONObject history; try { history = rpc(request("account_history", account)); }
      catch (IOException missing) {
        // An unknown account is treated as having an empty history, so its receivable blocks are
        // still recorded.
        if (!"Account not found".equals(missing.getMessage())) throw missing;
        history = new JSONObject();
      }
      JSONArray items = history.optJSONArray("history");
      // Only the first ten history entries are inspected, each costing one block_info call.
      if (items != null) for (int i = 0; i < Math.min(items.length(), 10); i++) {
        if (System.currentTimeMillis() > deadline || (context instanceof ReceivedPaymentsJob
            && ((ReceivedPaymentsJob) context).stopped)) return;
        JSONObject item = items.getJSONObject(i); if (!"receive".equals(item.optString("type"))) continue;
        JSONObject info = rpc(new JSONObject().put("action", "block_info").put("hash", item.getString("hash")));
        // Only confirmed receive blocks of this same account count, adding their link field;
        // contents may arrive as an object or as JSON text and both are parsed.
        if ("true".equals(info.optString("confirmed"))) { Object contents = info.get("contents");
          JSONObject block = contents instanceof JSONObject ? (JSONObject) contents : new JSONObject(contents.toString());
          if (account.equals(block.optString("account"))) hashes.add(block.optString("link")); }
      }
      int newCount = 0;
      // Only 64-character hex strings count, stored upper-case so one hash in either case is
      // counted once; newCount is how many were not already in seen.
      for (String hash : hashes) if (hash.matches("(?i)[a-f0-9]{64}") && seen.add(hash.toUpperCase(
          Locale.ROOT))) newCount++;
      if (!store.getBoolean("enabled", false) || !store.getStringSet("accounts",
          Collections.emptySet()).contains(account)) return;
      // Past 500 entries the set is rebuilt from this pass's hashes alone, so storage stays
      // bounded at the cost of forgetting older ones.
      if (seen.size() > 500) { seen = new HashSet<>(); for (String hash : hashes) seen.add(hash.toUpperCase(Locale.ROOT)); }
      store.edit().putStringSet(key, seen).apply();
      // Hashes are saved either way; a notification needs a prior baseline, a background caller
      // and foreground being false.
      if (baseline && newCount > 0) {
        if (notifyBackground && !foreground) notifyReceived(context, account, newCount);
      }
    }
  }

  /**
   * Returns quietly when notification permission is missing on API 33 and later. Sound and silent
   * use separate channel ids because a channel's sound cannot change once created.
   */
  static void notifyReceived(Context context, String account, int count) {
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    boolean sound = prefs(context).getBoolean("sound", true);
    String channelId = sound ? "received_coins_v1" : "received_silent_v1";
    Uri coin = Uri.parse("android.resource://" + context.getPackageName() + "/raw/chash_payment");
    if (Build.VERSION.SDK_INT >= 26) { NotificationChannel channel = new NotificationChannel(
        channelId, sound ? "Received payments" : "Received payments (silent)",
        NotificationManager.IMPORTANCE_DEFAULT); channel.setSound(sound ? coin : null,
        new AudioAttributes.Builder().setUsage(
            AudioAttributes.USAGE_NOTIFICATION).build());
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(channel); }
    PendingIntent pending = PendingIntent.getActivity(context, 0,
        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId)
        : new Notification.Builder(context); builder.setSmallIcon(context.getResources().getIdentifier(
        "icon", "drawable", context.getPackageName())).setContentTitle("Payment received")
        .setContentText(count == 1 ? "Open Chash to check your incoming payment."
        : "Open Chash to check your incoming payments.").setContentIntent(pending)
        .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE);
    // Before API 26 the sound goes on the notification itself. Using the account's hash code as id
    // makes a later alert for the same account replace the earlier one.
    if (Build.VERSION.SDK_INT < 26 && sound) builder.setSound(coin); manager.notify(account.hashCode(), builder.build());
  }

  /**
   * Returns true because the work continues on a new thread, which reports completion without
   * reschedule unless the job was stopped. Exceptions, including network failures, are dropped,
   * leaving the next periodic run to retry.
   */
  @Override public boolean onStartJob(JobParameters parameters) {
    stopped = false;
    new Thread(() -> { try { check(this, true); } catch (Exception ignored) {}
      finally { if (!stopped) jobFinished(parameters, false); } }).start();
    return true;
  }
  /**
   * Returning true asks the system to reschedule this interrupted run; the flag makes the worker
   * leave its loops.
   */
  @Override public boolean onStopJob(JobParameters parameters) { stopped = true; return true; }
}
