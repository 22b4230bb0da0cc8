package com.welnebex.protocol.health;

import android.content.Context;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.records.BasalMetabolicRateRecord;
import androidx.health.connect.client.records.BodyFatRecord;
import androidx.health.connect.client.records.BoneMassRecord;
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord;
import androidx.health.connect.client.records.LeanBodyMassRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.RestingHeartRateRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.Vo2MaxRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/** Reads the daily wellness vitals from Health Connect and returns each record as
 *  plain JSON for the JS layer.
 *
 *  Reads are capped at 6000 records; hitting the cap sets the truncated flag.
 *  SDK types are confined to this class; the plugin and JS only ever see plain JSON.
 */
final class HealthReader {

    /**
     * Compared with HealthConnectClient.getSdkStatus() in the plugin's availability check.
     */
    static final int AVAILABLE = HealthConnectClient.SDK_AVAILABLE;
    static final int UPDATE_REQUIRED = HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED;

    /**
     * The cap covers all types combined. 6000 records is six full pages of 1000.
     */
    private static final int MAX_RECORDS = 6000;
    private static final int PAGE = 1000;

    /** jsType → record class + the read permission for it. */
    private static final Map<String, Class<? extends Record>> TYPES = new LinkedHashMap<>();
    /**
     * Both maps share keys and insertion order, and add() is their only writer. This order is the
     * read order, so when the cap is hit, the types added last (hrv included) are the ones cut
     * short.
     */
    private static final Map<String, String> PERMISSION = new LinkedHashMap<>();
    static {
        add("weight", WeightRecord.class, "android.permission.health.READ_WEIGHT");
        add("bodyfat", BodyFatRecord.class, "android.permission.health.READ_BODY_FAT");
        add("lean", LeanBodyMassRecord.class, "android.permission.health.READ_LEAN_BODY_MASS");
        add("bone", BoneMassRecord.class, "android.permission.health.READ_BONE_MASS");
        add("bmr", BasalMetabolicRateRecord.class, "android.permission.health.READ_BASAL_METABOLIC_RATE");
        add("rhr", RestingHeartRateRecord.class, "android.permission.health.READ_RESTING_HEART_RATE");
        add("vo2", Vo2MaxRecord.class, "android.permission.health.READ_VO2_MAX");
        add("sleep", SleepSessionRecord.class, "android.permission.health.READ_SLEEP");

        // Heart-rate variability (RMSSD, ms), appended last.
        add("hrv", HeartRateVariabilityRmssdRecord.class, "android.permission.health.READ_HEART_RATE_VARIABILITY");
    }

    /** The exact permission strings to request — also what the UI shows as granted. */
    static final Set<String> READ_PERMISSIONS =
        Collections.unmodifiableSet(new LinkedHashSet<>(PERMISSION.values()));

    private static void add(String jsType, Class<? extends Record> cls, String permission) {
        TYPES.put(jsType, cls);
        PERMISSION.put(jsType, permission);
    }

    private HealthReader() {}

    /** The permission-request contract (the SDK's Contract type stays confined here). */
    static ActivityResultContract<Set<String>, Set<String>> permissionContract() {
        // Input and output are plain permission-string sets, so the plugin never handles an SDK
        // type.
        return PermissionController.createRequestPermissionResultContract();
    }

    static int sdkStatus(Context context) {
        return HealthConnectClient.getSdkStatus(context);
    }

    /** Blocks the calling worker thread for a suspend call — we run off the main thread. */
    private static <T> T await(Function2<? super CoroutineScope,
        ? super Continuation<? super T>, ? extends Object> block) throws InterruptedException {
        // runBlocking holds the thread until the suspend call finishes, so calling this on the
        // main thread would freeze the UI.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    /** The subset of the app's read permissions the user has granted. */
    static Set<String> granted(Context context) throws InterruptedException {
        HealthConnectClient client = HealthConnectClient.getOrCreate(context);
        // Keeps only permissions from READ_PERMISSIONS, in that order, and drops any other grants.
        // A null answer gives an empty set.
        Set<String> got = await((scope, cont) -> client.getPermissionController().getGrantedPermissions(cont));
        Set<String> out = new LinkedHashSet<>();
        if (got == null) return out;
        for (String perm : READ_PERMISSIONS) if (got.contains(perm)) out.add(perm);
        return out;
    }

    /** Revoke every permission the app holds. */
    static void revokeAll(Context context) throws InterruptedException {
        HealthConnectClient client = HealthConnectClient.getOrCreate(context);
        await((scope, cont) -> client.getPermissionController().revokeAllPermissions(cont));
    }

    /** Result of a read: the records JSON, whether the safety cap was hit, and the count. */
    static final class Result {
        final JSArray records = new JSArray();
        boolean truncated = false;
        /**
         * Always equals the number of entries in records; readType increments it together with
         * each put.
         */
        int count = 0;
    }

    /** Reads the vitals for every type the user has granted: heart-rate variability since
     *  {@code since} (ISO-8601, bounded to the last 30 days), every other type over the last
     *  30 days. Throws SecurityException when no read permission is granted. */
    static Result read(Context context, String since) throws InterruptedException {
        HealthConnectClient client = HealthConnectClient.getOrCreate(context);

        // Window: explicit watermark when valid, else a bounded 30-day backfill.
        Instant now = Instant.now();
        // Example: with since 3 days ago, hrv reads 3 days and the other types read 30. With since
        // 60 days ago, every type reads 30.
        Instant backfill = now.minus(Duration.ofDays(30));
        Instant start = backfill;
        if (since != null && !since.isEmpty()) {
            try {
                Instant clientStart = Instant.parse(since);
                // An earlier watermark is ignored, so no window ever reaches back more than 30
                // days.
                if (clientStart.isAfter(start)) start = clientStart;
            } catch (Exception ignored) {
                // Malformed watermark — fall back to the bounded backfill.
            }
        }
        // A watermark at or after now would invert the window; clamp it to the last minute.
        if (!start.isBefore(now)) start = now.minus(Duration.ofMinutes(1));
        // Every type except hrv ignores since and always covers the backfill floor up to now.
        TimeRangeFilter range = TimeRangeFilter.between(backfill, now);
        // Heart-rate variability is read from the watermark; every other type from the backfill floor.
        TimeRangeFilter hrvRange = TimeRangeFilter.between(start, now);

        Set<String> granted = granted(context);
        Result result = new Result();
        // Thrown only when none of READ_PERMISSIONS is granted; the plugin maps it to
        // NO_PERMISSION.
        if (granted.isEmpty()) throw new SecurityException("No Health Connect permission granted");

        for (Map.Entry<String, Class<? extends Record>> entry : TYPES.entrySet()) {
            String perm = PERMISSION.get(entry.getKey());
            if (!granted.contains(perm)) continue;          // type not authorised — skip silently
            // Checked before each granted type, so once the cap is reached, remaining types are
            // not requested and truncated is set.
            if (result.count >= MAX_RECORDS) { result.truncated = true; break; }
            readType(client, entry.getKey(), entry.getValue(),
                "hrv".equals(entry.getKey()) ? hrvRange : range, result);
        }
        return result;
    }

    private static <T extends Record> void readType(HealthConnectClient client,
                                                    String jsType,
                                                    Class<T> cls,
                                                    TimeRangeFilter range,
                                                    Result result) throws InterruptedException {
        // Follows page tokens until none is left; a null token and an empty token both end the
        // loop.
        String pageToken = null;
        do {
            // An empty data-origin set reads records written by any app.
            final ReadRecordsRequest<T> request = new ReadRecordsRequest<T>(
                JvmClassMappingKt.getKotlinClass(cls),
                range,
                Collections.emptySet(),
                true,                 // ascending → oldest-first within a window
                PAGE,
                pageToken
            );
            ReadRecordsResponse<T> page;
            try {
                page = await(
                    (scope, cont) -> client.readRecords(request, cont));
            } catch (SecurityException e) {
                return; // revoked mid-read — keep whatever we already have
            }
            // A null page ends this type quietly, keeping what was already read.
            if (page == null) return;

            for (T record : page.getRecords()) {
                // Checked per record, so a read can stop mid-page with exactly MAX_RECORDS kept.
                if (result.count >= MAX_RECORDS) { result.truncated = true; return; }
                JSObject sample = toJson(jsType, record);
                // Records rejected by toJson do not count toward the cap.
                if (sample != null) { result.records.put(sample); result.count++; }
            }
            pageToken = page.getPageToken();
        } while (pageToken != null && !pageToken.isEmpty());
    }

    /** Maps one record to the JS plugin-read shape; null when the record has no usable value. */
    private static JSObject toJson(String jsType, Record record) {
        // Starting at NaN means a record left without a value, or holding a NaN or infinite one,
        // is dropped by the check below.
        double value = Double.NaN;
        Instant time = null;
        ZoneOffset offset = null;
        // Sleep-only extras (stay 0 for every other type): time in deep and REM sleep.
        long deepSeconds = 0;
        long remSeconds = 0;

        // Each Health Connect record carries one logical value, reported as a single number.
        if (record instanceof WeightRecord) {
            WeightRecord r = (WeightRecord) record;
            value = r.getWeight().getKilograms(); time = r.getTime(); offset = r.getZoneOffset();
        } else if (record instanceof BodyFatRecord) {
            BodyFatRecord r = (BodyFatRecord) record;
            value = r.getPercentage().getValue(); time = r.getTime(); offset = r.getZoneOffset();
        } else if (record instanceof LeanBodyMassRecord) {
            LeanBodyMassRecord r = (LeanBodyMassRecord) record;
            value = r.getMass().getKilograms(); time = r.getTime(); offset = r.getZoneOffset();
        } else if (record instanceof BoneMassRecord) {
            BoneMassRecord r = (BoneMassRecord) record;
            value = r.getMass().getKilograms(); time = r.getTime(); offset = r.getZoneOffset();
        } else if (record instanceof BasalMetabolicRateRecord) {
            BasalMetabolicRateRecord r = (BasalMetabolicRateRecord) record;
            value = r.getBasalMetabolicRate().getKilocaloriesPerDay();
            time = r.getTime(); offset = r.getZoneOffset();
        } else if (record instanceof RestingHeartRateRecord) {
            RestingHeartRateRecord r = (RestingHeartRateRecord) record;
            value = r.getBeatsPerMinute(); time = r.getTime(); offset = r.getZoneOffset();
        } else if (record instanceof HeartRateVariabilityRmssdRecord) {
            // RMSSD in ms.
            HeartRateVariabilityRmssdRecord r = (HeartRateVariabilityRmssdRecord) record;
            value = r.getHeartRateVariabilityMillis(); time = r.getTime(); offset = r.getZoneOffset();
        } else if (record instanceof Vo2MaxRecord) {
            Vo2MaxRecord r = (Vo2MaxRecord) record;
            value = r.getVo2MillilitersPerMinuteKilogram();
            time = r.getTime(); offset = r.getZoneOffset();
        } else if (record instanceof SleepSessionRecord) {
            // Health Connect supplies no sleep duration; sum the real asleep stages when
            // present, else use the whole session.
            SleepSessionRecord r = (SleepSessionRecord) record;
            value = asleepSeconds(r);
            // Key the sleep sample by wake time (session end).
            time = r.getEndTime(); offset = r.getEndZoneOffset();
            // deep and rem add up full stage spans and are emitted only when positive, whatever
            // value falls back to.
            deepSeconds = stageSeconds(r, SleepSessionRecord.STAGE_TYPE_DEEP);
            remSeconds = stageSeconds(r, SleepSessionRecord.STAGE_TYPE_REM);
        } else {
            return null;
        }

        if (time == null || Double.isNaN(value) || Double.isInfinite(value)) return null;

        JSObject out = new JSObject();
        out.put("t", jsType);
        out.put("v", value);
        out.put("time", time.toString()); // ISO-8601 instant
        if (deepSeconds > 0) out.put("deep", deepSeconds);
        if (remSeconds > 0) out.put("rem", remSeconds);
        // Offset is in seconds east of UTC; for example, +05:30 gives 19800. It is omitted when
        // the record has none.
        if (offset != null) out.put("offset", offset.getTotalSeconds());
        out.put("pkg", originPackage(record));
        return out;
    }

    /** The originating app's package id, or an empty string when unknown. */
    private static String originPackage(Record record) {
        String pkg = record.getMetadata().getDataOrigin().getPackageName();
        return pkg == null ? "" : pkg;
    }

    /** Seconds spent in a given sleep stage within the session (e.g. deep, REM). */
    private static long stageSeconds(SleepSessionRecord record, int stageType) {
        List<SleepSessionRecord.Stage> stages = record.getStages();
        if (stages == null) return 0;
        long seconds = 0;
        for (SleepSessionRecord.Stage stage : stages) {
            if (stage.getStage() != stageType) continue;
            // A stage whose end precedes its start counts as zero instead of reducing the total.
            seconds += Math.max(0, Duration.between(stage.getStartTime(), stage.getEndTime()).getSeconds());
        }
        return seconds;
    }

    /**
     * Time asleep in seconds for one session. Sums the actual asleep stages
     * (light / deep / REM / generic) when the session has them; otherwise the
     * whole window counts as asleep. Awake, out-of-bed, and unknown stages
     * don't count. If the stage sum comes out zero — sessions logged with no
     * stages — fall back to the whole-window duration.
     */
    private static double asleepSeconds(SleepSessionRecord record) {
        // Example: LIGHT 60 min, AWAKE 10 min and DEEP 30 min give 5400 s. A session with only
        // AWAKE stages sums to 0 and falls back to the whole window, awake time included.
        List<SleepSessionRecord.Stage> stages = record.getStages();
        long asleep = 0;
        boolean sawStage = false;
        if (stages != null) {
            for (SleepSessionRecord.Stage stage : stages) {
                int type = stage.getStage();
                if (type == SleepSessionRecord.STAGE_TYPE_UNKNOWN) continue;
                sawStage = true;
                if (type == SleepSessionRecord.STAGE_TYPE_LIGHT
                    || type == SleepSessionRecord.STAGE_TYPE_DEEP
                    || type == SleepSessionRecord.STAGE_TYPE_REM
                    || type == SleepSessionRecord.STAGE_TYPE_SLEEPING) {
                    asleep += Math.max(0, Duration.between(stage.getStartTime(), stage.getEndTime()).getSeconds());
                }
            }
        }
        if (sawStage && asleep > 0) return asleep;
        // Clamped so a session whose end precedes its start gives 0, not a negative duration.
        return Math.max(0, Duration.between(record.getStartTime(), record.getEndTime()).getSeconds());
    }
}
