/*
 * Public handle for a remote caller that delegates equality and hashing to a RemoteUserImpl chosen
 * by platform level.
 */
package app.session2;

import android.media.session.MediaSessionManager;
import android.os.Build;

public final class RemoteUser {
    RemoteUserImpl impl;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof RemoteUser)) {
            return false;
        }
        // A LegacyRemoteUser impl only equals another LegacyRemoteUser, so users built on
        // different impl types never compare equal.
        return impl.equals(((RemoteUser) obj).impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    public RemoteUser(String packageName, int pid, int uid) {
        // Android P (API 28) and later use ModernRemoteUser; earlier releases use
        // LegacyRemoteUser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            impl = new ModernRemoteUser(packageName, pid, uid);
        } else {
            impl = new LegacyRemoteUser(packageName, pid, uid);
        }
    }

    public RemoteUser(MediaSessionManager.RemoteUserInfo remoteUserInfo) {
        impl = new ModernRemoteUser(remoteUserInfo);
    }
}
