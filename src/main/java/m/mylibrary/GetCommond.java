package m.mylibrary;

import android.content.Context;
import android.widget.Toast;

/**
 * Reads the status of a camera reply (its first line: "0" accepted, else an error code).
 */
public class GetCommond {

    /**
     * Stores the reply's status in IsError.result and shows the code when it is an error.
     */
    public static void postError(Context context, String reply) {
        String status = null;
        if (reply != null && reply.trim().length() > 0) {
            status = reply.trim().split("\n", 2)[0].trim();
        }
        IsError.result = status;
        if (IsError.isError(status)) {
            Toast.makeText(context, status == null ? "Error: no reply" : "Error " + status, Toast.LENGTH_SHORT).show();
        }
    }
}
