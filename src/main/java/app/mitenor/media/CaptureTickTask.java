/*
 * Each run while the session is in CAPTURE invalidates the controller's capture view and posts
 * itself again one second later. In any other state it stops posting itself.
 */
package app.mitenor.media;

class CaptureTickTask implements Runnable{
    final CaptureCallback callback;
    CaptureTickTask(CaptureCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        if(callback.session.currentState() == ApiManager.ConnectionState.CAPTURE) {
            callback.controller.invalidateView();
            callback.controller.handler.postDelayed(callback.tickTask, 1000L);
        }
    }
}
