/*
 * Stores chat messages through ChatRepository and notifies the other party's device through the
 * Pusher singleton, looking up the target device's GPRS client id in the repository before each
 * push. A new message pushes CHAT carrying the sender's id. Marking messages seen pushes CHAT_SEEN
 * carrying the other id. Reading the message list falls back to an empty list when the repository
 * throws.
 */
package se.dravavia.dm80.rest.services;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.push.PushType;
import se.dravavia.dm80.common.push.Pusher;
import se.dravavia.dm80.rest.repositories.ChatRepository;
import se.dravavia.dm80.rest.tes.requests.ChatMessage;
import se.dravavia.dm80.rest.tes.requests.SeenChatMessage;
import se.dravavia.dm80.rest.tes.responses.ChatResponse;

public class ChatService extends SuperService{
	private final Logger log = Logger.getLogger(ChatService.class);
	private final Executor executor = Executors.newCachedThreadPool();
	private final ChatRepository chatRepository;

	public ChatService(ChatRepository chatRepository) {
		super(chatRepository);
		this.chatRepository = chatRepository;
	}

	/**
	 * Saves the message, then pushes a CHAT notice to the recipient's device carrying the sender's
	 * id. A failed save is logged and thrown to the caller; a failed push after the save is logged
	 * and swallowed.
	 */
	public void handleNewMessage(ChatMessage chatMessage) {
		long start = System.currentTimeMillis();
		log.info("Handle new message: " + chatMessage);
		boolean saved = false;
		try{
			chatRepository.saveMessage(chatMessage);
			// Set right after the save succeeds, so the catch block can tell a lookup or push
			// failure, where the message is already stored, from a failure of the save itself.
			saved = true;
			String gprsId = chatRepository.getGprsClientId(chatMessage.toPersonnelId.toString());


			Pusher.getInstance(new DbApi()).pushToDevice(gprsId, chatMessage.fromPersonnelId.toString(), PushType.CHAT);
		}
		catch(Exception e){
			log.error("Mysql-error: Vad har hänt ",e);
			if(!saved){
				throw new IllegalStateException("Could not save chat message", e);
			}
		}
		// Reached only when nothing was rethrown, so a failed save leaves no timing line in the
		// log.
		log.info("End handle new message: " + chatMessage + " time spent: " + (System.currentTimeMillis() - start));
	}

	public List<ChatResponse> getMessagesList(String sourceUserId, String otherUserId, int lastMessageSeq, boolean onlyUnseen){
		// Any exception, not only SQL errors, becomes an empty list, so callers cannot tell a
		// failed query from a conversation with no matching messages.
		try{
			return chatRepository.getMessagesList(sourceUserId, otherUserId, lastMessageSeq, onlyUnseen);
		}
		catch(Exception e){
			log.error("Mysql-error: Vad har hänt ",e);
			return new ArrayList<>();
		}
	}

	public void setSeenMessages(SeenChatMessage seen) {
		log.info("setSeenMessages: " + seen);
		try {
			chatRepository.setSeenMessages(seen);
			// The device looked up belongs to fromPersonnelId, and toPersonnelId is sent as the
			// payload. If the seen update throws, no push is attempted.
			String gprsId = chatRepository.getGprsClientId(seen.fromPersonnelId);

			Pusher.getInstance(new DbApi()).pushToDevice(gprsId, seen.toPersonnelId, PushType.CHAT_SEEN);

		} catch (SQLException e) {
			log.error("Mysql-error: Vad har hänt ",e);
		}
	}
}
