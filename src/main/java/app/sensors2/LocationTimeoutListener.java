package app.sensors2;

public interface LocationTimeoutListener {

    /**
     * Called by LocationDispatchTask for each registered timeout listener.
     */
    void onTimeout();
}
