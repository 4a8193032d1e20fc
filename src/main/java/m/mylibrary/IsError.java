package m.mylibrary;

/**
 * The status of the last camera reply that GetCommond.postError read.
 */
public class IsError {

    /** The reply's status line ("0" when accepted), or null when there was no reply. */
    public static String result;

    public static boolean isError(String result) {
        return result == null || !result.equals("0");
    }
}
