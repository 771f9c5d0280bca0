/*
 * Fans out integer-coded app events to every registered MessageHandler, calling each one in
 * registration order on the caller's thread. The constants are the message codes; each handler
 * picks the codes it acts on, and callers here pass null for the map.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

public class MessageSender {

    public final static int URL_TRACK = 0;
    public final static int ON_CREATE = 1;
    public final static int ON_NEW_INTENT = 2;
    public final static int SEND_TRANSACTION = 3;
    public final static int TAPJOY = 4;
    public final static int START_BUTTON = 5;
    public final static int ON_RESUME = 6;
    public final static int FIRST_BOOT = 7;
    public final static int COSMIC4_TRANSACTION = 8;
    public final static int AD_ON_CREATE = 9;
    public static final int YOUTUBE_MOVIE_START = 10;
    public final static int APPDRIVER = 11;
    public final static int ADJUST_ON_RESUME = 12;
    public final static int ADJUST_ON_PAUSE = 13;

    /**
     * Nothing removes handlers, and the same handler may be added twice, in which case it receives
     * each message twice.
     */
    private ArrayList<MessageHandler> messageHandlers = new ArrayList<MessageHandler>();

    public void registerHandler(MessageHandler handler) {
        messageHandlers.add(handler);
    }

    public void notifyHandlers(Context activity, int message, Map<String, String> map) {
        for (int i = 0; i < messageHandlers.size(); i++) {
            messageHandlers.get(i).handleMessage(activity, message, map);
        }
    }

}
