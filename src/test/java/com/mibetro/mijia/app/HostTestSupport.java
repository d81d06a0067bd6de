package com.mibetro.mijia.app;

import com.mibetro.mijia.app.stub.CloudServer;
import com.mibetro.mijia.app.stub.SignInServer;

import java.io.File;

/**
 * The cloud and sign-in stand-ins on the ports the manifest's settings name (8090 and 8091).
 */
public final class HostTestSupport implements AutoCloseable {
    public final CloudServer cloud;
    public final SignInServer signIn;

    public HostTestSupport(File folder) throws Exception {
        cloud = new CloudServer(8090, folder);
        signIn = new SignInServer(8091);
        cloud.start();
        signIn.start();
    }

    @Override
    public void close() {
        cloud.stop();
        signIn.stop();
    }
}
