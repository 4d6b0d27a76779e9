package marimba.desktop;

/**
 * Single-callback interface; each implementer decides how to react to each notificationType.
 */
public interface TaskIconHandler {
    /**
       notify the handler that the given type of notification has arisen.
       @param notificationType - int constant telling the kind of notification
       @param info - additional information for the notification
    **/
    public void iconNotify(int notificationType, String info);
}
