/*
 * Process-wide message bus. Any thread can hand a Message to sendMsg, which queues it on a Handler
 * bound to the main looper, and that handler passes it to every registered listener. The listener
 * set and the handler are static, so all callers share them, and listener callbacks always run on
 * the main thread. The int constants are public codes; nothing in this class reads them.
 */
package cn.hw.ics.locsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressWarnings("unused")
public class AppMsgHandlerLoc {
	public static final int MAGNETIC_WRONG = 10001;
	public static final int WIFI = 10006;
	public static final int SENDCOUNT = 10011;
	public static final int TESTSEND = 10020;
	public static final int BODYISNULL = 10120;
	public static final int TESTSCAN = 10021;
	public static final int WIFICHECK = 10009;
	public static final int BLE = 10007;
	public static final int FLOOR = 10002;
	public static final int STEP_COUNT = 10003;
	public static final int HEADING_ANGLE = 10004;
	public static final int PRESSURE = 10014;
	public static final int GPS = 10008;
	public static final int ROTATION = 10010;
	
	public interface AppMsgListener{
		void OnReceivedMsg(Message msg);
	}

	/**
	 * A set, so registering the same listener twice has no effect. Call order across listeners is
	 * not defined. Dispatch walks a snapshot, so a listener may unregister itself in its callback.
	 */
	private static final Set<AppMsgListener> listeners = new CopyOnWriteArraySet<AppMsgListener>();
	
	/**
	 * Built with the main looper when the class loads, so it works even if the class is first used
	 * off the main thread.
	 */
	private static final Handler msgHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			dispatchMsgListeners(msg);
		}
	};
	
	public static void sendMsg(Message msg){
		msgHandler.sendMessage(msg);
	}
	
	public static void registerAppMsgListener(AppMsgListener listener){
		// Null listeners are ignored, so dispatch never meets one that came through this method.
		if(listener != null){
			listeners.add(listener);
		}
	}
	
	public static void unregisterAppMsgListener(AppMsgListener listener){
		if(listener != null && listeners.contains(listener)){
			listeners.remove(listener);
		}
	}
	
	private static void dispatchMsgListeners(Message msg){
		for(AppMsgListener ls : listeners){
			if(ls != null){
				ls.OnReceivedMsg(msg);
			}
		}
	}
}
