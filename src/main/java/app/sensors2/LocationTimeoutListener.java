package app.sensors2;

public interface LocationTimeoutListener {

    /**
     * Called by LocationTimeoutTask for each registered timeout listener.
     */
    void onTimeout();
}
