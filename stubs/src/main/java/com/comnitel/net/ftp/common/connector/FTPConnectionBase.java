/*
 * Stand-in for the mediation framework's file-transfer connection. list gives the names in the
 * current remote folder that match a filter (a name, with * and ? as wildcards; null for all),
 * one a line, or null when there are none.
 */
package com.comnitel.net.ftp.common.connector;

import com.comnitel.net.ftp.FTPException;

import java.util.List;
import java.util.regex.Pattern;

public abstract class FTPConnectionBase {

	/** The names of the current remote folder. */
	protected abstract List<String> names() throws FTPException;

	public String list(String filter) throws FTPException {
		return list(filter, true);
	}

	/** namesOnly: only names are ever listed by this stand-in. */
	public String list(String filter, boolean namesOnly) throws FTPException {
		Pattern p = filter == null ? null
				: Pattern.compile(Pattern.quote(filter).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
		StringBuilder buf = new StringBuilder();
		for (String name : names()) {
			if (p == null || p.matcher(name).matches()) {
				buf.append(name).append('\n');
			}
		}
		return buf.length() == 0 ? null : buf.toString();
	}

	public abstract void chdir(String dir) throws FTPException;

	public abstract void mkdir(String dir) throws FTPException;

	public abstract void delete(String name) throws FTPException;

	/** Uploads the local file under the remote name in the current folder. */
	public abstract void put(String localFile, String remoteName) throws FTPException;

	public abstract void rename(String from, String to) throws FTPException;

	public abstract void close() throws FTPException;
}
