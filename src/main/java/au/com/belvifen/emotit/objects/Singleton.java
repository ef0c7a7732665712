package au.com.belvifen.emotit.objects;

/**
 * Process-wide holder that carries a renamed group's name from the group info screen back to the
 * chat screen. The name is null until set.
 */
public final class Singleton {

    private static final Singleton _instance = new Singleton();

    private String _groupName;

    private Singleton() {
    }

    public static Singleton getInstance() {
        return _instance;
    }

    public synchronized String getGroupName() {
        return _groupName;
    }

    public synchronized void setGroupName(String groupName) {
        _groupName = groupName;
    }
}
