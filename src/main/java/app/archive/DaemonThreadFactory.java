/*
 * Creates the archive executor's threads, named beltadex-home-archive and marked daemon so an idle
 * worker does not keep the JVM from exiting.
 */
package app.archive;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(Runnable r) {
          Thread thread = new Thread(r, "beltadex-home-archive");
          thread.setDaemon(true);
          return thread;
        }
      }
