/*
 * Stores each user's chat topics on disk. A topic has a JSON status file at root + region +
 * userKey + "/topic/" + the topic ID with '|' removed + ".status". Beside it is a folder of the
 * same name holding graphy/ and message/ subfolders of numbered JSON files. incommingMessage
 * handles each received ChatTransaction: it loads or creates the Status, raises the badge, builds
 * a Message, passes it to appendMessage, merges the receivers and then saves through writeStatus.
 * A Topic instance wraps one topic's Status for callers that refresh, clear or reset it. Every
 * method rebuilds its paths from IStatus root and region, and most of them check with isInside
 * that the path stays under the user's topic root.
 */
package net.welvabex.android.sketchbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.ChatTransaction;
import net.welvabex.android.app.R;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lint is silenced for String.format without a Locale, which is used below to build the
 * zero-padded file names.
 */
@SuppressLint("DefaultLocale")
public class Topic {
	Context context = null;
	IStatus sysInfo = null;
	/**
	 * Loaded or created by the constructor. addReceiver, groupActivate and refresh change it only
	 * in memory; resetBadge is the only instance method that writes it back through writeStatus.
	 */
	Status status = null;
	/**
	 * Computed once in the constructor; clear, resetBadge and getLastMessageName rebuild their own
	 * copies instead of reading these fields.
	 */
	String rootPath = null;
	String topicPath = "";
	
	/**
	 * Reads the saved status only when both keys are non-null. If readStatus returns null (empty
	 * key, missing or unreadable file), a fresh Status takes the given keys and leaves the others
	 * at their defaults. With a null topicID, topicID stays "" and topicPath becomes rootPath +
	 * "/".
	 */
	public Topic(Context context, String topicID, String userKey) {
		this.context = context;
		this.sysInfo = new IStatus(context);
		this.status = (topicID != null && userKey != null) ? readStatus(context, topicID, userKey) : null;
		if (this.status == null) {
			this.status = new Status();
			if (userKey != null) {
				this.status.userKey = userKey;
			}
			if (topicID != null) {
				this.status.topicID = topicID;
			}
		}
		
		// Removing '|' lets two-member IDs from generateID, such as "Ra|Rb", map to the single
		// folder name "RaRb".
		String topicName = StringUtil.replace(this.status.topicID, "|", "");
		this.rootPath = this.sysInfo.getRoot() + this.sysInfo.getRegion() + this.status.userKey + "/" + "topic" + "/";
		this.topicPath = this.rootPath + topicName + "/";
	}
	
	public Status getStatus() {
		return this.status;
	}
	
	public String getPath() {
		return this.topicPath;
	}
	
	/**
	 * Receivers are unique by identifier, so a repeated identifier is ignored. The list changes
	 * only in memory until writeStatus is called.
	 */
	public void addReceiver(Receiver receiver) {
		for (Receiver inner : this.status.receivers) {
			if (inner.identifier.equals(receiver.identifier)) {
				return;
			}
		}
		this.status.receivers.add(receiver);
	}

	/**
	 * Empties the graphy/ and message/ folders through IStatus.removeTopic, then recreates them
	 * only if the topic folder itself still exists. The .status file, badge and receivers are left
	 * as they are. Any missing root, region, key or ID makes the method return without touching
	 * disk.
	 */
	public void clear() {
		if (this.sysInfo.getRoot() == null) {return;}
		if (this.sysInfo.getRegion() == null) {return;}
		if (this.status == null) {return;}
		if (this.status.userKey == null) {return;}
		if (this.status.topicID == null) {return;}

		String rootPath = this.sysInfo.getRoot() + this.sysInfo.getRegion() + this.status.userKey + "/" + "topic" + "/";
		String topicName = StringUtil.replace(this.status.topicID, "|", "");
		String topicPath = rootPath + topicName + "/";
		// Stops a topic ID containing path segments such as "../" from pointing the deletion
		// outside this user's topic root.
		if (isInside(rootPath, topicPath) == false) {return;}

		IStatus.removeTopic(topicPath + "graphy/");
		IStatus.removeTopic(topicPath + "message/");
		
		// The two folders are recreated only under an existing topic folder, so clearing a topic
		// that was never stored does not create one.
		File file = new File(topicPath);
		if ( file.exists() == true ) {
			file = new File(topicPath + "graphy/");
			if ( file.exists() == false ) {
				file.mkdir();
			}
			
			file = new File(topicPath + "message/");
			if ( file.exists() == false ) {
				file.mkdir();
			}
		}		
	}
	
	/**
	 * Writes badge "0" only when the status file already exists, so opening a topic that was never
	 * saved does not create a .status file.
	 */
	public void resetBadge()
	{
		if (this.sysInfo.getRoot() == null) {return;}
		if (this.sysInfo.getRegion() == null) {return;}
		if (this.status == null) {return;}
		if (this.status.userKey == null) {return;}
		if (this.status.topicID == null) {return;}
		
		String rootPath = this.sysInfo.getRoot() + this.sysInfo.getRegion() + this.status.userKey + "/" + "topic" + "/";
		String topicName = StringUtil.replace(this.status.topicID, "|", "");
		File file = new File(rootPath + topicName + ".status");
		if ( file.exists() == true ) {
			this.status.badge = "0";
			Topic.writeStatus(this.context, this.status);
		}
	}
	
	public void refresh() {
		// The receivers are cleared before the reload. If readStatus returns null, the old status
		// is kept with an empty receiver list.
		this.status.receivers.removeAllElements();
		Status fresh = Topic.readStatus(this.context, this.status.topicID, this.status.userKey);
		if (fresh != null) {
			this.status = fresh;
		}
	}
	
	public void groupActivate()
	{
		// Only the in-memory groupID changes; for example, topic "Kx|Ky" gives "@Kx|Ky". It is
		// lost unless writeStatus is called later.
		this.status.groupID = "@" + this.status.topicID;
	}
	
	/**
	 * Uses the userKey argument rather than status.userKey to build the path. Returns the highest
	 * numeric prefix among plain files in message/, or -1 if the folder is missing or empty. For
	 * example, 0000000003.message and 0000000010.message give 10. File names are expected to start
	 * with a number before the first '.'.
	 */
	public int getLastMessageName(String userKey) {
		int lastName = -1;
		if (this.sysInfo == null) {return lastName;}
		if (this.status == null) {return lastName;}
		if (this.status.topicID == null) {return lastName;}
		
		String rootPath = this.sysInfo.getRoot() + this.sysInfo.getRegion() + userKey + "/" + "topic" + "/";
		String topicName = StringUtil.replace(this.status.topicID, "|", "");
		String topicPath = rootPath + topicName + "/";
		String messagePath = topicPath + "message/";
		if (isInside(rootPath, topicPath) == false) {return lastName;}
		
		File file = new File(topicPath);
		if ( file.exists() == false ) {
			return lastName;
		}

		file = new File(messagePath);
		if ( file.exists() == false ) {
			return lastName;
		}
		
		File[] files = file.listFiles(new Topic.OnlyFileFilter());
		if ( files == null ) {
			return lastName;
		}
		
		if (files.length > 0) {
			for (int i = 0;i < files.length;i++) {
				String [] parts = StringUtil.split(files[i].getName(), ".");
				if (parts.length > 0) {
					int number = Integer.parseInt(parts[0]);
					if (number > lastName) {
						lastName = number;
					}
				}
			}
		}
		
		return lastName;
	}
	
	public static void incommingMessage(Context context, ChatTransaction tr, String userKey) {
		// An empty user key ends the method before any status is read or written.
		if (userKey.length() <= 0) {return;}
		
		IStatus sysInfo = new IStatus(context);
		Status status = Topic.readStatus(context, tr.topicid, userKey);
		Boolean refreshGroup = false;
		if (status == null) {
			status = new Status();
			status.topicID = tr.topicid;
			status.userKey = userKey;
		}
		
		// A group-removal notice sent by this same user is dropped before the badge or any file is
		// touched.
		if (tr.command.equals("aradon.group.del") && tr.sender.equals(userKey)) {
			return;
		}
		
		String rootPath = sysInfo.getRoot() + sysInfo.getRegion() + userKey + "/" + "topic" + "/";
		File file = new File(rootPath);
		if ( file.exists() == false ) {
			// If the topic root cannot be created, the message is discarded, because none of the
			// later writes could succeed.
			if (file.mkdirs() == false) {
				return;
			}
		}
		
		// The badge is kept as a decimal string and must parse as an int. A new Status starts at
		// "0", so the first message gives "1".
		status.badge = String.valueOf( Integer.parseInt(status.badge) + 1 );
		
		status.created = String.valueOf( tr.getCreated() );
		status.story = tr.message;
		if (status.story == null) {status.story = "";}
		status.teller = tr.sender;
		if (status.teller == null) {status.teller = "";}
		status.groupID = tr.groupID;
		if (status.groupID == null) {status.groupID = "";}
		// The previous background is kept unless the transaction brings a non-empty one.
		if (tr.background != null) {
			if (tr.background.length() > 0) {
				status.background = tr.background;
			}
		}
		
		Message message = new Message();
		// Takes the status background, so a message without its own background inherits the last
		// one seen in the topic. Every null field becomes "" so later JSON writes and reads see
		// strings.
		message.background = status.background;
		if (message.background == null) {message.background = "";};
		message.expression = tr.expression;
		if (message.expression == null) {message.expression = "";}
		message.action = tr.action;
		if (message.action == null) {message.action = "";}
		message.created = status.created;
		if (message.created == null) {message.created = "";}
		message.balloon = tr.balloon;
		if (message.balloon == null) {message.balloon = "";}
		message.code = tr.code;
		if (message.code == null) {message.code = "";}
		message.nickname = tr.nickname;
		if (message.nickname == null) {message.nickname = "";}
		message.teller = status.teller;
		if (message.teller == null) {message.teller = "";}
		
		// Only four command values append a message. Any other command still changes the badge,
		// status fields and receivers, but no message file is written.
		if (tr.command.equals("app.data")) {
			message.style = "story";
			message.story = status.story;
			if (message.story == null) {message.story = "";}
			
			// message.data is set only when the transaction carries data. A null result from
			// toJSONObject is replaced with an empty object.
			if (tr.data != null) {
				message.data = tr.data.toJSONObject();
				if (message.data == null) {message.data = new JSONObject();}
			}
			Topic.appendMessage(context, message, status.topicID, status.userKey);
		}

		if ( tr.command.equals("app.message") == true ) {
			message.style = "story";
			message.story = status.story;
			if (message.story == null) {message.story = "";}
			Topic.appendMessage(context, message, status.topicID, status.userKey);
		}
		
		if ( tr.command.equals("aradon.group.add") == true ) {
			message.style = "tag";
			// For group joins and leaves, the localized notice replaces both the message text and
			// status.story. This makes the topic preview show the notice rather than tr.message.
			message.story = Topic.inviteMessage(context, tr);
			status.story = message.story;
			Topic.appendMessage(context, message, status.topicID, status.userKey);
		}
		
		if ( tr.command.equals("aradon.group.del") == true ) {
			message.style = "tag";
			message.story = Topic.exitMessage(context, tr);
			status.story = message.story;
			Topic.appendMessage(context, message, status.topicID, status.userKey);
		}
		
		// The full receiver list from the transaction is merged only when the group needs
		// rebuilding. That is the case when no receivers are known yet, when this user is among
		// the newcomers, or when groupID is empty.
		if (status.receivers.size() <= 0) {refreshGroup = true;}
		
		Vector<ChatTransaction.Receiver> incommers = tr.getIncommers();
		// Newcomers are always merged by identifier; ones already listed are left unchanged.
		for (ChatTransaction.Receiver receiver : incommers) {
			Boolean find = false;
			for (Receiver inner : status.receivers) {
				if (inner.identifier.equals(receiver.identifier)) {
					find = true;
					break;
				}
			}
			
			if (receiver.identifier.equals(userKey)) {refreshGroup = true;}
			if (find == false) {
				Receiver incommer = new Receiver();
				incommer.expression = receiver.expression;
				incommer.identifier = receiver.identifier;
				incommer.account = receiver.account;
				incommer.nickname = receiver.nickname;
				status.receivers.add(incommer);
			}
		}
		
		if (status.groupID.length() <= 0) {refreshGroup = true; }
		if (refreshGroup == true) {
			Vector<ChatTransaction.Receiver> nowreceivers = tr.getReceivers();
			
			for (ChatTransaction.Receiver receiver : nowreceivers) {
				Boolean find = false;
				for (Receiver inner : status.receivers) {
					if (inner.identifier.equals(receiver.identifier)) {
						find = true;
						break;
					}
				}
				
				if (receiver.identifier.equals(userKey)) {
					refreshGroup = true;
				}
				if (find == false) {
					Receiver incommer = new Receiver();
					incommer.expression = receiver.expression;
					incommer.identifier = receiver.identifier;
					incommer.account = receiver.account;
					incommer.nickname = receiver.nickname;
					status.receivers.add(incommer);
				}
			}
		}
		
		// Only the first receiver whose identifier equals the teller gets the sender's latest
		// expression, account and nickname.
		for (Receiver receiver : status.receivers) {
			if (receiver.identifier.equals(status.teller)) {
				receiver.expression = tr.expression;
				receiver.account = tr.account;
				receiver.nickname = tr.nickname;
				break;
			}
		}
		
		if (tr.command.equals("aradon.group.del")) {
			for (Receiver receiver : status.receivers) {
				if (receiver.identifier.equals(status.teller)) {
					// Breaking straight after remove stops the for-each from advancing over the
					// changed Vector, which would otherwise throw ConcurrentModificationException.
					status.receivers.remove(receiver);
					break;
				}
			}
		}
		
		// Status is saved last, so the badge, story and receiver changes above reach disk together
		// in one write.
		Topic.writeStatus(context, status);
	}
	
	/**
	 * Writes the message twice. It is appended into the newest numbered graphy file, which may
	 * spill into further files, and it is also saved as its own numbered .message file. Before
	 * each store, a "tag" message with the long date and time is inserted when the day changes.
	 * message.created must be a millisecond count that Long.parseLong accepts.
	 */
	public static void appendMessage(Context context, Message message, String topicID, String userKey) {
		IStatus sysInfo = new IStatus(context);
		String rootPath = sysInfo.getRoot() + sysInfo.getRegion() + userKey + "/" + "topic" + "/";
		String topicName = StringUtil.replace(topicID, "|", "");
		String topicPath = rootPath + topicName + "/";
		String graphyPath = topicPath + "graphy/";
		String messagePath = topicPath + "message/";
		// Checked before any mkdirs, so a topic ID that resolves outside the root creates nothing.
		if (isInside(rootPath, topicPath) == false) {return;}
		File file = null;
		
		file = new File(topicPath);
		if ( file.exists() == false ) {
			file.mkdirs();
		}
		
		file = new File(graphyPath);
		if ( file.exists() == false ) {
			file.mkdirs();
		}
		
		// With no graphy files, graphyName stays 0 and graphy stays null, so the first page is
		// written as 0000000000.graphy.
		int graphyName = 0;
		Graphy graphy = null;
		File[] files = null;
		
		files = file.listFiles(new Topic.OnlyFileFilter());
		if (files != null && files.length > 0) {
			int lastIndex = 0;
			int lastName = -1;
			for (int i = 0;i < files.length;i++) {
				String [] parts = StringUtil.split(files[i].getName(), ".");
				if (parts.length > 0) {
					int number = Integer.parseInt(parts[0]);
					if (number > lastName) {
						lastName = number;
						lastIndex = i;
					}
				}
			}
			
			File lastFile = files[lastIndex];
			JSONObject store = null;
			DataInputStream stream = null;
			try {
				stream = new DataInputStream(new FileInputStream(lastFile));
				// Reads the whole file into a buffer sized from its length and decodes it as UTF-8
				// JSON. On any failure store stays null.
				byte[] data = new byte[(int)lastFile.length()];
				stream.read(data);
				stream.close();
				store = new JSONObject(new String(data, "UTF-8"));
			} catch (Exception e) {
				try {
					stream.close();
				} catch (Exception ex) {}
			}
			
			if (store != null) {
				graphy = new Graphy(store);
			}
			
			// graphyName takes the last file's number even if its JSON could not be parsed. In
			// that case a new Graphy is written under that same number.
			if (lastFile != null) {
				String [] parts = StringUtil.split(lastFile.getName(), ".");
				if (parts.length > 0) {
					graphyName = Integer.parseInt(parts[0]);
				}
			}
		}
		
		// Days are compared through the device's short date format. For example, if the last
		// page's created falls on an earlier day, the date tag goes into graphyName + 1 and the
		// message into the page after it.
		if (graphy != null) {
			java.text.DateFormat shortFormat = android.text.format.DateFormat.getDateFormat(context);
			Date sourceDate = new Date(Long.parseLong(message.created));
			Date lastDate = new Date(Long.parseLong(graphy.getCreated()));
			
			String sourceString = shortFormat.format(sourceDate);
			String targetProperty = shortFormat.format(lastDate);
			if (sourceString.equals(targetProperty) == false) {
				java.text.DateFormat longFormat = android.text.format.DateFormat.getLongDateFormat(context);
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				
			    Message dateMessage = new Message();
			    dateMessage.style = "tag";
			    dateMessage.created = message.created;
			    dateMessage.story = longFormat.format(sourceDate) + " " + timeFormat.format(sourceDate);
			    
			    graphy = new Graphy();
			    graphy.addMessage(dateMessage);
			    
				FileOutputStream stream = null;
				try {
					JSONObject store = graphy.toJSONObject();
					// "%010d" pads the number, so 6 becomes 0000000006.graphy and name order
					// matches numeric order.
					String name = String.format("%010d.graphy", graphyName + 1);
					file = new File(graphyPath + name);
					stream = new FileOutputStream(file);
					stream.write(store.toString().getBytes());
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						stream.close();
					} catch (Exception ex) {}
				}
				
				// Skips past the date-tag page; for example, last page 5 gives tag 6 and the
				// message page 7.
				graphyName = graphyName + 2;
				graphy = null;
			}
		}
		
		// addMessage may return a leftover part in result.remain. Each pass writes the current
		// page and moves the leftover into a new Graphy under the next number. When nothing is
		// left over, the page is written and the loop stops. For example, appending to page 3 with
		// a leftover rewrites 3 and puts the rest in 4.
		while (true) {
			if (graphy == null) {graphy = new Graphy();}
			Graphy.Result result = graphy.addMessage(message);
			if (result.remain == null) {
				if (graphy != null) {
					FileOutputStream stream = null;
					try {
						JSONObject store = graphy.toJSONObject();
						String name = String.format("%010d.graphy", graphyName);
						file = new File(graphyPath + name);
						stream = new FileOutputStream(file);
						stream.write(store.toString().getBytes());
						stream.close();
					} catch (Exception e) {
						e.printStackTrace();
						try {
							stream.close();
						} catch (Exception ex) {}
					}
				}
				
				break;
			}
			
			FileOutputStream stream = null;
			try {
				JSONObject store = graphy.toJSONObject();
				String name = String.format("%010d.graphy", graphyName);
				file = new File(graphyPath + name);
				stream = new FileOutputStream(file);
				stream.write(store.toString().getBytes());
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					stream.close();
				} catch (Exception ex) {}
			}
			
			message = result.remain;
			graphyName = graphyName + 1;
			graphy = null;
		}
		
		file = new File(messagePath);
		if ( file.exists() == false ) {
			file.mkdirs();
		}

		// Unlike the graphy pages, message files are never appended to. The new message always
		// takes the last number + 1, or 0 when the folder is empty.
		int messageName = 0;
		Message sourceMessage = null;
		files = file.listFiles(new Topic.OnlyFileFilter());
		if (files != null && files.length > 0) {
			int lastIndex = 0;
			int lastName = -1;
			for (int i = 0;i < files.length;i++) {
				String [] parts = StringUtil.split(files[i].getName(), ".");
				if (parts.length > 0) {
					int number = Integer.parseInt(parts[0]);
					if (number > lastName) {
						lastName = number;
						lastIndex = i;
					}
				}
			}
			
			File lastFile = files[lastIndex];
			JSONObject store = null;
			DataInputStream stream = null;
			try {
				stream = new DataInputStream(new FileInputStream(lastFile));
				byte[] data = new byte[(int)lastFile.length()];
				stream.read(data);
				stream.close();
				store = new JSONObject(new String(data, "UTF-8"));
			} catch (Exception e) {
				try {
					stream.close();
				} catch (Exception ex) {}
			}
			
			if (store != null) {
				sourceMessage = new Message(store);
			}
			
			// The next number comes from the file name even when the last file could not be
			// parsed. In that case sourceMessage is null and no date tag is written.
			if (lastFile != null) {
				String [] parts = StringUtil.split(lastFile.getName(), ".");
				if (parts.length > 0) {
					messageName = Integer.parseInt(parts[0]) + 1;
				}
			}
		}
		
		if (sourceMessage != null) {
			java.text.DateFormat shortFormat = android.text.format.DateFormat.getDateFormat(context);
			Date sourceDate = new Date(Long.parseLong(message.created));
			Date lastDate = new Date(Long.parseLong(sourceMessage.created));
			
			String sourceString = shortFormat.format(sourceDate);
			String targetProperty = shortFormat.format(lastDate);
			
			// For example, if the last file is 0000000009.message from an earlier day, the date
			// tag becomes 10 and the message 11.
			if (sourceString.equals(targetProperty) == false) {
				java.text.DateFormat longFormat = android.text.format.DateFormat.getLongDateFormat(context);
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				
			    Message dateMessage = new Message();
			    dateMessage.style = "tag";
			    dateMessage.created = message.created;
			    dateMessage.story = longFormat.format(sourceDate) + " " + timeFormat.format(sourceDate);
			    
			    FileOutputStream stream = null;
				try {
					JSONObject store = dateMessage.toJSONObject();
					String name = String.format("%010d.message", messageName);
					file = new File(messagePath + name);
					stream = new FileOutputStream(file);
					stream.write(store.toString().getBytes());
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						stream.close();
					} catch (Exception ex) {}
				}
				
				// Moves the message one slot past the date tag just written.
				++messageName;
			}
		}
		
		// Failures are printed and swallowed, so the caller cannot tell whether the message file
		// was written.
		FileOutputStream stream = null;
		try {
			JSONObject store = message.toJSONObject();
			String name = String.format("%010d.message", messageName);
			file = new File(messagePath + name);
			stream = new FileOutputStream(file);
			stream.write(store.toString().getBytes());
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				stream.close();
			} catch (Exception ex) {}
		}
	}
	
	public static Status readStatus(Context context, String topicID, String userKey) {
		// Empty keys return null. Callers pass non-null strings; the constructor checks for null
		// before calling.
		if (userKey.length() <= 0) {return null;}
		if (topicID.length() <= 0) {return null;}
		
		IStatus sysInfo = new IStatus(context);
		String rootPath = sysInfo.getRoot() + sysInfo.getRegion() + userKey + "/" + "topic" + "/";
		String topicName = StringUtil.replace(topicID, "|", "");
		// The .status path itself is checked, since the topic name is joined straight onto the
		// root.
		if (isInside(rootPath, rootPath + topicName + ".status") == false) {return null;}
		File file = new File(rootPath + topicName + ".status");
		if ( file.exists() == false ) {
			return null;
		}
		
		JSONObject store = null;
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new FileInputStream(file));
			byte[] data = new byte[(int)file.length()];
			stream.read(data);
			stream.close();
			store = new JSONObject(new String(data, "UTF-8"));
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception ex) {}
			// Any read or JSON parse failure is treated the same as a missing file.
			return null;
		}
		
		Status output = new Status();
		
		// Missing keys become "", except badge, which defaults to "0" so incommingMessage and
		// numberOfBadge can parse it.
		output.topicID = JSONUtil.getSafeString(store, "topic");
		if (output.topicID == null) {output.topicID = "";}
		
		output.groupID = JSONUtil.getSafeString(store, "groupid");
		if (output.groupID == null) {output.groupID = "";}
		
		output.userKey = JSONUtil.getSafeString(store, "userKey");
		if (output.userKey == null) {output.userKey = "";}
				
		output.badge = JSONUtil.getSafeString(store, "badge");
		if (output.badge == null) {output.badge = "0";}
		
		output.created = JSONUtil.getSafeString(store, "created");
		if (output.created == null) {output.created = "";}
		
		output.lineup = JSONUtil.getSafeString(store, "lineup");
		if (output.lineup == null) {output.lineup = "";}	
		
		output.story = JSONUtil.getSafeString(store, "story");
		if (output.story == null) {output.story = "";}
		
		output.background = JSONUtil.getSafeString(store, "background");
		if (output.background == null) {output.background = "";}
		
		output.teller = JSONUtil.getSafeString(store, "teller");
		if (output.teller == null) {output.teller = "";}
		
		JSONArray list = JSONUtil.getSafeArray(store, "receivers");
		// A null array or a malformed entry throws inside this try. That ends the loop and keeps
		// the receivers parsed so far.
		try {
		for (int i = 0;i < list.length();i++) {
			JSONObject sourceJSON = list.getJSONObject(i);
			Receiver receiver = new Receiver();
			
			receiver.expression = JSONUtil.getSafeString(sourceJSON, "expression");
			// A missing expression defaults to "0", not "" like the other receiver fields.
			if (receiver.expression == null) {receiver.expression = "0";	}
				
			receiver.identifier = JSONUtil.getSafeString(sourceJSON, "identifier");
			if (receiver.identifier == null) {receiver.identifier = "";}
			
			receiver.nickname = JSONUtil.getSafeString(sourceJSON, "nickname");
			if (receiver.nickname == null) {receiver.nickname = "";}
			
			receiver.account = JSONUtil.getSafeString(sourceJSON, "account");
			if (receiver.account == null) {receiver.account = "";}
			
			output.receivers.add(receiver);
		}
		} catch (Exception e) {}
		
		return output;
	}

	/**
	 * Saves the same keys that readStatus reads back. userKey and topicID must be non-null; empty
	 * ones make the method return without writing.
	 */
	public static void writeStatus(Context context, Status status) {
		if (status == null) {return;}
		if (status.userKey.length() <= 0) {return;}
		if (status.topicID.length() <= 0) {return;}
		
		IStatus sysInfo = new IStatus(context);
		JSONObject store = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			store.put("topic", status.topicID);
			store.put("groupid", status.groupID);
			store.put("userKey", status.userKey);
			store.put("badge", status.badge);
			store.put("created", status.created);
			store.put("lineup", status.lineup);
			store.put("story", status.story);
			store.put("background", status.background);
			store.put("teller", status.teller);
		
			for (Receiver receiver : status.receivers) {
				JSONObject sourceJSON = new JSONObject();
				sourceJSON.put("expression", receiver.expression);
				sourceJSON.put("identifier", receiver.identifier);
				sourceJSON.put("nickname", receiver.nickname);
				sourceJSON.put("account", receiver.account);
				array.put(sourceJSON);
			}
			store.put("receivers", array);
		} catch (Exception e) {}
		
		FileOutputStream stream = null;
		try {
			String rootPath = sysInfo.getRoot() + sysInfo.getRegion() + status.userKey + "/" + "topic" + "/";
			String topicName = StringUtil.replace(status.topicID, "|", "");
			// The topic root must already exist, because FileOutputStream does not create folders.
			// incommingMessage creates it first; when it is missing, the failure is printed and
			// nothing is saved.
			if (isInside(rootPath, rootPath + topicName + ".status") == false) {return;}
			File file = new File(rootPath + topicName + ".status");
			stream = new FileOutputStream(file);
			stream.write(store.toString().getBytes());
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				stream.close();
			} catch (Exception ex) {}
		}
	}

	/**
	 * For exactly two receivers the ID is deterministic: the names are sorted, each is prefixed
	 * with the region, and they are joined with '|'. Receivers ["b","a"] with region "R" give
	 * "Ra|Rb". Any other count gets a random UUID. The caller's Vector is sorted in place.
	 */
	public static String generateID(Context context, Vector<String> receivers) {
		IStatus sysInfo = new IStatus(context);
		if (receivers.size() == 2) {
			Collections.sort(receivers, new Comparator<String>() {
				public int compare(String lhs, String rhs) {return lhs.compareTo(rhs);};
			});
			
			StringBuffer buffer = new StringBuffer();
			for (int i = 0;i < receivers.size();i++) {
				String receiver = receivers.get(i);
				buffer.append(sysInfo.getRegion() + receiver);
				if (i < receivers.size() - 1) {buffer.append("|");}
			}
			return buffer.toString();
		}
		
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Builds the same sorted, region-prefixed, '|'-joined ID for any number of receivers. For two
	 * receivers it equals generateID's result. The ID is returned only if this user already has a
	 * status file for it; otherwise the result is null. The sort reorders the caller's Vector.
	 */
	public static String find(Context context, String userKey, Vector<String> receivers) {
		Collections.sort(receivers, new Comparator<String>() {
			public int compare(String lhs, String rhs) {return lhs.compareTo(rhs);};
		});
		
		IStatus sysInfo = new IStatus(context);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0;i < receivers.size();i++) {
			String receiver = receivers.get(i);
			buffer.append(sysInfo.getRegion() + receiver);
			if (i < receivers.size() - 1) {buffer.append("|");}
		}
		
		String forID = buffer.toString();
		String rootPath = sysInfo.getRoot() + sysInfo.getRegion() + userKey + "/" + "topic" + "/";
		String topicName = StringUtil.replace(forID, "|", "");
		File file = new File(rootPath + topicName + ".status");
		if ( file.exists() == false ) {
			return null;
		}
		
		return forID;
	}
	
	/**
	 * Adds up the badge of every plain file in the topic root, which skips the topic folders.
	 * Files that cannot be read or parsed add nothing.
	 */
	public static int numberOfBadge(Context context, String userKey) {
		IStatus sysInfo = new IStatus(context);
		String rootPath = sysInfo.getRoot() + sysInfo.getRegion() + userKey + "/" + "topic" + "/";
		File file = new File(rootPath);
		int output = 0;
		
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0;i < files.length;i++) {
				if (files[i].isFile() == true) {
					JSONObject store = null;
					DataInputStream stream = null;
					try {
						stream = new DataInputStream(new FileInputStream(files[i]));
						byte[] data = new byte[(int)files[i].length()];
						stream.read(data);
						stream.close();
						store = new JSONObject(new String(data, "UTF-8"));
					} catch (Exception e) {
						try {
							stream.close();
						} catch (Exception ex) {}
					}
					
					if (store != null) {
						String buffer = JSONUtil.getSafeString(store, "badge");
						output = output + Integer.parseInt(buffer);
					}
				}
			}
		}
		
		return output;
	}
	
	/**
	 * In-memory form of one .status JSON file. badge is a numeric string, and receivers holds the
	 * members, unique by identifier.
	 */
	public static class Status {
		public String topicID = "";
		public String groupID = "";
		public String userKey = "";
		public String badge = "0";
		public String created = "";
		public String lineup = "";
		public String story = "";
		public String background = "";
		public String teller = "";
		public Vector<Receiver> receivers = new Vector<Receiver>();

		public Status() {}
	}
	
	/**
	 * A topic member as stored in the status file. identifier is the key used by every merge and
	 * lookup.
	 */
	public static class Receiver {
		public String expression = "";
		public String identifier = "";
		public String nickname = "";
		public String account = "";
		
		public Receiver() {}
		
		/**
		 * Copies the four fields into the network-side receiver type.
		 */
		public ChatTransaction.Receiver chatReceiver() {
			ChatTransaction.Receiver ret = new ChatTransaction.Receiver();
			ret.expression = this.expression;
			ret.identifier = this.identifier;
			ret.nickname = this.nickname;
			ret.account = this.account;
	
			return ret;
		}
	}
	
	/**
	 * Leaves out subdirectories, so the numbering scans in appendMessage and getLastMessageName
	 * see only files.
	 */
	public static class OnlyFileFilter implements FileFilter {
		public boolean accept(File pathname) {
			return pathname.isFile();
		}
	}

	/**
	 * Builds the sender's nickname, the talk_invite_message_head string, the newcomers other than
	 * the sender each followed by talk_sir_name, and then talk_invite_message_tail. With count
	 * above 1, names are joined by ", " and the separator string comes before the last name. Three
	 * names A, B, C give "A~, B~" + separator + " C~", where ~ is talk_sir_name. Two names give
	 * "A~" + separator + " B~".
	 */
	public static String inviteMessage(Context context, ChatTransaction tr) {
		if (context == null) {return "";}
		if (tr == null) {return "";}
		
		String teller = tr.nickname;
		if (teller == null) {teller = "";}
		StringBuffer buffer = new StringBuffer();
		buffer.append(teller + context.getString(R.string.talk_invite_message_head));
		
		Vector<ChatTransaction.Receiver> receivers = tr.getIncommers();
		if (receivers != null) {
			// The sender is counted out first, so that count is the number of names actually
			// printed.
			int count = 0;
			for (int i = 0;i < receivers.size();i++) {
				ChatTransaction.Receiver receiver = receivers.get(i);
				if ( receiver.identifier.equals(tr.sender) == false) {
					count = count + 1;
				}
			}
			
			int index = 0;
			for (int i = 0;i < receivers.size();i++) {
				ChatTransaction.Receiver receiver = receivers.get(i);
				String name = receiver.nickname;
				if (name == null) {name = "";}
				if (receiver.identifier.equals(tr.sender) == true) {continue;}
				
				if (count > 1) {
					if (index == count - 1) {
						buffer.append(context.getString(R.string.talk_invite_message_separator) + " ");
					}
				}
				buffer.append(name + context.getString(R.string.talk_sir_name));
				if (count > 1) {
					if (index < count - 2) {
						buffer.append(", ");
					}
				}
				index = index + 1;
			}
		}
		buffer.append(context.getString(R.string.talk_invite_message_tail));
				
		return buffer.toString();
	}
	
	/**
	 * Returns the sender's nickname followed by the exit string, or "" when context or transaction
	 * is null.
	 */
	public static String exitMessage(Context context, ChatTransaction tr) {
		if (context == null) {return "";}
		if (tr == null) {return "";}
		
		String teller = tr.nickname;
		if (teller == null) {teller = "";}
		return (teller + context.getString(R.string.talk_exit_message));
	}
	
	/**
	 * Parses every plain file in the topic root, sorts the results by "created" in ascending order
	 * and returns their "topic" values. Missing created values count as "0". Values are compared
	 * as strings, which matches numeric order only when they have the same number of digits.
	 * Unreadable files and entries without a topic are left out.
	 */
	public static Vector<String> topics(Context context, String userKey) {
		IStatus sysInfo = new IStatus(context);
		Vector<JSONObject> source = new Vector<JSONObject>();
		String rootPath = sysInfo.getRoot() + sysInfo.getRegion() + userKey + "/" + "topic" + "/";
		File file = new File(rootPath);
		
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0;i < files.length;i++) {
				if (files[i].isFile() == true) {
					JSONObject store = null;
					DataInputStream stream = null;
					try {
						stream = new DataInputStream(new FileInputStream(files[i]));
						byte[] data = new byte[(int)files[i].length()];
						stream.read(data);
						stream.close();
						store = new JSONObject(new String(data, "UTF-8"));
					} catch (Exception e) {
						try {
							stream.close();
						} catch (Exception ex) {}
					}
					
					if (store != null) {source.add(store);}
				}
			}
		}
		
		Collections.sort(source, new Comparator<JSONObject>() {
			public int compare(JSONObject lhs, JSONObject rhs) {
				String l = JSONUtil.getSafeString(lhs, "created");
				String r = JSONUtil.getSafeString(rhs, "created");
				if (l == null) {l = "0";}
				if (r == null) {r = "0";}

				return l.compareTo(r);
			}
		});
		
		Vector<String> output = new Vector<String>();
		for (JSONObject object : source) {
			String buffer = JSONUtil.getSafeString(object, "topic");
			if (buffer != null) {
				output.add(buffer);
			}
		}
		
		return output;
	}
	
	/**
	 * True only when the .status file exists. The topic folder is not checked.
	 */
	public static Boolean existTopic(Context context, String topicID, String userKey) {
		IStatus sysInfo = new IStatus(context);
		String rootPath = sysInfo.getRoot() + sysInfo.getRegion() + userKey + "/" + "topic" + "/";
		String topicName = StringUtil.replace(topicID, "|", "");
		if (isInside(rootPath, rootPath + topicName + ".status") == false) {return false;}
		File file = new File(rootPath + topicName + ".status");
		
		return (file.exists() == true) ? true : false;
	}

	/**
	 * Deletes the .status file, logging when that fails, and then removes the whole topic folder.
	 * Both paths must pass isInside first, or nothing is deleted.
	 */
	public static void removeTopic(Context context, String topicID, String userKey) {
		IStatus sysInfo = new IStatus(context);
		String rootPath = sysInfo.getRoot() + sysInfo.getRegion() + userKey + "/" + "topic" + "/";
		String topicName = StringUtil.replace(topicID, "|", "");
		String topicPath = rootPath + topicName + "/";
		if (isInside(rootPath, topicPath) == false) {return;}
		if (isInside(rootPath, rootPath + topicName + ".status") == false) {return;}
		File file = new File(rootPath + topicName + ".status");
		if (file.exists() == true) {
			if (file.delete() == false) {
				Log.d("", "delete failed");
			}
		}

		Topic.removePath(topicPath);
	}
	
	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
	 * "topic2" from matching the prefix "topic". For example, topic ID "../x" resolves beside the
	 * root and returns false. Any IOException also returns false, so callers skip the operation.
	 */
	private static boolean isInside(String rootPath, String path) {
		try {
			String base = new File(rootPath).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes depth-first, because File.delete fails on a folder that still has entries. A plain
	 * file path is deleted directly, and individual failures are ignored.
	 */
	public static void removePath(String path) {
		File file = new File(path);
		if ( file.exists() == true ) {
			if (file.isDirectory() == true) {
				File[] files = file.listFiles();
				if (files != null) {
					for (int i = 0;i < files.length;i++) {
						if (files[i].isDirectory() == true) {
							removePath(files[i].getPath());
						}
						else {
							files[i].delete();
						}
					}
				}
			}
			file.delete();
		}
	}
}
