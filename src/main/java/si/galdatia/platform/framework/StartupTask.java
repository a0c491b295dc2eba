package si.galdatia.platform.framework;

/**
 * Logs the player in to the portal and loads the ads from the reply. The login goes through a
 * ConnectionTask, which starts its own thread and hands the reply to handleClick; a failed
 * connection stays with that task's error forms.
 */
public final class StartupTask implements ClickHandler {

    private ConnectionTask connection;

    public StartupTask() {
        // Held until the reply arrives, so handleClick always finds the task set.
        synchronized (this) {
            connection = new ConnectionTask(PortalManager.buildLoginUrl(PortalManager.getUserName(),
                    PortalManager.getHash(), PortalManager.getGameId()), this);
        }
    }

    /**
     * The reply is the ad list: the first half of the ads shows, then the current screen. With
     * no ads the current screen shows at once.
     */
    public final synchronized String handleClick(String reply) {
        connection.parseAds(reply);
        PortalManager.loadAds();
        if (PortalManager.getAdCount() > 0)
            PortalManager.showAds();
        else
            PortalManager.showScreen(PortalManager.getCurrentScreen());
        return null;
    }
}
