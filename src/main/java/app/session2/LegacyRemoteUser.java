/*
 * Identifies a remote caller by user id, pid and uid so that callers can be compared and hashed.
 */
package app.session2;

import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

class LegacyRemoteUser implements RemoteUserImpl {
    private String userId;
    private int pid;
    private int uid;

    LegacyRemoteUser(String userId, int pid, int uid) {
        this.userId = userId;
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Example: ids "a" and "a", uid 10 on both, pid -1 and 1234 are equal, because a negative
        // pid on either side drops the pid check.
        if (o instanceof LegacyRemoteUser) {
            LegacyRemoteUser otherUser = (LegacyRemoteUser) o;
            // The PID is compared only if both objects
            // have non-negative PID values.
            if (pid < 0 || otherUser.pid < 0) {
                return TextUtils.equals(userId, otherUser.userId) && uid == otherUser.uid;
            } else {
                return TextUtils.equals(userId, otherUser.userId)
                        && pid == otherUser.pid
                        && uid == otherUser.uid;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The pid is left out of the hash so that users who are equal under the negative-pid rule
        // still hash the same.
        return ObjectsCompat.hash(userId, uid);
    }
}
