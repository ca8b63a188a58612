/*
 * Counts per-user mail-server log events and writes them as CSV rows. The constructor subscribes
 * listener objects to MAGT event codes on the LogParser, some only for Domino or Exchange, and
 * each listener usually checks the line for a marker text before raising a counter in the user's
 * UserMiscStats in userMap. Attachment retrieval spans two events: an attempt is first counted as
 * a success and tied to its thread in threadMap, and a later error on that thread turns it into a
 * classified failure. generate writes one row per nonzero counter per user, and endOfBatch clears
 * both maps, so it must come after generate.
 */
package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.csv.CSVWriter;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.ConfigWrapper;
import com.ibm.tnsqm.mediation.beslog.generic.Event;
import com.ibm.tnsqm.mediation.beslog.generic.EventListener;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UserMiscParsers {
	private static final CTLogger LOGGER = LoggingManager.getLogger(UserMiscParsers.class);
    
	/**
	 * Per-user counters, each raised by the listeners below. generate writes a row for every
	 * nonzero counter except numAttachmentRetrievalAttempts.
	 */
	public static class UserMiscStats {
	    public int numUserConfigLoadFail;
	    public int numSendMailboxFull;
	    public int numEncryptFailed;
	    public int numDecryptFailed;
		public int numAttachmentRetrievalAttempts;
		public int numAttachmentRetrievalSuccesses;
		public int numAttachmentRetrievalsFailedSummary;
		public int numAttachmentRetrievalsUnknownFileFormat;
		public int numAttachmentRetrievalsInvalidFileName;
		public int numAttachmentRetrievalsUnknown;
		public int numActivationSuccesses;
		public int numActivationFailuresIncorrectPwd;
		public int numActivationFailuresPwdNotDefined;
	}
	
	/**
	 * Links an attachment attempt to a later error on the same thread. userKey names the user
	 * whose optimistic success should be undone, and it is set to null once used.
	 */
	private static class ThreadState {
		int lastLineNo;
		String userKey;
	}
	
	/**
	 * Keyed by Event.getThreadId(). Entries stay after their attempt is used and are removed only
	 * by endOfBatch.
	 */
	private Map<String, ThreadState> threadMap = new HashMap<String, ThreadState>();
	
	
	/**
	 * Subscriptions depend on lp.getMsType(). A server type other than DOMINO or EXCHANGE gets
	 * only the common ones below. Code 40000 has two listeners, one for success and one for
	 * failure, and each matches different text.
	 */
	public UserMiscParsers(LogParser lp, ConfigWrapper cfg) {
		this.lp = lp;
		
		switch(lp.getMsType()){
		case DOMINO:
			lp.subscribe(Acronym.MAGT, 10000, new MAGT10000MailboxFull());
			lp.subscribe(Acronym.MAGT, 40415, new MAGTAttachmentAttempt());
			lp.subscribe(Acronym.MAGT, 40424, new MAGTAttachmentAttempt());
			lp.subscribe(Acronym.MAGT, 10570, new MAGT10570_D());
			break;
			
		case EXCHANGE:
			lp.subscribe(Acronym.MAGT, 20000, new MAGT20000MailboxFull());
			lp.subscribe(Acronym.MAGT, 40899, new MAGTAttachmentAttempt());
			break;
		}
		
		lp.subscribe(Acronym.MAGT, 20171, new MAGT20171());
		lp.subscribe(Acronym.MAGT, 20221, new MAGT20221());
		lp.subscribe(Acronym.MAGT, 20209, new MAGT20209());
		lp.subscribe(Acronym.MAGT, 30000, new MAGTAttachmentFailed());
		lp.subscribe(Acronym.MAGT, 40000, new MAGT40000UserActSuccess());
		lp.subscribe(Acronym.MAGT, 40000, new MAGT40000UserActFailed());
	}

	/**
	 * Finds name at or after sidx, then the first '=' after it, and returns the text up to the
	 * next comma or the end of the line. For "a, user=bob, x=1" and name "user", '=' is at 7 and
	 * the comma at 11, so the result is "bob". Returns null if name or '=' is missing. name is
	 * matched as a plain substring, so "user" also matches inside "username".
	 */
	String extractField(String line, int sidx, String name) {
		 int idx1 = line.indexOf(name, sidx);
		 if (idx1 == -1) return null;
		 idx1 = line.indexOf("=", idx1);
		 if (idx1 == -1) return null;
		 idx1++;
		 int idx2 = line.indexOf(",", idx1);
		 if (idx2 == -1) idx2 = line.length();
		 return line.substring(idx1, idx2);
	 }
	
	/**
	 * Drops all counters and thread links. If called before generate, the batch's counts are lost.
	 */
	public void endOfBatch() {
		userMap.clear();
		threadMap.clear();
	}
	
	Map<String, UserMiscStats> userMap = new HashMap<String, UserMiscStats>();

	private LogParser lp;

	public void close() {}
	public void open() {}
	
	/**
	 * Get-or-create, so every listener adds to the same instance for a given user name.
	 */
	private UserMiscStats addUser(String uName) {
		UserMiscStats umd = userMap.get(uName);
		if (umd == null) {
			umd = new UserMiscStats();
			userMap.put(uName, umd);
		}
		return umd;
	}
	
	/**
	 * Returns null for a user with no counted events in this batch.
	 */
	public UserMiscStats getUser(String uName) {
		return userMap.get(uName);
	}
	
	/**
	 * For each user, takes the base columns from lp.getUserBaseData and builds one row per nonzero
	 * counter. Each row carries a cause type, transaction type and cause code, with COUNT set to
	 * the counter and DURATION set to 0. A user whose counters are all zero gets no row, and rows
	 * follow HashMap order. For example, numSendMailboxFull=3 and numEncryptFailed=1 give two
	 * rows, with counts 3 and 1.
	 */
	public void generate(CSVWriter out) throws IOException {
		for (Map.Entry<String, UserMiscStats> entry : userMap.entrySet()) {
			String key = entry.getKey();
			UserMiscStats ums = entry.getValue();
			
			String[] baseData = lp.getUserBaseData(key);
			String[] data = null;
			
			if (ums.numUserConfigLoadFail > 0) {
				data = lp.createUserRow(baseData, CauseType.USERDB_CONFIG_FAILURE.getId(), 
						TransactionType.MAIL_SERVER_THREAD.getId(), 
						CauseCode.USER_CONFIG_LOAD_FAIL.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numUserConfigLoadFail);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}		

			if (ums.numSendMailboxFull > 0) {
				data = lp.createUserRow(baseData, CauseType.SEND_MAILBOX.getId(), 
						TransactionType.MESSAGE_FROM_HANDHELD.getId(), 
						CauseCode.SEND_MAILBOX_FULL.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numSendMailboxFull);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
			
			// This is the net count after MAGTAttachmentFailed has subtracted its errors. Five
			// attempts with two errors give a success row of 2... no: 3, and the two failures land
			// in the cause rows below.
			if (ums.numAttachmentRetrievalSuccesses > 0) {
				data = lp.createUserRow(baseData, CauseType.ATTACHMENT_RETRIEVAL.getId(), 
						TransactionType.ATTACHMENTS_RETRIEVAL.getId(), 
						CauseCode.ATTACHMENT_SUCCESSFUL_RETRIEVAL.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numAttachmentRetrievalSuccesses);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
			if (ums.numAttachmentRetrievalsFailedSummary > 0) {
				data = lp.createUserRow(baseData, CauseType.ATTACHMENT_RETRIEVAL.getId(), 
						TransactionType.ATTACHMENTS_RETRIEVAL.getId(), 
						CauseCode.SUMMARY_FAILED.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numAttachmentRetrievalsFailedSummary);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
			if (ums.numAttachmentRetrievalsUnknownFileFormat > 0) {
				data = lp.createUserRow(baseData, CauseType.ATTACHMENT_RETRIEVAL.getId(), 
						TransactionType.ATTACHMENTS_RETRIEVAL.getId(), 
						CauseCode.UNKNOWN_FILE_FORMAT.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numAttachmentRetrievalsUnknownFileFormat);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
			if (ums.numAttachmentRetrievalsInvalidFileName > 0) {
				data = lp.createUserRow(baseData, CauseType.ATTACHMENT_RETRIEVAL.getId(), 
						TransactionType.ATTACHMENTS_RETRIEVAL.getId(), 
						CauseCode.INVALID_FILENAME.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numAttachmentRetrievalsInvalidFileName);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
			if (ums.numAttachmentRetrievalsUnknown > 0) {
				data = lp.createUserRow(baseData, CauseType.ATTACHMENT_RETRIEVAL.getId(), 
						TransactionType.ATTACHMENTS_RETRIEVAL.getId(), 
						CauseCode.ATTACH_UNKNOWN.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numAttachmentRetrievalsUnknown);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}	
			
			if (ums.numEncryptFailed > 0){
				data = lp.createUserRow(baseData, CauseType.ENCRYPTION_FAILURES.getId(), 
						TransactionType.ENCRYPTION_ACTIVITY.getId(), 
						CauseCode.COMPRESSENCRYPT_FAILED.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numEncryptFailed);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
			if (ums.numDecryptFailed > 0){
				data = lp.createUserRow(baseData, CauseType.ENCRYPTION_FAILURES.getId(), 
						TransactionType.ENCRYPTION_ACTIVITY.getId(), 
						CauseCode.DECRYPTDECOMPRESS_FAILED.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numDecryptFailed);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
			
			
			if (ums.numActivationSuccesses > 0) {
				data = lp.createUserRow(baseData, CauseType.ACTIVATION.getId(), 
						TransactionType.USER_ACTIVATION.getId(), 
						CauseCode.ACTIVATION_SUCCESS.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numActivationSuccesses);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
			
			if (ums.numActivationFailuresIncorrectPwd > 0) {
				data = lp.createUserRow(baseData, CauseType.ACTIVATION.getId(), 
						TransactionType.USER_ACTIVATION.getId(), 
						CauseCode.ACTIVATION_FAILED_INCORRECT_PASSWORD.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numActivationFailuresIncorrectPwd);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
			
			if (ums.numActivationFailuresPwdNotDefined > 0) {
				data = lp.createUserRow(baseData, CauseType.ACTIVATION.getId(), 
						TransactionType.USER_ACTIVATION.getId(), 
						CauseCode.ACTIVATION_FAILED_PASSWORD_NOT_DEFINED.getId());
				data[LogParser.COUNT_IDX] = lp.userTds[LogParser.COUNT_IDX].formatForSQLStatement(ums.numActivationFailuresPwdNotDefined);
				data[LogParser.DURATION_IDX] = lp.userTds[LogParser.DURATION_IDX].formatForSQLStatement(0);
				out.writeRecord(Arrays.asList(data));
			}
		}
	}
	
	class MAGT10000MailboxFull implements EventListener {

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			// The search starts at the header offset, so only the message text after the header
			// can match. A missing marker returns false and nothing is counted.
			int idx = ev.getLine().indexOf("mail file is over quota", ev.getHeaderOffset());
			if (idx < 0) return false;
			UserMiscStats bs = addUser(ev.getUserName());
			bs.numSendMailboxFull++;
			return true;
		}

	}
	
	class MAGT20000MailboxFull implements EventListener {

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			int idx = ev.getLine().indexOf("ERR_MAILBOX_FULL", ev.getHeaderOffset());
			if (idx < 0) return false;
			UserMiscStats bs = addUser(ev.getUserName());
			bs.numSendMailboxFull++;
			return true;
		}

	}
	
	class MAGT20171 implements EventListener {

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			// Counts every event with this code and does no text check.
			UserMiscStats bs = addUser(ev.getUserName());
			bs.numUserConfigLoadFail++;
			return true;
		}

	}
	class MAGT20221 implements EventListener {

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			int idx = ev.getLine().indexOf("CompressEncrypt() failed", ev.getHeaderOffset());
			if (idx < 0) return false;
			UserMiscStats bs = addUser(ev.getUserName());
			bs.numEncryptFailed++;
			return true;
		}

	}
	class MAGT20209 implements EventListener {

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			int idx = ev.getLine().indexOf("DecryptDecompress() failed", ev.getHeaderOffset());
			if (idx < 0) return false;
			UserMiscStats bs = addUser(ev.getUserName());
			bs.numDecryptFailed++;
			return true;
		}

	}
	/**
	 * Subscribed to 40415 and 40424 for Domino and to 40899 for Exchange. Each event counts as an
	 * attempt and as a provisional success.
	 */
	class MAGTAttachmentAttempt implements EventListener {

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			UserMiscStats bs = addUser(ev.getUserName());
			bs.numAttachmentRetrievalAttempts++;
			// optimistic: decrement when we encounter the attachment error
			bs.numAttachmentRetrievalSuccesses++;
			
			// Keeps only the latest attempt per thread. A second attempt before any error
			// overwrites userKey, so a later error is charged to the newer user.
			ThreadState ts = threadMap.get(ev.getThreadId());
			if (ts == null) {
				ts = new ThreadState();
				threadMap.put(ev.getThreadId(), ts);
			}
			
			ts.lastLineNo = ev.getLineNo();
			ts.userKey = ev.getUserName();
			
			return true;
		}

	}
	
	class MAGTAttachmentFailed implements EventListener {
		@Override
		public Type getType() {
			// The user comes from the thread's last attempt in threadMap, not from
			// ev.getUserName().
			return Type.GENERAL;
		}
		@Override
		public boolean process(Event ev) {
			int idx = ev.getLine().indexOf("Error: TransID", ev.getHeaderOffset());
			if (idx < 0) return false;
			
			// No attempt has been seen on this thread, so the error is ignored.
			ThreadState ts = threadMap.get(ev.getThreadId());
			if (ts == null) return false;
			
			// The thread's attempt was already used by an earlier error, so warning 2013 is logged
			// and the event is dropped.
			if (ts.userKey == null) {
				LOGGER.warn(2013, new Object[] { ev.toString() });
				return false;
			}
			
			UserMiscStats bs = userMap.get(ts.userKey);
			if (bs == null) {
				LOGGER.warn(2013, new Object[] { ev.toString() });
				return false;
			}
			
			// Clearing the link means one error undoes at most one success.
			ts.userKey = null;
			ts.lastLineNo = 0;
			bs.numAttachmentRetrievalSuccesses--;
			
			// Every search starts 14 characters past the marker, which is the length of "Error:
			// TransID", so the cause text is looked for after it.
			final int causeStart = idx + 14;
			// Checks run in order and the first match wins. A Domino line with none of its three
			// texts breaks out, and an Exchange line without its text falls through default. Both
			// end as numAttachmentRetrievalsUnknown. For example, an Exchange "Error: TransID ...
			// Unrecognized document format" line counts as an unknown file format.
			switch(ev.getFileDetails().getMsType()){
			case DOMINO:
				idx = ev.getLine().indexOf("Table of Contents not available", causeStart);
				if (idx >= 0) {
					bs.numAttachmentRetrievalsFailedSummary++;
					return true;
				}
				
				idx = ev.getLine().indexOf("Unrecognized file extension", causeStart);
				if (idx >= 0) {
					bs.numAttachmentRetrievalsUnknownFileFormat++;
					return true;
				}
				
				idx = ev.getLine().indexOf("Extension is not valid", causeStart);
				if (idx >= 0) {
					bs.numAttachmentRetrievalsInvalidFileName++;
					return true;
				}
				
				break;
			case EXCHANGE:
				idx = ev.getLine().indexOf("Unrecognized document format", causeStart);
				if (idx >= 0) {
					bs.numAttachmentRetrievalsUnknownFileFormat++;
					return true;
				}
				default:
			}
			
			bs.numAttachmentRetrievalsUnknown++;
			return true;
		}	
	}
	class MAGT40000UserActSuccess implements EventListener {

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev){
			// Matches only the completion text, so the other code 40000 listener can handle
			// failure lines.
			int idx = ev.getLine().indexOf("Completed OTAKEYGEN transaction", ev.getHeaderOffset());
			if (idx < 0) return false;
			UserMiscStats bs = addUser(ev.getUserName());
			bs.numActivationSuccesses++;
			return true;
		}

	}
	
	/**
	 * Uses the event file's server type. On Domino, an abort counts as an incorrect password. On
	 * Exchange, the Cal Sync State message counts as an incorrect password and the
	 * missing-password message counts as password not defined. Any other type or text returns
	 * false.
	 */
	class MAGT40000UserActFailed implements EventListener {

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			
			int idx = -1;
			
			switch(ev.getFileDetails().getMsType()){
			case DOMINO:
				idx = ev.getLine().indexOf("*** OTAKEYGEN *** receiving ABORT_TRANSACTION", ev.getHeaderOffset());
				
				if (idx >= 0) {
					UserMiscStats bs = addUser(ev.getUserName());
					bs.numActivationFailuresIncorrectPwd++;
					return true;
				}
				break;
			case EXCHANGE:
				idx = ev.getLine().indexOf("HandleDatabaseChange- Failed to read Cal Sync State use previous value", ev.getHeaderOffset());
				
				if (idx >= 0) {
					UserMiscStats bs = addUser(ev.getUserName());
					bs.numActivationFailuresIncorrectPwd++;
					return true;
				}
				
				idx = ev.getLine().indexOf("*** OTAKEYGEN *** Failed to get password for the ACTIVATION request", ev.getHeaderOffset());
				
				if (idx >= 0) {
					UserMiscStats bs = addUser(ev.getUserName());
					bs.numActivationFailuresPwdNotDefined++;
					return true;
				}
				break;
			default:
			}
			
			return false;
		}

	}	

	/**
	 * Subscribed only for Domino. It also checks the event file's type, and then counts every
	 * matching event as password not defined without checking the text.
	 */
	class MAGT10570_D implements EventListener {

		@Override
		public Type getType() {
			return Type.USER;
		}

		@Override
		public boolean process(Event ev) {
			
			// Uses equals, so a null server type from getFileDetails() would throw here rather
			// than return false.
			if(!ev.getFileDetails().getMsType().equals(MailServType.DOMINO)) return false;		
				
			UserMiscStats bs = addUser(ev.getUserName());
			bs.numActivationFailuresPwdNotDefined++;				
			return true;			
		}
	}
}
