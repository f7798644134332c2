package app.sensors2;

public interface NetworkLocationTimeoutListener {

    /**
     * Called by NetworkLocationTimeoutTask for each registered timeout listener.
     */
    void onTimeout();
}
