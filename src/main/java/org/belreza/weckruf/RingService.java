/*
 * Rings an alarm as a foreground service driven by start intents. RING sets up the wake lock,
 * volume, audio focus, ring screen and vibration, then calls startRinging; DISMISS, SNOOZE and BAN
 * end the ring or replace its sound. startRinging picks the next unplayed sound from the shared
 * sound store, records it in playedIds and the history, and starts coroutines on the service scope
 * for fade-in and watching; advanceQueue moves on to the next sound. The static activeAlarmState
 * is the shared record of what rings: it must be non-null before startRinging can attach a
 * ringtone to it, and finishAlarm clears it only after undoing every audio and power change. The
 * service stops itself whenever nothing rings.
 */
package org.belreza.weckruf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.belreza.weckruf.ui.MainActivity;
import org.belreza.weckruf.ui.RingActivity;

import unnamed.RingDelayCoroutine;
import unnamed.ResultUtils;
import kotlin.Unit;
import unnamed.EncodeArgs;
import unnamed.Failure;
import unnamed.Outcome;
import unnamed.Job;
import unnamed.ClipboardData;
import unnamed.CoroutineBlock;
import unnamed.ServiceScope;
import unnamed.RingBanCoroutine;
import unnamed.StringUtils2;
import unnamed.RingSettings;
import unnamed.CoroutineContexts;
import unnamed.CoroutineContext;
import unnamed.ArrayUtils;
import unnamed.IoDispatcher;
import unnamed.MutableState2;
import unnamed.CollectionUtils;
import unnamed.StateFlows;
import unnamed.SettingsState;
import unnamed.ListUtils;
import unnamed.LazyValue;
import unnamed.HistoryRepository;
import unnamed.Ringtone;
import unnamed.HistoryEntry;
import unnamed.JobHandle;
import unnamed.Alarm;
import unnamed.Closeables;
import unnamed.PlayableSound;
import unnamed.TimeFormatter;
import unnamed.LazyInitializer;
import unnamed.JsonCodec;
import unnamed.ClipboardFactory;
import unnamed.DelayUtils;
import unnamed.ServiceUtils;
import unnamed.DismissReason;
import unnamed.DefaultContext;
import unnamed.Ref;
import unnamed.ActiveAlarm;

/**
 * Foreground service that rings alarms: plays the sounds one after another with a fade-in from 10%
 * to full volume, vibrates if asked to, and handles dismiss, snooze and banning the current sound.
 */
public final class RingService extends Service {
    /**
     * Shared by the MediaPlayer and the audio focus request so both count as alarm playback.
     */
    public static final AudioAttributes ringAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    /**
     * Scope for this service's own jobs (fade-in, watch, ring limit); onDestroy cancels it, so
     * work that must outlive the service is launched on the application scope instead.
     */
    public final ServiceScope scope;

    /** State of the ringing alarm; null while nothing rings. */
    public static final MutableState2 activeAlarmState = StateFlows.create(null);
    /**
     * Read-only view of activeAlarmState for observers; all writes go through activeAlarmState.
     */
    public static final SettingsState activeAlarmFlow = DelayUtils.readOnly(activeAlarmState);

    /**
     * Resolved on the first getValue rather than in the constructor; getAudioManager casts the
     * value.
     */
    public final LazyValue audioManagerLazy;
    /**
     * Resolved the same lazy way; its value is used as a Vibrator both when vibrating and when
     * finishAlarm cancels.
     */
    public final LazyValue vibratorLazy;
    public final AudioManager getAudioManager() {
        return (AudioManager) audioManagerLazy.getValue();
    }

    /**
     * Acquired with a timeout for each ring and released in finishAlarm only if still held.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Kept so finishAlarm can abandon exactly the request made at RING.
     */
    public AudioFocusRequest audioFocusRequest;
    public MediaPlayer mediaPlayer;
    /** Job started while the fade-in volume is below full; cancelled with the player. */
    public Job fadeInJob;
    /**
     * Copied from the settings at each RING; together with startTimeMillis it drives
     * computeFadeVolume, so both must be set before startRinging runs.
     */
    public int fadeSeconds;
    public long startTimeMillis;
    public Job watchJob;
    public LoudnessEnhancer loudnessEnhancer;
    /**
     * Ids of ringtones already played during the current ring, in order. They are passed to
     * nextUnplayed and countUnplayed so a ring cycles through new sounds, and cleared when a new
     * ring starts. A banned sound's id stays here, so it is not picked again in the same ring.
     */
    public final LinkedHashSet playedIds;

    /**
     * Sound now playing, or null while the bundled fallback plays; BAN, advanceQueue and
     * finishAlarm remove it from the sound store by its ringtone id.
     */
    public PlayableSound currentSound;
    /** Job started when the settings limit the ring time; cancelled when the ring ends. */
    public Job ringLimitJob;
    /** Alarm stream volume before this ring raised it; restored when the ring ends. */
    public Integer savedVolume;

    public RingService() {
        // The new job and the IO dispatcher form the scope; cancelling the scope in onDestroy
        // stops every job launched on it.
        final CoroutineContext job = DefaultContext.newJob();
        this.scope = ClipboardFactory.createScope(CoroutineContexts.with(job, IoDispatcher.dispatcher));
        this.playedIds = new LinkedHashSet<>();
        final LazyInitializer audioManagerInit = new LazyInitializer((byte) 0);
        audioManagerInit.owner = this;
        this.audioManagerLazy = new LazyValue(audioManagerInit);
        final LazyInitializer vibratorInit = new LazyInitializer((byte) 1);
        vibratorInit.owner = this;
        this.vibratorLazy = new LazyValue(vibratorInit);
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives a null action, so it falls through to the stop check at the end.
        final String it = intent != null ? intent.getAction() : null;
        if (it != null) {
            switch (it) {
                case "org.belreza.weckruf.RING" -> {
                    // -1 marks a test ring with no stored alarm.
                    final int alarmId = intent.getIntExtra("alarm_id", -1);
                    Alarm alarm = null;
                    final ZonedDateTime now = ZonedDateTime.now();
                    if (alarmId == -1) {
                        // The test alarm takes the current hour and minute and the test label;
                        // with id -1 it skips the stored-alarm updates and notifications below and
                        // in finishAlarm.
                        alarm = new Alarm(-1, now.getHour(), now.getMinute(), Objects.requireNonNull(this.getString(R.string.test_alarm)), 488);
                    } else {
                        alarm = ResultUtils.forContext(this).alarms().findAlarm(alarmId);
                    }

                    // An empty label when no alarm was found, so the notification can still be
                    // built.
                    final String label = ((alarm == null) || (alarm.label == null)) ? "" : alarm.label;
                    // startForeground comes before any check because AlarmReceiver starts this
                    // service with startForegroundService, and Android requires startForeground
                    // even when the service then stops at once.
                    this.startForeground(1, ResultUtils.buildRingNotification(this, label, null), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                    if ((alarm != null) && alarm.enabled) {
                        // An alarm arriving during a ring ends the current one as dismissed but
                        // keeps the service running, so the new ring reuses it.
                        if (activeAlarmState.getValue() != null) this.finishAlarm(DismissReason.DISMISSED, false);
                        if (alarmId != -1) {
                            // Drop the alarm's pending notifications now that it rings.
                            final NotificationManager manager = this.getSystemService(NotificationManager.class);
                            manager.cancel(2000000 + alarmId);
                            manager.cancel(1000000 + alarmId);
                            ResultUtils.forContext(this).saveAlarm(Alarm.copy(alarm, 0, 0, null, null, false, false, null, null, 383));
                        }
                        // Settings are read once here; later changes do not affect this ring.
                        final RingSettings settings = (RingSettings) ResultUtils.forContext(this).historyRepository().settings.flow.getValue();
                        // Held for the ring time limit plus a minute (60 minutes when unlimited).
                        final PowerManager.WakeLock wake = this.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "weckruf:ring");
                        // Zero or negative minutes mean no limit. Example: ringMinutes 5 holds the
                        // lock (5 + 1) × 60000 = 360000 ms, while ringMinutes 0 holds it (60 + 1)
                        // minutes.
                        final int ringMinutes = settings.ringMinutes;
                        Integer limit = ringMinutes;
                        if (ringMinutes <= 0) limit = null;
                        wake.acquire(((limit != null ? limit.intValue() : 60) + 1) * 60000L);
                        this.wakeLock = wake;
                        // Rounds the share of the maximum up: a maximum of 7 at 50% gives (350 +
                        // 99) / 100 = 4.
                        final int target = ((this.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_ALARM) * settings.volumePercent) + 99) / 100;
                        final int previous = this.getAudioManager().getStreamVolume(AudioManager.STREAM_ALARM);
                        // The volume is only ever raised, never lowered. savedVolume is set only
                        // when setStreamVolume succeeded, so finishAlarm restores only a change
                        // that really happened.
                        if (previous < target) {
                            Object runCatching;
                            try {
                                this.getAudioManager().setStreamVolume(AudioManager.STREAM_ALARM, target, 0);
                                runCatching = Unit.INSTANCE;
                            } catch (Throwable t) {
                                runCatching = ResultUtils.createFailure(t);
                            }
                            if (!(runCatching instanceof Failure)) {
                                this.savedVolume = previous;
                            }
                        }
                        final AudioFocusRequest focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(RingService.ringAttributes).build();
                        this.getAudioManager().requestAudioFocus(focus);
                        this.audioFocusRequest = focus;
                        // The ring screen opens only with overlay permission; a failure to start
                        // it is logged and the ring goes on with the notification.
                        if (Settings.canDrawOverlays(this)) {
                            Object result = Unit.INSTANCE;
                            try {
                                this.startActivity(new Intent(this, RingActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
                            } catch (Throwable t) {
                                result = ResultUtils.createFailure(t);
                            }
                            final Throwable failure = Outcome.exceptionOrNull(result);
                            if (failure != null) {
                                Log.w("RingService", "cannot open the ring screen", failure);
                            }
                        }
                        // Cleared so each ring starts its rotation over all sounds again.
                        this.playedIds.clear();
                        this.fadeSeconds = settings.fadeSeconds;
                        // Fade-in is measured from this moment, not from each sound's start, so a
                        // sound picked after BAN continues at the volume already reached.
                        this.startTimeMillis = System.currentTimeMillis();
                        // Must be set before startRinging, which copies this record to attach the
                        // chosen ringtone; with a null state it would leave the state null. Any
                        // earlier ring was cleared above, so the compare finds null.
                        RingService.activeAlarmState.compareAndSet(null,
                                new ActiveAlarm(alarmId, alarm.label, null, Objects.requireNonNull(now)));
                        this.startRinging();
                        if (alarm.vibrate) {
                            // Starts at once, 800 ms on and 600 ms off, repeating from index 0
                            // until finishAlarm cancels the vibrator.
                            final VibrationEffect waveform = VibrationEffect.createWaveform(new long[]{0L, 800L, 600L}, 0);
                            ((Vibrator) this.vibratorLazy.getValue()).vibrate(waveform, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
                        }
                        if (settings.ringMinutes > 0) {
                            this.ringLimitJob = ArrayUtils.launch(scope, null, null, new CoroutineBlock(settings, this, null, (byte) 24), 3);
                        }
                        return START_NOT_STICKY;
                    } else {
                        // A missing or disabled alarm stops the service only when no other ring is
                        // active, so it never cuts short a ring in progress.
                        if (activeAlarmState.getValue() == null) {
                            stopForeground(STOP_FOREGROUND_REMOVE);
                            this.stopSelf();
                        }
                        return START_NOT_STICKY;
                    }
                }
                case "org.belreza.weckruf.DISMISS" -> {
                    // Both actions stop the service; the reason decides what finishAlarm does with
                    // the alarm.
                    this.finishAlarm(DismissReason.DISMISSED, true);
                    return START_NOT_STICKY;
                }
                case "org.belreza.weckruf.SNOOZE" -> {
                    this.finishAlarm(DismissReason.SNOOZED, true);
                    return START_NOT_STICKY;
                }
                case "org.belreza.weckruf.BAN" -> {
                    // Without a current sound, as while the fallback plays, BAN does nothing.
                    final PlayableSound ps = this.currentSound;
                    if (ps != null) {
                        // Mark every history entry of this sound as banned.
                        final HistoryRepository history = ResultUtils.forContext(this).historyRepository();
                        final int id = ps.ringtone.id;
                        // The history is rebuilt and saved under the repository's lock, the same
                        // lock startRinging takes when it adds an entry, so the two updates do not
                        // interleave.
                        synchronized (history) {
                            final Iterable entries = (Iterable) history.historyState.getValue();
                            final ArrayList list = new ArrayList<>(ListUtils.collectionSizeOrDefault(entries, 10));
                            for (HistoryEntry entry : (Iterable<HistoryEntry>) entries) {
                                final Ringtone ringtone = entry.ringtone;
                                // Every entry with the banned ringtone id is replaced by a copy
                                // with the same time and the banned flag set; all other entries
                                // are kept as they are.
                                if (ringtone.id == id) {
                                    final long playedAt = entry.playedAt;
                                    entry = new HistoryEntry(ringtone, playedAt, true);
                                }
                                list.add(entry);
                            }
                            final SharedPreferences.Editor editor = history.prefs.edit();
                            final JsonCodec json = history.codec;
                            // The whole list is stored as JSON under the "history" key.
                            editor.putString("history", json.encode(new EncodeArgs(HistoryEntry.Companion.serializer(), (byte) 0), list))
                                    .apply();
                            final MutableState2 historyState = history.historyState;
                            historyState.setValue(list);
                        }
                        // Further ban work runs on the application scope so it outlives this
                        // service.
                        ArrayUtils.launch(ResultUtils.forContext(this).applicationScope,
                                null,
                                null,
                                new RingBanCoroutine(this, ps, null, (byte) 18), 3);
                        // The player is released before the sound leaves the store; startRinging
                        // then picks the next unplayed sound.
                        this.releasePlayer();
                        ResultUtils.forContext(this).sounds().remove(ps.ringtone.id);
                        this.currentSound = null;
                        this.startRinging();
                    }
                    return START_NOT_STICKY;
                }
                default -> {
                }
            }
        }

        // Reached for null intents and unknown actions.
        if (activeAlarmState.getValue() == null) this.stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Prepares the next unplayed sound (dropping unplayable ones, falling back to the bundled sound
     * when none is left) and starts its loop at the current fade volume.
     */
    public final void startRinging() {
        // Releasing first means a call during playback replaces the old player rather than adding
        // a second one.
        this.releasePlayer();
        final LinkedHashSet playedIds = this.playedIds;
        // Null means no unplayed sound is left, and the bundled fallback resource is used.
        PlayableSound candidate = ResultUtils.forContext(this).sounds().nextUnplayed(playedIds);
        final Ref player = new Ref();
        // Tries candidates until one prepares. Each failing sound is logged, removed from the
        // store and replaced by the next unplayed one.
        while (player.value == null) {
            MediaPlayer prepared = null;
            MediaPlayer p = null;
            try {
                p = new MediaPlayer();
                p.setAudioAttributes(RingService.ringAttributes);
                if (candidate != null) p.setDataSource(candidate.uri.getPath());
                else {
                    // The descriptor is closed right after setDataSource, whether it succeeded or
                    // threw; a failure is rethrown to the outer catch.
                    final AssetFileDescriptor fd = this.getResources().openRawResourceFd(R.raw.fallback);
                    Throwable e1 = null;
                    try {
                        p.setDataSource(fd);
                    } catch (Throwable e2) {
                        e1 = e2;
                        throw e2;
                    } finally {
                        Closeables.closeFinally(fd, e1);
                    }
                }

                p.setLooping(true);
                // Synchronous prepare; any failure here lands in the catch below.
                p.prepare();
                prepared = p;
            } catch (Exception e) {
                // The player that failed is released before the next candidate gets its own.
                if (p != null) p.release();
                final Integer candidateId = (candidate != null && candidate.ringtone != null) ? Integer.valueOf(candidate.ringtone.id) : null;
                Log.w("RingService", "cannot play " + candidateId, e);
                // If even the fallback fails, the method returns with nothing playing, since
                // releasePlayer already cleared the old player.
                if (candidate == null) return;
                ResultUtils.forContext(this).sounds().remove(candidate.ringtone.id);
                candidate = ResultUtils.forContext(this).sounds().nextUnplayed(playedIds);
            }
            // Stays null after a failure, which keeps the loop going.
            player.value = prepared;
        }
        {
            this.currentSound = candidate;
            final double gainDb;
            if (candidate != null) {
                final LinkedHashSet linkedHashSet = playedIds;
                // A sound counts as played only once it has actually prepared.
                linkedHashSet.add(candidate.ringtone.id);
                final HistoryRepository history = ResultUtils.forContext(this).historyRepository();
                final HistoryEntry entry = new HistoryEntry(candidate.ringtone, System.currentTimeMillis(), false);
                synchronized (history) {
                    // The stored list and the new entry are joined and cut to the newest 30
                    // elements, then saved as JSON and published.
                    final List list = CollectionUtils.takeLast(CollectionUtils.concat(((Collection) (history.historyState.getValue())), ArrayUtils.singletonList(entry)), 30);
                    final SharedPreferences.Editor editor = history.prefs.edit();
                    final JsonCodec json = history.codec;
                    editor.putString("history", json.encode(new EncodeArgs(HistoryEntry.Companion.serializer(), (byte) 0), list)).apply();

                    history.historyState.setValue(list);
                }

                final Ringtone it = candidate.ringtone;
                // A ringtone without gain data, like the fallback, counts as -8 dB and so gets no
                // boost.
                gainDb = it != null ? it.gainDb : -8.0;
            } else {
                gainDb = -8.0;
            }

            // Boost quiet sounds towards -8 dB, by at most 15 dB.
            Object enhancerResult;
            try {
                final LoudnessEnhancer enhancer = new LoudnessEnhancer(((MediaPlayer) player.value).getAudioSessionId());
                enhancerResult = enhancer;
                // The target gain is in millibels. A sound at -14 dB gets 100 × 6 = 600 (6 dB);
                // one at -5 dB gives -300, clamped to 0; one at -30 dB gives 2200, clamped to
                // 1500.
                enhancer.setTargetGain(ClipboardData.clamp((int) (100 * (-8.0 - gainDb)), 0, 1500));
                enhancer.setEnabled(true);
            } catch (Throwable t) {
                enhancerResult = ResultUtils.createFailure(t);
            }
            // A device that cannot create the effect still plays the sound, just without the
            // boost.
            this.loudnessEnhancer = (LoudnessEnhancer) (enhancerResult instanceof Failure ? null : enhancerResult);
            this.mediaPlayer = (MediaPlayer) player.value;
            // Starts at the ring's current fade level, for example 0.1 right after RING.
            this.mediaPlayer.setVolume(this.computeFadeVolume(), this.computeFadeVolume());
            // The fade-in job runs only while the volume is below full; with fade off or already
            // complete, none is launched.
            this.fadeInJob = (this.computeFadeVolume() < 1.0F) ? ArrayUtils.launch(this.scope, null, null, new CoroutineBlock(this, player, null, (byte) 22), 3) : null;
            ((MediaPlayer) player.value).start();
            JobHandle old = this.watchJob;
            // Only one watch job runs at a time; the previous one is cancelled before a new one
            // starts.
            if (old != null) old.cancel(null);
            this.watchJob = ArrayUtils.launch(this.scope, null, null, new RingDelayCoroutine(this, null, (byte) 0), 3);
            // With fewer than two unplayed sounds left, a job is launched on the application
            // scope, so cancelling this service's scope does not cut it short.
            if (ResultUtils.forContext(this).sounds().countUnplayed(playedIds) < 2) {
                ArrayUtils.launch(ResultUtils.forContext(this).applicationScope, null, null, new CoroutineBlock(this, null, (byte) 23), 3);
            }

            final MutableState2 flows = activeAlarmState;
            final ActiveAlarm old1 = (ActiveAlarm) (flows.getValue());
            final Ringtone rt = candidate != null ? candidate.ringtone : null;
            // Keeps the id, label and time and swaps in the new ringtone, which is null for the
            // fallback; with no active alarm the state stays null.
            final ActiveAlarm next = (old1 != null) ? new ActiveAlarm(old1.id, old1.label, rt, old1.time) : null;
            flows.setValue(next);
            final ActiveAlarm fresh = (ActiveAlarm) flows.getValue();
            if (fresh != null) {
                // Uses the same notification id as startForeground, so the foreground notification
                // is updated to name the sound.
                this.getSystemService(NotificationManager.class).notify(1, ResultUtils.buildRingNotification(this, fresh.label, fresh.ringtone));
            }
        }
    }

    /** Moves on to the next unplayed sound, or waits for more sounds when none is left. */
    public final void advanceQueue() {
        // Nothing rings any more.
        if (activeAlarmState.getValue() == null) return;
        // With no unplayed sound left, the current sound keeps looping and a watch job in its
        // other mode is launched instead of switching.
        if (ResultUtils.forContext(this).sounds().countUnplayed(this.playedIds) == 0) {
            final RingDelayCoroutine block = new RingDelayCoroutine(this, null, (byte) 1);
            this.watchJob = ArrayUtils.launch(this.scope, null, null, block, 3);
            return;
        }
        final PlayableSound old = this.currentSound;
        // The finished sound leaves the store before the next one is picked.
        if (old != null) ResultUtils.forContext(this).sounds().remove(old.ringtone.id);
        this.currentSound = null;
        this.startRinging();
    }

    /**
     * Releases in an order that keeps jobs from touching a released player: first the fade-in job
     * is cancelled, then the loudness effect and then the player are released. With nothing
     * playing it does nothing, and every field ends null.
     */
    public final void releasePlayer() {
        final JobHandle old = fadeInJob;
        if (old != null) old.cancel(null);
        this.fadeInJob = null;
        final LoudnessEnhancer loudness = loudnessEnhancer;
        if (loudness != null) loudness.release();
        this.loudnessEnhancer = null;
        final MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            Object result;
            // A failure from stop is caught and dropped so release still runs.
            try {
                mediaPlayer.stop();
                result = Unit.INSTANCE;
            } catch (Throwable t) {
                result = ResultUtils.createFailure(t);
            }
            Outcome.box(result);
        }
        final MediaPlayer mediaPlayer2 = this.mediaPlayer;
        if (mediaPlayer2 != null) mediaPlayer2.release();
        this.mediaPlayer = null;
    }

    /**
     * Stops ringing and restores the audio state, then snoozes the alarm or updates it according to
     * the reason.
     */
    public final void finishAlarm(final DismissReason reason, final boolean stopService) {
        final MutableState2 flows = activeAlarmState;
        final ActiveAlarm active = (ActiveAlarm) flows.getValue();
        // With nothing ringing there is nothing to undo; the service is stopped only if the caller
        // asked.
        if (active == null) {
            if (stopService) {
                this.stopForeground(STOP_FOREGROUND_REMOVE);
                this.stopSelf();
            }
        } else {
            final int id = active.id;
            // Teardown runs in a fixed order. The jobs go first, so no coroutine changes volume or
            // switches sounds while the player, vibration, focus, volume and wake lock are undone.
            final JobHandle limit = this.ringLimitJob;
            if (limit != null) limit.cancel(null);
            this.ringLimitJob = null;
            final JobHandle watch = this.watchJob;
            if (watch != null) watch.cancel(null);
            this.watchJob = null;
            this.releasePlayer();
            ((Vibrator) this.vibratorLazy.getValue()).cancel();
            if (this.audioFocusRequest != null) this.getAudioManager().abandonAudioFocusRequest(this.audioFocusRequest);
            this.audioFocusRequest = null;
            final Integer saved = this.savedVolume;
            // Restores only a volume this ring actually raised; restore failures are dropped.
            if (saved != null) {
                final int volume = saved;
                Object result;
                try {
                    this.getAudioManager().setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
                    result = Unit.INSTANCE;
                } catch (Throwable t) {
                    result = ResultUtils.createFailure(t);
                }
                Outcome.box(result);
            }
            this.savedVolume = null;
            final PowerManager.WakeLock lock = this.wakeLock;
            // The wake lock may already have timed out, so it is released only while still held.
            if (lock != null && lock.isHeld()) lock.release();
            this.wakeLock = null;
            final PlayableSound old = this.currentSound;
            // The sound that was playing is removed from the sound store whatever the reason.
            if (old != null) ResultUtils.forContext(this).sounds().remove(old.ringtone.id);
            this.currentSound = null;
            ServiceUtils.clearNotification(this);
            final Alarm alarm = ResultUtils.forContext(this).alarms().findAlarm(id);
            // The test ring (id -1) and alarms no longer found skip all alarm updates and
            // notifications.
            if ((id != -1) && (alarm != null)) {
                final int action = reason.ordinal();
                switch (action) {
                    case 0 -> {
                        // Snooze: fire again after the snooze minutes.
                        final ZonedDateTime fire = ZonedDateTime.now()
                                .plusMinutes(((RingSettings) ResultUtils.forContext(this).historyRepository().settings.flow.getValue()).snoozeMinutes);
                        // The snooze time is stored on the saved copy as epoch milliseconds.
                        // Example: snoozeMinutes 10 at 07:00 fires at 07:10.
                        final Alarm snooze = Alarm.copy(alarm, 0, 0, null, null, false, false, fire.toInstant().toEpochMilli(), null, 383);
                        ResultUtils.forContext(this).saveAlarm(snooze);
                        final Notification build = new Notification.Builder(this, "snoozed")
                                .setSmallIcon(R.drawable.ic_alarm)
                                .setContentTitle(this.getString(R.string.snoozed_until, TimeFormatter.format(this, fire)))
                                .setContentText(StringUtils2.isBlank(snooze.label) ? this.getString(R.string.alarm) : snooze.label)
                                .setOngoing(true)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                                .build();
                        final NotificationManager manager = this.getSystemService(NotificationManager.class);
                        // The 2000000 offset per alarm id is the same one the RING branch cancels,
                        // so this ongoing notice disappears when the snoozed alarm rings. Example:
                        // alarm 7 uses 2000007.
                        manager.notify(snooze.id + 2000000, build);
                    }
                    // Example: an alarm with no repeat days is saved disabled, while one with days
                    // keeps its enabled flag.
                    case 1, 2 -> {
                        // Dismissed or silenced: the alarm stays enabled only if it repeats on some days.
                        ResultUtils.forContext(this).saveAlarm(Alarm.copy(alarm, 0, 0, null, null, alarm.enabled && !alarm.days.isEmpty(), false, null, null, 351));
                        // Only silencing books a "missed alarm" notification.
                        if (reason == DismissReason.SILENCED) {
                            final int id2 = alarm.id;
                            final String label = alarm.label;
                            final ZonedDateTime it = (active.time);
                            final Notification build = new Notification.Builder(this, "missed")
                                    .setSmallIcon(R.drawable.ic_alarm)
                                    .setContentTitle(this.getString(R.string.missed_alarm))
                                    .setContentText(TimeFormatter.format(this, it) + " \u00b7 " + (StringUtils2.isBlank(label) ? this.getString(R.string.alarm) : label))
                                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                                    .setAutoCancel(true)
                                    .build();
                            final NotificationManager manager = this.getSystemService(NotificationManager.class);
                            // The 3000000 offset keeps missed-alarm notices apart from the
                            // per-alarm snooze ids.
                            manager.notify(id2 + 3000000, build);
                        }
                    }
                    default -> {
                        // Any other reason ends in an exception.
                        ResultUtils.unknownReason(reason);
                        throw null;
                    }
                }
            }

            // Cleared last, so observers see the ring end only after audio, power and the alarm
            // have been updated; advanceQueue checks this too and stops switching sounds.
            flows.setValue(null);
            // onDestroy and a new RING pass false, since the service is either already going away
            // or about to ring again.
            if (stopService) {
                this.stopForeground(STOP_FOREGROUND_REMOVE);
                this.stopSelf();
            }
        }
    }

    /** 10% -> 100% over the fade-in seconds, counted from the ring's start. */
    public final float computeFadeVolume() {
        // Zero or negative fade seconds mean full volume at once.
        if (fadeSeconds <= 0) return 1.0F;
        final float progress = ((float) (System.currentTimeMillis() - startTimeMillis)) / (fadeSeconds * 1000.0F);
        // Example: fadeSeconds 30 and 15 s elapsed give progress 0.5, so 0.9 × 0.5 + 0.1 = 0.55;
        // from 30 s on the result is capped at 1.0.
        final float fade = (0.9F * progress) + 0.1F;
        return (fade > 1.0F) ? 1.0F : fade;
    }

    @Override
    public final void onDestroy() {
        // Undoes the ring without stopService, since the service is already being destroyed; the
        // scope is cancelled afterwards so the jobs launched on it stop.
        if (activeAlarmState.getValue() != null) this.finishAlarm(DismissReason.DISMISSED, false);
        ClipboardFactory.cancel(scope, null);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // Started service only; binding returns no interface.
        return null;
    }
}
