/*
 * Plain holder for one history entry's date, time, subject, type and text.
 */
package unnamed;

public final class LogEntry {
	public String date;
	public String time;
	public String subject;
	public byte type;
	public String text;
}
