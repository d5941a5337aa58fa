/*
 * Extends the screen hold with playback control. Play, pause, resume, stop, seek and volume each
 * become a Request run on the inherited single-thread sender, and the device's media events come
 * back through onMediaEvent. The state field is set as soon as a command is issued and set again
 * from what the device reports, so it reflects whichever came last. Only the current source
 * receives reports; a report for a source that has since been replaced is dropped on the main
 * thread. A failed send fails the current source and is also passed on as a connection error.
 */
package com.teltetix.projector;

import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONObject;

import session.ProjectorSession;

/**
 * The device's player, playing one source at a time: the device fetches the source's URL, and its
 * reports ("state", "time", "duration", "error") go to the source's listener on the main thread.
 */
public class MediaStreamingProjector extends AccessRequest implements ProjectorSession.MediaListener {
    /**
     * The reason given when the phone couldn't ask the device to play (MediaStreamingFragment's
     * "initialization failed").
     */
    private static final int REASON_NOT_SENT = 2;

    /**
     * Volatile because both commands and media events write it, and they may come on different
     * threads.
     */
    private volatile PlayerState state = PlayerState.STOPPED;
    /**
     * The source of the last play call. It is null before the first play, and while it is null
     * media events are ignored.
     */
    private volatile StreamingSource source;

    MediaStreamingProjector(InetAddress address, int port) {
        super(address, port);
        session.addMediaListener(this);
    }

    public PlayerState getState() {
        return state;
    }

    private interface Request {
        void send() throws IOException;
    }

    private interface Report {
        void to(MediaStreamingListener listener, StreamingSource source);
    }

    /**
     * Tells the source being played, if it is still the one given, on the main thread.
     */
    private void report(final StreamingSource reported, final Report report) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // This is checked on the main thread at delivery time, so a report queued before
                // play switched sources never reaches the old source's listener.
                MediaStreamingListener listener = reported.getListener();
                if (reported == source && listener != null) {
                    report.to(listener, reported);
                }
            }
        });
    }

    private void request(final Request request) {
        // The source is captured when the request is queued, so a failure is charged to the source
        // that was current then; report drops it if play has moved on by the time it runs.
        final StreamingSource current = source;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.send();
                } catch (IOException e) {
                    if (current != null) {
                        report(current, new Report() {
                            @Override
                            public void to(MediaStreamingListener listener, StreamingSource source) {
                                listener.onSourceFailed(source, REASON_NOT_SENT);
                            }
                        });
                    }
                    onConnectionError(session, e);
                }
            }
        });
    }

    public void play(final StreamingSource source) {
        // Source and state change before the request is queued, so from now on events count for
        // this source and reports for the previous one are dropped.
        this.source = source;
        state = PlayerState.PLAYING;
        request(new Request() {
            @Override
            public void send() throws IOException {
                // A file of the phone's is served at the address that the device reaches it at.
                session.play(source.getUrl(session.awaitLocalAddress()), source.getName(), 0, null);
                // onSourceOpened follows only a play call that went through without an
                // IOException; a failed one reports onSourceFailed instead.
                report(source, new Report() {
                    @Override
                    public void to(MediaStreamingListener listener, StreamingSource source) {
                        listener.onSourceOpened(source);
                    }
                });
            }
        });
    }

    private void command(final String command, PlayerState next) {
        // The state changes before the command is sent and stays changed even if sending fails.
        state = next;
        request(new Request() {
            @Override
            public void send() throws IOException {
                session.mediaCommand(command);
            }
        });
    }

    public void pause() {
        command("pause", PlayerState.PAUSED);
    }

    public void resume() {
        command("resume", PlayerState.PLAYING);
    }

    public void stop() {
        // stop is sent only when the local state isn't already STOPPED. A second stop, or one
        // after the device reported stopped, sends nothing.
        if (state != PlayerState.STOPPED) {
            command("stop", PlayerState.STOPPED);
        }
    }

    public void seekTo(final int time) {
        request(new Request() {
            @Override
            public void send() throws IOException {
                session.seek(time);
                // The source is read after the seek is sent, so onSourceSeek goes to whatever
                // source is current then, with the requested time rather than one the device
                // reported.
                StreamingSource current = source;
                if (current != null) {
                    report(current, new Report() {
                        @Override
                        public void to(MediaStreamingListener listener, StreamingSource source) {
                            listener.onSourceSeek(source, time);
                        }
                    });
                }
            }
        });
    }

    public void changeVolume(final int delta) {
        request(new Request() {
            @Override
            public void send() throws IOException {
                session.changeVolume(delta);
            }
        });
    }

    @Override
    public void onMediaEvent(ProjectorSession session, final JSONObject event) {
        StreamingSource current = source;
        // Events that arrive before any play call are ignored.
        if (current == null) {
            return;
        }
        // An error ends the handling of the event: the state becomes STOPPED, and any duration,
        // state or time in the same event is not looked at.
        if (event.has("error")) {
            state = PlayerState.STOPPED;
            report(current, new Report() {
                @Override
                public void to(MediaStreamingListener listener, StreamingSource source) {
                    listener.onSourceFailed(source, event.optInt("error"));
                }
            });
            return;
        }
        if (event.has("duration")) {
            // Written straight into the source, so getDuration answers from the latest event that
            // carried a duration.
            current.duration = event.optInt("duration");
        }
        // An event without a state, or with an unknown one, leaves the state unchanged but can
        // still carry a time.
        String reported = event.optString("state");
        final boolean playing = reported.equals("playing");
        if (playing) {
            state = PlayerState.PLAYING;
        } else if (reported.equals("paused")) {
            state = PlayerState.PAUSED;
        } else if (reported.equals("stopped")) {
            state = PlayerState.STOPPED;
        }
        report(current, new Report() {
            @Override
            public void to(MediaStreamingListener listener, StreamingSource source) {
                // onSourceReady fires on every playing event, not only the first. For example,
                // state playing with time 12 gives onSourceReady and then onSourceProgress(12).
                if (playing) {
                    listener.onSourceReady(source);
                }
                if (event.has("time")) {
                    listener.onSourceProgress(source, event.optInt("time"));
                }
            }
        });
    }

    @Override
    void release() {
        // The media listener is removed before the inherited release, so no media events are
        // handled after the sender is shut down.
        session.removeMediaListener(this);
        super.release();
    }
}
