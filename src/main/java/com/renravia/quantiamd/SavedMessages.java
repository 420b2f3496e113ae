/*
 * Static queue of named messages. queueMessage appends, and getMessages hands over the whole list
 * and starts a new one, so each queued message is returned by one call.
 */
package com.renravia.quantiamd;

import java.util.ArrayList;
import java.util.List;

public class SavedMessages
{
	public static class Message
	{
		public String MessageName = "";
		public String MessageContents = "";
	}
	
	private static List<SavedMessages.Message> messagesToSend = new ArrayList<Message>();
	
	public static void queueMessage(String messageName, String message)
	{
		Message newMessage = new Message();
		newMessage.MessageName = messageName;
		newMessage.MessageContents = message;
		messagesToSend.add(newMessage);
	}
	
	public static List<Message> getMessages()
	{
		// If the queue is empty, the list returned is still the live queue, so a caller keeping it
		// sees messages queued later.
		List<Message> results = messagesToSend;
		if(messagesToSend.size() > 0)
			messagesToSend = new ArrayList<Message>();
		
		return results;
	}
}
