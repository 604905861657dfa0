package com.tordetec.appsponsorsdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Delivers messages to receivers keyed by the message's exact class, with one center per
 * controller ID.
 */
public class MessageCenter {

    public interface IMessage {

        // Return the message item type
        String getMessage();         //can be return null

        // Return the message data object.
        Object getObject();         //can be return null
    }

    public interface IMessageReciver {
        // Called by MessageCenter to deliver a message to the object
        // that was registered in method registerMessageReciver
        void onMessage(IMessage iMessage);
    }

    // private constructor, instances come from getInstance
    private MessageCenter() {
    }

    // One instance for each controller ID
    public static MessageCenter getInstance(int controllerId) {
    	// Grows the list up to the requested index, so asking for ID 2 on an empty list creates
    	// centers 0, 1 and 2. IDs must be non-negative.
    	if(instances.size() <= controllerId){
    		synchronized (MessageCenter.class) { 
    			while (instances.size() <= controllerId) { 
    				instances.add(new MessageCenter()); 
    			} // while 
    		} // synchronized 
    	}
    	return instances.get(controllerId); 

    }

    // Registers a receiver for messages of the given type
    public void registerMessageReciver(IMessageReciver observable, Class<?> type) {
        if (observable != null && type != null) {

            synchronized (MessageCenter.class) {
                WeakReference<IMessageReciver> ref = new WeakReference<IMessageReciver>(observable);
                // One receiver per type: registering again replaces the earlier one. The reference
                // is weak, so a receiver that is garbage-collected stops getting messages.
                mReceiverMap.put(type, ref);
            }
        }
    }

    // Send a message to the receiver registered for its class.

    public void sendMessage(IMessage message) {
    	
        synchronized (MessageCenter.class) {
            // Lookup uses the runtime class only, so a subclass of a registered type is not
            // delivered.
            WeakReference<IMessageReciver> ref = mReceiverMap.get(message.getClass());
            if (ref != null) {
                IMessageReciver receiver = ref.get();
                if (receiver != null) {
                    // The receiver runs while the global class lock is held.
                    receiver.onMessage(message);
                }
            }
        }
    }

    // Receivers registered per message type
    private Map<Class<?>, WeakReference<IMessageReciver>> mReceiverMap = new HashMap<Class<?>, WeakReference<IMessageReciver>>();

    // self instance
    private static MessageCenter sInstance;
	
	//multi-instance, one per controller ID
	private static ArrayList<MessageCenter> instances = new ArrayList<MessageCenter>();

}
