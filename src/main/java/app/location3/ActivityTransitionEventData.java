/*
 * Serializable record of one activity-transition event. Eight flags give the activity kind and two
 * say whether it was entered or exited, and toString lists every field. Nothing here prevents
 * several flags from being set at once.
 */
package app.location3;

import java.io.Serializable;

public final class ActivityTransitionEventData implements Serializable {

    public boolean inVehicle;
    public boolean onBicycle;
    public boolean onFoot;
    public boolean running;
    public boolean still;
    public boolean tilting;
    public boolean unknown;
    public boolean walking;

    public boolean enter;
    public boolean exit;

    @Override
    public String toString() {
        return "ModelActivityTransitionEventData{" +
                "inVehicle=" + inVehicle +
                ", onBicycle=" + onBicycle +
                ", onFoot=" + onFoot +
                ", running=" + running +
                ", still=" + still +
                ", tilting=" + tilting +
                ", unknown=" + unknown +
                ", walking=" + walking +
                ", enter=" + enter +
                ", exit=" + exit +
                '}';
    }
}
