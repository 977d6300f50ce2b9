/*
 * Keeps the open chats of one account in a Hashtable keyed by each contact's integer key, and
 * opens, closes, titles and switches between them. openChat and addChat create a Chat, set flag 8
 * on the contact and can prefill recent history. closeChat undoes that unless the contact is
 * locked. The static current chat is shared by all instances and drives handleAction and
 * selectAdjacent, and closeChat clears it when its chat goes away. Titles and cycling follow the
 * Hashtable's enumeration order, not the order in which chats were opened.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import jimm.AppRoot;

public final class ChatManager {
	public Hashtable chats;
	/**
	 * Static, so one selection is shared by every ChatManager; it is null when no chat is
	 * selected.
	 */
	public static Chat current;
	Account account;

	public ChatManager(Account account) {
		this.account = account;
		chats = new Hashtable();
	}

	/**
	 * Marks message id in an open chat: incoming messages use icon 21 and '+', outgoing ones icon
	 * 20 and '-'. Returns silently when no chat exists for uin or when the icon set is too short
	 * for the index.
	 */
	public final synchronized void updateState(Integer uin, long id, boolean incoming) {
		if (chats.containsKey(uin)) {
			Chat chat = (Chat) chats.get(uin);

			int index = 20;
			if (incoming) {
				index = 21;
			}
			if (index >= Options.icons.getCount()) {
				return;
			}
			Icon actionIcon = Options.icons.get(index);
			char type = '-';
			if (incoming) {
				type = '+';
			}
			chat.updateLinkText(id, actionIcon, type, incoming);
		}
	}

	public final Chat openChat(Contact contact) {
		if (contact == null) {
			return null;
		}
		Integer uin = contact.getKey();
		if (!chats.containsKey(uin)) {
			addChat(contact, contact.name);
		}
		return getChat(uin);
	}

	public final String getCurrentText(Integer uin) {
		Chat chat = getChat(uin);
		int idx = chat.getCurrentLineId();

		Message msg;
		msg = (idx == -1) ? null : (Message) chat.getMessages().elementAt(idx);

		return chat.getText(msg.position & 0xffffff, false);
	}

	/**
	 * Copies nothing without a current line. With all, every message is copied, otherwise only the
	 * current one.
	 */
	public final void copyMessages(boolean all, Integer uin, String nick) {
		Chat chat = getChat(uin);
		int idx = chat.getCurrentLineId();

		if (idx == -1) {
			return;
		}
		if (all) {
			// Every message goes out with its time, sender and text; incoming ones are credited to
			// nick, the others to the account's own nick.
			Display.resetBuffer();
			for (int i = 0; i < chat.getMessages().size(); ++i) {
				Message mess = (Message) chat.getMessages().elementAt(i);
				String from;
				if (mess.isIncoming()) {
					from = nick;
				} else {
					from = this.account.getOwnNick();
				}
				Display.appendMessage(DateUtil.formatTime(true, true, mess.time), from, chat.collectText(mess.position & 0xffffff, false, i), false);
			}
		} else {
			Message mess = (Message) chat.getMessages().elementAt(idx);
			String from;
			if (mess.isIncoming()) {
				from = nick;
			} else {
				from = this.account.getOwnNick();
			}
			Display.setMessage(DateUtil.formatTime(true, true, mess.time), from, getCurrentText(uin));
		}
	}

	public final Chat getChat(Integer uin) {
		if (chats.containsKey(uin)) {
			return (Chat) chats.get(uin);
		}
		return null;
	}

	/**
	 * A contact whose lockCount is above zero keeps its chat. Otherwise current is cleared if it
	 * held this chat, and the flag 8 that addChat set is turned off.
	 */
	public final void closeChat(Contact cnt) {
		if (cnt.lockCount > 0)
			return;
		Integer uin = cnt.getKey();
		if (current == getChat(uin)) {
			current = null;
		}
		chats.remove(uin);
		cnt.setFlag(8, false);
		cnt.setValue(70, 0);
		cnt.onChatClosed();
	}

	/**
	 * Type 1 closes the contact's chat, 2 closes every other chat and 3 closes all chats. A null
	 * contact falls back to the current chat's contact.
	 */
	public final void handleAction(Contact contact, int type) {
		Integer uin;
		if ((contact == null) && (current != null)) {
			contact = current.getContact();
		}
		if (contact == null) {
			return;
		}
		uin = contact.getKey();
		switch (type) {
			case 1:
				closeChat(contact);
				break;

			case 2:
			case 3:
				Enumeration keys = chats.keys();
				while (keys.hasMoreElements()) {
					Integer key = (Integer) keys.nextElement();
					if ((type == 2) && (key.equals(uin))) {
						continue;
					}
					closeChat(account.getContact(key.toString()));
				}
				break;
		}
	}

	public final boolean isShown(Integer uin) {
		if (chats.containsKey(uin)) {
			return ((Chat) chats.get(uin)).isShown();
		}
		return false;
	}

	public final boolean hasChat(Integer uin) {
		return chats.containsKey(uin);
	}

	public final void addChat(Contact cnt, String title) {
		Chat chat = new Chat(title, cnt);
		Integer uin = cnt.getKey();
		// The chat must be in the table before updateTitle runs, because updateTitle looks it up
		// and counts its place.
		chats.put(uin, chat);
		cnt.setFlag(8, true);
		updateTitle(uin);
		int historyCount = 0;

		if (Settings.getBoolean(142)) {
			historyCount = HistoryStore.getCount(cnt);
			if (historyCount != 0) {
				if (!hasChat(uin)) {
					addChat(cnt, cnt.name);
				}

				// Show up to the last five history entries in an empty chat
				if (chat.getLineCount() == 0) {
					int displayCount = 5;
					if (historyCount <= 5) {
						displayCount = historyCount;
					}
					// With 12 history entries, displayCount is 5 and i runs from 7 to 11, oldest
					// first.
					for (int i = historyCount - displayCount; i < historyCount; ++i) {
						LogEntry entry = HistoryStore.getEntry(cnt, i);
						chat.appendAndRefresh(new StringBuffer("[").append(entry.date).append(" ").append(entry.time).append("]").toString(), Chat.getHeaderColor(entry.type == 0, false), 0, -1);
						chat.newLine(-1);
						Painter.appendText(chat, entry.text, 0, BaseScreen.getColor(21), -1);
						chat.newLine(-1);
					}
				}
			}
		}

		cnt.onChatOpened();
	}

	/**
	 * The position counts from 1 in enumeration order: the second of three chats is titled "
	 * (2/3)" followed by the contact name, and its index is the roster's index plus 2.
	 */
	public final void updateTitle(Integer uin) {
		Chat chat = (Chat) chats.get(uin);
		int pos;
		if (uin == null) {
			pos = 0;
		} else {
			Enumeration chattingQueue = chats.elements();
			pos = 1;
			while (chattingQueue.hasMoreElements()) {
				Object chatInQueue = chattingQueue.nextElement();
				if (chatInQueue == chat) {
					break;
				}
				++pos;
			}
		}
		chat.index = AppRoot.getRoster().index + pos;
		chat.setTitle(new StringBuffer(" (").append(pos).append("/").append(chats.size()).append(")").append(chat.getContact().name).toString());
	}

	/**
	 * Going forward, the loop stops on the chat after current and holds it in last; if current is
	 * itself the last chat, the choice wraps to first. Going back, previous holds the chat before
	 * current; when current is first, the loop runs to the end so that last, the final chat, is
	 * chosen.
	 */
	public final void selectAdjacent(boolean forward) {
		Enumeration chatQueue = chats.elements();
		Chat first = null;
		Chat last = null;
		Chat previous = null;
		boolean found = false;

		while (chatQueue.hasMoreElements()) {
			Chat chat = (Chat) chatQueue.nextElement();
			last = chat;
			if (first == null) {
				first = chat;
			}

			if (!found) {
				if (chat == current) {
					found = true;
					continue;
				}
				previous = chat;
				continue;
			}

			if (forward || (first != current) || !chatQueue.hasMoreElements()) {
				break;
			}
		}

		Contact contact;
		if (forward) {
			if (last == current) {
				contact = first.getContact();
			} else {
				contact = last.getContact();
			}
		} else if (first == current) {
			contact = last.getContact();
		} else {
			contact = previous.getContact();
		}
		contact.activate();
		updateTitle(contact.getKey());
	}

	/**
	 * Activates the contact as a side effect when its chat exists.
	 */
	public final boolean isChatOpen(Contact cnt) {
		if (cnt == null) {
			return false;
		}

		Chat chat = getChat(cnt.getKey());
		if (chat != null) {
			cnt.activate();
		}
		if (chat != null) {
			return true;
		}
		return false;
	}
}
