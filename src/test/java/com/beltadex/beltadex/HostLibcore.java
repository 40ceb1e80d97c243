package com.beltadex.beltadex;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device's file calls that Robolectric's libcore leaves out: a directory opened read-only
 * (for fsync, which does nothing here) and rename, which it turns into a no-op.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class HostLibcore extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(new File(oldPath).toPath(), new File(newPath).toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
