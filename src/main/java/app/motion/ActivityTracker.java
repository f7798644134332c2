/*
 * Turns each window's raw activity confidences into one published activity, smoothed over a
 * history of up to 12 earlier decisions. classify reads only the last window and picks a branch
 * from the ON_FOOT, IN_VEHICLE and STILL/TILTING confidences. It records one history entry and
 * lets updateMode recompute the sticky onFoot and inVehicle modes from that history. It then
 * confirms the candidate with a look-back over history, or publishes UNKNOWN in its place. The
 * chosen entry goes into a new sorted set with the other confidences rescaled, and the thresholds
 * are fixed at construction and differ when fastMode is on.
 */
package app.motion;

import static app.activity2.ActivityType.IN_VEHICLE;
import static app.activity2.ActivityType.ON_FOOT;
import static app.activity2.ActivityType.STILL;
import static app.activity2.ActivityType.TILTING;
import static app.activity2.ActivityType.UNKNOWN;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import app.activity2.ActivityServiceContext;
import app.activity2.ActivityType;
import app.model.ActivityData;
import app.model.ActivityDataArray;
import app.sensors2.BaseSensorDataService;

public final class ActivityTracker extends Classifier {

    /**
     * Index 0 is the newest entry. After close this is null and every method does nothing.
     */
    public ArrayList<ActivityType> history = new ArrayList<ActivityType>(12);

    /**
     * Consecutive classify calls that ended in an UNKNOWN branch; reset when the previous history
     * entry was something else, but kept running when history is empty.
     */
    public int unknownStreak;

    /**
     * Consecutive STILL or TILTING windows; in vehicle mode a streak of 22 ends that mode inside
     * classify.
     */
    public int stillStreak;

    /**
     * Sticky modes recomputed by updateMode, which never leaves both true; classify may also clear
     * inVehicle directly.
     */
    public boolean onFoot;

    public boolean inVehicle;

    /**
     * True when the accelerometer and gyroscope are both enabled; selects the threshold set and
     * the look-back tables in classify and inVehicleScore.
     */
    public final boolean fastMode;

    /**
     * Vehicle thresholds: 0.70 is the minimum IN_VEHICLE confidence for recording IN_VEHICLE, and
     * 0.20 keeps IN_VEHICLE published while vehicle mode is on.
     */
    public final double minVehicleConfidence;

    public final double keepVehicleConfidence;

    public final double maxOnFootForVehicle;

    /**
     * Number of newest history entries scanned for IN_VEHICLE (10 or 12); it also sizes the index
     * array in inVehicleScore.
     */
    public final int windowSize;

    public final double minVehicleCount;

    /**
     * A window at or above onFootThreshold records ON_FOOT; while onFoot is on, one at or above
     * keepOnFootThreshold (0.3) still publishes on-foot but records UNKNOWN.
     */
    public final double onFootThreshold;

    public final double keepOnFootThreshold;

    // Keeps the 12 most recent activities, newest first.
    public void recordActivity(ActivityType activityType) {
        ArrayList<ActivityType> h = this.history;
        if (h != null) {
            int size = h.size();
            if (size == 12) {
                // Removes index 11, the oldest, before inserting at 0, so this method never grows
                // the list beyond 12.
                h.remove(--size);
            }
            h.add(0, activityType);
        }
    }

    /**
     * Entry rule (not in vehicle): at least minVehicleCount IN_VEHICLE among the newest windowSize
     * entries, e.g. 8 of the newest 10 in fastMode. Stay rule (in vehicle): fewer than 3 ON_FOOT
     * among the newest 6, and either 2 or more IN_VEHICLE overall or no ON_FOOT at all. So a
     * history of only UNKNOWN keeps vehicle mode, while one IN_VEHICLE plus one ON_FOOT leaves it.
     */
    public boolean shouldEnterVehicle() {
        boolean result = false;
        ArrayList<ActivityType> h = this.history;
        if (h != null) {
            int drivingScore = 0;
            int windowDrivingScore = 0;
            int walkingScore = 0;
            int recentWalkingScore = 0;
            int size = h.size();
            int windows = Math.min(12, size);
            for (int i = 0; i < windows; ++i) {
                switch (h.get(i)) {
                    case IN_VEHICLE:
                        ++drivingScore;
                        if (i < windowSize) {
                            ++windowDrivingScore;
                        }
                        break;
                    case ON_FOOT:
                        ++walkingScore;
                        if (i < 6) {
                            ++recentWalkingScore;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (this.inVehicle) { // stay in the vehicle mode unless walking has taken over
                result = (drivingScore >= 2 || walkingScore <= 0) && recentWalkingScore < 3;
            } else {
                result = windowDrivingScore >= minVehicleCount;
            }
        }
        return result;
    }

    /**
     * True once 4 of the newest 6 entries are ON_FOOT; the loop stops at the fourth match.
     */
    public boolean hasFrequentOnFoot() {
        boolean result = false;
        ArrayList<ActivityType> h = this.history;
        if (h != null) {
            int score = 0;
            int size = h.size();
            int windows = Math.min(6, size);
            for (int i = 0; i < windows; ++i) {
                if (h.get(i) == ON_FOOT && ++score == 4) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * shouldEnterVehicle picks its rule from inVehicle at call time, so the order here matters.
     * From vehicle mode the stay rule is tested first and onFoot only if that fails; otherwise
     * onFoot is tested first and the entry rule only if it is false.
     */
    public void updateMode(ActivityDataArray data) {
        ArrayList<ActivityType> h = this.history;
        if (h != null) {
            boolean old = this.inVehicle;
            if (old) {
                this.inVehicle = shouldEnterVehicle();
                this.onFoot = this.inVehicle ? false : hasFrequentOnFoot();
            } else {
                this.onFoot = hasFrequentOnFoot();
                this.inVehicle = this.onFoot ? false : shouldEnterVehicle();
            }
            if (old && !this.inVehicle) { // keep only the recent on-foot history
                // Walks backwards so that removals don't shift entries not yet visited. E.g.
                // [ON_FOOT, IN_VEHICLE, ON_FOOT, STILL, ...] becomes [ON_FOOT, ON_FOOT], and with
                // no IN_VEHICLE left, re-entry needs minVehicleCount fresh IN_VEHICLE records.
                for (int i = h.size() - 1; i > -1; --i) {
                    if (i >= 6 || h.get(i) != ON_FOOT) {
                        h.remove(i);
                    }
                }
            }
            if (old != this.inVehicle && data.numActivityWindows > 0) {
                data.numActivityWindows = 0; // reset the window count after every switch
            }
        }
    }

    /**
     * Outside on-foot mode the boost depends on how early the 2nd, 3rd and 4th ON_FOOT appear
     * among the newest 6 entries. Unused slots of onFootIndices stay 0 and fail the position > 0
     * test, and a filled slot k always holds an index of at least k.
     */
    public double onFootScore(ActivityData data) {
        double result = 0;
        ArrayList<ActivityType> h = this.history;
        if (h != null) {
            if (this.onFoot) {
                result = 0.75 + 0.25 * data.confidence;
            } else {
                int walkingScore = 0;
                int onFootIndices[] = new int[6];
                int size = h.size();
                int windows = Math.min(6, size);
                for (int i = 0; i < windows; ++i) {
                    if (h.get(i) == ON_FOOT) {
                        onFootIndices[walkingScore++] = i;
                    }
                }
                // Example: history [ON_FOOT, STILL, ON_FOOT, STILL, STILL, STILL] with confidence
                // 0.8 has its 2nd ON_FOOT at index 2 (< 3) and no 3rd, giving 0.25 + 0.2 = 0.45;
                // with no 2nd ON_FOOT the score is 0.
                int position = onFootIndices[3];
                if (position > 0 && position < 6) {
                    result = 0.75 + 0.25 * data.confidence;
                } else if ((position = onFootIndices[2]) > 0 && position < 5) {
                    result = 0.5 + 0.25 * data.confidence;
                } else if ((position = onFootIndices[1]) > 0 && position < 3) {
                    result = 0.25 + 0.25 * data.confidence;
                }
            }
        }
        return result;
    }

    /**
     * Same scheme as onFootScore over the newest windowSize entries, with a separate ladder for
     * fastMode; the array has windowSize slots, enough for every match the loop can record.
     */
    public double inVehicleScore(ActivityData data) {
        double result = 0;
        ArrayList<ActivityType> h = this.history;
        if (h != null) {
            if (this.inVehicle) {
                result = 0.75 + 0.25 * data.confidence;
            } else {
                int drivingScore = 0;
                int[] inVehicleIndices = new int[windowSize];
                int size = h.size();
                int windows = Math.min(windowSize, size);
                for (int i = 0; i < windows; ++i) {
                    if (h.get(i) == IN_VEHICLE) {
                        inVehicleIndices[drivingScore++] = i;
                    }
                }
                // Example (fastMode): IN_VEHICLE at indices 0-3 only puts the 4th match at index 3
                // (< 5), so confidence 0.9 scores 0.25 + 0.225 = 0.475.
                if (this.fastMode) {
                    int position = inVehicleIndices[7];
                    if (position > 0 && position < 10) {
                        result = 0.75 + 0.25 * data.confidence;
                    } else if ((position = inVehicleIndices[6]) > 0 && position < 9) {
                        result = 0.5 + 0.25 * data.confidence;
                    } else if ((position = inVehicleIndices[5]) > 0 && position < 8 ||
                               (position = inVehicleIndices[4]) > 0 && position < 6 ||
                               (position = inVehicleIndices[3]) > 0 && position < 5) {
                        result = 0.25 + 0.25 * data.confidence;
                    }
                } else {
                    // Slow ladder: e.g. a 3rd IN_VEHICLE at index 2 (< 3), with no higher tier
                    // qualifying, is enough for the lowest tier.
                    int position = inVehicleIndices[7];
                    if (position > 0 && position < 12) {
                        result = 0.75 + 0.25 * data.confidence;
                    } else if ((position = inVehicleIndices[6]) > 0 && position < 10 ||
                               (position = inVehicleIndices[5]) > 0 && position < 8) {
                        result = 0.5 + 0.25 * data.confidence;
                    } else if ((position = inVehicleIndices[4]) > 0 && position < 7 ||
                               (position = inVehicleIndices[3]) > 0 && position < 5 ||
                               (position = inVehicleIndices[2]) > 0 && position < 3) {
                        result = 0.25 + 0.25 * data.confidence;
                    }
                }
            }
        }
        return result;
    }

    // Picks the activity to publish for the last window, de-bounced against the recent history
    // and the current mode (on foot / in vehicle).
    @Override
    public void classify(List<ActivityDataArray> windowDataList, ActivityDataArray outData) {
        // Only the last window is read. An empty list, an empty set or a closed tracker leaves
        // outData's activity set untouched, and outData.stationary is cleared as soon as one
        // window exists.
        ArrayList<ActivityType> h = this.history;
        if (h != null) {
            ActivityType previous = null;
            int size = windowDataList.size();
            if (size > 0) {
                ActivityType currentActivity = null;
                double currentConfidence = 0;
                ActivityData onFootData = null;
                ActivityData inVehicleData = null;
                ActivityDataArray lastWindow = windowDataList.get(size - 1);
                outData.stationary = false;
                TreeSet<ActivityData> entirety = lastWindow.activityDataSet;
                if (entirety != null && entirety.size() > 0) {
                    boolean isUnknown = false;
                    // Taken before this call records anything, so it is the decision from the
                    // previous call (null on empty history).
                    previous = (h.size() > 0) ? h.get(0) : null;
                    // The first entry in the set's ordering serves as the window's dominant
                    // activity for the STILL/TILTING test and for the UNKNOWN timestamp and
                    // confidence.
                    ActivityData current = entirety.first();
                    currentActivity = current.detectedActivity;
                    // Sums every confidence, flags NaN, and keeps the IN_VEHICLE and ON_FOOT
                    // entries; if the set holds several of one type, the last one iterated wins.
                    for (ActivityData entry : entirety) {
                        ActivityType activity = entry.detectedActivity;
                        double confidence = entry.confidence;
                        if (Double.isNaN(confidence)) {
                            isUnknown = true;
                        } else {
                            currentConfidence += confidence;
                        }
                        if (activity == IN_VEHICLE) {
                            inVehicleData = entry;
                        } else if (activity == ON_FOOT) {
                            onFootData = entry;
                        }
                    }
                    if (isUnknown || currentConfidence == 0) { // unusable confidences: publish UNKNOWN
                        recordActivity(UNKNOWN);
                        updateMode(outData);
                        if (previous != null && previous != UNKNOWN) { // just changed
                            this.unknownStreak = 0;
                        }
                        ++this.unknownStreak;
                        if (this.unknownStreak >= 1) {
                            // The output holds a fresh UNKNOWN at confidence 1.0 plus every
                            // original entry with its confidence set to 0.0.
                            ActivityData result = new ActivityData();
                            result.detectedActivity = UNKNOWN;
                            result.confidence = 1.0;
                            result.timestamp = current.timestamp;
                            TreeSet<ActivityData> copy = new TreeSet<ActivityData>();
                            copy.add(result);
                            for (ActivityData entry : entirety) {
                                entry.confidence = 0.0;
                                copy.add(entry);
                            }
                            outData.activityDataSet = copy;
                            return;
                        }
                    }
                    // we start by assessing the current window's detected walking state, if it exists
                    ActivityData result = null;
                    // Missing entries count as 0, so each threshold test below can only pass when
                    // the matching entry exists; e.g. foot >= 0.4 implies onFootData is non-null.
                    double foot = (onFootData != null) ? onFootData.confidence : 0;
                    double vehicle = (inVehicleData != null) ? inVehicleData.confidence : 0;
                    if (foot >= onFootThreshold) {
                        recordActivity(onFootData.detectedActivity);
                        updateMode(outData);
                        // Vehicle mode outranks on-foot evidence: nothing is published, outData's
                        // set stays as it was, and numActivityWindows becomes 5 if it was 0.
                        if (this.inVehicle) {
                            if (outData.numActivityWindows == 0) {
                                outData.numActivityWindows = 5;
                            }
                        } else if (this.onFoot) {
                            onFootData.confidence = onFootScore(onFootData);
                            result = onFootData;
                        } else { // de-bounce switches into the new activity: look back at the last windows to confirm it
                            boolean failed = true;
                            if (h != null) {
                                int score = 0;
                                int windows = Math.min(6, h.size());
                                // Counts ON_FOOT among the newest 6 entries, including the one
                                // just recorded at index 0. It confirms when the 2nd is before
                                // index 3, the 3rd before 5 or the 4th before 6; e.g. [ON_FOOT,
                                // STILL, ON_FOOT] confirms at index 2.
                                for (int i = 0; i < windows; ++i) {
                                    if (h.get(i) == ON_FOOT) {
                                        ++score;
                                        if (score == 2 && i < 3 || score == 3 && i < 5 || score == 4 && i < 6) { // de-bounce
                                            failed = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (failed) { // not confirmed yet: publish UNKNOWN with the on-foot confidence
                                result = new ActivityData();
                                result.detectedActivity = UNKNOWN;
                                result.confidence = foot;
                                result.timestamp = onFootData.timestamp;
                            } else {
                                onFootData.confidence = onFootScore(onFootData);
                                result = onFootData;
                            }
                        }
                    } else if (this.onFoot && foot >= keepOnFootThreshold) {
                        // Records UNKNOWN rather than ON_FOOT, so a run of weaker on-foot windows
                        // drops onFoot once fewer than 4 ON_FOOT remain in the newest 6. The
                        // branch test used onFoot from before updateMode, while onFootScore sees
                        // the updated mode.
                        recordActivity(UNKNOWN);
                        updateMode(outData);
                        onFootData.confidence = onFootScore(onFootData);
                        result = onFootData;
                    } else if (vehicle >= this.minVehicleConfidence && foot < this.maxOnFootForVehicle) {
                        recordActivity(inVehicleData.detectedActivity);
                        updateMode(outData);
                        // In fastMode, when not yet in vehicle mode, two IN_VEHICLE entries at the
                        // head of history (this one and the previous) set numActivityWindows to
                        // 10.
                        if (!this.inVehicle && outData.numActivityWindows == 0) {
                            if (h != null && this.fastMode) {
                                int score = 0;
                                int windows = Math.min(2, h.size());
                                for (int i = 0; i < windows; ++i) {
                                    if (h.get(i) == IN_VEHICLE) {
                                        ++score;
                                        if (score == 2) {
                                            outData.numActivityWindows = 10;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // updateMode keeps onFoot and inVehicle exclusive, so on-foot mode wins
                        // here and publishes the on-foot entry instead of the vehicle one.
                        if (this.onFoot && onFootData != null) {
                            onFootData.confidence = onFootScore(onFootData);
                            result = onFootData;
                        } else { // de-bounce switches into the new activity: look back at the last windows to confirm it
                            boolean failed = true;
                            if (this.inVehicle) {
                                failed = false;
                            } else if (h != null) {
                                int score = 0;
                                int windows = Math.min(windowSize, h.size());
                                // In fastMode the look-back confirms when the 4th IN_VEHICLE is
                                // before index 5, the 5th before 6, the 6th before 8, the 7th
                                // before 9 or the 8th before 10. Otherwise the steps run from the
                                // 3rd before index 3 up to the 8th before 12. E.g. outside
                                // fastMode, three IN_VEHICLE in a row confirm at index 2, while
                                // fastMode needs at least four.
                                for (int i = 0; i < windows; ++i) {
                                    if (h.get(i) == IN_VEHICLE) {
                                        ++score;
                                        if (this.fastMode) {
                                            if (score == 4) {
                                                if (i < 5) {
                                                    failed = false;
                                                    break;
                                                }
                                            } else if (score == 5) {
                                                if (i < 6) {
                                                    failed = false;
                                                    break;
                                                }
                                            } else if (score == 6) {
                                                if (i < 8) {
                                                    failed = false;
                                                    break;
                                                }
                                            } else if (score == 7) {
                                                if (i < 9) {
                                                    failed = false;
                                                    break;
                                                }
                                            } else if (score == 8) {
                                                if (i < 10) {
                                                    failed = false;
                                                    break;
                                                }
                                            }
                                        } else {
                                            if (score == 3) {
                                                if (i < 3) {
                                                    failed = false;
                                                    break;
                                                }
                                            } else if (score == 4) {
                                                if (i < 5) {
                                                    failed = false;
                                                    break;
                                                }
                                            } else if (score == 5) {
                                                if (i < 7) {
                                                    failed = false;
                                                    break;
                                                }
                                            } else if (score == 6) {
                                                if (i < 8) {
                                                    failed = false;
                                                    break;
                                                }
                                            } else if (score == 7) {
                                                if (i < 10) {
                                                    failed = false;
                                                    break;
                                                }
                                            } else if (score == 8) {
                                                if (i < 12) {
                                                    failed = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (failed) { // not confirmed yet: publish UNKNOWN with the in-vehicle confidence
                                result = new ActivityData();
                                result.detectedActivity = UNKNOWN;
                                result.confidence = vehicle;
                                result.timestamp = inVehicleData.timestamp;
                            } else {
                                inVehicleData.confidence = inVehicleScore(inVehicleData);
                                result = inVehicleData;
                            }
                        }
                    } else if ((this.inVehicle == false || !(vehicle >= this.keepVehicleConfidence)) && (currentActivity == STILL || currentActivity == TILTING)) {
                        recordActivity(currentActivity);
                        updateMode(outData);
                        // A null previous (empty history) keeps the streak running instead of
                        // restarting it.
                        if (previous != null) {
                            if (previous != STILL && previous != TILTING) {
                                this.stillStreak = 0; // a new still period starts
                            }
                        }
                        ++this.stillStreak;
                        // In vehicle mode the first still window publishes nothing. Streaks of 2
                        // to 21 keep publishing IN_VEHICLE, marked stationary, or nothing when
                        // the window has no IN_VEHICLE entry.
                        if (this.inVehicle) {
                            if (this.stillStreak >= 2) {
                                outData.stationary = true;
                                if (this.stillStreak < 22) {
                                    if (inVehicleData != null) {
                                        inVehicleData.confidence = inVehicleScore(inVehicleData);
                                    }
                                    result = inVehicleData;
                                } else {
                                    this.inVehicle = false; // still for too long: leave the vehicle mode
                                    // Ends vehicle mode without updateMode's history pruning, so
                                    // the next updateMode applies the entry rule to the existing
                                    // history. The dominant entry is published at 0.75 + 0.25 *
                                    // confidence, e.g. 0.6 becomes 0.9.
                                    currentConfidence = current.confidence;
                                    currentConfidence = 0.25 * currentConfidence + 0.75;
                                    current.confidence = currentConfidence;
                                    result = current;
                                }
                            } else {
                                result = null;
                            }
                        } else {
                            // Outside vehicle mode every STILL/TILTING window is published at
                            // once, boosted as in the 22-window case.
                            outData.stationary = true;
                            currentConfidence = current.confidence;
                            currentConfidence = 0.25 * currentConfidence + 0.75;
                            current.confidence = currentConfidence;
                            result = current;
                        }
                    } else if (this.inVehicle == false || !(vehicle >= this.keepVehicleConfidence)) {
                        // Fallback when no threshold matched: UNKNOWN carrying the dominant
                        // entry's confidence and timestamp.
                        recordActivity(UNKNOWN);
                        updateMode(outData);
                        if (previous != null && previous != UNKNOWN) { // just changed
                            this.unknownStreak = 0;
                        }
                        ++this.unknownStreak;
                        if (this.unknownStreak >= 1) {
                            result = new ActivityData();
                            result.detectedActivity = UNKNOWN;
                            result.confidence = current.confidence;
                            result.timestamp = current.timestamp;
                        } else {
                            result = null;
                        }
                    } else { // in a vehicle with enough in-vehicle confidence: keep that result
                        // Records UNKNOWN but publishes IN_VEHICLE. vehicle >= keepVehicleConfidence
                        // (0.2) implies inVehicleData exists.
                        recordActivity(UNKNOWN);
                        updateMode(outData);
                        inVehicleData.confidence = inVehicleScore(inVehicleData);
                        result = inVehicleData;
                    }
                    if (result != null) {
                        // The output is a new set seeded with the chosen entry; entries sharing
                        // its activity, including the chosen entry itself when it came from the
                        // window, are not copied again.
                        TreeSet<ActivityData> copy = new TreeSet<ActivityData>();
                        copy.add(result);
                        currentActivity = result.detectedActivity;
                        currentConfidence = result.confidence;
                        if (currentConfidence < 1) { // share the remaining confidence among the other entries
                            double othersTotal = 0;
                            for (ActivityData entry : entirety) {
                                if (entry.detectedActivity != currentActivity) {
                                    othersTotal += entry.confidence;
                                }
                            }
                            // Rescales the other entries so they sum to 1 minus the result's
                            // confidence: with result 0.8 and others 0.3 and 0.1, the remaining
                            // 0.2 over a total of 0.4 gives 0.15 and 0.05.
                            double remaining = 1 - currentConfidence;
                            for (ActivityData entry : entirety) {
                                if (entry.detectedActivity != currentActivity) {
                                    entry.confidence = entry.confidence * remaining / othersTotal;
                                    copy.add(entry);
                                }
                            }
                        } else {
                            // A result at 1.0 or above leaves nothing to share, so every other
                            // entry is copied with 0.0.
                            for (ActivityData entry : entirety) {
                                if (entry.detectedActivity != currentActivity) {
                                    entry.confidence = 0.0;
                                    copy.add(entry);
                                }
                            }
                        }
                        if (currentActivity == IN_VEHICLE || currentActivity == ON_FOOT) { // swap confidences with the top entry, capping the result at 0.5
                            // When another activity sits first, it and the result trade
                            // confidences, so the published activity carries the top value.
                            ActivityData largest = copy.first();
                            if (largest.detectedActivity != result.detectedActivity) {
                                double recycled = largest.confidence;
                                double scale = result.confidence;
                                // Both leave the set before their confidences change and go back
                                // in afterwards, which keeps the TreeSet consistent if its
                                // ordering uses confidence.
                                copy.remove(largest);
                                copy.remove(result);
                                largest.confidence = scale;
                                result.confidence = recycled;
                                copy.add(largest);
                                copy.add(result);
                                // Whatever the swapped-in value has above 0.5 is spread evenly
                                // over the entries after the first in set order; e.g. 0.7 leaves
                                // 0.2, which adds 0.1 to each of the two such entries in a
                                // three-entry set.
                                scale = recycled - 0.5;
                                if (scale > 0) {
                                    result.confidence = 0.5;
                                    int limit = copy.size() - 1;
                                    if (limit > 0) {
                                        Iterator<ActivityData> iterator = copy.iterator();
                                        iterator.next(); // skip the first entry
                                        while (iterator.hasNext()) {
                                            ActivityData next = iterator.next();
                                            next.confidence = next.confidence + scale / limit;
                                        }
                                    }
                                }
                            }
                        }
                        outData.activityDataSet = copy;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list object, unlike close, so the tracker stays usable.
     */
    @Override
    public void reset() {
        ArrayList<ActivityType> h = this.history;
        if (h != null) {
            // Also clears the modes and streaks, so the next classify starts as if on a fresh
            // tracker; a closed tracker stays closed.
            this.inVehicle = false;
            this.onFoot = false;
            this.stillStreak = 0;
            this.unknownStreak = 0;
            h.clear();
        }
    }

    // Drops the history; the classifier is no longer usable afterwards.
    @Override
    public void close() {
        ArrayList<ActivityType> h = this.history;
        if (h != null) {
            h.clear();
            // reset also checks for null, so it cannot bring the tracker back.
            this.history = null;
        }
    }

    public ActivityTracker(ActivityServiceContext context) {
        BaseSensorDataService _sensorDataService = context.getSensorDataService();
        // The two sets differ only in maxOnFootForVehicle (0.001 vs 0.1), windowSize (10 vs 12)
        // and onFootThreshold (0.5 vs 0.4).
        if (_sensorDataService.isAccelerometerEnabled() && _sensorDataService.isGyroscopeEnabled()) {
            this.fastMode = true;
            this.minVehicleConfidence = 0.70;
            this.keepVehicleConfidence = 0.20;
            this.maxOnFootForVehicle = 0.001;
            this.windowSize = 10;
            this.minVehicleCount = 8;
            this.onFootThreshold = 0.5;
            this.keepOnFootThreshold = 0.3;
        } else {
            this.fastMode = false;
            this.minVehicleConfidence = 0.70;
            this.keepVehicleConfidence = 0.20;
            this.maxOnFootForVehicle = 0.1;
            this.windowSize = 12;
            this.minVehicleCount = 8;
            this.onFootThreshold = 0.4;
            this.keepOnFootThreshold = 0.3;
        }
    }

}
