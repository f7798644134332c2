package app.sensors2;

public interface NetworkLocationTimeoutListener {

    /**
     * Called by NetworkLocationDispatchTask for each registered timeout listener.
     */
    void onTimeout();
}
