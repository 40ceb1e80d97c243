/*
 * Reacts to connectivity changes by posting a DispatchTask, built from the owner, 16 and this
 * callback, to the owner's Handler. The same task is posted whether a network became available,
 * changed capabilities or was lost. Posting moves the work off the ConnectivityManager callback
 * onto the Handler's thread. Each event is a separate post, so a burst of callbacks queues several
 * tasks.
 */
package app.archive;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import app.channel.ChannelHandler;
import app.dispatch.DispatchTask;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final ChannelHandler owner;

    public NetworkChangeCallback(ChannelHandler channelHandler) {
      super();
      this.owner = channelHandler;
    }

    @Override
    public final void onAvailable(Network network) {
      Intrinsics.checkNotNullParameter(network, "network");
      // tertiary must be a Handler or the cast throws ClassCastException.
      ChannelHandler channelHandler = this.owner;
      ((Handler) channelHandler.tertiary).post(new DispatchTask(channelHandler, 16, this));
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
      Intrinsics.checkNotNullParameter(network, "network");
      Intrinsics.checkNotNullParameter(capabilities, "capabilities");
      ChannelHandler channelHandler = this.owner;
      ((Handler) channelHandler.tertiary).post(new DispatchTask(channelHandler, 16, this));
    }

    @Override
    public final void onLost(Network network) {
      Intrinsics.checkNotNullParameter(network, "network");
      ChannelHandler channelHandler = this.owner;
      ((Handler) channelHandler.tertiary).post(new DispatchTask(channelHandler, 16, this));
    }
  }
