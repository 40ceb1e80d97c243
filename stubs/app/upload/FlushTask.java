// Stand-in for a type of Google's data transport that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.upload;

import app.transport.DeliveryTarget;

public class FlushTask {
    public DeliveryTarget target;
}
